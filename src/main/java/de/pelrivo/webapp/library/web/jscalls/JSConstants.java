/*
 * Shared constants for the JavaScript calls: the message code the handler acts on, the prefixes
 * and function templates that form javascript: URLs, and the JSON keys and values used in their
 * payloads. A call is built as JS_BRIDGE_VAR plus a template, and String.format then puts the JSON
 * in place of the single %s. For example, JS_BRIDGE_VAR + JS_FUNC_ON_SYNC_SUCCESSFUL with {} gives
 * javascript:AppEventBridge.onSyncSuccessful({}).
 */
package de.pelrivo.webapp.library.web.jscalls;

public interface JSConstants {

    // main handler
    int CALL_JS_FUNC_IN_WEBVIEW = 1;

    // js function bridge
    String JS_BRIDGE_VAR = "javascript:AppEventBridge.";
    /**
     * Holds only the scheme, so whatever follows it runs as given instead of as a member of
     * AppEventBridge.
     */
    String JS_BRIDGE_VAR_CALLBACK = "javascript:";

    /**
     * Each template takes exactly one %s. A second placeholder would need a second format argument
     * at every place that fills the template.
     */
    String JS_FUNC_PLAYER_STATE_CHANGE = "playerChangedState(%s)";
    String JS_FUNC_PLAYER_POSITION = "playerPosition(%s)";
    String JS_FUNC_PLAYER_FINISHED = "playerFinished(%s)";
    String JS_FUNC_PLAYER_CONNECTED = "onPlayerConnected(%s)";
    String JS_FUNC_NETWORK_STATE_CHANGED = "networkStatusChanged(%s)";
    String JS_FUNC_DEEPLINK_RECEIVED = "deeplinkReceived(%s)";

    String JS_FUNC_PLAYER_METADATA = "playerMeta(%s)";
    String JS_FUNC_PLAYER_ERROR = "playerError(%s)";
    String JS_FUNC_PLAYER_CURRENT_ITEM_CHANGED = "currentPlayerItemChanged(%s)";
    String JS_FUNC_PLAYER_STREAM_VOLUME_CHANGED = "streamVolumeChanged(%s)";
    String JS_FUNC_PLAYER_SLEEP_TIMER = "playerSleepTimer(%s)";

    String JS_FUNC_ON_BACK_PRESSED = "onbackpressed(%s)";
    String JS_FUNC_PUSH_NOTIFICATION = "pushNotification(%s)";
    String JS_FUNC_ON_APP_RESUME = "onAppResume(%s)";
    String JS_FUNC_SEND_AID_ON_APP_START = "sendAdvertisingIdOnAppStart(%s)";

    /**
     * CastJSCalls writes these three function names inline rather than reading them from here.
     */
    String JS_FUNC_CAST_DEVICE_CONNECTED = "castDeviceConnected(%s)";
    String JS_FUNC_CAST_DEVICE_DISCONNECTED = "castDeviceDisconnected(%s)";
    String JS_FUNC_CAST_DEVICES_AVAILABLE = "castDevicesAvailable(%s)";

    String JS_FUNC_ON_CONFIG_CHANGED = "onConfigChanged(%s)";

    String JS_FUNC_ON_SYNC_SUCCESSFUL = "onSyncSuccessful(%s)";
    String JS_FUNC_TYP_DATA_CHANGED = "typDataChanged(%s)";

    // media select
    String MEDIA_SELECT_MEDIA_TYP = "typ";
    /**
     * Some keys share one string across groups. For example, MEDIA_SELECT_MEDIA_STATE,
     * MEDIA_UPLOAD_STATE and DOWNLOAD_STATE are all state, and changing one leaves the others
     * unchanged.
     */
    String MEDIA_SELECT_MEDIA_PICURL = "picurl";
    String MEDIA_SELECT_MEDIA_VIDEOURL = "videourl";
    String MEDIA_SELECT_MEDIA_STATE = "state";


    // take picture
    String MEDIA_TAKE_PICTURE_STATE = "state";
    String MEDIA_TAKE_PICTURE_PICURL = "picurl";

    // take video
    String MEDIA_TAKE_VIDEO_STATE = "state";
    String MEDIA_TAKE_VIDEO_PICURL = "picurl";
    String MEDIA_TAKE_VIDEO_VIDEOURL = "videourl";

    // upload
    String MEDIA_UPLOAD_STATE = "state";
    /**
     * Progress is sent under the short key p, the same key as DOWNLOAD_PROGRESS.
     */
    String MEDIA_UPLOAD_PROGRESS = "p";
    String MEDIA_UPLOAD_MESSAGE = "message";
    String MEDIA_UPLOAD_RESPONSE_BODY = "responseBody";

    String SYSTEM_DEEPLINK = "deeplink";
    String SYSTEM_NOTIFICATION_PAYLOAD = "payload";
    String SYSTEM_NOTIFICATION_OPENED = "opened";
    String SYSTEM_DIALOG_BTN = "btn";

    String DOWNLOAD_STATE = "state";
    String DOWNLOAD_DOWNLOAD_ID = "downloadID";
    String DOWNLOAD_PROGRESS = "p";

    /**
     * The paired states use 1 and 2, so 0 is not one of these values.
     */
    int APP_STATE_FOREGROUND = 1;
    int APP_STATE_BACKGROUND = 2;
    int APP_ORIENTATION_PORTRAIT = 1;
    int APP_ORIENTATION_LANDSCAPE = 2;
    int NETWORK_STATE_CONNECTED = 1;
    int NETWORK_STATE_DISCONNECTED = 2;

    String DEVICE_DATA_TYPE_APP_STATE = "app_state";
    String DEVICE_DATA_TYPE_ORIENTATION = "orientation";
    String DEVICE_DATA_TYPE_NETWORK_STATE = "status";


    /**
     * Sleep-timer states are sent as these uppercase strings.
     */
    String PLAYER_TIMER_STATE_ELAPSED = "ELAPSED";
    String PLAYER_TIMER_STATE_ELAPSING = "ELAPSING";
    String PLAYER_TIMER_STATE_NO_TIMER = "NO_TIMER";


    String PLAYER_CURRENT_STATE_KEY = "state";
    String PLAYER_OLD_STATE_KEY = "oldstate";
    String PLAYER_POSITION_KEY = "position";
    String PLAYER_DURATION_KEY = "duration";
    String PLAYER_TAG_KEY = "tag";
    String PLAYER_ERROR_KEY = "error";
    String PLAYER_URL_KEY = "url";
    String PLAYER_FINISHED_REASON_KEY = "reason";
    String PLAYER_BUFFER_POSITION_KEY = "bufferPosition";
    String PLAYER_BUFFER_LENGTH_KEY = "bufferLength";
    String PLAYER_DOWNLOAD_ID_KEY = "downloadID";

    String PLAYER_PLAYLIST_ITEM_KEY = "playlistItem";
    String PLAYER_LENGTH_KEY = "length";
    String PLAYER_HAS_PREVIOUS_KEY = "hasPrevious";
    String PLAYER_HAS_NEXT_KEY = "hasNext";

    String PLAYER_META_STREAM_TITLE_KEY = "StreamTitle";

    String PLAYER_MUSIC_VOLUME = "volume";

    String PLAYER_TIMER_EXPIRES_IN = "expiresIn";
    String PLAYER_TIMER_STATE = "state";

    /**
     * The key that CastJSCalls uses in the disconnect payload.
     */
    String CAST_DEVICE_ID_KEY = "deviceId";

    /**
     * The key that DeviceDataJSCalls uses in the typDataChanged payload.
     */
    String TYP_DATA_CHANGED_TYP = "typ";
}
