/*
 * Upload listener that forwards each upload event to the JavaScriptDispatcher under a fixed
 * callbackId. Progress, error, completion and cancellation each map to their own dispatch method.
 * Every event is dropped when no dispatcher instance exists or callbackId is null or empty.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import de.pelrivo.webapp.library.media.upload.helper.UploadRequest;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.apache.commons.lang3.StringUtils;

public class        MediaUploadListener implements UploadRequest.UploadListener{

    //region Fields
    public String callbackId;

    //endregion

    //region Methods public

    public MediaUploadListener(String callbackId) {
        super();

        this.callbackId = callbackId;

    }
    //endregion

    //region Methods override

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // StringUtils.isNotEmpty rejects both null and "", so a listener built without an id never
        // dispatches.
        if(JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadOnProgress(callbackId, uploadInfo);
        }
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        // Only uploadInfo and serverResponse are forwarded, and the exception is not passed to the
        // dispatcher.
        if(JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadError(callbackId, uploadInfo, serverResponse);
        }
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        if(JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            // Passes the server response along with uploadInfo so the receiver gets the reply to
            // the finished upload.
            JavaScriptDispatcher.getInstance().dispatchMediaUploadCompleted(callbackId, uploadInfo, serverResponse);
        }
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        if(JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            // Carries only uploadInfo, since a cancelled upload has no server response here.
            JavaScriptDispatcher.getInstance().dispatchMediaUploadCanceled(callbackId, uploadInfo);
        }
    }


    //endregion
}
