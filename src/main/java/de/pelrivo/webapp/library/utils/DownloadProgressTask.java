package de.pelrivo.webapp.library.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Polls the status of a DownloadManager download, reports the progress and,
 *   once a finish status is reached, calls the matching JavaScript function (success, failed)
 */
public class DownloadProgressTask extends AsyncTask<Long, Integer, Boolean> {

    public final Context context;
    public final String fileName;
    public final String callbackName;

    public DownloadProgressTask(Context context, String fileName, String callbackName){
        super();
        this.fileName = fileName;
        this.callbackName = callbackName;
        this.context = context;

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Gets status of download and if a finish status is reached, it returns the status
     * @return true, if download finished successful
     */
    @Override
    public Boolean doInBackground(Long... params) {
        // An empty execute() call fails at once instead of polling nothing; only params[0] is used
        // after this.
        if(params.length <= 0) {
            throw new UnsupportedOperationException("AsyncTask#execute must contain at least one download Id");
        }

        DownloadManager downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the system download service no status can be read, so the task reports failure.
        if (downloadManager == null) {
            return false;
        }

        long downloadId = params[0];
        long waitingTime = 3000;
        // Polling runs only while the dispatcher exists and accepts JavaScript calls. When that
        // stops, the loop exits and the task reports failure.
        while (JavaScriptDispatcher.getInstance() != null && JavaScriptDispatcher.getInstance().isAllowJSFuncCalls()) {
            DownloadManager.Query loadListQuery = new DownloadManager.Query();
            loadListQuery.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(loadListQuery);
            // An id unknown to DownloadManager returns no row, so the loop waits and queries
            // again.
            if (cursor != null && cursor.moveToFirst()) {

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // Successful and failed are the only final statuses; pending, running and paused
                // keep the polling going.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    cursor.close();
                    return (status == DownloadManager.STATUS_SUCCESSFUL);
                }

                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Multiplying before dividing keeps integer precision, e.g. 2,500,000 of
                // 10,000,000 bytes gives 25. An unknown total size (0 or -1) gives 0.
                int percentTransferred = total > 0 ? (int) (bytesDownloaded * 100 / total) : 0;
                cursor.close();

                publishProgress(percentTransferred);

                // Pending downloads are polled every 5 s instead of 3 s. The interval never drops
                // back, so it stays at 5 s for all later polls.
                if(status == DownloadManager.STATUS_PENDING){
                    waitingTime = 5000;
                }
            } else if (cursor != null) {
                cursor.close();
            }
            // An interrupt only cuts the wait short and is printed; polling then continues.
            try {
                Thread.sleep(waitingTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;   // JavaScript calls are no longer allowed
    }

    /**
     * If download was successful, calls the JavaScriptDispatcher complete function,
     * In the other case, calls the JavaScriptDispatcher failed function
     */
    @Override
    public void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // Without a dispatcher the result is dropped. Any outcome other than success, including
        // lost JavaScript access, is reported as failed.
        if(JavaScriptDispatcher.getInstance()!= null) {
            if (success) {
                JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(callbackName, this.fileName);
            }else{
                JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(callbackName, this.fileName);
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int percentage = values[0];
        if (JavaScriptDispatcher.getInstance() != null) {
            // The percentage is sent to JavaScript as a string, e.g. "25".
            JavaScriptDispatcher.getInstance().dispatchDownloadProgressFunction(callbackName, this.fileName, String.valueOf(percentage));
        }
    }

}
