/*
 * Image picker callback that takes only the first chosen image. It saves that image's original
 * path as the last used media file, then hands the image and the stored callbackId to the
 * JavaScriptDispatcher's select-media dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickImageCallback implements ImagePickerCallback {

    //region Fields
    public static final String tag = MediaPickerCallback.class.getSimpleName();
    public String callbackId;
    //endregion

    //region Fields
    public Context context;
    //endregion

    //region Constructors
    public MediaPickImageCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context = context;
    }

    //endregion

    //region Methods override
    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // With a list of three images, only index 0 is saved and dispatched. An empty list does
        // nothing. The path is saved even when no dispatcher exists.
        if (list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, list.get(0));
            }
        }
    }

    /**
     * Error messages are ignored, so callbackId gets no dispatch on failure.
     */
    @Override
    public void onError(String s) {

    }
    //endregion
}
