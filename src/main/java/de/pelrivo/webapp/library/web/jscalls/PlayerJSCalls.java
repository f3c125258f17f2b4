/*
 * Builds android.os.Message objects that carry JavaScript calls as strings, so native player,
 * picker, download, upload and app events reach a web page. Most methods fill an org.json object
 * and format it as the single argument of either a fixed AppEventBridge function or a callback
 * name given by the caller. Each returns a pooled Message whose what is
 * JSConstants.CALL_JS_FUNC_IN_WEBVIEW and whose obj is that "javascript:" string. The class holds
 * no state, so its methods may be called in any order. Methods with a json.length() guard return
 * null when nothing was put, so callers must check for null before sending.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Bundle;
import android.os.Message;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.utils.Utils;

import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each factory takes its Message from the platform pool with Message.obtain() and sets only what
 * and obj. A JSONException in any method only prints a stack trace, and keys put before it are
 * still sent.
 */
public class PlayerJSCalls {

    /**
     * Volume goes out as a JSON number, so 0.5 gives
     * javascript:AppEventBridge.streamVolumeChanged({"volume":0.5}). Android's JSONObject rejects
     * NaN and infinite doubles with a JSONException, which leaves the object empty, so for such a
     * volume the method returns null.
     */
    public Message createStreamVolumeChangedMessage(final double volume) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("volume", volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.streamVolumeChanged(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The json argument is inserted verbatim and is not escaped or checked, so it must already be
     * a valid JavaScript expression; callback "cb" with json {"a":1} gives javascript:cb({"a":1}).
     * In this method and every other callback method, the callback is joined into the format
     * template before String.format runs, so the callback must not contain a percent sign.
     */
    public Message createCallbackMessage(final String callback, final String json) {
        String function = "javascript:" + callback + "(%s)";
        // an empty or "null" json calls the callback with no argument
        function = String.format(function, StringUtils.isNotEmpty(json) && !StringUtils.equalsIgnoreCase(json, "null") ? json : "");
        Message msg = Message.obtain();
        msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
        msg.obj = function;
        return msg;
    }

    /**
     * The state key is put first and cannot fail, so the length guard always passes here. picurl
     * is added only for a non-empty thumbnail, and videourl is the original path, whereas
     * createChosenFileMessage sends the query URI.
     */
    public Message createChosenVideoMessage(final String callback, final ChosenVideo video) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "OK");
            if (StringUtils.isNotEmpty(video.getPreviewThumbnail())) {
                json.put("picurl", video.getPreviewThumbnail());
            }
            json.put("videourl", video.getOriginalPath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            // Android's JSONObject.toString writes each slash as backslash-slash, and this replace
            // turns every such pair back, so \/storage\/a.mp4 is sent as /storage/a.mp4. It runs
            // over the whole call string, callback name included.
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * A null query URI only drops picurl, because JSONObject.put removes a key whose value is
     * null, and the message is still built with state "OK".
     */
    public Message createChosenImageMessage(final String callback, final ChosenImage image) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "OK");
            json.put("picurl", image.getQueryUri());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The caller's URL is sent unchanged except for the slash unescaping below.
     */
    public Message createPictureUrlMessage(final String callback, final String url) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "OK");
            json.put("picurl", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * Differs from createPictureUrlMessage only by the typ "picture" key, which
     * createChosenFileMessage also sends for images.
     */
    public Message createPictureChosenMessage(final String callback, final String filePath) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "OK");
            json.put("typ", "picture");
            json.put("picurl", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * Each map entry is copied as a string property, so {"lang":"de"} gives
     * AppEventBridge.onConfigChanged({"lang":"de"}). An empty map, or one whose values are all
     * null, leaves the object empty, and the method then returns null.
     */
    public Message createOnConfigChangedMessage(final Map<String, String> config) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            for (final String key : config.keySet()) {
                json.put(key, config.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.onConfigChanged(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * A null id is mapped to "", so the aid key is always present and a message is built even
     * then, e.g. sendAdvertisingIdOnAppStart({"aid":""}).
     */
    public Message createAdvertisingIdMessage(final String aid) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("aid", aid == null ? "" : aid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.sendAdvertisingIdOnAppStart(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * Both states must be non-null, because name() is called on them and a NullPointerException is
     * not caught by the JSONException handler. Times arrive in milliseconds and are sent as
     * seconds, with negatives clamped to 0 first: position -1 gives 0.0 and 12345 gives 12.345. A
     * null tag only drops the tag key.
     */
    public Message createPlayerStateChangedMessage(final PlayerState playerState, PlayerState oldState, final long length, final long position, final long bufferLength, final long bufferPosition, String tag, final boolean hasNext, final boolean hasPrevious) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", playerState.name());
            json.put("oldstate", oldState.name());
            // The trailing dot makes 1000. a double, so the division keeps fractions and 1500
            // gives 1.5 rather than 1.
            json.put("position", Math.max(0, position) / 1000.);
            json.put("length", Math.max(0, length) / 1000.);
            json.put("bufferLength", Math.max(0, bufferLength) / 1000.);
            json.put("bufferPosition", Math.max(0, bufferPosition) / 1000.);
            json.put("tag", tag);
            json.put("hasNext", hasNext);
            json.put("hasPrevious", hasPrevious);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.playerChangedState(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The argument is always an empty object, so the call is exactly
     * javascript:AppEventBridge.onAppResume({}) and the method never returns null.
     */
    public Message createOnAppResumeMessage() {
        final String jsCall = String.format("javascript:AppEventBridge.onAppResume(%s)", new JSONObject().toString());
        final Message msg = Message.obtain();
        msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
        msg.obj = jsCall;
        return msg;
    }

    /**
     * Like createOnAppResumeMessage, this always returns a call with {}; the function name is
     * lower case exactly as written.
     */
    public Message createOnBackPressedMessage() {
        final String jsCall = String.format("javascript:AppEventBridge.onbackpressed(%s)", new JSONObject().toString());
        final Message msg = Message.obtain();
        msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
        msg.obj = jsCall;
        return msg;
    }

    /**
     * A null status leaves the object empty, so the method returns null instead of sending {}.
     */
    public Message createNetworkStatusChangedMessage(final String networkStatus) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("status", networkStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.networkStatusChanged(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * Codes are negated after adding one: 0 becomes -1 and 4 becomes -5, so each non-negative code
     * maps to a distinct value of -1 or below. At Integer.MAX_VALUE the addition wraps and the
     * result is Integer.MIN_VALUE. Because btn is always put, the method never returns null.
     */
    public Message createButtonPressedMessage(final String callback, final int buttonCode) {
        final JSONObject data = new JSONObject();
        try {
            data.put("btn", -(buttonCode + 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() > 0) {
            final String jsCode = String.format("javascript:" + callback + "(%s)", data.toString());
            final Message msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCode;
            return msg;
        }
        return null;
    }

    /**
     * Uses the same clamping and millisecond-to-second conversion as
     * createPlayerStateChangedMessage, but sends the length under the key duration and carries no
     * state fields.
     */
    public Message createPlayerPositionMessage(final long position, final long duration, final String tag, final long bufferLength, final long bufferPosition, final boolean hasNext, final boolean hasPrevious) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("position", Math.max(0, position) / 1000.);
            json.put("duration", Math.max(0, duration) / 1000.);
            json.put("tag", tag);
            json.put("bufferLength", Math.max(0, bufferLength) / 1000.);
            json.put("bufferPosition", Math.max(0, bufferPosition) / 1000.);
            json.put("hasNext", hasNext);
            json.put("hasPrevious", hasPrevious);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.playerPosition(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * Unlike the player methods, the time left is not clamped, so a negative value is sent as
     * negative seconds, and 90500 ms becomes expiresIn 90.5. Because expiresIn is always put, a
     * message is always returned.
     */
    public Message createSleepTimerMessage(final String state, final long timeLeftMillis) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("expiresIn", timeLeftMillis / 1000.);
            json.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.playerSleepTimer(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The key is StreamTitle with a capital S, unlike the other keys here. A null title leaves the
     * object empty, and the method returns null.
     */
    public Message createPlayerMetaMessage(final String streamTitle) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("StreamTitle", streamTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.playerMeta(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * A null error text leaves the object empty, so no playerError call is built and null is
     * returned.
     */
    public Message createPlayerErrorMessage(final String errorMessage) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("error", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.playerError(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * Either reason or tag may be null and is then left out; the method returns null only when
     * both are null.
     */
    public Message createPlayerFinishedMessage(String reason, final String tag) {
        Message msg = null;
        final JSONObject json = new JSONObject();

        try {
            json.put("reason", reason);
            json.put("tag", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.playerFinished(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The converted bundle is nested under playlistItem. Since the two flags are always put
     * afterwards, a null conversion result only drops that key. If the conversion threw a
     * JSONException, the flags would be skipped and the method would return null.
     */
    public Message createPlayerNextItemStartedMessage(final Bundle item, final boolean hasNext, final boolean hasPrevious) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("playlistItem", Utils.bundleToJSON(item));
            json.put("hasNext", hasNext);
            json.put("hasPrevious", hasPrevious);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.currentPlayerItemChanged(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * Always returns a call with an empty object, as createOnAppResumeMessage does.
     */
    public Message createPlayerConnectedMessage() {
        final String jsCall = String.format("javascript:AppEventBridge.onPlayerConnected(%s)", new JSONObject().toString());
        final Message msg = Message.obtain();
        msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
        msg.obj = jsCall;
        return msg;
    }

    /**
     * The string is sent exactly as given, with no javascript: prefix, JSON or slash handling
     * added, so the caller supplies the complete call.
     */
    public Message createScriptMessage(final String script) {
        final Message msg = Message.obtain();
        msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
        msg.obj = script;
        return msg;
    }

    /**
     * Fields are chosen by runtime subtype, and ChosenImage is checked first. Images get typ
     * picture with the query URI as picurl. Videos get typ video, a picurl only for a non-empty
     * thumbnail, and the query URI as videourl. Any other ChosenFile, or null, gets only state
     * "OK".
     */
    public Message createChosenFileMessage(final String callback, final ChosenFile file) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "OK");
            if (file instanceof ChosenImage) {
                json.put("typ", "picture");
                json.put("picurl", file.getQueryUri());
            } else if (file instanceof ChosenVideo) {
                if (StringUtils.isNotEmpty(((ChosenVideo) file).getPreviewThumbnail())) {
                    json.put("picurl", ((ChosenVideo) file).getPreviewThumbnail());
                }
                json.put("videourl", ((ChosenVideo) file).getQueryUri());
                json.put("typ", "video");
            }
            // This second put replaces the same key with the same value, so the object still holds
            // one state entry.
            json.put("state", "OK");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    public Message createDeeplinkReceivedMessage(String deeplink) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("deeplink", deeplink);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.deeplinkReceived(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The percent is a string and is sent as a JSON string, so id "7" and "42" give
     * {"downloadID":"7","state":"PROGRESS","p":"42"}. A null id or percent only drops that key,
     * since state keeps the object non-empty.
     */
    public Message createDownloadProgressMessage(String callback, String id, String percent) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("downloadID", id);
            json.put("state", "PROGRESS");
            json.put("p", percent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The payload matches the progress call except that state is PAUSED, which is the only way the
     * page can tell them apart.
     */
    public Message createDownloadPausedMessage(String callback, String id, String percent) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("downloadID", id);
            json.put("state", "PAUSED");
            json.put("p", percent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The download calls share one payload shape and differ in state: CANCELLED here, ERROR for
     * failure and READY for completion. None of these three carries p.
     */
    public Message createDownloadCanceledMessage(String callback, String id) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("downloadID", id);
            json.put("state", "CANCELLED");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    public Message createDownloadFailedMessage(String callback, String id) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("downloadID", id);
            json.put("state", "ERROR");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    public Message createDownloadCompleteMessage(String callback, String id) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("downloadID", id);
            json.put("state", "READY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The server's response body becomes the message text under state ERROR. A null body only
     * drops message, and state still yields a call.
     */
    public Message createMediaUploadErrorMessage(String callback, UploadInfo info, ServerResponse error) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "ERROR");
            json.put("message", error.getBodyAsString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * A user cancel is reported under the same state ERROR as a server error and is told apart
     * only by the fixed message text.
     */
    public Message createMediaUploadCanceledMessage(String callback, UploadInfo info) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "ERROR");
            json.put("message", "UPLOAD CANCELED BY USER");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The response body is added only when it is non-empty. The backslash removal runs on the
     * template before formatting, so it strips backslashes from the callback text only. Unlike the
     * other callback methods, the JSON payload keeps its escapes, including \/ for each slash.
     */
    public Message createMediaUploadCompletedMessage(String callback, UploadInfo info, ServerResponse response) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "READY");
            String responseString = response.getBodyAsString();
            if (StringUtils.isNotEmpty(responseString)) {
                json.put("responseBody", responseString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format(StringUtils.replace("javascript:" + callback + "(%s)", "\\", ""), json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * The percent is turned into a string before it is put, so the page gets p as a string such as
     * "42", the same type the download progress call sends.
     */
    public Message createMediaUploadProgressMessage(String callback, UploadInfo info) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("state", "PROGRESS");
            json.put("p", String.valueOf(info.getProgressPercent()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jsCall = String.format("javascript:" + callback + "(%s)", json.toString());
            jsCall = StringUtils.replace(jsCall, "\\/", "/");
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

    /**
     * opened is sent as a JSON boolean, which is always put, so a null payload only drops its key
     * and a message is always returned.
     */
    public Message createNotificationMessage(final String payload, final boolean opened) {
        Message msg = null;
        final JSONObject json = new JSONObject();
        try {
            json.put("payload", payload);
            json.put("opened", opened);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            final String jsCall = String.format("javascript:AppEventBridge.pushNotification(%s)", json.toString());
            msg = Message.obtain();
            msg.what = JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
            msg.obj = jsCall;
            return msg;
        }
        return null;
    }

}
