/*
 * Wraps a picker for mixed media with thumbnails, metadata and preview images turned on, used
 * through picMediaFromGallery and setIntentData. chooseImageFromGallery instead sends a plain
 * gallery pick request, so its result arrives in the activity under MediaManager's request code
 * rather than through the picker.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.kbeanie.multipicker.api.MediaPicker;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;

import de.pelrivo.webapp.library.media.MediaManager;

import java.io.File;

public class MediaHelper {

    public final MediaPicker picker;

    public MediaHelper(Activity activity, MediaPickerCallback callback) {
        picker = new MediaPicker(activity);
        picker.setMediaPickerCallback(callback);
        picker.shouldGenerateThumbnails(true);
        picker.shouldGenerateMetadata(true);
        picker.shouldGeneratePreviewImages(true);
    }

    public MediaHelper() {
        picker = null;
    }

    public static File getFilesDirectory(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getImageFilesDirectoryName() {
        return Environment.DIRECTORY_PICTURES;
    }

    /**
     * Does not use the picker, so it also works on an instance made with the no-argument
     * constructor.
     */
    public void chooseImageFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X);
    }

    public void picMediaFromGallery() {
        if (picker != null) {
            picker.pickMedia();
        }
    }

    public void setIntentData(Intent intent) {
        if (picker != null) {
            picker.submit(intent);
        }
    }

}
