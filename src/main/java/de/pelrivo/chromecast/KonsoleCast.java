/*
 * Wraps the Cast framework and the AndroidX MediaRouter in one shared singleton that finds
 * remote-playback routes, tracks the current cast session and drives media on the receiver.
 * enableCastFeature must be set to true before init, which builds the router, selector and
 * handler. setKonsoleCastListener then starts route discovery and registers the session listener
 * and media-client callback, and clean undoes this. Router, session, status and progress callbacks
 * write into shared fields (discoveredDevices, castSession, castDeviceConnected, playbackPosition,
 * streamDuration) and forward events to the single KonsoleCastListener. Playback commands go
 * through the session's RemoteMediaClient and return early, mostly with false or -1, when there is
 * no connected session or client.
 */
package de.pelrivo.chromecast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import de.pelrivo.chromecast.listeners.KonsoleCastListener;
import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.chromecast.utils.CastPlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KonsoleCast {
    
    /**
     * Created when the class loads; getInstance returns this field.
     */
    public static KonsoleCast sharedInstance = new KonsoleCast();
    
    /**
     * Maps each deviceId to its discovered device, so a changed route replaces its entry instead
     * of adding a second one. init replaces the map, and routeRefreshTask rebuilds it from
     * scratch.
     */
    public Map<String,DiscoveredDevice> discoveredDevices = new HashMap<>();
    /**
     * Created by init on the calling thread's looper. startRouteDiscovery posts routeRefreshTask
     * to it, so init must run before discovery starts.
     */
    public Handler handler;
    
    public boolean initialized = false;
    public CastContext castContext = null;
    
    public MediaRouter mediaRouter;
    public MediaRouteSelector routeSelector;
    
    public CastSession castSession;
    public KonsoleCastListener listener;
    /**
     * Set true on session start, on resume or by a refresh that finds a connected session, and set
     * false on end, suspend or a failed start or resume. Unlike isConnected, it is not re-read
     * from the session.
     */
    public boolean castDeviceConnected = false;
    /**
     * Static, so it survives init and clean; it must be true before init, or init only marks the
     * instance uninitialized.
     */
    public static boolean castFeatureEnabled = false;
    
    
    /**
     * Last known receiver position in ms, -1 when unknown. The progress listener updates it, and
     * so does onSessionEnding just before the session goes, so onSessionEnded can still report it.
     */
    public long playbackPosition = -1;
    /**
     * Last stream duration in ms from the progress listener, -1 when unknown; it is reset on
     * suspend but kept on session end.
     */
    public long streamDuration = -1;
    
    
    /**
     * Registered by addSessionListener. The failure, ending and suspend callbacks re-read the
     * manager's current session, while started and resumed keep the session they are given.
     */
    public final SessionManagerListener<CastSession> sessionListener
            = new SessionManagerListener<CastSession>() {
        
        @Override
        public void onSessionEnded(CastSession session, int error) {
            castSession = castContext.getSessionManager().getCurrentCastSession();
            if (listener != null) {
                // Sends a synthetic PAUSED state with PLAYING as the second ordinal, then the
                // disconnect with the position saved in onSessionEnding. The reset below runs
                // afterwards, so the listener sees the real value, not -1.
                listener.onPlayerStateChanged(CastPlayerState.PAUSED.ordinal(),CastPlayerState.PLAYING.ordinal(),streamDuration,playbackPosition);
                listener.onCastDeviceDisconnected(new KonsoleCastDevice(session.getCastDevice()), playbackPosition);
            }
            // Only the position is cleared here; streamDuration keeps its last value, unlike in
            // onSessionSuspended.
            playbackPosition = -1;
            castDeviceConnected = false;
        }
        
        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            castSession = session;
            if (listener != null) {
                listener.onCastDeviceConnected(new KonsoleCastDevice(session.getCastDevice()));
            }
            castDeviceConnected = true;
            
        }
        
        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            castSession = castContext.getSessionManager().getCurrentCastSession();
            if (listener != null) {
                // No device is available on failure, so the listener receives null.
                listener.onCastDeviceConnectionError(null);
            }
            castDeviceConnected = false;
        }
        
        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            castSession = castContext.getSessionManager().getCurrentCastSession();
            if (listener != null) {
                listener.onCastDeviceConnecting(null);
            }
        }
        
        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            castSession = castContext.getSessionManager().getCurrentCastSession();
            if (listener != null) {
                listener.onCastDeviceConnectionError(null);
            }
            castDeviceConnected = false;
        }
        
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            castSession = session;
            if (listener != null) {
                listener.onCastDeviceConnected(new KonsoleCastDevice(session.getCastDevice()));
            }
            castDeviceConnected = true;
        }
        
        @Override
        public void onSessionStarting(CastSession session) {
            if (listener != null) {
                listener.onCastDeviceConnecting(null);
            }
        }
        
        @Override
        public void onSessionEnding(CastSession session) {
            castSession = castContext.getSessionManager().getCurrentCastSession();
            // The client is still reachable while the session ends, so its approximate position is
            // captured here for onSessionEnded to report.
            RemoteMediaClient rc = session.getRemoteMediaClient();
            if (rc != null) {
                playbackPosition = rc.getApproximateStreamPosition();
            }
            if (listener != null) {
                listener.onCastDeviceDisconnecting(null);
            }
        }
        
        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            castSession = castContext.getSessionManager().getCurrentCastSession();
            if (listener != null) {
                listener.onPlayerStateChanged(CastPlayerState.PAUSED.ordinal(),CastPlayerState.PLAYING.ordinal(),streamDuration,playbackPosition);
                listener.onCastDeviceDisconnected(new KonsoleCastDevice(session.getCastDevice()), playbackPosition);
            }
            playbackPosition = -1;
            streamDuration = -1;
            castDeviceConnected = false;
        }
    };
    
    /**
     * Registered on the session's RemoteMediaClient; every status update becomes a listener
     * player-state event through playerStateChangeUpdate.
     */
    public final RemoteMediaClient.Callback mediaClientCallback
            = new RemoteMediaClient.Callback() {
        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
        }
        
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            playerStateChangeUpdate();
        }
        
        
    };
    /**
     * Keeps discoveredDevices in step with the router and ignores routes without remote-playback
     * support. After each add, change or removal it sends the listener a new list copy, so later
     * map changes do not alter the list the listener holds.
     */
    public final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            if(route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) == false)return;
            DiscoveredDevice device = new DiscoveredDevice(route);
            discoveredDevices.put(device.deviceId,device);
            if(listener != null)listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
        }
        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            if(route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) == false)return;
            DiscoveredDevice device = new DiscoveredDevice(route);
            discoveredDevices.put(device.deviceId,device);
            if(listener != null)listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
        }
        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            if(route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) == false)return;
            // A DiscoveredDevice is built here only to derive the same deviceId key that was used
            // when the route was added.
            DiscoveredDevice device = new DiscoveredDevice(route);
            discoveredDevices.remove(device.deviceId);
            if(listener != null)listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
        }
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
        }
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
        }
    };
    
    
    public static void enableCastFeature(boolean enabled){
        castFeatureEnabled = enabled;
    }
    
    public static KonsoleCast getInstance(){
        return sharedInstance;
    }
    
    public boolean isCastFeatureEnabled(){
        return castFeatureEnabled;
    }
    
    public boolean isInitialized(){
        return initialized;
    }
    
    /**
     * True only when the feature is on, init has run and a session exists that reports itself
     * connected. Most playback methods rely on this check before they dereference castSession.
     */
    public boolean isConnected() {
        synchronized(this){
            if(!castFeatureEnabled || !initialized)return false;
            if(this.castSession == null) { return false; }
            return this.castSession.isConnected();
        }
    }
    
    /**
     * Reads the flag kept by the session callbacks and the refresh task, not the live session; it
     * is false before init.
     */
    public boolean isCastDeviceConnected() {
        synchronized(this){
            if(!initialized)return false;
            return castDeviceConnected;
        }
    }
    
    /**
     * Tests the session directly instead of calling isConnected, so the feature and init flags are
     * not checked. A duration of 0 or below means no seekable range, the same test that
     * isLiveStream treats as live.
     */
    public boolean canSeek(){
        if(this.castSession == null || !this.castSession.isConnected())return false;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return false;
        if(client.getCurrentItem() == null)return false;
        if (client.getStreamDuration() <= 0) {
            return false;
        }
        return true;
    }
    
    public boolean isLiveStream(){
        if(!isConnected())return false;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return false;
        if(client.getCurrentItem() == null)return false;
        // Live here means an item is loaded but the reported duration is 0 or negative.
        return client.getStreamDuration() <= 0;
    }
    
    public boolean hasCurrentMediaItem(){
        synchronized(this){
            if(!isConnected())return false;
            RemoteMediaClient client = this.castSession.getRemoteMediaClient();
            if(client == null)return false;
            return client.getCurrentItem() != null;
        }
    }
    
    /**
     * Returns -1 without a connected session or client; otherwise it returns the client's
     * duration, which isLiveStream reads as live when it is 0 or below.
     */
    public long getDuration(){
        if(!isConnected())return -1;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return -1;
        return client.getStreamDuration();
    }
    
    public long getCurrentPosition(){
        if(!isConnected())return -1;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return -1;
        return client.getApproximateStreamPosition();
    }
    
    public boolean isPlaying(){
        if(!isConnected())return false;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return false;
        return client.isPlaying();
    }
    
    /**
     * With the feature disabled, it only marks the instance uninitialized and leaves earlier state
     * as it was. Otherwise it replaces the device map and handler, adopts any session already
     * running, and builds the remote-playback selector used by route discovery.
     */
    public void init(Context context){
        if(!isCastFeatureEnabled()){
            initialized = false;
            return;
        }
        discoveredDevices = new HashMap<>();
        handler = new Handler();
        castContext = CastContext.getSharedInstance(context);
        this.castSession = castContext.getSessionManager().getCurrentCastSession();
        mediaRouter = MediaRouter.getInstance(context);
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        initialized = true;
    }
    
    /**
     * After clean, init must run again before the guarded methods do anything; until then
     * isConnected returns false. A listener still set is removed first, with its callbacks.
     */
    public void clean(){
        removeKonsoleCastListener();
        // The listener removal above runs while initialized is still true, because
        // removeKonsoleCastListener returns early otherwise.
        initialized = false;
        discoveredDevices.clear();
        mediaRouter = null;
        routeSelector = null;
        castSession = null;
        // The handler is kept, so a routeRefreshTask that is already posted can still run; it
        // returns at once because mediaRouter is now null.
        castContext = null;
    }
    
    /**
     * Removes the callback first so that repeated calls do not register it twice, then requests
     * active discovery. After 1300 ms, routeRefreshTask rebuilds the device list from the router
     * and reports the session state.
     */
    public final void startRouteDiscovery(){
        if (mediaRouter != null){
            mediaRouter.removeCallback(routeCallback);
            mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            mediaRouter.getRoutes();
            handler.postDelayed(routeRefreshTask, 1300);
        }
    }
    
    public final void stopRouteDiscovery(){
        if (mediaRouter != null){
            mediaRouter.removeCallback(routeCallback);
        }
    }
    
    public final void addSessionListener(){
        if(castContext == null)return;
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
    }
    
    public final void removeSessionListener(){
        if (castContext == null)return;
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
    }
    
    /**
     * Unregistering before registering means calls from several places (setting the listener,
     * play, resume) leave one registration.
     */
    public final void attachMediaClientCallback(){
        if(this.castSession == null)return;
        if(this.castSession.getRemoteMediaClient() == null)return;
        this.castSession.getRemoteMediaClient().unregisterCallback(this.mediaClientCallback);
        this.castSession.getRemoteMediaClient().registerCallback(this.mediaClientCallback);
    }
    
    public final void detachMediaClientCallback(){
        if(this.castSession == null)return;
        if(this.castSession.getRemoteMediaClient() == null)return;
        this.castSession.getRemoteMediaClient().unregisterCallback(this.mediaClientCallback);
    }
    
    
    public void pause(){
        if(!castFeatureEnabled || !initialized)return;
        if(!isConnected())return;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return;
        client.pause();
    }
    
    
    /**
     * Returns true once the load request is sent, not when the receiver accepts it. It puts title,
     * subtitle and an optional cover image into the metadata, loads with autoplay from
     * media.getStartPos(), and replaces any earlier progress listener.
     */
    public boolean playCastMedia(KonsoleCastMedia media){
        if(!castFeatureEnabled || !initialized)return false;
        if(!isConnected())return false;
        RemoteMediaClient client = castSession.getRemoteMediaClient();
        if(client == null)return false;
        attachMediaClientCallback();
        MediaMetadata mediaMetadata = new MediaMetadata();
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, media.getTitle());
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.getSubTitle());
        // The cover image is added only when the URL contains non-whitespace text.
        if (media.getCoverUrl() != null && media.getCoverUrl().trim().length() > 0) {
            mediaMetadata.addImage(new WebImage(Uri.parse(media.getCoverUrl())));
        }
        MediaInfo mediaInfo = new MediaInfo.Builder(media.getContentUrl())
                .setStreamType(media.getStreamType())
                .setContentType(media.getContentType())
                .setMetadata(mediaMetadata)
                .build();
        MediaLoadRequestData mediaLoadRequestData = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .setCurrentTime(media.getStartPos())
                .build();
        client.load(mediaLoadRequestData);
        client.removeProgressListener(progressListener);
        // 1000*10 gives 10000 ms between progress updates.
        client.addProgressListener(progressListener,1000*10);
        return true;
    }
    
    /**
     * Stores each progress tick in playbackPosition and streamDuration, so the session end and
     * suspend callbacks can report the last known values, then forwards the tick to the listener.
     */
    public RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            playbackPosition = progressMs;
            streamDuration = durationMs;
            if(listener != null)listener.onStreamProgressUpdate(progressMs, durationMs);
        }
    };
    
    
    /**
     * Only resumes an item that is already loaded on the receiver and returns false otherwise. It
     * re-attaches the status callback and progress listener in the same way as playCastMedia.
     */
    public boolean resume(){
        if(!castFeatureEnabled || !initialized)return false;
        if(!isConnected())return false;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return false;
        if(client.getCurrentItem() == null)return false;
        attachMediaClientCallback();
        client.play();
        client.removeProgressListener(progressListener);
        client.addProgressListener(progressListener,1000*10);
        return true;
    }
    
    /**
     * Like seek and canSeek, it tests the session directly and does not check the feature or init
     * flags.
     */
    public void stop(){
        if(this.castSession == null || !this.castSession.isConnected())return;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return;
        client.stop();
    }
    
    
    public void updateCurrentMediaItemMetadata(String title, String description, String imageUrl){
    
    }
    
    
    /**
     * With relative true, position is an offset added to the current approximate position;
     * otherwise it is absolute ms. When the duration is above 0 the target is capped at it:
     * relative 30000 from 590000 with duration 600000 gives 620000, capped to 600000. Play or
     * pause state is kept, and the method returns true once the request is sent.
     */
    public boolean seek(boolean relative, long position){
        if(this.castSession == null || !this.castSession.isConnected())return false;
        RemoteMediaClient client = this.castSession.getRemoteMediaClient();
        if(client == null)return false;
        if(client.getCurrentItem() == null)return false;
        long broadcastMaxPosition = client.getStreamDuration();
        if (broadcastMaxPosition > 0) {
            long target = relative ? position + client.getApproximateStreamPosition() : position;
            target = Math.min(target,broadcastMaxPosition);
            position = target;
        } else {
            position = relative ? position + client.getApproximateStreamPosition() : position;
        }
        client.seek(new MediaSeekOptions.Builder()
                .setPosition(position)
                .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                .build());
        return true;
    }
    
    /**
     * Ignored unless the feature is on and init has run, so a listener set before init is dropped.
     * A second call replaces the first listener and re-runs the registrations, each of which
     * removes its earlier copy first.
     */
    public void setKonsoleCastListener(KonsoleCastListener listener){
        if(!castFeatureEnabled || !initialized)return;
        this.listener = listener;
        startRouteDiscovery();
        addSessionListener();
        attachMediaClientCallback();
    }
    
    /**
     * Clears the listener and undoes each registration made by setKonsoleCastListener; clean calls
     * this first.
     */
    public void removeKonsoleCastListener(){
        if(!castFeatureEnabled || !initialized)return;
        this.listener = null;
        stopRouteDiscovery();
        removeSessionListener();
        detachMediaClientCallback();
    }
    
    /**
     * Passes the intent to the session manager to start a session; the only state it needs is
     * castContext.
     */
    public void startIntentSession(Intent intent){
        if (castContext == null || intent == null)return;
        castContext.getSessionManager().startSession(intent);
    }
    
    /**
     * Builds its own remote-playback selector instead of using the routeSelector field.
     */
    public void showCastConnectionDialog(Context context){
        if(!castFeatureEnabled || !initialized)return;
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(context);
        dialog.setRouteSelector(selector);
        dialog.show();
    }
    
    public void showCastControllerDialog(Context context){
        if(!castFeatureEnabled || !initialized)return;
        MediaRouteControllerDialog dialog = new MediaRouteControllerDialog(context);
        dialog.show();
    }
    
    /**
     * Runs 1300 ms after startRouteDiscovery. If the router reports no routes, it returns without
     * touching the map or the listener. Otherwise it rebuilds discoveredDevices from
     * remote-playback routes, refreshes castSession, reports connected or disconnected, sends the
     * device list and player state, and re-adds the progress listener while media plays.
     */
    public final Runnable routeRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (mediaRouter == null) return;
            List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
            if (routes == null || routes.size() <= 0) return;
            discoveredDevices.clear();
            for (MediaRouter.RouteInfo route : routes) {
                if (!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) continue;
                DiscoveredDevice device = new DiscoveredDevice(route);
                discoveredDevices.put(device.deviceId,device);
            }
            // castContext is non-null here: init sets it together with mediaRouter, and clean
            // nulls both, so the check above has already returned when it is missing.
            castSession = castContext.getSessionManager().getCurrentCastSession();
            if(castSession != null && castSession.isConnected()) {
                if (listener != null) {
                    listener.onCastDeviceConnected(new KonsoleCastDevice(castSession.getCastDevice()));
                }
                castDeviceConnected = true;
            } else {
                // Reports an empty device with position -1; castDeviceConnected is left unchanged
                // in this branch.
                if(listener != null)listener.onCastDeviceDisconnected(new KonsoleCastDevice(),-1);
            }
            if(listener != null)listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
            playerStateChangeUpdate();
            // isPlaying also requires the feature flag, init and a connected session before it
            // asks the client.
            if(castSession != null && isPlaying()){
                RemoteMediaClient client = castSession.getRemoteMediaClient();
                if (client != null){
                    client.removeProgressListener(progressListener);
                    client.addProgressListener(progressListener,1000*10);
                }
            }
        }
    };
    
    /**
     * Maps the receiver's player state to CastPlayerState: loading and buffering both become
     * BUFFERING, and any unlisted code stays UNKNOWN. The listener gets ordinals, with UNKNOWN as
     * the second value, plus the client's current duration and approximate position.
     */
    public void playerStateChangeUpdate(){
        if(!isConnected())return;
        RemoteMediaClient selectedMediaClient = castSession.getRemoteMediaClient();
        if(selectedMediaClient == null)return;
        int mediaStatus = selectedMediaClient.getPlayerState();
        CastPlayerState state = CastPlayerState.UNKNOWN;
        switch (mediaStatus) {
            case MediaStatus.PLAYER_STATE_IDLE:
                state = CastPlayerState.IDLE;
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                state = CastPlayerState.PLAYING;
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                state = CastPlayerState.PAUSED;
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING:
                state = CastPlayerState.BUFFERING;
                break;
            default:
                break;
        }
        if(listener != null)listener.onPlayerStateChanged(state.ordinal(),CastPlayerState.UNKNOWN.ordinal(),selectedMediaClient.getStreamDuration(),selectedMediaClient.getApproximateStreamPosition());
    }
}
