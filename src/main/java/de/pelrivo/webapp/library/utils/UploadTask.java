package de.pelrivo.webapp.library.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import de.pelrivo.webapp.library.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * used to
 *  - upload data to (webapp) url
 */
public class UploadTask extends AsyncTask<UploadTask.UploadData, Integer, UploadTask.UploadResult> {

    public static final String TAG = UploadTask.class.getSimpleName();
    // callback
    public Context context = null;
    public List<IUploadResult> resultListeners = null;
    public List<IUploadProgress> progressListeners = null;
    public boolean inProgress = false;

    // notification
    public int notificationId = 0;
    public NotificationCompat.Builder notificationBuilder = null;
    public NotificationManager notificationManager = null;
    public PendingIntent pendingIntent = null;
    public CharSequence appName = null;

    public String uploadId = null; // unique identifier to map callback data

    // upload
    public String uploadUrl = null;
    public Map<String, String> formParams;


    // callback handlers
    public interface IUploadResult {
        void onUploadSuccess(String uploadId, String result);
        void onUploadFailure(String uploadId, String errorMsg);
        void onUploadCanceled(String uploadId);
    }
    public  interface IUploadProgress {
        void onUploadProgress(int progress);  // in percent
    }


    public static class UploadData {

        public String filePath = null;
        public File file = null;

        /**
         * constructor
         * @param pFilePath
         */
        public UploadData(String pFilePath) {
            filePath = pFilePath;
            file = new File(pFilePath);
        }

        /**
         * returns InputStream of a file
         * @return InputStream of file
         * @throws FileNotFoundException when file is not available
         */
        public static InputStream openStream(UploadData pData) throws FileNotFoundException {
            return pData.openFileStream();
        }
        public final InputStream openFileStream() throws FileNotFoundException {
                return new FileInputStream(file);
        }


        /**
         * returns size of file to read
         * @return filesize
         */
        public double getBytesToRead() {
           // File.length gives 0 for a missing file, which sends the upload without a file part.
           return file.length();
        }

        /**
         * getter filename
         * @return filename
         */
        public String getFileName() {
            // The constructor always sets file, so the fallback name applies only if the field is
            // cleared later.
            return (file == null) ? "camera.jpg" : file.getName();
        }

        /**
         * getter filepath of file to upload
         * @return  full path (if available)
         */
        public String getFilePath() {
            return filePath;
        }
        public long getFileSize() {
            long size = 0L;
            // A missing file reports size 0.
            if (file.exists()){
                size = file.length();
            }
            return size;
        }

    }

    /**
     * wraps result of upload task
     */
    public class UploadResult {
        public String errorMsg = null;
        public String resultValue = null;

        public UploadResult(String sError, String sResult) {
            errorMsg = sError;
            resultValue = sResult;
        }

        /**
         * getter Error msg (if present)
         * @return Error msg
         */
        public String getErrorMsg() {
            return errorMsg;
        }

        /**
         * getter result if available
         * @return result (if set) or null (if not set)
         */
        public String getResult() {
            return resultValue;
        }

        /**
         * check for error
         * @return true if error, otherwise false
         */
        public boolean hasError() {
            // An empty or blank message counts as no error.
            return (StringUtils.isNotBlank(errorMsg));
        }
    }


    /**
     * constructor
     * @param pContext
     */
    public UploadTask(Context pContext, String sUploadId, Map<String, String> formParams, String sUploadUrl) {
        context = pContext;
        uploadId = sUploadId;
        this.formParams = formParams;
        uploadUrl = sUploadUrl;

        // get unique notification id
        notificationId = (int) new Date().getTime();

        // init listeners
        progressListeners = new ArrayList<>();
        resultListeners = new ArrayList<>();
    }


    /**
     * getter TAG constant
     * @return
     */
    public static String getTag() {
        return UploadTask.TAG;
    }

    /**
     * will be executed when upload has finished
     */
    public void completed() {
        // This needs notificationManager, which is set only in createNotification.
        inProgress = false;

        // remove notification
        notificationManager.cancel(notificationId);
    }


    /**
     * create android notification (to show in status bar/drawer)
     */
    public void createNotification() {
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        appName = context.getString(R.string.app_name);

        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(appName)
                .setContentText("0% complete");

        // Creates an intent for the notification
        Intent notificationIntent = new Intent();
        // Request code 0 with FLAG_UPDATE_CURRENT makes every task share and update the same
        // PendingIntent.
        pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        // The notification is ongoing, so the user cannot swipe it away; it is removed only in
        // completed().
        notificationBuilder.setOngoing(true);

        // Builds and issues the notification
        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    /**
     * used to check if upload task is still running
     * @return state value
     */
    public boolean isInProgress() {
        return inProgress;
    }


    /**
     * called after {@link UploadTask#cancel} was called
     */
    @Override
    public void onCancelled() {
        super.onCancelled();

        // The notification is removed before listeners hear about the cancel.
        completed();
        // inform listeners
        for (IUploadResult listener : resultListeners) {
            listener.onUploadCanceled(uploadId);
        }
    }


    /**
     * called before upload
     */
    @Override
    public void onPreExecute() {
        // This runs on the UI thread before doInBackground, so the notification fields exist
        // before progressUpdate uses them.
        createNotification();
        inProgress = true;
    }

    /**
     * update progress
     * @param overallProgress
     */
    public void progressUpdate(int overallProgress) {

        // inform listeners
        for (IUploadProgress listener : progressListeners) {
            listener.onUploadProgress(overallProgress);
        }

        // update notification
        String sProgress = overallProgress + "% complete";
        notificationBuilder.setContentText(sProgress);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    /**
     * register progress listener (if not already registered)
     * @param listener
     */
    public void registerProgressListener(IUploadProgress listener) {
        // The contains check stops one listener from getting every callback twice.
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    /**
     * register result listener (if not already registered)
     * @param listener
     */
    public void registerResultListener(IUploadResult listener) {
        // The contains check stops one listener from getting every result twice.
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    /**
     * unregister progress listener (if registered)
     * @param listener
     */
    public void unregisterProgressListener(IUploadProgress listener) {
        if (progressListeners.contains(listener)) {
            progressListeners.remove(listener);
        }
    }

    /**
     * unregister result listener (if registered)
     * @param listener
     */
    public void unregisterResultListener(IUploadResult listener) {
        if (resultListeners.contains(listener)) {
            resultListeners.remove(listener);
        }
    }

    /**
     * do upload
     * @param aparam
     * @return
     */
    @Override
    public UploadResult doInBackground(final UploadData... aparam) {
        HttpURLConnection conn = null;
        InputStream dataStream = null;
        UploadResult result = null;

        // The random UUID keeps the boundary from showing up in field values or file data. It is
        // "0x" plus 36 chars, 38 in all.
        String boundary = "0x"+ UUID.randomUUID();
        // Only the first element is uploaded; a null or empty array counts as no file and sends
        // the form fields only.
        double bytesToRead = (aparam == null || aparam.length == 0) ? 0 : aparam[0].getBytesToRead();
        int total = (int) bytesToRead;

        try {
            // connect to server
            URL url = new URL (uploadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // set headers and cookies
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            conn.setRequestProperty("Connection", "Keep-Alive");

            StringBuffer request = new StringBuffer();
            // Each entry becomes its own form-data part, so formParams must not be null.
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                request.append("--")
                        .append(boundary)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"" + key + "\"")
                        .append("\r\n")
                        .append("\r\n")
                        .append(value)
                        .append("\r\n");
            }

            // A missing or empty file has a length of 0, so it goes to the branch that sends only
            // the form fields plus the closing boundary.
            if (bytesToRead != 0) {
                // prepare request body
                String fileName = aparam[0].getFileName();
                request.append("--")
                        .append(boundary)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"")
                        .append("\r\n")
                        .append("Content-Type: application/octet-stream")
                        .append("\r\n")
                        .append("\r\n");

                // generate end string
                String end = "\r\n--" + boundary + "--\r\n";


                // Avoid OOM exception when doing a post
                int overallRequestLength = end.length() + request.length() + total;
                // The connection streams with this exact length instead of buffering the body, so
                // the bytes written must add up to it. With a 38-char boundary, end is 46 chars,
                // so 200 chars of headers plus a 5000-byte file gives 5246.
                conn.setFixedLengthStreamingMode(overallRequestLength);


                // open streams
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());

                // write request
                out.writeBytes(request.toString());

                // write data
                long bytesRead = 0;
                // Adding one byte keeps the streamed percentage below 100. At 1000 of 1000 bytes
                // this is 1000/1001*100, which truncates to 99; the final 100 is sent only after
                // the response arrives.
                double totalSize = bytesToRead + 1d;
                dataStream = UploadData.openStream(aparam[0]);
                byte[] buffer;
                // Each read is capped at 10 KiB and based on the bytes the stream reports as
                // available.
                int bufferSize = Math.min(dataStream.available(), 10*1024);
                buffer = new byte[bufferSize];
                int bytes = dataStream.read(buffer, 0, bufferSize);
                // Cancellation is checked once per chunk, and the loop also stops when a read
                // returns zero or fewer bytes.
                while (!isCancelled() && bytes > 0) {
                    out.write(buffer, 0, bytes);

                    bytesRead = bytesRead + bytes;
                    // Published to the UI thread, where onProgressUpdate tells the listeners.
                    publishProgress((int) ((bytesRead / totalSize) * 100));

                    // read again
                    bufferSize = Math.min(dataStream.available(), 10*1024);
                    bytes = dataStream.read(buffer, 0, bufferSize);
                }
                // After a cancel the closing boundary is left out and no response is read.
                if (!isCancelled()) {
                    out.writeBytes(end);
                }

                // flush the stream
                out.flush();
                out.close();
            } else {
                // prepare request body
                request.append("--" + boundary + "--\r\n");
                // Avoid OOM exception when doing a post
                conn.setFixedLengthStreamingMode(request.length());

                // open streams
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());

                // write request
                out.writeBytes(request.toString());

                out.flush();
                out.close();
            }


            // check if cancelled
            if (!isCancelled()) {

                // send data
                InputStream is = conn.getInputStream();

                // get the response code
                int responseCode = conn.getResponseCode();

                publishProgress(100);

                // Only 200 and 204 count as success; any other code leaves result null, which
                // onPostExecute reports as a failure.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {

                    // okay, success!
                    result = new UploadResult(null, null);
                }

            }
        } catch (MalformedURLException e) {
            // Every caught error gives a result with this text, which listeners get as the failure
            // message.
            String errorMessage = "(url) upload error: "+e.getMessage();
            result = new UploadResult(errorMessage, null);
        } catch (IOException e) {
            String errorMessage = "(io) upload error: "+e.getMessage();
            result = new UploadResult(errorMessage, null);
        } catch (Exception e) {
            String errorMessage = "TRX - exception:" + e.getMessage();
            result = new UploadResult(errorMessage, null);
        } finally {
            // disconnect
            if (conn != null) {
                conn.disconnect();
            }
            // The file stream is closed here, also when a write or read threw.
            IOUtils.closeQuietly(dataStream);
        }

        return result;
    }

    /**
     * called in ui-thread after upload
     * @param result null if webaccess failed
     */
    @Override
    public void onPostExecute(UploadResult result) {
        completed();

        // inform registered listeners
        if (result == null || result.hasError()) {
            // report error to listener(s)
            for (IUploadResult listener : resultListeners) {
                // A null result (a status other than 200 or 204) is reported with a fixed message.
                listener.onUploadFailure(uploadId, ((result == null)?"neq 200" : result.getErrorMsg()));
            }
        } else {
            // report result to listener(s)
            for (IUploadResult listener : resultListeners) {
                listener.onUploadSuccess(uploadId, result.getResult());
            }
        }
    }

    /**
     * used to notify ui-thread about progress
     * @param progress array of progress-values
     */
    @Override
    public void onProgressUpdate(Integer... progress) {

        // process progress-value
        progressUpdate(progress[0]);
    }

}
