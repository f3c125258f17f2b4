/*
 * Wraps a camera video picker that also builds preview images and metadata: recordVideo starts
 * capture, the result Intent goes to setIntentData, and the picker reports through the
 * constructor's callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

import java.io.File;

public class CameraVideoHelper {

    public final CameraVideoPicker picker;

    public CameraVideoHelper(Activity activity, VideoPickerCallback callback) {
        picker = new CameraVideoPicker(activity);
        picker.setVideoPickerCallback(callback);
        picker.shouldGeneratePreviewImages(true);
        picker.shouldGenerateMetadata(true);
    }

    public CameraVideoHelper() {
        picker = null;
    }

    public static File getFilesDirectory(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getImageFilesDirectoryName() {
        return Environment.DIRECTORY_PICTURES;
    }

    /**
     * Requires the constructor with an activity: the picker is called here without the null guard
     * used in setIntentData.
     */
    public String recordVideo() {
        return picker.pickVideo();
    }


    public void setIntentData(Intent intent) {
        if (picker != null) {
            picker.submit(intent);
        }
    }
}
