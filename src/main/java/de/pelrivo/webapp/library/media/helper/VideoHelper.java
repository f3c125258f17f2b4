/*
 * Wraps a gallery video picker with preview images and metadata turned on; pickVideoFromGallery
 * starts the choice, and the returned Intent goes to setIntentData so the picker reports through
 * the constructor's callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

public class VideoHelper {

    public final VideoPicker picker;

    /**
     * Leaves the picker null, so both methods below do nothing.
     */
    public VideoHelper() {
        picker = null;
    }

    public VideoHelper(Activity activity, VideoPickerCallback callback) {
        picker = new VideoPicker(activity);
        picker.setVideoPickerCallback(callback);
        picker.shouldGeneratePreviewImages(true);
        picker.shouldGenerateMetadata(true);
    }

    public void pickVideoFromGallery() {
        if (picker != null) {
            picker.pickVideo();
        }
    }

    public void setIntentData(Intent intent) {
        if (picker != null) {
            picker.submit(intent);
        }
    }

}
