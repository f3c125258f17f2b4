/*
 * Posts a map of form fields to a URL on a background thread and reports success or failure to an
 * optional result listener. doInBackground URL-encodes the first map as key=value pairs joined by
 * &, writes them as the POST body, and returns the HTTP status, or 0 when anything throws.
 * onPostExecute then treats 200 and 204 as success and every other code, including 0, as failure.
 * The listener is read only when the result arrives.
 */
package de.pelrivo.webapp.library.media.upload.task;

import android.os.AsyncTask;
import android.util.Log;

import de.pelrivo.webapp.library.utils.UploadTask;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class SendMessageTask extends AsyncTask<HashMap<String, String>, Void, Integer> {

    private static final String TAG = SendMessageTask.class.getSimpleName();

    private UploadTask.IUploadResult resultListener;
    private String url;

    public SendMessageTask() {

    }

    public SendMessageTask(final String url){
        this.url = url;
    }

    public void setListener(UploadTask.IUploadResult resultListener){
        this.resultListener = resultListener;
    }

    /**
     * Both notify helpers do nothing when no listener was set.
     */
    private void notifyFailure(final String title, final String message){
        if(resultListener != null){
            resultListener.onUploadFailure(title, message);
        }
    }

    private void notifySuccess(final String title, final String message){
        if(resultListener != null){
            resultListener.onUploadSuccess(title, message);
        }
    }

    @SafeVarargs
    @Override
    protected final Integer doInBackground(HashMap<String, String>... param) {

        try{
            HttpURLConnection connection = null;
            URL url = new URL(this.url);
            try{
                connection = (HttpURLConnection) url.openConnection();
                // Read timeout of 10 s, connect timeout of 15 s.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream outputStream;

                String args;
                boolean first = true;

                if (param.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (HashMap.Entry<String, String> entry : param[0].entrySet())
                    {
                        if (first) first = false;
                        else sb.append("&");

                        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        sb.append("=");
                        sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    args = sb.toString();
                } else {
                    args = "";
                }

                outputStream = new DataOutputStream(connection.getOutputStream());

                // writeBytes keeps only the low byte of each char, which is enough because
                // URLEncoder output is ASCII.
                outputStream.writeBytes(args);
                outputStream.flush();
                outputStream.close();
                // Reading the response sends the request if it has not gone out yet, so the code
                // and message come from the same response.
                final String responseMessage = connection.getResponseMessage();
                final int responseCode = connection.getResponseCode();
                Log.i(TAG, "responseMessage " + responseMessage + " - " + responseCode);
                connection.disconnect();
                return responseCode;
            } catch(Exception exc){
                exc.printStackTrace();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // 0 is not an HTTP status, so onPostExecute reports it as a failure.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        Log.d(TAG, "responseCode " + responseCode + "");
        if(responseCode == HttpURLConnection.HTTP_OK ||
                responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // Title and message are passed empty in both outcomes.
            notifySuccess("", "");
        } else {
            notifyFailure("", "");
        }
    }
}
