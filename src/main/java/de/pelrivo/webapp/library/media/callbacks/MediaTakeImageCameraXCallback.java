/*
 * Receives a captured file path string directly. It saves the path as the last used media file and
 * passes it with callbackId to the CameraX take-picture dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class MediaTakeImageCameraXCallback {

    //region Fields
    public String callbackId;
    //endregion

    //region Fields
    public Context context;
    //endregion

    //region Constructors
    public MediaTakeImageCameraXCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context = context;
    }

    //endregion

    //region Methods public
    public void imageChossen(String file) {
        // Saving comes first, so the preference holds the path even if the dispatch call fails.
        SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, file);
        JavaScriptDispatcher.getInstance().dispatchTakePictureClickedCameraX(callbackId, file);
    }

    //endregion
}
