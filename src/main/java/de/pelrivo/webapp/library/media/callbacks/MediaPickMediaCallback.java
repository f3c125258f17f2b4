/*
 * Callback for a combined image and video picker that reports a single file. It saves the chosen
 * file's original path as the last used media file. It then sends that file with callbackId
 * through the same select-media dispatch that the image and video callbacks use.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickMediaCallback implements MediaPickerCallback {

    //region Fields
    public static final String tag = MediaPickerCallback.class.getSimpleName();
    public String callbackId;
    //endregion

    //region Fields
    public Context context;
    //endregion

    //region Constructors
    public MediaPickMediaCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context = context;
    }

    //endregion

    //region Methods override
    @Override
    public void onMediaChosen(List<ChosenImage> images, List<ChosenVideo> videos) {
        // Images take priority. If both lists have items, say two images and one video, only the
        // first image is stored and dispatched. A null list counts as empty, and two empty lists
        // do nothing.
        if (images != null && images.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, images.get(0).getOriginalPath());
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, images.get(0));
            }
        } else if (videos != null && videos.size() > 0) {

            // Reached only when there are no images, so the first video is used.
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, videos.get(0).getOriginalPath());
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, videos.get(0));
            }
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
