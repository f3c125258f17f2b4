/*
 * Binds to ExoPlayerService and turns stream requests and playlists into MediaInfos, each carrying
 * notification, cover and metadata, which it hands to the service to play. Once bound, this object
 * listens to the service, so playback events come back here and go on to the web view through
 * JavaScriptDispatcher, to the media notification and to the tracking modules. For audio streams,
 * a Handler loop polls the current MetaData's metaUrl as JSON and refreshes the notification with
 * title, artist and cover. Play bundles also drive progress saving through PlayerSaveStateHelper
 * and the payload of media tracking events. Most playback calls go through the service field, so
 * bindService must have connected first.
 */
package de.pelrivo.webapp.library.player;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cloudant.sync.documentstore.Attachment;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.ExoPlayerService.MediaMetadata;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.DaltaLixModuleInterface;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.player.notification.receiver.MediaActionReceiver;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player and analytics callbacks are registered only in onServiceConnected. ICY callbacks are
 * registered only through the builder of audio streams in startStream.
 */
public class Player implements ExoPlayerService.ExoPlayerListener, ExoPlayerService.IcyMetaDataListener, ExoPlayerService.PlayerAnalyticsListener {
    public static final String logTag = "Player";

    /**
     * Created lazily by getInstance. The constructor is public, so other instances can still exist
     * beside this one.
     */
    public static Player instance = null;

    public Context context;
    public PlayerView videoView;
    public PlayerControlView controlView;

    /**
     * Set when the binder connects and cleared on disconnect or unbind. Most methods below check
     * it for null and quietly do nothing without it.
     */
    public ExoPlayerService service = null;

    /**
     * streamType is chosen by setup, not derived from the stream. Only STREAM_TYPE_AUDIO is ever
     * compared against here: it enables ICY listener registration, metadata polling and the
     * foreground service starts.
     */
    public static final int STREAM_TYPE_UNKNOWN = 0;
    public static final int STREAM_TYPE_AUDIO = 1;
    public static final int STREAM_TYPE_FULLSCREEN_VIDEO = 2;

    public int streamType = STREAM_TYPE_UNKNOWN;

    /**
     * True from the bind request until onServiceConnected, so unbindFromService can also cancel a
     * bind that has not connected yet.
     */
    public boolean bindRequested = false;
    /**
     * Taken from the isVideo argument of startStream. It picks video or audio tracking calls and,
     * together with isPlaying, makes up isPlayingVideo.
     */
    public boolean videoMode;

    public MetaData metaData = null;

    public Handler handler = null;
    public MediaSessionCompat.Token mediaSessionToken;

    /**
     * Holds the URL actually handed to the player, which is the ad-decorated one when decoration
     * applies, not the caller's original URL.
     */
    public String currentStreamUrl = "";

    public TrackingData trackingData = null;

    /**
     * Describes the item being played: what the notification shows, where the polling loop fetches
     * live metadata from (metaUrl), and the play bundle the item came from.
     */
    public static class MetaData {
        public String metaTitle;
        public String metaArtist;
        public String metaCover;
        /**
         * Starts equal to metaCover. The polling loop writes new covers into metaCover and falls
         * back to this value when a response carries no cover.
         */
        public String metaCoverFallback;
        public String metaUrl;
        public boolean isVideo;

        public boolean hasPlaylist;

        /**
         * Filled from the stream URL by the metadata update methods and by saveProgressState. It
         * serves as the id of saved progress records and of the autosave loop started in
         * resumeStream.
         */
        public String urlHash = null;

        public Bundle playBundle;

        /**
         * Leaves every field null and hasPlaylist false. startStream falls back to this when no
         * metadata is passed; with a null metaUrl the polling loop returns without sending a
         * request.
         */
        public MetaData() {

        }

        public MetaData(String metaTitle, String metaArtist, String metaCover, String metaUrl, boolean isVideo, Bundle playBundle) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCover;
            this.metaCoverFallback = metaCover;
            this.metaUrl = metaUrl;
            this.isVideo = isVideo;
            this.playBundle = playBundle;

            this.hasPlaylist = false;
        }

        public MetaData(String metaTitle, String metaArtist, String metaCover, String metaUrl, boolean isVideo, Bundle playBundle, boolean hasPlaylist) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCover;
            this.metaCoverFallback = metaCover;
            this.metaUrl = metaUrl;
            this.isVideo = isVideo;
            this.playBundle = playBundle;
            this.hasPlaylist = hasPlaylist;
        }
    }

    /**
     * Holds titles for the individual tracking modules plus the media tracking payload.
     * startStream substitutes an empty instance when null is passed, and its titles are then null.
     */
    public static class TrackingData {
        public String atinternetTitle;
        public String firebaseTitle;

        public String getAtinternetTitle() {
            return atinternetTitle;
        }

        public String getFirebaseTitle() {
            return firebaseTitle;
        }

        public void setAtinternetTitle(String atinternetTitle) {
            this.atinternetTitle = atinternetTitle;
        }

        public void setFirebaseTitle(String firebaseTitle) {
            this.firebaseTitle = firebaseTitle;
        }

        /**
         * Starts with every field null and isLive false, so the tracking methods can read it
         * before updatePlayerMetadataAndNotification fills it in.
         */
        public QuantyooTrackingData quantyooTrackingData = new QuantyooTrackingData(null, null, null, null, false);

        public void setQuantyooTrackingData(QuantyooTrackingData quantyooTrackingData) {
            this.quantyooTrackingData = quantyooTrackingData;
        }

        public QuantyooTrackingData getQuantyooTrackingData() {
            return this.quantyooTrackingData;
        }
    }

    /**
     * Payload source for media tracking events. Besides the identifier, title, artist and live
     * flag, it extracts five optional fields from a JSON object string.
     */
    public static class QuantyooTrackingData {
        public String identifier;
        public String title;
        public String artist;
        public String additionalParams;
        public boolean isLive;
        public String type, genre, media_series_episode, media_series_name, event;

        /**
         * Only the keys event, genre, media-series-name, media-series-episode and type are read;
         * other keys are ignored. Values of any JSON type become strings, so
         * {"genre":"pop","type":3} gives genre "pop" and type "3". Invalid JSON is caught and
         * printed, leaving the five fields null. A null or empty string skips parsing.
         */
        public QuantyooTrackingData(String identifier, String title, String artist, String additionalParams, boolean isLive) {
            this.identifier = identifier;
            this.title = title;
            this.artist = artist;
            this.isLive = isLive;
            this.additionalParams = additionalParams;
            try {
                if (StringUtils.isNotEmpty(additionalParams)) {
                    JSONObject jObject = new JSONObject(additionalParams);
                    Iterator<?> params = jObject.keys();

                    while (params.hasNext()) {
                        String key = (String) params.next();
                        switch (key) {
                            case "event":
                                this.event = String.valueOf(jObject.get(key));
                                break;
                            case "genre":
                                this.genre = String.valueOf(jObject.get(key));
                                break;
                            case "media-series-name":
                                this.media_series_name = String.valueOf(jObject.get(key));
                                break;
                            case "media-series-episode":
                                this.media_series_episode = String.valueOf(jObject.get(key));
                                break;
                            case "type":
                                this.type = String.valueOf(jObject.get(key));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Same parsing as the constructor. The five fields are cleared first, so keys absent from
         * the new JSON, or an empty string, leave them null.
         */
        public void setAdditionalParams(String additionalParams) {
            this.additionalParams = additionalParams;
            this.event = this.genre = this.media_series_name = this.media_series_episode = this.type = null;

            try {
                if (StringUtils.isNotEmpty(additionalParams)) {
                    JSONObject jObject = new JSONObject(additionalParams);
                    Iterator<?> params = jObject.keys();

                    while (params.hasNext()) {
                        String key = (String) params.next();
                        switch (key) {
                            case "event":
                                this.event = String.valueOf(jObject.get(key));
                                break;
                            case "genre":
                                this.genre = String.valueOf(jObject.get(key));
                                break;
                            case "media-series-name":
                                this.media_series_name = String.valueOf(jObject.get(key));
                                break;
                            case "media-series-episode":
                                this.media_series_episode = String.valueOf(jObject.get(key));
                                break;
                            case "type":
                                this.type = String.valueOf(jObject.get(key));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public void setLive(boolean isLive) {
            this.isLive = isLive;
        }

        /**
         * Builds the map sent with each media event. identifier is always put, even when null.
         * type, genre and the two series fields are put only when non-empty. title and artist are
         * put only for items that are not live. Example: isLive true with genre "pop" gives just
         * identifier and genre; isLive false adds title and artist.
         */
        public static Map<String, Object> getPayloadMap(QuantyooTrackingData quantyooTrackingData) {
            HashMap<String, Object> payloadMap = new HashMap<>();
            payloadMap.put("identifier", quantyooTrackingData.identifier);

            if (StringUtils.isNotEmpty(quantyooTrackingData.type)) {
                payloadMap.put("type", quantyooTrackingData.type);
            }
            if (StringUtils.isNotEmpty(quantyooTrackingData.genre)) {
                payloadMap.put("genre", quantyooTrackingData.genre);
            }
            if (StringUtils.isNotEmpty(quantyooTrackingData.media_series_episode)) {
                payloadMap.put("media-series-episode", quantyooTrackingData.media_series_episode);
            }
            if (StringUtils.isNotEmpty(quantyooTrackingData.media_series_name)) {
                payloadMap.put("media-series-name", quantyooTrackingData.media_series_name);
            }
            if (!quantyooTrackingData.isLive) {
                payloadMap.put("title", quantyooTrackingData.title);
                payloadMap.put("artist", quantyooTrackingData.artist);
            }

            return payloadMap;
        }
    }

    /**
     * Bridges the asynchronous bind. On connect it records the bound state and registers this
     * Player as listener. It then pushes the connected message, the current item and, for
     * MainActivity, the full state to the web view, so the page reflects what the service
     * currently holds.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // String literals are interned, so this block, unbindFromService and isServiceBound
            // all synchronize on the same object when reading or writing serviceBound and
            // bindRequested.
            synchronized ("SERVICE_BIND_TAG") {
                Player.this.service = ((ExoPlayerService.LocalBinder) service).getService();
                Player.this.service.registerListener(Player.this);
                Player.this.service.setAnalyticsListener(Player.this);
                Player.this.serviceBound = true;
                Player.this.bindRequested = false;
            }

            JavaScriptDispatcher.getInstance().dispatchPlayerConnectedFunction();

            Bundle playBundle = null;
            // This is the play bundle of the service's current playlist item, or null when there
            // is none. Null is passed to the web view as is, and below it resets metaData to an
            // empty MetaData.
            ExoPlayerService.MediaInfos currentMediaInfos = Player.this.service.getCurrentPlaylistItem();
            if (currentMediaInfos != null) {
                playBundle = currentMediaInfos.getPlayBundle();
            }
            JavaScriptDispatcher.getInstance().dispatchCurrentPlayerItemChangedMessage(playBundle, Player.this.hasNext(), Player.this.hasPrevious());

            // Only a MainActivity context also gets the state, cast update, position and, when
            // enabled, sleep timer pushes. Other contexts receive only the connected and current
            // item messages.
            if (context instanceof MainActivity) {
                dispatchCurrentState();
                KonsoleCast.getInstance().playerStateChangeUpdate();
                ((MainActivity) context).sendPlayerPositionToWebView();
                if (TimerManager.getInstance().isTimerEnabled()) {
                    ((MainActivity) context).sendPlayerSleepTimerToWebView();
                }
            }

            mediaSessionToken = Player.this.service.getMediaSessionToken();
            // While nothing plays, metaData is rebuilt from the service's current item so that
            // later notification and progress calls refer to it. Here hasPlaylist requires more
            // than one queued item.
            if (!Player.this.isPlaying()) {
                updateCurrentPlayerMetadataFromPlayBundle(context.getApplicationContext(), playBundle, Player.this.isPlayingVideo(), Player.this.service.getPlaylistCount() > 1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped. serviceBound and the listener registrations
            // are left as they are; only unbindFromService resets them.
            Player.this.service = null;
        }
    };

    /**
     * new Handler() binds to the Looper of the constructing thread, so the first getInstance call
     * must run on a thread with a Looper. The metadata loop and everything it posts run on that
     * thread.
     */
    public Player() {
        this.handler = new Handler();

        // Metadata requests give up after 5 s trying to connect or 3 s without data. Both are
        // shorter than either polling interval below.
        httpClient = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(3000, TimeUnit.MILLISECONDS).build();
    }

    public final OkHttpClient httpClient;

    /**
     * These are milliseconds. The first is the delay between regular polls; the second is the
     * shorter retry delay after a failed request, a non-200 status or an unparsable body.
     */
    private static final int METADATA_UPDATE_INTERVAL = 21000;
    private static final int METADATA_UPDATE_INTERVAL_ON_ERROR = 15000;

    /**
     * Runs one poll cycle. Right after sending the request it schedules the next run 21 s out, and
     * an error replaces that with a 15 s retry counted from the error. Example: a request at 0 s
     * that fails at 2 s runs again at 17 s, not 21 s. With no metaData or an empty metaUrl it
     * returns without rescheduling, which ends the loop.
     */
    public Runnable metaDataRunnable = new Runnable() {
        @Override
        public void run() {
            MetaData meta = Player.this.metaData;
            if (meta == null) return;

            String url = meta.metaUrl;
            if (StringUtils.isEmpty(url)) {
                return;
            }

            Request request = new Request.Builder().url(url).build();

            // OkHttp runs both callbacks on its own worker threads, not on the handler's thread.
            // The runnable rescheduling and the notification update therefore go through handler.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    handler.removeCallbacks(metaDataRunnable);
                    //repeat on error after interval
                    handler.postDelayed(metaDataRunnable, METADATA_UPDATE_INTERVAL_ON_ERROR);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    boolean isError = false;

                    // Only status 200 with a body counts as success. Any other status closes the
                    // response and is retried after 15 s.
                    if (response.code() == 200 && response.body() != null) {
                        // string() reads the whole body and closes it, so this branch needs no
                        // separate close.
                        String jsonStr = response.body().string();

                        try {
                            JSONObject jsonObj = new JSONObject(jsonStr);

                            String title = null;
                            String artist = null;
                            String cover = null;

                            if (jsonObj.has("title")) {
                                title = jsonObj.getString("title");
                            }

                            if (jsonObj.has("artist")) {
                                artist = jsonObj.getString("artist");
                            }

                            if (jsonObj.has("cover")) {
                                cover = jsonObj.getString("cover");
                            }

                            // Keys missing from the response are written as null, so a response
                            // without "title" clears the previous title instead of keeping it.
                            // The answer goes to the metadata it was asked for, not to an item
                            // played since.
                            meta.metaTitle = title;
                            meta.metaArtist = artist;
                            // An empty or missing cover reverts to metaCoverFallback, the cover
                            // this MetaData was built with, instead of keeping the previous poll's
                            // cover.
                            if (StringUtils.isNotEmpty(cover)) {
                                meta.metaCover = cover;
                            } else {
                                meta.metaCover = meta.metaCoverFallback;
                            }

                            // Posted back to the handler thread. If the notification is no longer
                            // visible, updateNotificationWithCurrentMetadata also cancels the
                            // pending poll.
                            Player.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateNotificationWithCurrentMetadata();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isError = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            isError = true;
                        }
                    } else {
                        response.close();
                        isError = true;
                    }

                    // The next regular run was already posted 21 s out before the response
                    // arrived, so only errors reschedule here.
                    if (isError) {
                        handler.removeCallbacks(metaDataRunnable);
                        //repeat on error after interval
                        handler.postDelayed(metaDataRunnable, METADATA_UPDATE_INTERVAL_ON_ERROR);
                    }
                }
            });

            //register for next run
            handler.removeCallbacks(metaDataRunnable);
            handler.postDelayed(metaDataRunnable, METADATA_UPDATE_INTERVAL);
        }
    };

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Player getInstance() {
        if (Player.instance == null) {
            Player.instance = new Player();
        }
        return Player.instance;
    }

    /**
     * Stores the views attached to every MediaInfos built by startStream and addAudioToPlaylist,
     * and the streamType that switches on audio-only behaviour. reset clears them again.
     */
    public void setup(Activity context, PlayerView videoView, PlayerControlView controlView, int streamType) {
        this.context = context;
        this.videoView = videoView;
        this.controlView = controlView;
        this.streamType = streamType;
    }

    /**
     * Keeps the context because bindToService builds its Intent from this.context, and the
     * callbacks and user agent lookups use it later.
     */
    public void bindService(Context context) {
        this.context = context;
        this.bindToService(context);
    }

    public void unBindService(Context context) {
        this.unbindFromService(context);
    }

    /**
     * Restarts the polling loop with a first run after 1 s. Removing pending runs first keeps a
     * single loop instead of stacking several.
     */
    public void startMetaDataHandler() {
        handler.removeCallbacks(metaDataRunnable);
        handler.postDelayed(metaDataRunnable, 1000);
    }

    public void stopMetaDataHandler() {
        handler.removeCallbacks(metaDataRunnable);
    }

    /**
     * Replaces metaData without touching the notification or the polling loop. The next poll reads
     * the new metaUrl.
     */
    public void updateMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public String getCurrentMetadataUrlHash() {
        return this.metaData.urlHash;
    }

    /**
     * Clears the views and streamType but keeps the service, metadata and tracking data.
     * Audio-only behaviour stays off until setup runs again, and methods that need context cannot
     * run until it is set again.
     */
    public void reset() {
        this.context = null;
        this.videoView = null;
        this.controlView = null;
        this.streamType = STREAM_TYPE_UNKNOWN;
    }

    /**
     * Plays a single stream from position 0 at speed 1, without subtitle or playlist.
     */
    public void playStream(Context context, String streamURL, String tag, boolean isVideo, MetaData metaData, TrackingData trackingData, boolean fromLoop) {
        this.playStream(context, streamURL, tag, isVideo, metaData, trackingData, 0, 1f, fromLoop);
    }

    public void playStream(Context context, String streamURL, String tag, boolean isVideo, MetaData metaData, TrackingData trackingData, long startPosition, float speed, boolean fromLoop) {
        this.startStream(context, streamURL, null, tag, isVideo, metaData, trackingData, startPosition, speed, null, fromLoop);
    }

    /**
     * Speed is fixed at 1 here; the playlist is passed on.
     */
    public void playStream(Context context, String streamURL, String customSub, String tag, boolean isVideo, MetaData metaData, TrackingData trackingData, long startPosition, List<PlaylistMediaItem> playlist, boolean fromLoop) {
        this.startStream(context, streamURL, customSub, tag, isVideo, metaData, trackingData, startPosition, 1f, playlist, fromLoop);
    }

    public void playStream(Context context, String streamURL, String customSub, String tag, boolean isVideo, MetaData metaData, TrackingData trackingData, long startPosition, float speed, List<PlaylistMediaItem> playlist, boolean fromLoop) {
        this.startStream(context, streamURL, customSub, tag, isVideo, metaData, trackingData, startPosition, speed, playlist, fromLoop);
    }

    /**
     * Needs a connected service, because it calls service.setCurrentMediaInfos directly. metaData,
     * trackingData and videoMode are replaced even when streamURL is empty, but then nothing is
     * played or scheduled. With a playlist, the current item is queued first and every playlist
     * entry after it.
     */
    public final void startStream(Context context, String streamURL, String customSub, String tag, boolean isVideo, MetaData metaData, TrackingData trackingData, long startPosition, float speed, List<PlaylistMediaItem> playlist, boolean fromLoop) {
        Utils.verifyThread();

        this.videoMode = isVideo;
        // A null argument becomes an empty instance, so later code can read the fields without
        // null checks.
        this.metaData = metaData != null ? metaData : new MetaData();
        this.trackingData = trackingData != null ? trackingData : new TrackingData();

        if (!StringUtils.isEmpty(streamURL)) {
            String output = streamURL;

            // Ad decoration happens only when the new metaData's play bundle sets withAdswizz, the
            // application implements the ad module interface, and the URL starts with http, which
            // also matches https.
            if (isAdswizzEnabled() && Application.getInstance() instanceof AdswizzModuleInterface && StringUtils.startsWith(streamURL, "http")) {
                output = ((AdswizzModuleInterface) Application.getInstance()).adswizzDecorateURL(streamURL);
            }

            //store current stream url
            currentStreamUrl = output;

            ExoPlayerService.MediaInfos.Builder builder = new ExoPlayerService.MediaInfos.Builder(output, customSub);
            //create default title based on resources
            String defaultTitle = context.getString(R.string.app_name);
            //create notification via notification builder
            MediaNotification notification = MediaNotification.getInstance().with(context);
            // An empty title or artist falls back to the app name on the notification.
            notification.setContentTitle(StringUtils.isNotEmpty(this.metaData.metaTitle) ? this.metaData.metaTitle : defaultTitle);
            notification.setContentText(StringUtils.isNotEmpty(this.metaData.metaArtist) ? this.metaData.metaArtist : defaultTitle);

            Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
            // Built from what the notification now holds, so title and text here already include
            // the app-name fallback.
            MediaMetadata mediaMetadata = new MediaMetadata(MediaNotification.getInstance().getContentTitle(), MediaNotification.getInstance().getContentText(), this.metaData.metaCover, MediaNotification.getInstance().getLargeIcon(), defaultIcon, true);

            if (StringUtils.isNotEmpty(this.metaData.metaCover)) {
                //update large icon url in builder to start background loading from this url
                notification.setLargeIconURL(this.metaData.metaCover);
            } else {
                //set null for fallback icon
                notification.setLargeIconURL(null);
            }

            //create initial notification and set it to builder, this is updated later with large icon
            Notification initialNotification = notification.buildNotification(true, false, false);
            // The service first receives this early notification and builder. Both are replaced on
            // mediaInfos once the playlist is built.
            builder.customNotification(initialNotification);
            builder.setMediaNotificationBuilder(notification.getNotificationBuilder());
            builder.needsSeek(true);

            // A start position of 0 or below leaves the builder's default start.
            if (startPosition > 0) {
                builder.startPosition((int) startPosition);
            }

            // Only a positive speed is applied; 0 or a negative value leaves the builder's
            // default.
            if (speed > 0) {
                builder.playbackSpeed(speed);
            }

            builder.videoPlayerView(this.videoView);

            // The control view is attached to audio items only; video items get just the player
            // view.
            if (!isVideo) {
                builder.setPlayerControlView(this.controlView);
            }
            // The custom user agent is looked up with this.context, set by setup or bindService,
            // not with the context argument. It is applied only when that lookup returns a
            // non-empty value.
            if (this.context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(this.context))) {
                builder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(this.context));
            }

            //registering for custom icy metadata support if this is an audio stream.
            if (streamType == STREAM_TYPE_AUDIO) {
                builder.setIcyMetaDataListener(this);
            }
            builder.tag(tag);
            builder.setPlayBundle(this.metaData.playBundle);

            //Custom Media Action receiver
            builder.setMediaActionReceiver(MediaActionReceiver.class);
            builder.setMediaMetadata(mediaMetadata);

            ExoPlayerService.MediaInfos mediaInfos = builder.build();

            List<ExoPlayerService.MediaInfos> playlistQueue = null;
            // An empty list is treated like no playlist: playlistQueue stays null and hasPlaylist
            // becomes false.
            if (playlist != null && playlist.size() > 0) {
                playlistQueue = new ArrayList<>();

                //first add current item to playlist
                playlistQueue.add(mediaInfos);

                // Cover paths starting with / are read as attachments from the local images
                // document store opened here.
                File file = Utils.getCloudantStoreFile(context);
                SyncDocumentStore store = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);

                //then add all others from playlist
                for (PlaylistMediaItem item : playlist) {
                    // An empty subtitle URL becomes null, so the builder gets no subtitle for that
                    // entry.
                    String subtitle = StringUtils.isNotEmpty(item.subtitleUrl) ? item.subtitleUrl : null;

                    ExoPlayerService.MediaInfos.Builder mediaInfoBuilder = new ExoPlayerService.MediaInfos.Builder(item.url, subtitle);
                    mediaInfoBuilder.needsSeek(true);
                    mediaInfoBuilder.videoPlayerView(this.videoView);
                    if (!isVideo) {
                        mediaInfoBuilder.setPlayerControlView(this.controlView);
                    }
                    if (item.pos > 0) {
                        mediaInfoBuilder.startPosition((int) item.pos);
                    }
                    if (this.context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(this.context))) {
                        mediaInfoBuilder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(this.context));
                    }
                    mediaInfoBuilder.tag(item.tag);
                    mediaInfoBuilder.setPlayBundle(item.playBundle);
                    //Custom Media Action receiver
                    mediaInfoBuilder.setMediaActionReceiver(MediaActionReceiver.class);

                    MediaMetadata metadata;
                    // Entries without a play bundle get no MediaMetadata at all.
                    if (item.playBundle != null) {
                        String title = item.playBundle.getString("metaTitle", defaultTitle);
                        String artist = item.playBundle.getString("metaArtist", defaultTitle);
                        String coverUrl = item.playBundle.getString("metaCover", null);
                        // A non-empty cover that does not start with / keeps setCover true, with
                        // the default icon as bitmap and the URL passed on. A / path whose
                        // attachment cannot be loaded also keeps setCover true with the default
                        // icon.
                        boolean setCover = !StringUtils.isEmpty(coverUrl);

                        Bitmap bitmap = defaultIcon;
                        if (StringUtils.isEmpty(coverUrl)) {
                            setCover = false;
                        } else {
                            //try loading cover from sync db
                            if (StringUtils.startsWith(coverUrl, "/")) {
                                Bitmap bm = loadAttachmentBitmap(store, coverUrl);
                                if (bm != null) {
                                    setCover = true;
                                    bitmap = bm;
                                }
                            }
                        }

                        metadata = new MediaMetadata(title, artist, coverUrl, bitmap, defaultIcon, setCover);
                        mediaInfoBuilder.setMediaMetadata(metadata);
                    }

                    playlistQueue.add(mediaInfoBuilder.build());
                }
            }

            // Any non-empty playlist argument yields a queue of at least two entries (the current
            // item plus the list), so hasPlaylist is true exactly when a playlist was given.
            if (playlistQueue != null && playlistQueue.size() >= 1) {
                this.metaData.hasPlaylist = true;
            } else {
                this.metaData.hasPlaylist = false;
            }

            //create and set notification again to store notification with correct icon
            Notification notificationWithIcon = notification.buildNotification(true, false, false);
            mediaInfos.setCustomNotification(notificationWithIcon);
            mediaInfos.setMediaNotificationBuilder(notification.getNotificationBuilder());
            // The queue, or null without a playlist, replaces what the service held. fromLoop is
            // passed through to play.
            service.setCurrentMediaInfos(mediaInfos, playlistQueue);
            service.play(fromLoop);

            MediaNotification.getInstance().update();

            // For audio, fromLoop also starts the service in the foreground, and the polling loop
            // restarts with a first poll after 0.5 s. For any other stream type a pending poll is
            // cancelled, so an earlier audio stream's loop does not continue.
            if (isAudioStream()) {
                if (fromLoop) {
                    Intent intent = new Intent(context, ExoPlayerService.class);
                    ContextCompat.startForegroundService(context, intent);
                }

                this.handler.removeCallbacks(this.metaDataRunnable);
                this.handler.postDelayed(this.metaDataRunnable, 500);
            } else {
                this.handler.removeCallbacks(this.metaDataRunnable);
            }

        }

    }

    /**
     * Does nothing once serviceBound is true. The Intent uses this.context, which bindService sets
     * to the same context just before.
     */
    public final void bindToService(Context context) {
        if (this.isServiceBound())
            return;
        Intent bindIntent = new Intent(this.context, ExoPlayerService.class);
        // BIND_AUTO_CREATE creates the service when needed. The result arrives later in
        // serviceConnection, not on return.
        context.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.bindRequested = true;
    }


    /**
     * Unbinds when bound or when a bind is still pending, then detaches this Player as listener so
     * the service stops calling back. Does nothing if neither flag is set.
     */
    public final void unbindFromService(Context context) {
        synchronized ("SERVICE_BIND_TAG") {
            if (this.serviceBound || this.bindRequested) {
                context.unbindService(this.serviceConnection);
                this.serviceBound = false;
                this.bindRequested = false;
                if (this.service != null) {
                    this.service.unregisterListener(this);
                    this.service.removeAnalyticsListener();
                }
                this.service = null;
            }
        }
    }

    /**
     * Registration calls made before the service connects are dropped, not remembered for later.
     */
    public void registerPlayerListener(ExoPlayerService.ExoPlayerListener listener) {
        if (this.service != null) {
            this.service.registerListener(listener);
        }
    }

    public void unregisterPlayerListener(ExoPlayerService.ExoPlayerListener listener) {
        if (this.service != null) {
            this.service.unregisterListener(listener);
        }
    }

    public void registerVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        if (this.service != null) {
            this.service.registerVideoListener(listener);
        }
    }

    public void unregisterVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        if (this.service != null) {
            this.service.unregisterVideoListener(listener);
        }
    }

    /**
     * Stops the progress autosave loop first, which the two-argument variant does not do. Needs
     * context to be set.
     */
    public void pauseStream() {
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());
        this.pauseStream(true, false);
    }


    /**
     * With a connected service, the polling loop is cancelled whether or not anything was playing.
     */
    public void pauseStream(boolean updateNotification, boolean fromMediaSession) {
        if (this.service == null)
            return;

        Utils.verifyThread();

        if (this.service.isPlaying()) {
            this.service.pause(updateNotification, fromMediaSession);
        }


        this.handler.removeCallbacks(this.metaDataRunnable);
    }

    /**
     * Resumes only when not playing and a current item exists. The foreground start is limited to
     * audio streams. Progress autosave restarts under the current urlHash only after play was
     * requested.
     */
    public void resumeStream(Context context) {
        if (this.service == null)
            return;

        if (!this.service.isPlaying() && this.service.getCurrentMediaInfos() != null) {
            this.service.play();
            if (isAudioStream()) {
                Intent intent = new Intent(context, ExoPlayerService.class);
                ContextCompat.startForegroundService(context, intent);
            }

            //update state now not sooner
            PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(context.getApplicationContext(), metaData.urlHash);
        }
    }

    /**
     * Like pauseStream(), it stops the autosave loop first and needs context to be set.
     */
    public void stopStream() {
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());
        this.stopStream(true, false);
    }

    /**
     * Unlike pauseStream, it cancels the polling loop even when there is no service.
     */
    public void stopStream(boolean updateNotification, boolean fromMediaSession) {
        Utils.verifyThread();

        if (this.service != null) {
            this.service.stop(updateNotification, fromMediaSession);
        }

        this.handler.removeCallbacks(this.metaDataRunnable);
    }

    /**
     * Builds MediaInfos for each item the same way startStream builds playlist entries, except
     * that the control view is always attached. It passes them to the service queue and leaves
     * metaData untouched. Does nothing without a service and needs context to be set.
     */
    public void addAudioToPlaylist(List<PlaylistMediaItem> playlist, int startPlayPosition) {
        if (this.service == null) {
            return;
        }

        List<ExoPlayerService.MediaInfos> playerList = new ArrayList<>();

        //create default title based on resources
        String defaultTitle = context.getString(R.string.app_name);
        //create default bitmap based on resources
        final Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());

        File file = Utils.getCloudantStoreFile(context.getApplicationContext());
        SyncDocumentStore store = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);

        for (PlaylistMediaItem item : playlist) {
            String subtitle = StringUtils.isNotEmpty(item.subtitleUrl) ? item.subtitleUrl : null;

            ExoPlayerService.MediaInfos.Builder mediaInfoBuilder = new ExoPlayerService.MediaInfos.Builder(item.url, subtitle);
            mediaInfoBuilder.needsSeek(true);
            mediaInfoBuilder.videoPlayerView(this.videoView);
            mediaInfoBuilder.setPlayerControlView(this.controlView);
            if (context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(context))) {
                mediaInfoBuilder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(context));
            }
            mediaInfoBuilder.tag(item.tag);
            mediaInfoBuilder.setPlayBundle(item.playBundle);

            //Custom Media Action receiver
            mediaInfoBuilder.setMediaActionReceiver(MediaActionReceiver.class);


            MediaMetadata metadata;
            if (item.playBundle != null) {
                String title = item.playBundle.getString("metaTitle", defaultTitle);
                String artist = item.playBundle.getString("metaArtist", defaultTitle);
                String coverUrl = item.playBundle.getString("metaCover", null);
                boolean setCover = !StringUtils.isEmpty(coverUrl);

                Bitmap bitmap = defaultIcon;
                if (!StringUtils.isEmpty(coverUrl)) {
                    //try loading cover from sync db
                    if (StringUtils.startsWith(coverUrl, "/")) {
                        Bitmap bm = loadAttachmentBitmap(store, coverUrl);
                        if (bm != null) {
                            setCover = true;
                            bitmap = bm;
                        }
                    }
                }

                metadata = new MediaMetadata(title, artist, coverUrl, bitmap, defaultIcon, setCover);
                mediaInfoBuilder.setMediaMetadata(metadata);
            }

            playerList.add(mediaInfoBuilder.build());
        }

        // An empty list adds nothing. A negative startPlayPosition uses the plain append call; any
        // other value goes to the service's indexed addToPlaylistQueue.
        if (playerList.size() > 0) {
            if (startPlayPosition < 0) {
                this.service.addToPlaylistQueue(playerList);
            } else {
                this.service.addToPlaylistQueue(startPlayPosition, playerList);
            }
        }
    }

    /**
     * Returns null when the store has no attachment for coverUrl, when reading fails, or when
     * BitmapFactory cannot decode the data. try-with-resources closes the stream in every case.
     */
    public final Bitmap loadAttachmentBitmap(SyncDocumentStore store, String coverUrl) {
        Bitmap bitmap = null;
        Attachment coverImageAtt = store.getAttachmentFromDoc(coverUrl);

        if (coverImageAtt == null) {
            return null;
        }

        try (InputStream in = coverImageAtt.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public void movePlaylistItem(int fromPlayPosition, int toPlayPosition) {
        if (this.service != null) {
            this.service.movePlaylistItem(fromPlayPosition, toPlayPosition);
        }
    }

    public void removePlaylistItem(int position) {
        if (this.service != null) {
            this.service.removeFromPlaylist(position);
        }
    }

    /**
     * Acts only when the service reports the position as startable. It then starts that item,
     * keeps the service in the foreground, and rebuilds metadata and saved progress from the new
     * current item. Here hasPlaylist means at least one queued item.
     */
    public void startSpecificPlaylistItem(Context context, int playPosition) {
        if (this.service != null && this.service.isStartPlaylistItemPossible(playPosition)) {
            this.service.startSpecificPlaylistItem(playPosition);
            Intent intent = new Intent(context, ExoPlayerService.class);
            ContextCompat.startForegroundService(context, intent);
            checkAndSaveProgressForThisMediaInfos(context, this.service.getCurrentMediaInfos(), this.service.getPlaylistCount() > 0);
        }
    }

    /**
     * Rebuilds metaData from the item's play bundle with isVideo forced to false, refreshes the
     * notification, and writes a progress record when rememberLastPos is set. Items without a play
     * bundle change nothing.
     */
    public void checkAndSaveProgressForThisMediaInfos(Context context, ExoPlayerService.MediaInfos mediaInfos, boolean hasPlaylist) {
        if (mediaInfos != null && mediaInfos.getPlayBundle() != null) {
            Bundle playBundle = mediaInfos.getPlayBundle();
            updateCurrentPlayerMetadataFromPlayBundle(context, playBundle, false, hasPlaylist);
            MediaNotification.getInstance().with(context).updateMetaData(this.metaData, false);

            if (playBundle.getBoolean("rememberLastPos", false)) {
                String urlHash = this.metaData.urlHash;
                Map state = Utils.bundleToMap(playBundle);

                // The record is the bundle's entries plus id, typ and ts, with rememberLastPos
                // dropped and rememberTimeout renamed. Example: {url, rememberLastPos:true,
                // rememberTimeout:30} becomes {url, timeout:30, id, typ, ts}.
                state.put("id", urlHash);
                state.put("typ", "player.state.progress.info");
                state.put("ts", Utils.getUnixTimestamp());
                state.remove("rememberLastPos");

                if (state.containsKey("rememberTimeout")) {
                    state.put("timeout", state.get("rememberTimeout"));
                    state.remove("rememberTimeout");
                }
                // Passes null as the state key, whereas saveProgressState passes the caller's key.
                PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(context.getApplicationContext(), state, null);
            }
        }
    }

    /**
     * Seeks only while playing and always with forward false. The value goes unchanged to
     * service.seek.
     */
    public void seekTo(int milliseconds) {
        if (this.service.isPlaying()) {
            this.service.seek(false, milliseconds);
        }
    }

    /**
     * Unlike the other overload, this one also seeks while paused, as long as the service holds a
     * current item.
     */
    public void seekTo(boolean forward, int seconds) {
        if (this.service.getCurrentMediaInfos() != null) {
            this.service.seek(forward, seconds);
        }
    }

    public long getCurrentPosition() {
        return (this.service != null ? this.service.getCurrentPosition() : 0);
    }

    public long getDuration() {
        return (this.service != null ? this.service.getDuration() : 0);
    }

    public void updateMediaMetadataToService(MediaMetadata mediaMetadata) {
        if (this.service != null) {
            this.service.updateMetadataForCurrentMediaInfos(mediaMetadata);
        }
    }

    public void updateNotificationToService(Notification notification) {
        if (this.service != null) {
            this.service.updateNotificationForCurrentMediaInfos(notification);
        }
    }

    public void updateNotificationBuilderToService(NotificationCompat.Builder notificationBuilder) {
        if (this.service != null) {
            this.service.updateNotificationBuilderForCurrentMediaInfos(notificationBuilder);
        }
    }

    /**
     * Returns false without a service; otherwise it returns the service's own result.
     */
    public boolean setPlaybackSpeed(float speed) {
        if (this.service != null) {
            return this.service.setPlaybackSpeed(speed);
        }
        return false;
    }

    /**
     * Falls back to normal speed 1 when there is no service or no playback parameters.
     */
    public float getPlaybackSpeed() {
        if (this.service != null && this.service.getPlaybackParameters() != null) {
            return this.service.getPlaybackParameters().speed;
        }
        return 1F;
    }

    public long getBufferedPosition() {
        return (this.service != null ? this.service.getBufferedPosition() : 0);
    }

    public long getBufferedDuration() {
        return (this.service != null ? this.service.getBufferedDuration() : 0);
    }

    /**
     * Reads serviceBound under the same lock that onServiceConnected and unbindFromService use to
     * write it.
     */
    public boolean isServiceBound() {
        synchronized ("SERVICE_BIND_TAG") {
            return this.serviceBound;
        }
    }

    // indicates if the service is bound or not
    public boolean serviceBound = false;

    public boolean isBuffering() {
        return this.service != null && this.service.isBuffering();
    }

    public boolean isLoading() {
        return this.service != null && this.service.isLoading();
    }

    public boolean isPlaying() {
        return this.service != null && this.service.isPlaying();
    }

    /**
     * True only while actually playing in video mode. videoMode by itself stays set after playback
     * stops.
     */
    public boolean isPlayingVideo() {
        return this.isPlaying() && this.videoMode;
    }

    /**
     * Reflects the streamType given to setup, not the isVideo flag of the current stream.
     */
    public boolean isAudioStream() {
        return this.streamType == STREAM_TYPE_AUDIO;
    }

    public boolean isVideo() {
        return this.videoMode;
    }

    public boolean isLiveStream() {
        return this.service != null && this.service.isLiveStream();
    }

    public boolean canSeek() {
        return this.service != null && this.service.canSeek();
    }

    public String getCurrentStreamURL() {
        return this.currentStreamUrl;
    }

    /**
     * -1 means there is no service; otherwise this is the service's raw playback state.
     */
    public int getPlayerState() {
        return (this.service != null ? this.service.getPlaybackState() : -1);
    }

    //Internal to get state in an object
    public final PlayerState getCurrentPlayerState() {
        // Maps the service's previous state pair (state, playWhenReady). READY with true is
        // PLAYING, READY with false is PAUSED, and ENDED is FINISHED. Any unlisted state, or no
        // service, yields UNKNOWN.
        PlayerState playerState = PlayerState.UNKNOWN;
        if (this.service == null) {
            return playerState;
        }

        Pair<Integer, Boolean> previousState = this.service.getPreviousPlaybackState();
        if (previousState.first == ExoPlayer.STATE_IDLE) {
            playerState = PlayerState.IDLE;
        } else if (previousState.first == ExoPlayer.STATE_BUFFERING) {
            playerState = PlayerState.BUFFERING;
        } else if (previousState.first == ExoPlayer.STATE_ENDED) {
            playerState = PlayerState.FINISHED;
        } else if (previousState.first == ExoPlayer.STATE_READY) {
            if (previousState.second) {
                playerState = PlayerState.PLAYING;
            } else {
                playerState = PlayerState.PAUSED;
            }
        }
        return playerState;
    }

    //Sends the current service state to the web view
    public final void dispatchCurrentState() {
        // Sends two readings: playerState from the current playback state and
        // getCurrentPlayerState from the previous one. Timing, tag and next/previous availability
        // go with them.
        if (this.service == null) {
            return;
        }

        PlayerState playerState = PlayerState.UNKNOWN;
        int playbackState = this.service.getPlaybackState();
        // Values of 0 or below stay UNKNOWN. A player that is ready but paused, or ended, and is
        // neither buffering nor playing also stays UNKNOWN here; its paused or finished reading
        // can only travel in the second state argument.
        if (playbackState > 0) {
            if (playbackState == ExoPlayer.STATE_IDLE) {
                playerState = PlayerState.IDLE;
            } else if (this.service.isBuffering()) {
                playerState = PlayerState.BUFFERING;
            } else if (this.service.isPlaying()) {
                playerState = PlayerState.PLAYING;
            }
        }

        long duration = this.service.getDuration();
        long currentPosition = this.service.getCurrentPosition();
        long bufferedPosition = this.service.getBufferedPosition();
        long bufferedDuration = this.service.getBufferedDuration();

        String tag = "";
        // Without current media infos an empty tag is sent instead of null.
        if (this.service.getCurrentMediaInfos() != null) {
            tag = this.service.getCurrentMediaInfos().getTag();
        }
        JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(playerState, getCurrentPlayerState(), duration, currentPosition, bufferedDuration, bufferedPosition, tag, hasNext(), hasPrevious());
    }


    /**
     * Refreshes the cached token while a service exists; otherwise it returns the last cached
     * token, which is null until the first connect.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        if (this.service != null) {
            this.mediaSessionToken = this.service.getMediaSessionToken();
        }
        return this.mediaSessionToken;
    }

    public MetaData getMetaData() {
        return this.metaData;
    }

    /**
     * Called on the handler thread by the polling loop. A hidden notification cancels any pending
     * poll, so polling stays off until startMetaDataHandler or a new stream restarts it.
     */
    public void updateNotificationWithCurrentMetadata() {
        if (!MediaNotification.getInstance().isVisible()) {
            this.handler.removeCallbacks(this.metaDataRunnable);
            return;
        }
        MediaNotification.getInstance().updateMetaData(this.metaData, false);
    }

    /**
     * null while no metadata has been set.
     */
    public Bundle getCurrentBundleData() {
        return (this.metaData != null ? this.metaData.playBundle : null);
    }

    /**
     * Replaces metaData from a play bundle, refreshes the notification, restarts polling for audio
     * streams that have a metaUrl, updates the tracking payload, saves progress and tells the web
     * view about the new item. Requires trackingData to be set, which startStream ensures.
     * removeNotificationOnError skips both the notification update and progress saving.
     */
    public void updatePlayerMetadataAndNotification(Context context, Bundle playBundle, boolean isVideo, boolean isLive, boolean updateIcon, boolean hasPlaylist, boolean showCompanion, boolean removeNotificationOnError, String source) {
        String streamURL = playBundle.getString("url", null);
        String title = playBundle.getString("metaTitle", null);
        String artist = playBundle.getString("metaArtist", null);
        String cover = playBundle.getString("metaCover", null);
        String urlPlayerInfo = playBundle.getString("metaUrl", null);
        // The default "" makes setAdditionalParams below clear the five parsed fields.
        String quantyooAdditionalParams = playBundle.getString("quantyooParameter", "");
        boolean isVideoPB = playBundle.getBoolean("isVideo", false);
        // The tracking identifier defaults to the stream URL when the bundle has no trackingTitle.
        String customTitle = playBundle.getString("trackingTitle", streamURL);

        //remove any metadata handler for the notification render process and clear metadata
        this.handler.removeCallbacks(this.metaDataRunnable);
        // No fallback metaUrl is filled in here, unlike in
        // updateCurrentPlayerMetadataFromPlayBundle, so a bundle without metaUrl means no polling.
        // MetaData's isVideo comes from the bundle, while the notification uses the isVideo
        // argument.
        this.metaData = new MetaData(title, artist, cover, urlPlayerInfo, isVideoPB, new Bundle(playBundle), hasPlaylist);

        // The hash always comes from the bundle's url, even when startStream played an
        // ad-decorated URL.
        this.metaData.urlHash = Utils.convertUrlToMD5(playBundle.getString("url", null));

        //update notification
        if (!removeNotificationOnError) {
            MediaNotification.getInstance().with(context).updateNotificationWithMetadata(this.metaData, isVideo, isLive, updateIcon, showCompanion);
        }

        //start metadata update handler for metadata url
        if (isAudioStream() && StringUtils.isNotEmpty(this.metaData.metaUrl)) {
            //delay new metadata read
            final int MEDIA_METADATA_START_DELAY = 100;
            // No removeCallbacks is needed here because the pending run was cancelled above. The
            // first poll runs after 100 ms.
            this.handler.postDelayed(this.metaDataRunnable, MEDIA_METADATA_START_DELAY);
        }

        //update tracking
        this.trackingData.quantyooTrackingData.setIdentifier(customTitle);
        // This uses the isLive argument; onStreamStart later overwrites it with the service's own
        // live flag.
        this.trackingData.quantyooTrackingData.setLive(isLive);
        this.trackingData.quantyooTrackingData.setTitle(title);
        this.trackingData.quantyooTrackingData.setArtist(artist);
        this.trackingData.quantyooTrackingData.setAdditionalParams(quantyooAdditionalParams);

        //start progress saving here if necessary
        if (!removeNotificationOnError) {
            // Uses the bundle copy stored in metaData. saveProgressState may then set urlHash
            // again from the same url.
            saveProgressState(context, this.metaData.playBundle, source);
        }

        if (JavaScriptDispatcher.getInstance() != null && JavaScriptDispatcher.getInstance().isAllowJSFuncCalls()) {
            // Without a bound service, next and previous both fall back to hasPlaylist. When
            // bound, the service's own answers win.
            boolean previous = hasPlaylist, next = hasPlaylist;
            if (isServiceBound()) {
                next = this.hasNext();
                previous = this.hasPrevious();
            }
            JavaScriptDispatcher.getInstance().dispatchCurrentPlayerItemChangedMessage(this.metaData.playBundle, next, previous);
        }
    }

    /**
     * A null bundle gives an empty MetaData, dropping the previous title, cover and urlHash.
     */
    public void updateCurrentPlayerMetadataFromPlayBundle(Context context, Bundle playBundle, boolean isVideo, boolean hasPlaylist) {
        if (playBundle == null) {
            this.metaData = new MetaData();
            return;
        }

        String title = playBundle.getString("metaTitle", null);
        String artist = playBundle.getString("metaArtist", null);
        String cover = playBundle.getString("metaCover", null);
        String urlPlayerInfo = playBundle.getString("metaUrl", null);

        // When the bundle has no title, artist or metaUrl, the resource fallback URL becomes
        // metaUrl, so the polling loop still has a source.
        if (StringUtils.isEmpty(title) && StringUtils.isEmpty(artist) && StringUtils.isEmpty(urlPlayerInfo)) {
            urlPlayerInfo = context.getString(R.string.metadata_fallback_url);
        }

        // The bundle is copied, so later changes to the caller's Bundle do not reach
        // metaData.playBundle.
        this.metaData = new MetaData(title, artist, cover, urlPlayerInfo, isVideo, new Bundle(playBundle), hasPlaylist);

        this.metaData.urlHash = Utils.convertUrlToMD5(playBundle.getString("url", null));
    }

    /**
     * Writes a progress record keyed by the hash of the stream URL when the bundle asks for it,
     * passing playerStateKey on to the helper. A bundle that does not ask for it stops a running
     * autosave loop. A bundle that asks but has no url returns early and leaves any running loop
     * alone.
     */
    public final void saveProgressState(Context context, Bundle playBundle, String playerStateKey) {
        if (playBundle.getBoolean("rememberLastPos", false)) {
            String streamURL = playBundle.getString("url", null);

            if (StringUtils.isEmpty(streamURL)) return;

            String urlHash = Utils.convertUrlToMD5(streamURL);
            Map state = Utils.bundleToMap(playBundle);

            // Same record layout as in checkAndSaveProgressForThisMediaInfos, but the id is
            // derived from the url right here.
            state.put("id", urlHash);
            state.put("typ", "player.state.progress.info");
            state.put("ts", Utils.getUnixTimestamp());
            state.remove("rememberLastPos");

            if (state.containsKey("rememberTimeout")) {
                state.put("timeout", state.get("rememberTimeout"));
                state.remove("rememberTimeout");
            }

            // Storing the hash lets resumeStream later restart autosave under this id.
            this.metaData.urlHash = urlHash;
            PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(context, state, playerStateKey);
        } else {
            //streamURL or identifier has changed and no new data set.. so we should stop here the autosave loop
            if (PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning()) {
                // Only a running loop is stopped, so repeated calls with bundles that don't
                // remember position do nothing further.
                PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context);
            }
        }
    }


    public void playPreviousPlaylistItem() {
        if (this.service != null) {
            this.service.playPrevious();
        }
    }

    public void playNextPlaylistItem() {
        if (this.service != null) {
            this.service.playNext();
        }
    }

    public List<ExoPlayerService.MediaInfos> getPlaylist() {
        return (this.service != null ? this.service.getPlaylistQueue() : null);
    }

    @Nullable
    public ExoPlayerService.MediaInfos getCurrentMediaInfos() {
        return (this.service != null ? this.service.getCurrentMediaInfos() : null);
    }

    public ExoPlayerService.MediaInfos getCurrentPlaylistItem() {
        return (this.service != null ? this.service.getCurrentPlaylistItem() : null);
    }

    /**
     * Negative positions return null without asking the service.
     */
    public ExoPlayerService.MediaInfos getPlaylistItemForPosition(int playPosition) {
        if (playPosition < 0) {
            return null;
        }
        return (this.service != null ? this.service.getPlaylistItemAt(playPosition) : null);
    }

    /**
     * -1 when there is no service.
     */
    public int getCurrentPlaylistItemPosition() {
        return (this.service != null ? this.service.getCurrentPlaylistIndex() : -1);
    }

    public boolean hasNext() {
        return this.service != null && this.service.hasNext();
    }

    public boolean hasPrevious() {
        return this.service != null && this.service.hasPrevious();
    }


    public boolean getPlayWhenReady() {
        return this.service != null && this.service.getPlayWhenReady();
    }

    /**
     * false when metadata or its bundle is missing.
     */
    public boolean isAdswizzEnabled() {
        return (this.metaData != null && this.metaData.playBundle != null && this.metaData.playBundle.getBoolean("withAdswizz", false));
    }

    /**
     * An active stream (playing, buffering or loading) is stopped; otherwise only the notification
     * is hidden. The queue is cleared in both cases.
     */
    public void clearPlaylist(Context context) {
        if (this.service != null) {
            if (this.service.isPlaying() || this.service.isBuffering() || this.service.isLoading()) {
                this.service.stop();
            } else {
                MediaNotification.getInstance().with(context).hide();
            }
            this.service.clearPlaylistQueue();
        }
    }


    public void goLive() {
        this.service.goLive();
    }

    /**
     * The complete event keeps the real position and duration even for live streams.
     */
    public void sendQuantyooPlayCompleteEvent(Context context, long position, long duration) {
        if (this.trackingData != null) {
            sendQuantyooMediaTrackingEvent("fix:media:complete", context, position, duration);
        }
    }

    /**
     * Live streams report a stream stop with position and duration -1, which leaves both out of
     * the payload. Items that are not live report a media pause with their values.
     */
    public void sendQuantyooPlayStopEvent(Context context, long position, long duration) {
        if (this.trackingData != null) {
            boolean isLive = this.trackingData.quantyooTrackingData.isLive;
            if (isLive) {
                position = -1;
                duration = -1;
            }
            sendQuantyooMediaTrackingEvent(isLive ? "fix:stream:stop" : "fix:media:pause", context, position, duration);
        }
    }

    /**
     * Same live handling as the stop event, with the start event names.
     */
    public void sendQuantyooPlayStartEvent(Context context, long position, long duration) {
        if (this.trackingData != null) {
            boolean isLive = this.trackingData.quantyooTrackingData.isLive;
            if (isLive) {
                position = -1;
                duration = -1;
            }
            sendQuantyooMediaTrackingEvent(isLive ? "fix:stream:start" : "fix:media:start", context, position, duration);
        }
    }

    /**
     * Divides both values by 1000 with integer division and adds them only when valid: duration
     * must be positive, position zero or more. Example: position 65400 and duration 180000 give
     * playback-position 65 and playback-total 180; -1 values add neither key. Needs trackingData
     * to be set.
     */
    public void sendQuantyooMediaTrackingEvent(String eventName, Context context, long position, long duration) {
        Map<String, Object> payloadMap = QuantyooTrackingData.getPayloadMap(this.trackingData.quantyooTrackingData);
        if (duration > 0) {
            payloadMap.put("playback-total", (duration / 1000));
        }
        if (position >= 0) {
            payloadMap.put("playback-position", (position / 1000));
        }
        Application.getInstance().getQuantyooTracker().fireMediaTrackingEvent(context, eventName, payloadMap);
    }

    /**
     * null while no trackingData has been set.
     */
    public String getQuantyooStreamIdentifier() {
        String identifier = null;
        if (this.trackingData != null) {
            identifier = this.trackingData.quantyooTrackingData.identifier;
        }
        return identifier;
    }

    /**
     * Callbacks from ExoPlayer/Exo Service registered as PlayerListeners
     */

    @Override
    public void onPlayerStartEvent() {
        // Each analytics callback uses the application context of context, so context must still
        // be set when the service reports events.
        sendQuantyooPlayStartEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());
    }

    @Override
    public void onPlayerPauseEvent() {
        //log a stop event for the tracking users
        sendQuantyooPlayStopEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());
    }

    @Override
    public void onPlayerStopEvent() {
        //log a stop event for the tracking users
        sendQuantyooPlayStopEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());
    }

    //PlayerAnalyticsListener
    @Override
    public void onPlayerEndedEvent() {
        //log a complete event for the tracking users
        sendQuantyooPlayCompleteEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());
    }

    @Override
    public void onPlayerBufferEvent() {
        // Do nothing for this event
    }

    @Override
    public void onPlayerSeekEvent() {
        // Do nothing for this event
    }

    /**
     * Errors are tracked as a stream stop for live items and a media pause for others.
     */
    @Override
    public void onPlayerErrorEvent(String customMessage) {
        //log a stop event for the tracking users
        sendQuantyooPlayStopEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());
    }


    @Override
    public void onIcyMetaDataReceived(String streamTitle, String streamUrl, HashMap<String, String> metadata) {
        // Every ICY key and value is passed to Adswizz, but the web view gets only streamTitle.
        if (Application.getInstance() instanceof AdswizzModuleInterface) {
            for (String key : metadata.keySet()) {
                ((AdswizzModuleInterface) Application.getInstance()).adswizzOnMetadata(key, metadata.get(key));
            }
        }


        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerMetaFunction(streamTitle);
        }
    }

    @Override
    public void onMetaDataUpdate(String key, String value) {
    }

    /**
     * Callbacks from ExoPlayer/Exo Service registered as ExoService Listener
     */

    @Override
    public void onStreamBuffering() {

        // The tag is read directly from the service's current item, so this callback expects that
        // item to exist.
        JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.BUFFERING, getCurrentPlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), this.service.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious());
    }

    @Override
    public void onStreamStart() {
        // Refreshed before anything else, so the payloads of later stop events use the service's
        // view of liveness.
        if (this.trackingData != null) {
            this.trackingData.quantyooTrackingData.setLive(isLiveStream());
        }

        JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.PLAYING, getCurrentPlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), this.service.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious());

        //force start
        if (context instanceof MainActivity) {
            ((MainActivity) context).sendPlayerPositionToWebView();
        }

        // Showing the notification is what keeps updateNotificationWithCurrentMetadata from
        // cancelling the polling loop.
        MediaNotification.getInstance().show();

        // The ad module hears about the start only for bundles with withAdswizz, and receives the
        // current item's URL.
        if (isAdswizzEnabled() && Application.getInstance() instanceof AdswizzModuleInterface && getCurrentMediaInfos() != null) {
            ((AdswizzModuleInterface) Application.getInstance()).adswizzOnPlayerStarted(getCurrentMediaInfos().getUrl());
        }

        // Each tracking module is initialised on first use here rather than at startup, and only
        // when the application implements its interface.
        if (Application.getInstance() instanceof ATInternetModuleInterface && this.trackingData != null) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            // Live streams report a duration of 0. On-demand durations go in whole seconds.
            if (this.videoMode) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStartTrackVideo(this.trackingData.getAtinternetTitle(), (!isLiveStream() ? (int) (getDuration() / 1000) : 0));
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStartTrackAudio(this.trackingData.getAtinternetTitle(), (!isLiveStream() ? (int) (getDuration() / 1000) : 0));
            }
        }

        if (Application.getInstance() instanceof DaltaLixModuleInterface && this.trackingData != null) {
            if (!((DaltaLixModuleInterface) Application.getInstance()).isDaltaLixInitialized()) {
                ((DaltaLixModuleInterface) Application.getInstance()).initDaltaLixModule(context);
            }

            // The DaltaLixModuleInterface calls receive the AT title from trackingData and an
            // empty second argument.
            if (this.videoMode) {
                ((DaltaLixModuleInterface) Application.getInstance()).daltalixStartTrackVideo(this.trackingData.getAtinternetTitle(), "");
            } else {
                ((DaltaLixModuleInterface) Application.getInstance()).daltalixStartTrackAudio(this.trackingData.getAtinternetTitle(), "");
            }
        }

        // Firebase gets its own title, which stays null unless it was set on trackingData.
        if (Application.getInstance() instanceof FirebaseAnalyticsModuleInterface && this.trackingData != null) {
            ((FirebaseAnalyticsModuleInterface) Application.getInstance()).onStreamStart(this.trackingData.getFirebaseTitle());
        }

    }


    /**
     * Tells the web view PAUSED, then runs the same ad and tracking stop sequence as onStreamStop,
     * choosing video or audio by videoMode.
     */
    @Override
    public void onStreamPause() {
        JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.PAUSED, getCurrentPlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), this.service.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious());

        //force pause
        MediaNotification.getInstance().update();

        if (isAdswizzEnabled() && Application.getInstance() instanceof AdswizzModuleInterface) {
            ((AdswizzModuleInterface) Application.getInstance()).adswizzOnPlayerStopped();
        }

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (this.videoMode) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof DaltaLixModuleInterface && this.trackingData != null) {
            if (!((DaltaLixModuleInterface) Application.getInstance()).isDaltaLixInitialized()) {
                ((DaltaLixModuleInterface) Application.getInstance()).initDaltaLixModule(context);
            }

            if (this.videoMode) {
                ((DaltaLixModuleInterface) Application.getInstance()).daltalixStopTrackVideo();
            } else {
                ((DaltaLixModuleInterface) Application.getInstance()).daltalixStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof FirebaseAnalyticsModuleInterface && this.trackingData != null) {
            ((FirebaseAnalyticsModuleInterface) Application.getInstance()).onStreamStop(this.trackingData.getFirebaseTitle());
        }

    }

    /**
     * Reports STOPPED and refreshes the notification, then ends the ad and tracking sessions the
     * same way as a pause.
     */
    @Override
    public void onStreamStop() {
        JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.STOPPED, getCurrentPlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), this.service.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious());

        //force stop
        MediaNotification.getInstance().update();

        if (isAdswizzEnabled() && Application.getInstance() instanceof AdswizzModuleInterface) {
            ((AdswizzModuleInterface) Application.getInstance()).adswizzOnPlayerStopped();
        }

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (this.videoMode) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof DaltaLixModuleInterface && this.trackingData != null) {
            if (!((DaltaLixModuleInterface) Application.getInstance()).isDaltaLixInitialized()) {
                ((DaltaLixModuleInterface) Application.getInstance()).initDaltaLixModule(context);
            }

            if (this.videoMode) {
                ((DaltaLixModuleInterface) Application.getInstance()).daltalixStopTrackVideo();
            } else {
                ((DaltaLixModuleInterface) Application.getInstance()).daltalixStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof FirebaseAnalyticsModuleInterface && this.trackingData != null) {
            ((FirebaseAnalyticsModuleInterface) Application.getInstance()).onStreamStop(this.trackingData.getFirebaseTitle());
        }

    }

    /**
     * Sends FINISHED and the finished message, refreshes the notification and ends the progress
     * autosave loop before running the tracking stop sequence shared with pause and stop.
     */
    @Override
    public void onStreamComplete() {
        // The tag stays empty when the service has no current item.
        String tag = "";
        if (this.service.getCurrentMediaInfos() != null) {
            tag = this.service.getCurrentMediaInfos().getTag();
        }
        JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.FINISHED, getCurrentPlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), tag, hasNext(), hasPrevious());
        JavaScriptDispatcher.getInstance().dispatchPlayerFinishedFunction("none", tag);
        //force complete
        MediaNotification.getInstance().update();

        //stop current progress saving loop
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());

        if (isAdswizzEnabled() && Application.getInstance() instanceof AdswizzModuleInterface) {
            ((AdswizzModuleInterface) Application.getInstance()).adswizzOnPlayerStopped();
        }

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (this.videoMode) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof DaltaLixModuleInterface && this.trackingData != null) {
            if (!((DaltaLixModuleInterface) Application.getInstance()).isDaltaLixInitialized()) {
                ((DaltaLixModuleInterface) Application.getInstance()).initDaltaLixModule(context);
            }

            if (this.videoMode) {
                ((DaltaLixModuleInterface) Application.getInstance()).daltalixStopTrackVideo();
            } else {
                ((DaltaLixModuleInterface) Application.getInstance()).daltalixStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof FirebaseAnalyticsModuleInterface && this.trackingData != null) {
            ((FirebaseAnalyticsModuleInterface) Application.getInstance()).onStreamStop(this.trackingData.getFirebaseTitle());
        }


    }

    /**
     * Only the exception message goes to the web view; error tracking happens in
     * onPlayerErrorEvent.
     */
    @Override
    public void onStreamError(Exception exception) {
        JavaScriptDispatcher.getInstance().dispatchPlayerErrorFunction(exception.getMessage());

        MediaNotification.getInstance().update();
    }

    @Override
    public void onAudioTrackCreated(AudioTrack track) {

    }

    //Custom Icy Headers starting stop can be implemented here
    @Override
    public void onIcyHeadersReceived(int icyBr, String icyGenre, String icyName, String icyUrl, boolean icyPubl) {
    }

}
