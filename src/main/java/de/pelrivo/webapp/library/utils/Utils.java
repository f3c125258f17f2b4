/*
 * Static helpers for the app. They convert Bundles to JSON, maps and back, turn urls into MD5
 * hashes or document ids, and derive file names, extensions, mime types and storage folders. They
 * also check free external storage against a threshold read from the app's manifest meta-data, and
 * guard code that must run on the main thread. The methods share no state; a few build on others,
 * as checkDeviceMemory uses getMemoryThresholdFromMetadata, getDocIdFromAssetsUrl uses
 * convertUrlToDocId and generateFileNameFromUrl uses getMimeType.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import de.pelrivo.webapp.library.activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * converts {@link Bundle} in org.json.JSONObject
     *
     * @param data
     * @return
     */
    public static JSONObject bundleToJSON(Bundle data) {
        // A null or empty bundle gives an empty JSONObject rather than null, unlike bundleToMap.
        if (data == null || data.size() <= 0) {
            return new JSONObject();
        }

        JSONObject json = new JSONObject();

        for (final String keyName : data.keySet()) {
            try {
                // JSONObject.wrap turns nested maps, collections and arrays into JSON values. A
                // key whose put throws is skipped, so the result can hold fewer keys than the
                // bundle.
                json.put(keyName, JSONObject.wrap(data.get(keyName)));
            } catch (JSONException e) {
                // never mind this exception
            }
        }
        return json;
    }

    /**
     * converts a {@link Bundle} into a {@link Map}
     * @param bundle
     * @return a {@link Map} if bundle has values, null otherwise
     */
    public static Map<String, Object> bundleToMap(Bundle bundle) {
        // Callers must handle null here, since an empty bundle does not give an empty map.
        if (bundle == null || bundle.size() <= 0) {
            return null;
        }

        Map<String, Object> map = new HashMap<>();
        for (final String keyName : bundle.keySet()) {
            map.put(keyName, bundle.get(keyName));
        }
        return map;
    }

    /**
     * check available memory of device
     * @param context
     * @return true if memory is okay, otherwise false
     */
    public static boolean checkDeviceMemory(Context context) {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableBytes = fs.getAvailableBytes();

        int threshold = getMemoryThresholdFromMetadata(context);

        // The threshold is in MiB and is widened to long before multiplying, so large values
        // cannot overflow int. With 128 the device needs more than 134,217,728 free bytes; exactly
        // that many returns false.
        return availableBytes > threshold * 1024L * 1024L;
    }

    public static byte[] consumeInputStream(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        // Reads until end of stream, holding the whole content in memory; the stream is left open
        // for the caller to close.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * converts given {@link Map} in an {@link Bundle}
     * @param inputMap
     * @return
     */
    public static Bundle convertMapToBundle(Map<String, String> inputMap) {
        Bundle bundle = new Bundle();
        // A null value is stored as a null string entry; a null map throws NullPointerException.
        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Every slash is replaced, e.g. "a/b/c" becomes "a|b|c".
     */
    public static String convertUrlToDocId(String url) {
        // replace '/' so the url can be used as doc id
        return url.replace("/", "|");
    }

    /**
     * returns MD5 for given url
     * @param url
     * @return
     */
    public static String convertUrlToMD5(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // US_ASCII encodes each char as one byte, with unmappable chars becoming '?', so
            // url.length() equals the byte count.
            messageDigest.update(url.getBytes(StandardCharsets.US_ASCII), 0, url.length());
            byte[] digest = messageDigest.digest();
            BigInteger bi = new BigInteger(1, digest);
            // The width is twice the digest length, "%032x" for the 16-byte MD5, so leading zero
            // bytes still appear as "00".
            return String.format("%0" + (digest.length << 1) + "x", bi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Disable noisy Cloudant Sync Logs - level OFF on com.cloudant logger
     */
    public static void disableLogging(){
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.OFF);
        // Setting the logger's level to OFF is what silences the records.
        Logger logger = Logger.getLogger("com.cloudant");
        logger.addHandler(consoleHandler);
        logger.setLevel(Level.OFF);
    }

    public static String extractEpisodeIdFromDownloadID(String downloadId) {
        if (StringUtils.isEmpty(downloadId)) {
            return "";
        }

        // Returns the text before the first '-', e.g. "42-7" gives "42". StringUtils.split drops
        // empty tokens, so "-42-7" also gives "42".
        return StringUtils.split(downloadId, "-")[0];
    }

    /**
     * generates a file name for given url with uuid and file extension
     * @param url
     * @return
     */
    public static String generateFileNameFromUrl(String url) {

        String mimeType = getMimeType(url);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // No known mime type or extension gives a name without any dot.
        extension = StringUtils.isEmpty(extension) ? "" : "." + extension;

        // The name is a random lowercase UUID, so two calls with the same url give different
        // names.
        return StringUtils.lowerCase(UUID.randomUUID().toString()) + extension;
    }

    public static InputStream getByteStream(String data) {
        return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
    }

    public static File getCloudantStoreFile(Context context) {
        return context.getDir("cloudant_store", Context.MODE_PRIVATE);
    }

    public static String getDocIdFromAssetsUrl(String url) {
        if(StringUtils.startsWith(url, "file:///")) {
            url = url.substring(url.lastIndexOf("file:///") + 8 - 1);
        }

        return convertUrlToDocId(url);
    }

    public static String getExtension(String uri) {
        // The last dot anywhere in the string counts, so "dir.v2/file" gives "v2/file"; no dot
        // gives null.
        int dot = uri.lastIndexOf(".");
        if (dot >= 0) {
            return uri.substring(dot + 1);
        } else {
            // No extension.
            return null;
        }
    }

    public static String getFolderNameForFile(String filename) {
        // Matching is case-insensitive, so "Song.MP3" gives "audio"; a name without an extension
        // yields "" and falls to "others".
        switch (FilenameUtils.getExtension(filename).toLowerCase()) {
            case "mp3":
            case "mp4":
            case "wav":
            case "ogg":
            case "m4a":
            case "wma":
            case "aac":
            case "flac":
                return "audio";
            default:
                return "others";
        }
    }

    public static int getMemoryThresholdFromMetadata(Context context) {
        // This default is also what is returned when the package lookup throws.
        int memoryThreshold = Constants.DEFAULT_MEMORY_THRESHOLD;
        final String THRESHOLD_KEY = "com.pelrivo.library.MEMORY_CHECK_THRESHOLD";
        try {
            // A missing key, or no meta-data at all, gives 0, which falls back to 128 MiB.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            memoryThreshold = metaData != null ? metaData.getInt(THRESHOLD_KEY, 0) : 0;

            // if 0 was returned - use 128 as fall back/default value
            memoryThreshold = (memoryThreshold > 0 ? memoryThreshold : Constants.DEFAULT_MEMORY_THRESHOLD);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return memoryThreshold;
    }

    public static String getMimeType(String url) {
        String mimeType = null;
        // Both an empty extension and one MimeTypeMap does not know leave the result null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (StringUtils.isNotEmpty(extension)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public static Map<String, String> getResponseHeaders() {
        Map<String, String> responseHeaders = new HashMap<>();
        responseHeaders.put("content-type",  "application/json");
        return responseHeaders;
    }

    public static int getUnixTimestamp() {
        // Seconds since the epoch, truncated to int.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static void hideSoftInput(Activity activity) {
        // ensure not been called from another view
        if (!(activity instanceof MainActivity)) {
            return;
        }

        View view = activity.getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token, so nothing is hidden.
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    /**
     * check running thread - must be always be the main thread
     */
    public static void verifyThread() {
        Thread main = Looper.getMainLooper().getThread();
        Thread current = Thread.currentThread();

        // Compares thread identity; a call from any background thread throws instead of
        // continuing.
        if (current != main) {
            throw new RuntimeException("Yooo!!! Player handling should always be done on Main Thread!");
        }
    }

}
