/*
 * Defines the contract for Quantyoo tracking: the payload keys and event-type strings, then calls
 * to set up, check the enabled state, fire stream-setting, media, app and generic events, and
 * manage consent and credentials. Event names share one colon-separated form: a shared first part,
 * then a category (stream, media, app), then an action. Three methods have defaults (a null config
 * document id and empty login and logout hooks), so an implementer needs to override only the
 * rest.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

public interface QuantyooTracking {
    // the Quantyoo generic payload keys
    String PAYLOAD_KEY_IDENTIFIER = "identifier";
    String PAYLOAD_KEY_VERSION = "version";
    String PAYLOAD_KEY_OCCURRED_ON = "occurredon";
    String PAYLOAD_KEY = "payload";
    String EVENT_TYPE_KEY = "streamtype";

    String EVENT_STREAM_START = "fix:stream:start";
    String EVENT_STREAM_STOP = "fix:stream:stop";
    String PAYLOAD_SETTING_TYPE = "type";
    String PAYLOAD_SETTING_VALUE = "value";
    String EVENT_STREAM_SETTING = "fix:stream:setting";

    String EVENT_MEDIA_START = "fix:media:start";
    String EVENT_MEDIA_PAUSE = "fix:media:pause";
    String EVENT_MEDIA_COMPLETE = "fix:media:complete";
    /**
     * Holds the same string as PAYLOAD_SETTING_TYPE, so both constants name a single key in a
     * payload.
     */
    String PAYLOAD_MEDIA_STREAM_TYPE = "type";
    String PAYLOAD_MEDIA_STREAM_GENRE = "genre";
    String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_NAME = "media-series-name";
    String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_EPISODE = "media-series-episode";
    String PAYLOAD_KEY_ARTIST = "artist";
    String PAYLOAD_KEY_TITLE = "title";
    String PAYLOAD_KEY_PLAYBACK_POSITION = "playback-position";
    String PAYLOAD_KEY_PLAYBACK_TOTAL = "playback-total";

    String EVENT_APP_OPEN = "fix:app:open";
    String EVENT_APP_CLOSE = "fix:app:close";
    String EVENT_APP_OFFFOCUS = "fix:app:offfocus";
    String EVENT_APP_ONFOCUS = "fix:app:onfocus";
    String PAYLOAD_KEY_DEVICE_MODEL = "useragent-model";
    String PAYLOAD_KEY_OS_VERSION = "useragent-os-version";
    String PAYLOAD_KEY_OS_NAME = "useragent-os-name";
    String PAYLOAD_KEY_NETWORK_CARRIER = "network-carrier";

    String TAG = "QuantyooTracking";
    String SYNCHRONIZED_TAG = "QUANTYOO_SYNC_TAG";
    String getQuantyooCredentialsDocId();
    /**
     * Returns null unless overridden, so callers must handle a missing config document id.
     */
    default String getQuantyooConfigDocId() {
        return null;
    }

    void init(Context context);
    boolean isEnabled();
    void fireStreamSettingEvent(Context context, String key, String val);
    void fireMediaTrackingEvent(Context context, String eventType, Map<String, Object> eventData);
    void fireAppTrackingEvent(Context context, String eventType);
    void fireGenericTrackingEvent(Context context, Map<String, Object> eventData);
    void cleanUp();
    /**
     * Empty by default, so an implementer may leave login and logout unhandled.
     */
    default void onQuantyooLogin(Context context) {
    }
    default void onQuantyooLogout(Context context) {
    }
    void setUserConsent(Context context, boolean consent);
    boolean hasConsentPrefKey(Context context);
    Map<String, Object> getQuantyooCredentials(Context context, String callback);
    /**
     * Takes the same Map type that saveQuantyooCredentials receives and getQuantyooCredentials
     * returns, so one credentials map can pass through all three calls.
     */
    boolean areCredentialsValid(Map<String, Object> docData);
    void saveQuantyooCredentials(Context context, Map<String, Object> docData);
}
