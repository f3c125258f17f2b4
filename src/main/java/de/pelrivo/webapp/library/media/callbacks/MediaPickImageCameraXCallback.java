/*
 * Receives a file path string directly instead of implementing a picker interface. It saves the
 * path as the last used media file and passes it with callbackId to the CameraX select-media
 * dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class MediaPickImageCameraXCallback {

    //region Fields
    public String callbackId;
    //endregion

    //region Fields
    public Context context;
    //endregion

    //region Constructors
    public MediaPickImageCameraXCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context = context;
    }

    //endregion

    //region Methods public
    public void imageChosen(String file) {
            // The path is saved before the dispatch call, so the preference is updated even if
            // dispatching throws.
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, file);
            JavaScriptDispatcher.getInstance().dispatchSelectMediaClickedCameraX(callbackId, file);
        }

        //endregion
    }
