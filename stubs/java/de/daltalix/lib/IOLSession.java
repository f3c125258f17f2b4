package de.daltalix.lib;

import android.content.Context;

import daltalix.core.ActiveNetwork;
import daltalix.core.CompositeLifecycleListener;
import daltalix.core.EventPayloadBuilder;
import daltalix.core.JsonArrayUtils;
import daltalix.core.Log;
import daltalix.core.Md5Hasher;
import daltalix.core.StatsCounter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IOL library's IOLSession (de.daltalix.lib), not the real library. It uses the
 * library's internals in daltalix.core: activity start and stop go through the lifecycle listener;
 * each logged event becomes an EventPayloadBuilder payload that is kept (and logged) in order; a
 * sync (the app going to the background) joins the payloads' events not yet synced into one batch
 * for the collection server, which is not rebuilt. Without a started session (no offer
 * identifier) events are dropped and counted.
 */
public final class IOLSession {
    public static final IOLSession instance = new IOLSession();

    public Context context;
    public String offerIdentifier;
    public boolean debugMode;
    public String hybridIdentifier;
    public String customerData;
    public final CompositeLifecycleListener lifecycle = new CompositeLifecycleListener();
    public final List<JSONObject> payloads = new ArrayList<>();
    public int syncedPayloads = 0;
    public JSONArray lastSync;

    public static void initIOLSession(Context context, String offerIdentifier, boolean debug) {
        instance.context = context.getApplicationContext();
        ActiveNetwork.context = instance.context;
        instance.debugMode = debug;
        if (offerIdentifier == null || offerIdentifier.isEmpty()) {
            Log.d("no offer identifier: the session is not started");
            instance.offerIdentifier = null;
            return;
        }
        instance.offerIdentifier = offerIdentifier;
        Log.d("session started for offer " + offerIdentifier);
    }

    public static IOLSession u() {
        return instance;
    }

    public String v() {
        return hybridIdentifier;
    }

    public String w() {
        return customerData;
    }

    public static boolean isDebugModeEnabled() {
        return instance.debugMode;
    }

    public static String getOfferIdentifier() {
        return instance.offerIdentifier;
    }

    public static void onActivityStart() {
        if (instance.context != null) {
            instance.lifecycle.onStart(instance.context);
        }
    }

    public static void onActivityStop() {
        if (instance.context != null) {
            instance.lifecycle.onStop(instance.context);
        }
    }

    public static void logEvent(IOLEventType type) {
        logEvent(type, null, null);
    }

    public static synchronized void logEvent(IOLEventType type, String category, String comment) {
        if (instance.context == null) {
            Log.d("event " + type + " dropped: no session");
            return;
        }
        if (instance.offerIdentifier == null) {
            StatsCounter.getInstance(instance.context).countDroppedEvent();
            Log.d("event " + type + " dropped: no offer identifier");
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("identifier", type.identifier);
            event.put("state", type.state);
            event.putOpt("category", category);
            event.putOpt("comment", comment);
            event.put("createdAt", System.currentTimeMillis());
            JSONObject payload = new EventPayloadBuilder(instance.context)
                    .setEvents(new JSONArray().put(event))
                    .addLibrary().addApplication().addClient().addStats()
                    .build();
            instance.payloads.add(payload);
            Log.d("event " + type + ": " + payload);
        } catch (Exception e) {
            StatsCounter.getInstance(instance.context).countDroppedEvent();
            Log.d(e + " when building the payload: " + e.getMessage());
        }
    }

    public synchronized void sync() {
        List<JSONArray> events = new ArrayList<>();
        for (JSONObject payload : payloads.subList(syncedPayloads, payloads.size())) {
            events.add(payload.optJSONArray("events"));
        }
        syncedPayloads = payloads.size();
        lastSync = JsonArrayUtils.concat(events.toArray(new JSONArray[0]));
        Log.d("sync of " + lastSync.length() + " events, md5 " + Md5Hasher.toMd5Hex(lastSync.toString()));
    }
}
