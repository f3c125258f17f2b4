package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * Hands a picked or captured image to uCrop. The result comes back to the activity's
 * onActivityResult under UCrop.REQUEST_CROP.
 */
public class CropImageUtil {

    /**
     * The file path behind a gallery content URI, or the URI's own path when the media store
     * does not know it (a file URI).
     */
    public static String getRealPathFromURI(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
                return cursor.getString(column);
            }
            return uri.getPath();
        } finally {
            cursor.close();
        }
    }

    public static void cropImageForGallery(String path, Activity activity) {
        UCrop.of(Uri.fromFile(new File(path)), createDestination(activity)).start(activity);
    }

    /**
     * aspectRatio is "width:height" (e.g. "16:9") or one number (width per height); null or
     * anything else leaves the crop free.
     */
    public static void cropImageForCamera(Uri uri, Activity activity, String aspectRatio) {
        UCrop crop = UCrop.of(uri, createDestination(activity));
        if (aspectRatio != null) {
            String[] parts = aspectRatio.split(":");
            try {
                float x = Float.parseFloat(parts[0].trim());
                float y = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 1f;
                if (x > 0 && y > 0) {
                    crop = crop.withAspectRatio(x, y);
                }
            } catch (NumberFormatException e) {
                // free crop
            }
        }
        crop.start(activity);
    }

    private static Uri createDestination(Context context) {
        return Uri.fromFile(new File(context.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg"));
    }
}
