/*
 * Wraps a gallery image picker with thumbnails and metadata turned on; the Intent from the gallery
 * goes to setIntentData so the picker reports through the constructor's callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

public class ImageHelper {

    public final ImagePicker picker;

    public ImageHelper(Activity activity, ImagePickerCallback callback) {
        picker = new ImagePicker(activity);
        picker.setImagePickerCallback(callback);
        picker.shouldGenerateThumbnails(true);
        picker.shouldGenerateMetadata(true);
    }

    /**
     * Leaves the picker null, so both methods below do nothing.
     */
    public ImageHelper() {
        picker = null;
    }

    public void pickImageFromGallery() {
        if (picker != null) {
            picker.pickImage();
        }
    }

    public void setIntentData(Intent intent) {
        if (picker != null) {
            picker.submit(intent);
        }
    }

}
