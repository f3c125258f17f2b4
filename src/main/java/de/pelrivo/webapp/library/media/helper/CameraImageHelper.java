/*
 * Wraps a camera image picker that also builds thumbnails and metadata: a capture is started, the
 * result Intent goes to setIntentData, and the picker reports through the constructor's callback.
 * With the no-argument constructor the picker is null and the guarded calls do nothing.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

import java.io.File;

public class CameraImageHelper {

    public final CameraImagePicker picker;

    public CameraImageHelper(Activity activity, ImagePickerCallback callback) {
        picker = new CameraImagePicker(activity);
        picker.setImagePickerCallback(callback);
        picker.shouldGenerateThumbnails(true);
        picker.shouldGenerateMetadata(true);
    }

    public CameraImageHelper() {
        picker = null;
    }

    public static File getFilesDirectory(Context context) {
        // getExternalFilesDir(null) gives the app's own external files root, or null when shared
        // storage is unavailable.
        return context.getExternalFilesDir(null);
    }

    public static String getImageFilesDirectoryName() {
        return Environment.DIRECTORY_PICTURES;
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

    /**
     * Requires the constructor with an activity, since the picker is called here without a null
     * guard.
     */
    public String takePicture() {
        return picker.pickImage();
    }
}
