/*
 * Sends form fields to a server, either as a multipart file upload run by the gotev UploadService
 * or, when no file path is given, as a plain form POST on a SendMessageTask. sendRequest chooses
 * the route. For a file it builds a MultipartUploadRequest with a notification config and attaches
 * the inner status delegate. It then stores the returned upload id and keeps the object in the
 * static running set until the delegate reports error, completion or cancellation. File-upload
 * events go to the UploadListener passed to sendRequest and to an optional ProgressBar, while the
 * form route reports to the result listener registered beforehand.
 */
package de.pelrivo.webapp.library.media.upload.helper;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.media.upload.task.SendMessageTask;
import de.pelrivo.webapp.library.utils.UploadTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

/**
 * Also acts as an UploadTask progress callback that forwards percentages to the same progress bar.
 */
public class UploadRequest implements UploadTask.IUploadProgress {

    private static final String TAG = UploadRequest.class.getSimpleName();

    /**
     * Receives the upload service's status events for file uploads only. The form-only route
     * reports through UploadTask.IUploadResult instead.
     */
    public interface UploadListener{
        void onProgress(final Context context, final UploadInfo uploadInfo);

        void onError(final Context context,
                     final UploadInfo uploadInfo,
                     final ServerResponse serverResponse,
                     final Exception exception);

        void onCompleted(final Context context,
                         final UploadInfo uploadInfo,
                         final ServerResponse serverResponse);


        void onCancelled(final Context context, final UploadInfo uploadInfo);
    }

    /**
     * Kept so that a later sendRequest without a file can hand it to the SendMessageTask. It is
     * set by registerResultListener and cleared by unregisterResultListener.
     */
    private UploadTask.IUploadResult resultListener;
    /**
     * May be null, in which case progress only reaches the listener.
     */
    private ProgressBar progressBar;
    private UploadListener listener;

    private UploadTask uploadTask = null;

    /**
     * Id returned by the upload service for the upload in flight, or null when none is running.
     * cancelUpload uses it to stop the service upload.
     */
    private String uploadId = null;

    /**
     * The upload service holds the status delegate only weakly: a running request keeps itself
     * here until its end, so its listener still hears of it when the caller has dropped it.
     */
    private static final Set<UploadRequest> running = Collections.synchronizedSet(new HashSet<UploadRequest>());

    /**
     * Uses one title for every notification state, with separate messages for progress, error and
     * completion.
     */
    private UploadNotificationConfig createNotificationConfig(
            final String applicationName,
            final String progressMessage,
            final String errorMessage,
            final String completedMessage) {

        final UploadNotificationConfig config = new UploadNotificationConfig();
        config.setTitleForAllStatuses(applicationName);
        config.getProgress().message = progressMessage;
        config.getError().message = errorMessage;
        config.getCompleted().message = completedMessage;
        return config;
    }

    /**
     * Every terminal callback clears uploadId and removes this object from running, so
     * cancelUpload skips a finished upload and the set no longer holds the request. The listener
     * field is read on each call, so sendRequest assigns it before starting.
     */
    private UploadStatusDelegate statusDelegate = new UploadStatusDelegate() {
        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
            listener.onProgress(context, uploadInfo);
            if(progressBar != null){
                progressBar.setProgress(uploadInfo.getProgressPercent());
            }
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            uploadId=null;
            running.remove(UploadRequest.this);
            listener.onError(context, uploadInfo, serverResponse, exception);
            Log.d(TAG, "upload - onError");
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            uploadId=null;
            running.remove(UploadRequest.this);
            Log.d(TAG, "upload - onCompleted: " + serverResponse.getHttpCode());
            listener.onCompleted(context, uploadInfo, serverResponse);
        }

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            uploadId=null;
            running.remove(UploadRequest.this);
            Log.d(TAG, "upload - onCancelled");
            listener.onCancelled(context, uploadInfo);
        }
    };

    /**
     * Each params entry becomes a multipart form field, and the file goes under the field name
     * file. Any exception while building or starting is only logged: uploadId is not updated,
     * nothing is added to running, and no status callback follows.
     */
    private void uploadFile(final Context context,
                            final String serverUrl,
                            final String pathToFile,
                            final HashMap<String, String> params,
                            final int maxRetries,
                            final UploadStatusDelegate statusDelegate,
                            final UploadNotificationConfig notificationConfig){
        try {
            final MultipartUploadRequest request = new MultipartUploadRequest(context, serverUrl)
                    .setNotificationConfig(notificationConfig)
                    .setMaxRetries(maxRetries)
                    .setUtf8Charset();
            for (HashMap.Entry<String, String> entry : params.entrySet())
            {
                request.addParameter(entry.getKey(), entry.getValue());
                Log.d(TAG, entry.getKey() + " - " +entry.getValue());
            }
            request.addFileToUpload(pathToFile, "file");
            request.setDelegate(statusDelegate);

            uploadId = request.startUpload();
            // Added only after startUpload returns, so a start that throws never pins the object
            // in the set.
            running.add(this);

        } catch (Exception exc) {
            Log.e(TAG, String.valueOf(exc.getMessage()));
        }
    }

    /**
     * Stops both the background task, if one is set, and the service upload known by its id.
     */
    public void cancelUpload(){
        if(uploadTask != null){
            uploadTask.cancel(true);
        }
        if(uploadId != null){
            Log.i(TAG, "cancelUpload " + uploadId);
            UploadService.stopUpload(uploadId);
        }
    }

    @Override
    public void onUploadProgress(int progress) {
        if(progressBar != null){
            progressBar.setProgress(progress);
        }
    }

    public void registerProgressListener(UploadTask.IUploadProgress listener) {
        if(uploadTask != null){
            uploadTask.registerProgressListener(listener);
        }
    }

    /**
     * Stored as well as forwarded, because the form route of sendRequest passes the stored
     * listener to its task. Register before sendRequest for that route to get a result.
     */
    public void registerResultListener(UploadTask.IUploadResult resultListener) {
        if(uploadTask != null){
            uploadTask.registerResultListener(resultListener);
        }
        this.resultListener = resultListener;
    }

    public void unregisterProgressListener(UploadTask.IUploadProgress listener) {
        if(uploadTask != null){
            uploadTask.unregisterProgressListener(listener);
        }
    }

    public void unregisterResultListener(UploadTask.IUploadResult resultListener) {
        if(uploadTask != null){
            uploadTask.unregisterResultListener(resultListener);
        }
        this.resultListener = null;
    }

    public void sendRequest(final Context context,
                             final HashMap<String, String> params,
                             final String pathToFile,
                             final UploadListener listener,
                             final ProgressBar progressBar,
                             final String serverUrl){
        // Assigned before the upload starts because the status delegate reads both fields on every
        // callback.
        this.progressBar = progressBar;
        this.listener = listener;
        if(pathToFile != null) {
            uploadFile(context,
                    serverUrl,
                    pathToFile.replace("file://", ""),
                    params,
                    2,
                    statusDelegate,
                    createNotificationConfig(context.getString(R.string.app_name),
                            context.getString(R.string.upload_progress),
                            context.getString(R.string.upload_failed_title) + ". " +
                                    context.getString(R.string.upload_retry_message),
                            context.getString(R.string.upload_successful_message)
                    ));
        } else {
            // No file: only params are posted, and the outcome goes to whatever result listener is
            // stored at this moment.
            final SendMessageTask task = new SendMessageTask(serverUrl);
            task.setListener(resultListener);
            task.execute(params);
        }
    }
}
