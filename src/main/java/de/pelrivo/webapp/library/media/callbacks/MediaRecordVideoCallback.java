/*
 * Video callback for camera recording. It saves the first recorded video's original path as the
 * last used media file and sends that video with callbackId to the take-video dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaRecordVideoCallback implements VideoPickerCallback {

    //region Fields
    public static final String tag = MediaPickerCallback.class.getSimpleName();
    public String callbackId;
    //endregion

    //region Fields
    public Context context;
    //endregion

    //region Constructors
    public MediaRecordVideoCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context = context;
    }

    //endregion

    //region Methods override
    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
        // An empty list does nothing. Only index 0 is used, and the path is saved before the
        // dispatch call.
        if (list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
            // Goes to dispatchTakeVideoClicked rather than the select-media dispatch that the
            // gallery video callback uses.
            JavaScriptDispatcher.getInstance().dispatchTakeVideoClicked(callbackId, list.get(0));
        }
    }

    /**
     * Errors produce no dispatch for callbackId.
     */
    @Override
    public void onError(String s) {

    }
    //endregion
}
