package de.pelrivo.chromecast.standin;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.zzq;
import com.google.android.gms.cast.zzr;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for a Chromecast receiver device (not the real thing; a device is not rebuilt).
 * It plays the device's part for the real Cast framework classes on this host:
 * - discovery: {@link #publish} adds a MediaRouter provider whose routes (remote playback, the
 *   CastDevice in the route extras, as Google Play services publishes them) are these devices;
 * - the media channel: the real RemoteMediaClient sends its media-protocol JSON (LOAD, PLAY, PAUSE,
 *   SEEK, STOP, GET_STATUS) here through the Cast client interface (zzr), and the device answers
 *   with MEDIA_STATUS messages, its position running on the clock while it plays.
 * Media it plays lasts {@link #mediaDurationMs} (live streams have no duration).
 */
public class CastReceiverStandIn implements zzr {

    public static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";

    static final Map<String, CastReceiverStandIn> devices = new LinkedHashMap<>();

    public final CastDevice castDevice;
    public long mediaDurationMs;
    /** Every media request the device got, in order (JSON as sent). */
    public final List<String> received = new ArrayList<>();

    public JSONObject media;
    public String playerState = "IDLE";
    long positionMs;
    long sinceMs;
    int mediaSessionId;
    Cast.MessageReceivedCallback mediaCallback;
    final Handler handler = new Handler(Looper.getMainLooper());

    public CastReceiverStandIn(String deviceId, String name, long mediaDurationMs) {
        this.castDevice = newCastDevice(deviceId, name);
        this.mediaDurationMs = mediaDurationMs;
    }

    /** The device that carries this CastDevice (a route's extras), or null. */
    public static CastReceiverStandIn find(CastDevice device) {
        return device == null ? null : devices.get(device.getDeviceId());
    }

    /** Puts these devices on the network: discovery through MediaRouter finds them from now on. */
    public static void publish(Context context, CastReceiverStandIn... found) {
        for (CastReceiverStandIn d : found) devices.put(d.castDevice.getDeviceId(), d);
        Provider provider = new Provider(context.getApplicationContext(), found);
        MediaRouter.getInstance(context).addProvider(provider);
    }

    /** The playback position now, in ms. */
    public long position() {
        long p = positionMs;
        if ("PLAYING".equals(playerState)) p += SystemClock.elapsedRealtime() - sinceMs;
        long d = duration();
        return d > 0 ? Math.min(p, d) : p;
    }

    long duration() {
        if (media == null || "LIVE".equals(media.optString("streamType"))) return -1;
        return mediaDurationMs;
    }

    void handle(String message) throws JSONException {
        received.add(message);
        JSONObject req = new JSONObject(message);
        String type = req.getString("type");
        long now = SystemClock.elapsedRealtime();
        switch (type) {
            case "LOAD":
                media = req.getJSONObject("media");
                mediaSessionId++;
                positionMs = Math.max(0, (long) (req.optDouble("currentTime", 0) * 1000));
                playerState = req.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED";
                break;
            case "PLAY":
                if (media == null) break;
                positionMs = position();
                playerState = "PLAYING";
                break;
            case "PAUSE":
                if (media == null) break;
                positionMs = position();
                playerState = "PAUSED";
                break;
            case "SEEK":
                if (media == null) break;
                positionMs = (long) (req.optDouble("currentTime", 0) * 1000);
                if (duration() > 0) positionMs = Math.min(positionMs, duration());
                if ("PLAYBACK_START".equals(req.optString("resumeState"))) playerState = "PLAYING";
                if ("PLAYBACK_PAUSE".equals(req.optString("resumeState"))) playerState = "PAUSED";
                break;
            case "STOP":
                media = null;
                positionMs = 0;
                playerState = "IDLE";
                break;
            default:
                break;
        }
        sinceMs = now;
        sendStatus(req.optLong("requestId", 0));
    }

    void sendStatus(long requestId) throws JSONException {
        JSONArray status = new JSONArray();
        if (media != null) {
            JSONObject m = new JSONObject(media.toString());
            if (duration() > 0) m.put("duration", duration() / 1000.0);
            status.put(new JSONObject()
                    .put("mediaSessionId", mediaSessionId)
                    .put("playbackRate", 1)
                    .put("playerState", playerState)
                    .put("currentTime", position() / 1000.0)
                    .put("supportedMediaCommands", 15)
                    .put("volume", new JSONObject().put("level", 1).put("muted", false))
                    .put("media", m)
                    .put("currentItemId", 1)
                    .put("items", new JSONArray().put(new JSONObject().put("itemId", 1).put("media", m))));
        }
        final String reply = new JSONObject().put("type", "MEDIA_STATUS").put("requestId", requestId)
                .put("status", status).toString();
        final Cast.MessageReceivedCallback cb = mediaCallback;
        // A device answers over the network: the reply arrives later, on the main thread.
        if (cb != null) handler.post(() -> cb.onMessageReceived(castDevice, MEDIA_NAMESPACE, reply));
    }

    /** Connect / disconnect: a new session starts with an idle device. */
    public void connect() {
        media = null;
        playerState = "IDLE";
        positionMs = 0;
    }

    // --- the Cast client interface (zzr) the real RemoteMediaClient sends through ---

    @Override
    public Task<Void> zzh(String namespace, String message) {
        try {
            handle(message);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> zzi(String namespace, Cast.MessageReceivedCallback callback) {
        mediaCallback = callback;
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> zzg(String namespace) {
        mediaCallback = null;
        return Tasks.forResult(null);
    }

    @Override public Task<Void> zze() { return Tasks.forResult(null); }
    @Override public Task<Void> zzf() { return Tasks.forResult(null); }
    @Override public double zza() { return 1; }
    @Override public int zzb() { return -1; }
    @Override public int zzc() { return -1; }
    @Override public ApplicationMetadata zzd() { return null; }
    @Override public String zzj() { return null; }
    @Override public void zzk(zzq listener) { }
    @Override public boolean zzl() { return false; }
    @Override public ApiKey<Cast.CastOptions> getApiKey() { return null; }

    /** CastDevice has no public constructor: its package-private one, by reflection. */
    static CastDevice newCastDevice(String id, String name) {
        try {
            Constructor<CastDevice> c = CastDevice.class.getDeclaredConstructor(String.class, String.class,
                    String.class, String.class, String.class, int.class, List.class, int.class, int.class,
                    String.class, String.class, int.class, String.class, byte[].class, String.class, boolean.class);
            c.setAccessible(true);
            return c.newInstance(id, "127.0.0.1", name, "Chromecast stand-in", "1.0", 8009,
                    new ArrayList<WebImage>(), CastDevice.CAPABILITY_AUDIO_OUT | CastDevice.CAPABILITY_VIDEO_OUT,
                    0, id, null, 0, null, null, null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MediaRouter provider that publishes the devices as remote-playback routes. */
    static class Provider extends MediaRouteProvider {
        Provider(Context context, CastReceiverStandIn[] found) {
            super(context);
            MediaRouteProviderDescriptor.Builder b = new MediaRouteProviderDescriptor.Builder();
            for (CastReceiverStandIn d : found) {
                IntentFilter f = new IntentFilter();
                f.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
                Bundle extras = new Bundle();
                d.castDevice.putInBundle(extras);
                b.addRoute(new MediaRouteDescriptor.Builder(d.castDevice.getDeviceId(), d.castDevice.getFriendlyName())
                        .addControlFilter(f)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                        .setExtras(extras)
                        .build());
            }
            setDescriptor(b.build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() { };
        }
    }
}
