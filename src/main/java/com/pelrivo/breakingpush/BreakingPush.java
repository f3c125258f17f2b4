/*
 * Entry point of the push library, shared as one instance; onApplicationCreate must run first to
 * set the server URL, context, device key, channel and Picasso. Topics live in two preference
 * sets, all and pending: subscribe and a new push key from PushReceiver fill the pending set, and
 * sendPendingSubscriptions posts each pending topic on one worker thread, removing it once the
 * server accepts it. A received message becomes a notification, may play a sound, and goes to the
 * push listeners.
 */
package com.pelrivo.breakingpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.smartnotification.CollageNotification;
import com.pelrivo.breakingpush.smartnotification.ImageNotification;
import com.pelrivo.breakingpush.smartnotification.SmartNotification;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.breakingpush.utils.PushLog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pelrivo.breakingpush.smartnotification.NotificationConstants.*;

/**
 * The push library's entry point. The provider hands this device's push key and the push messages
 * to PushReceiver; topics are subscribed at the push server (R.string.breaking_push_server_url)
 * with the push key and device key (the JVM property breaking_push_server_url overrides that URL). A received message is shown as an image or collage
 * notification and told to the push listeners; configuration changes are told to the
 * configuration listeners.
 */
public class BreakingPush {
    private static final String TAG = BreakingPush.class.getSimpleName();
    /**
     * One preference file holds two string sets: "topics" has every subscribed topic, "pending"
     * those the server has not yet accepted.
     */
    private static final String PREFERENCES = "breakingpush_topics";
    private static final String PREFERENCE_KEY_TOPICS = "topics";
    private static final String PREFERENCE_KEY_PENDING = "pending";
    /** a JVM property that, when set, points the library at another push server (tests: a free port) */
    public static final String SERVER_URL_PROPERTY = "breaking_push_server_url";
    private static BreakingPush instance;

    /**
     * Null until onApplicationCreate succeeds; subscribe and onMainActivityStart check it before
     * touching preferences.
     */
    private Context context;
    private int serverId;
    private URL serverUrl;
    /**
     * Each loop walks a snapshot, so listeners may register or unregister, even from inside a
     * callback, while being called.
     */
    private final List<KonsolePushListener> pushListeners = new CopyOnWriteArrayList<>();
    private final List<PushConfigurationUpdateListener> configurationListeners = new CopyOnWriteArrayList<>();
    /**
     * One worker thread: subscription requests run one after another in queue order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized BreakingPush getInstance() {
        if (instance == null) {
            instance = new BreakingPush();
        }
        return instance;
    }

    public void onApplicationCreate(Context context, int serverId) throws InitializationException {
        try {
            // The JVM property wins over the resource. A malformed URL throws before any field is
            // set, so subscribe then only logs.
            serverUrl = new URL(System.getProperty(SERVER_URL_PROPERTY, context.getString(R.string.breaking_push_server_url)));
        } catch (MalformedURLException e) {
            throw new InitializationException("Push server URL is not valid: " + e.getMessage());
        }
        this.context = context.getApplicationContext();
        this.serverId = serverId;
        ConfigurationManager.init(this.context);
        // Made only when none is stored, so the device key stays the same across starts of one
        // installation.
        if (StringUtils.isEmpty(ConfigurationManager.get(ConfigurationManager.KEY_DEVICE_KEY))) {
            ConfigurationManager.update(Collections.singletonMap(ConfigurationManager.KEY_DEVICE_KEY, UUID.randomUUID().toString()));
        }
        SmartNotificationManager.getInstance(this.context).createDefaultChannel(this.context);
        // Picasso.get() takes its context from PicassoProvider, which the manifest merger adds on a
        // device; where that provider has not run, the library hands Picasso the context.
        try {
            // Picasso throws IllegalStateException when its singleton already exists, such as
            // after an earlier call here or after Picasso.get() has run.
            Picasso.setSingletonInstance(new Picasso.Builder(this.context).build());
        } catch (IllegalStateException alreadySet) {
            PushLog.v(TAG, "Picasso already has its context");
        }
    }

    /** Subscribes the topic now, or once the provider has handed the push key. */
    public void subscribe(String topic) {
        if (context == null) {
            PushLog.e(TAG, "Not initialized: could not subscribe " + topic);
            return;
        }
        // Copies, because sets from getStringSet must not be changed in place; a topic already
        // present stays once.
        Set<String> topics = new HashSet<>(topics().getStringSet(PREFERENCE_KEY_TOPICS, new HashSet<>()));
        Set<String> pending = new HashSet<>(topics().getStringSet(PREFERENCE_KEY_PENDING, new HashSet<>()));
        topics.add(topic);
        pending.add(topic);
        // commit writes synchronously, so the topic is stored as pending before sending; a failed
        // request is retried by onMainActivityStart or the next subscribe.
        topics().edit().putStringSet(PREFERENCE_KEY_TOPICS, topics).putStringSet(PREFERENCE_KEY_PENDING, pending).commit();
        sendPendingSubscriptions();
    }

    /** Sends again the subscriptions that failed before. */
    public void onMainActivityStart() {
        if (context != null) {
            sendPendingSubscriptions();
        }
    }

    public String getConfiguration(String key) {
        return ConfigurationManager.get(key);
    }

    public void registerPushListener(KonsolePushListener listener) {
        if (!pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    public void unregisterPushListener(KonsolePushListener listener) {
        pushListeners.remove(listener);
    }

    public void registerConfigurationChangeListener(PushConfigurationUpdateListener listener) {
        if (!configurationListeners.contains(listener)) {
            configurationListeners.add(listener);
        }
    }

    public void unregisterConfigurationChangeListener(PushConfigurationUpdateListener listener) {
        configurationListeners.remove(listener);
    }

    /**
     * The provider's (new) push key for this device: every topic is subscribed again with it.
     */
    void onPushKeyReceived(String pushKey) {
        // Every known topic is marked pending again so each reaches the server with the new key.
        Set<String> topics = topics().getStringSet(PREFERENCE_KEY_TOPICS, new HashSet<>());
        topics().edit().putStringSet(PREFERENCE_KEY_PENDING, new HashSet<>(topics)).commit();
        // Must precede sendPendingSubscriptions, which reads the key from ConfigurationManager;
        // listeners hear of it only when it differs from the stored one.
        updateConfiguration(Collections.singletonMap(ConfigurationManager.KEY_PUSH_KEY, pushKey));
        sendPendingSubscriptions();
    }

    /**
     * A push message from the provider: shown as the notification its type names, then told to
     * the push listeners.
     */
    void onMessageReceived(Context context, Map<String, String> data) {
        NotificationType type = null;
        // Case is ignored, so "collage" gives COLLAGE; a missing or unknown type leaves null and
        // the push is dropped.
        for (NotificationType t : NotificationType.values()) {
            if (t.name().equalsIgnoreCase(data.get(NOTIFICATION_DATA_KEY_TYPE))) {
                type = t;
            }
        }
        if (type == null) {
            PushLog.w(TAG, "Push of unknown type dropped: " + data.get(NOTIFICATION_DATA_KEY_TYPE));
            return;
        }
        SmartNotification notification = type == NotificationType.COLLAGE
                ? new CollageNotification(context, serverId, data)
                : new ImageNotification(context, serverId, data);
        SmartNotificationManager.getInstance(context).notify(context, notification);
        // The sound plays only when the push names one and its alert mode is not the silent one; a
        // missing mode counts as not silent. play does nothing until NotificationPlayerNew.init
        // has run.
        if (StringUtils.isNotEmpty(data.get(DATA_KEY_ALERT_SOUND))
                && !String.valueOf(ALERT_MODE_SILENT).equals(data.get(DATA_KEY_ALERT_MODE))) {
            NotificationPlayerNew.getInstance(context).play(data.get(DATA_KEY_ALERT_SOUND));
        }
        // The data map is turned into JSON once; every listener gets the same string and the event
        // CREATED.
        String json = new JSONObject(data).toString();
        for (KonsolePushListener listener : pushListeners) {
            listener.onNotificationEvent(type, data.get(DATA_KEY_REFERENCE), NotificationEvent.CREATED, json, data.get(DATA_KEY_PAYLOAD));
        }
    }

    private SharedPreferences topics() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Stores the values; the entries that changed are told to the configuration listeners. */
    private void updateConfiguration(Map<String, String> values) {
        // Only entries whose stored value changed come back. Posting to the main looper runs
        // listeners on the main thread even when called from the worker thread; with no change
        // nothing is posted.
        final Map<String, String> changed = ConfigurationManager.update(values);
        if (!changed.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (PushConfigurationUpdateListener listener : configurationListeners) {
                    listener.onConfigurationUpdated(changed);
                }
            });
        }
    }

    private void sendPendingSubscriptions() {
        final String pushKey = ConfigurationManager.get(ConfigurationManager.KEY_PUSH_KEY);
        // Without a push key nothing is sent and the pending set waits for onPushKeyReceived.
        if (StringUtils.isEmpty(pushKey)) {
            PushLog.v(TAG, "No push key yet: subscriptions wait for it");
            return;
        }
        // One task per topic; the set is read now, so topics added later wait for the next call.
        for (final String topic : topics().getStringSet(PREFERENCE_KEY_PENDING, new HashSet<>())) {
            executor.execute(() -> {
                Map<String, String> body = new HashMap<>();
                body.put(ConfigurationManager.KEY_PUSH_KEY, pushKey);
                body.put(ConfigurationManager.KEY_DEVICE_KEY, ConfigurationManager.get(ConfigurationManager.KEY_DEVICE_KEY));
                body.put("topic", topic);
                try {
                    JSONObject response = post("subscribe", new JSONObject(body));
                    // The pending set is read, changed and written under the instance's lock, and
                    // only after the server accepted the topic.
                    synchronized (this) {
                        Set<String> pending = new HashSet<>(topics().getStringSet(PREFERENCE_KEY_PENDING, new HashSet<>()));
                        pending.remove(topic);
                        topics().edit().putStringSet(PREFERENCE_KEY_PENDING, pending).commit();
                    }
                    // optString gives an empty string when the answer has no user code, so the
                    // stored one is then left alone.
                    if (StringUtils.isNotEmpty(response.optString(ConfigurationManager.KEY_USER_CODE))) {
                        updateConfiguration(Collections.singletonMap(ConfigurationManager.KEY_USER_CODE, response.optString(ConfigurationManager.KEY_USER_CODE)));
                    }
                } catch (IOException | JSONException e) {
                    PushLog.e(TAG, "Subscribing " + topic + " failed: " + e.getMessage());
                }
            });
        }
    }

    /** POSTs the JSON to the push server; a non-2xx answer is an IOException. */
    private JSONObject post(String endpoint, JSONObject body) throws IOException, JSONException {
        // Resolved relative to serverUrl: a base path ending in /api/ gives /api/subscribe, but
        // one ending in /api without the slash gives /subscribe.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl, endpoint).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 500, is an IOException, so the topic
            // stays pending.
            if (code < 200 || code > 299) {
                throw new IOException("Push server answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                String answer = IOUtils.toString(in, StandardCharsets.UTF_8);
                // An empty or whitespace-only answer gives an empty JSONObject; text that is not
                // JSON throws JSONException.
                return answer.trim().isEmpty() ? new JSONObject() : new JSONObject(answer);
            }
        } finally {
            connection.disconnect();
        }
    }
}
