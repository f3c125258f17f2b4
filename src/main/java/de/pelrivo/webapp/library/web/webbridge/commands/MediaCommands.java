/*
 * Turns the page's media sub-commands into messages for the general handler, each carrying a
 * Bundle with what the receiver needs, usually the page's callback name. Parameters are checked
 * here and answered at once, while the picking, capture, upload or playback runs later, wherever
 * the message is handled. A success answer therefore means only that the message was handed to the
 * handler. stopRecording also acts directly: it stops the recording through MediaManager before it
 * sends its message.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.Constants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * "media": pick, take, record and upload. Each sub-command hands a general code (300-309) with its
 * bundle to MainActivity, which answers the page through the callback named in the params.
 */
public class MediaCommands extends SubCommandInterface {

    public static final String MEDIA_KEY_CALLBACK = "callback";
    public static final String MEDIA_KEY_ASPECT_RATIO = "aspectRatio";
    public static final String MEDIA_KEY_URL = "url";
    public static final String MEDIA_KEY_PARAMS = "params";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> response;
        // Names match case-insensitively. The recording and playback controls read no params and
        // send an empty Bundle.
        switch (subCommand.toLowerCase(Locale.ROOT)) {
            case "selectmedia":
                response = sendWithCallback(Constants.ACTION_MEDIA_SELECT_MEDIA, params);
                break;
            case "selectimage":
                response = sendWithCallback(Constants.ACTION_MEDIA_SELECT_IMAGE, params);
                break;
            case "selectvideo":
                response = sendWithCallback(Constants.ACTION_MEDIA_SELECT_VIDEO, params);
                break;
            case "takepicture":
                response = takePicture(params);
                break;
            case "takevideo":
                response = sendWithCallback(Constants.ACTION_MEDIA_TAKE_VIDEO, params);
                break;
            case "upload":
                response = upload(params);
                break;
            case "startrecording":
                response = send(Constants.ACTION_MEDIA_RECORD_AUDIO_START, new Bundle());
                break;
            case "stoprecording":
                response = stopRecording(params);
                break;
            case "playrecording":
                response = send(Constants.ACTION_MEDIA_RECORD_AUDIO_PLAY, new Bundle());
                break;
            case "stopplayback":
                response = send(Constants.ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK, new Bundle());
                break;
            default:
                response = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }
        return response;
    }

    private Map<String, Object> send(int what, Bundle data) {
        // Message.obtain takes a pooled message already aimed at generalHandler, and what carries
        // the action code. The answer is success without waiting for the handler to run.
        Message message = Message.obtain(generalHandler);
        message.what = what;
        message.setData(data);
        generalHandler.sendMessage(message);
        return SubCommandInterface.getResponseSuccessful();
    }

    private static String getCallback(Map<String, Object> params) {
        // A missing params object and a missing key both give null. A numeric callback 3.0 would
        // become "3".
        return params == null ? null : SubCommandInterface.convertToString(params.get(MEDIA_KEY_CALLBACK));
    }

    public final Map<String, Object> sendWithCallback(int what, Map<String, Object> params) {
        String callback = getCallback(params);
        // The select and take-video actions are refused without a callback, because the result
        // reaches the page only through it. An empty string counts as missing.
        if (StringUtils.isEmpty(callback)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        Bundle data = new Bundle();
        data.putString(MEDIA_KEY_CALLBACK, callback);
        return send(what, data);
    }

    public final Map<String, Object> takePicture(Map<String, Object> params) {
        String callback = getCallback(params);
        if (StringUtils.isEmpty(callback)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        Bundle data = new Bundle();
        data.putString(MEDIA_KEY_CALLBACK, callback);
        // params is non-null here because the callback check passed. A missing aspectRatio is
        // stored as null, and 1.5 stays "1.5".
        data.putString(MEDIA_KEY_ASPECT_RATIO, SubCommandInterface.convertToString(params.get(MEDIA_KEY_ASPECT_RATIO)));
        return send(Constants.ACTION_MEDIA_TAKE_PICTURE, data);
    }

    /**
     * Uploads the last picked or taken file to url; the params object goes along as form fields.
     */
    public final Map<String, Object> upload(Map<String, Object> params) {
        String url = params == null ? null : SubCommandInterface.convertToString(params.get(MEDIA_KEY_URL));
        if (StringUtils.isEmpty(url)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        HashMap<String, String> formFields = new HashMap<>();
        Object fields = params.get(MEDIA_KEY_PARAMS);
        // Keys go through String.valueOf and values through convertToString with "" for null, so
        // {"n":2.0,"x":null} becomes {"n":"2","x":""}. A params value that is not an object, such
        // as "a", stops with WRONG PARAMETER TYPE before anything is sent.
        if (fields instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) fields).entrySet()) {
                formFields.put(String.valueOf(entry.getKey()), SubCommandInterface.convertToString(entry.getValue(), ""));
            }
        } else if (fields != null) {
            return SubCommandInterface.getResponseWrongParameterType();
        }
        Bundle data = new Bundle();
        data.putString(MEDIA_KEY_URL, url);
        // HashMap is Serializable, which lets the whole field map travel in the Bundle through
        // putSerializable.
        data.putSerializable(MEDIA_KEY_PARAMS, formFields);
        String callback = getCallback(params);
        // Unlike the pick commands, upload goes ahead without a callback; the key is then simply
        // absent from the Bundle.
        if (callback != null) {
            data.putString(MEDIA_KEY_CALLBACK, callback);
        }
        return send(Constants.ACTION_MEDIA_UPLOAD_MEDIA, data);
    }

    /**
     * Stops the recording here; MainActivity (307) then resumes the player it paused for it.
     */
    public final Map<String, Object> stopRecording(Map<String, Object> params) {
        // The stop call runs on the calling thread, before the message is queued.
        MediaManager.getInstance().stopAudioRecording(null);
        return send(Constants.ACTION_MEDIA_RECORD_AUDIO_STOP, new Bundle());
    }
}
