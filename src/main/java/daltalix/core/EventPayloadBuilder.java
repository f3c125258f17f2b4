/*
 * Assembles a JSON payload for sending gathered events. The constructor reads session values from
 * IOLSession once and sets up the device, stats and config helpers. Chained add/set calls then
 * each write one top-level section (events, library, application, client, stats) into a single
 * shared JSONObject. Sections can be added in any order, and an omitted section is simply absent.
 * build stamps protocolVersion and returns that same object.
 */
package daltalix.core;

import android.content.Context;

import de.daltalix.lib.IOLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A builder-class for building a sendable Payload from gathered data
 */
public final class EventPayloadBuilder {

    public final Context appContext;
    public final boolean debugMode;
    public final String offerIdentifier;
    public final String hybridIdentifier;
    public final String customerData;
    public final DeviceInfo deviceInfo;
    public final StatsCounter statsCounter;
    public final ConfigManager configManager;

    /**
     * Shared by every add/set call and returned live by build and getPayload; calling a section
     * method twice overwrites that key.
     */
    public final JSONObject payload;

    public EventPayloadBuilder(Context context) {
        // Keeping the application context means a passed-in Activity is not retained by this
        // builder or its helpers.
        appContext = context.getApplicationContext();
        // Session values are captured once here, so later IOLSession changes are not seen by this
        // builder.
        debugMode = IOLSession.isDebugModeEnabled();
        offerIdentifier = IOLSession.getOfferIdentifier();
        hybridIdentifier = IOLSession.u().v();
        customerData = IOLSession.u().w();
        deviceInfo = new DeviceInfo(appContext);
        statsCounter = StatsCounter.getInstance(appContext);
        configManager = ConfigManager.getInstance(appContext);

        payload = new JSONObject();
    }

    public EventPayloadBuilder setEvents(JSONArray events) throws JSONException {
        payload.put("events", events);
        return this;
    }

    public EventPayloadBuilder addLibrary() throws JSONException {
        payload.put("library", buildLibrary());
        return this;
    }

    /**
     * Builds the library section without attaching it, so it can be used on its own; addLibrary is
     * what puts it into the payload.
     */
    public final JSONObject buildLibrary() throws JSONException {
        JSONObject library = new JSONObject();
        library.put("libVersion", "1.1.2");
        library.put("configVersion", configManager.getConfigVersion());
        library.put("offerIdentifier", offerIdentifier);
        // putOpt leaves the key out when the value is null. By contrast, put with a null
        // offerIdentifier removes that key rather than writing null.
        library.putOpt("hybridIdentifier", hybridIdentifier);
        library.putOpt("customerData", customerData);
        // The debug key appears only in debug mode; otherwise it is omitted rather than written as
        // false.
        if (debugMode) {
            library.put("debug", true);
        }
        return library;
    }

    public EventPayloadBuilder addApplication() throws JSONException {
        JSONObject application = new JSONObject();
        application.put("package", deviceInfo.packageName);
        application.put("versionName", deviceInfo.versionName);
        application.put("versionCode", deviceInfo.versionCode);
        payload.put("application", application);
        return this;
    }

    public EventPayloadBuilder addClient() throws JSONException {
        payload.put("client", buildClient());
        return this;
    }

    /**
     * Like buildLibrary, this returns a detached object; only addClient stores it under "client".
     */
    public final JSONObject buildClient() throws JSONException {
        JSONObject client = new JSONObject();
        client.put("osIdentifier", "android");
        client.put("uuids", new JSONObject(deviceInfo.uuids));

        JSONObject screenSize = new JSONObject();
        screenSize.put("resolution", deviceInfo.resolution);
        screenSize.put("dpi", deviceInfo.dpi);
        screenSize.put("size", deviceInfo.size);
        client.put("screen", screenSize);
        client.put("language", deviceInfo.language);
        client.put("country", deviceInfo.country);
        client.put("osVersion", deviceInfo.osVersion);
        client.put("platform", deviceInfo.platform);
        client.put("carrier", deviceInfo.carrier);
        ActiveNetwork.NetworkType networkType = ActiveNetwork.getType();
        // A network entry is written only for a known connection type; NONE and UNKNOWN leave the
        // key out entirely.
        if (networkType != ActiveNetwork.NetworkType.NONE && networkType != ActiveNetwork.NetworkType.UNKNOWN) {
            client.put("network", networkType.toJson());
        }
        return client;
    }

    public EventPayloadBuilder addStats() throws JSONException {
        JSONObject stats = new JSONObject();
        stats.put("overallDroppedEvents", statsCounter.getOverallDroppedEvents());
        payload.put("stats", stats);
        return this;
    }

    public JSONObject build() throws JSONException {
        // Written at build time so it is present however the sections were chained. The returned
        // object is the live payload, not a copy.
        payload.put("protocolVersion", 1);
        return payload;
    }

    /**
     * Returns the same object without adding protocolVersion, so reading it before build gives a
     * payload without that key.
     */
    public JSONObject getPayload() {
        return payload;
    }
}
