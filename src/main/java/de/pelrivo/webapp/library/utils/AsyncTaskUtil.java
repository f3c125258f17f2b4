package de.pelrivo.webapp.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Background task to load an image from a given URL
 */
public class AsyncTaskUtil {

    /**
     * Extending to Asynctask and
     * Three Generic : 1. String : Url passed to execute(urlString), only the first one is used
     * 2. String : progress values
     * 3. Bitmap : Result Type Bitmap of Image, null on an I/O error
     */
    public static class BitmapAsync extends AsyncTask<String, String, Bitmap> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(String... params) {
            // Only the first URL is read and any others are ignored; calling execute() with no
            // argument throws an index error here.
            String imgUrl = params[0];

            Bitmap bitmap = null;
            try {
                URL url = new URL(imgUrl);
                URLConnection connection = url.openConnection();
                try (InputStream inputStream = connection.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, so a null result can mean
                    // either a bad image or an I/O failure.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    IOUtils.close(connection);
                }

            } catch (IOException e) {
                // The error is dropped, so the caller only receives null.
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
        }

        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

    }

}
