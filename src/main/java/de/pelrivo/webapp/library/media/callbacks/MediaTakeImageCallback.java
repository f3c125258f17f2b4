/*
 * Image callback for camera capture. It saves the first captured image's original path as the last
 * used media file and sends that image with callbackId to the take-picture dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaTakeImageCallback implements ImagePickerCallback {

    //region Fields
    public String callbackId;
    //endregion

    //region Fields
    public Context context;
    //endregion

    //region Constructors
    public MediaTakeImageCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context = context;
    }

    //endregion

    //region Methods override
    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // An empty list does nothing. Only index 0 is used, and the path is saved before the
        // dispatch call.
        if (list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
            JavaScriptDispatcher.getInstance().dispatchTakePictureClicked(callbackId, list.get(0));
        }
    }

    @Override
    public void onError(String s) {

    }
    //endregion
}
