/*
 * Runs one ExoPlayer instance inside an Android service and keeps a playlist, a media session,
 * audio focus, foreground notifications and optional IMA ads in step with it. Callers bind through
 * LocalBinder, describe each track as a MediaInfos built by its Builder, hand them to
 * setCurrentMediaInfos or addToPlaylistQueue, and then call play, pause, stop or seek. initPlayer
 * creates the player lazily, and preparePlayer prepares it only while needsPrepare is set. Player
 * callbacks flow through handlePlayerStateUpdate and handlePlaybackStateChanged, which fan out to
 * ExoPlayerListener objects, the optional PlayerAnalyticsListener, the media session and an
 * explicit broadcast to the item's media action receiver. Each MediaItem carries its MediaInfos as
 * tag, so on every item transition the player's current tag becomes currentMediaInfos, while HTTP
 * read and open failures are retried through a delayed handler message.
 */
package com.pelrivo.media.library.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.pelrivo.media.R;
import com.pelrivo.media.library.service.helper.MediaDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Service handling ExoPlayer playback and state.
 */
public class ExoPlayerService extends Service implements Player.EventListener, VideoAdPlayer.VideoAdPlayerCallback,
        AudioManager.OnAudioFocusChangeListener, VideoListener, MetadataOutput {


    /**
     * Callbacks for bound clients. Wherever the service fires them, it iterates over a copy of
     * listeners, so a listener may unregister itself from inside a callback without breaking the
     * loop.
     */
    public interface ExoPlayerListener {
        void onStreamPause();

        void onStreamStart();

        void onStreamStop();

        /**
         * Receives the ExoPlaybackException from onPlayerError, or the HTTP cause itself once
         * tryReconnect has used up its retries.
         */
        void onStreamError(Exception e);

        void onStreamComplete();

        void onMetaDataUpdate(String key, String value);

        void onAudioTrackCreated(AudioTrack audioTrack);

        /**
         * Fires on STATE_BUFFERING and also before each scheduled reconnect attempt, so clients
         * see buffering during the retry wait.
         */
        void onStreamBuffering();
    }


    /**
     * Handed out by onBind; getService returns this very object, so clients call the service's
     * methods directly in the same process.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Given to the media source factory when the current item has an ads URL. ExoPlayer asks it
     * for a loader per ad tag URI and gets the shared ImaAdsLoader from getAdsLoader, which is
     * rebuilt only when the URI changes.
     */
    public final DefaultMediaSourceFactory.AdsLoaderProvider adsLoaderProvider = new DefaultMediaSourceFactory.AdsLoaderProvider() {
        @Nullable
        @Override
        public AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
            return getAdsLoaderOf(ExoPlayerService.this, adsConfiguration.adTagUri);
        }
    };
    // handles the delayed reconnect message by preparing the player again
    public Handler handler = new Handler(new Handler.Callback() {
        // The handler is bound to the looper of the thread that constructs the service. Any
        // message runs preparePlayer with playWhenReady true; the code only posts what 1, and
        // pause, stop and onDestroy remove it so a pending retry cannot restart playback.
        // Returning false lets the plain Handler's empty handleMessage run afterwards, which
        // changes nothing.
        @Override
        public boolean handleMessage(Message message) {
            preparePlayerOf(ExoPlayerService.this, true);
            return false;
        }
    });
    // service listener list
    public List<ExoPlayerListener> listeners;

    /**
     * Global speed set by setPlaybackSpeed and applied whenever the current item's own speed is
     * not above 1. onCreate starts it at 1 and onDestroy sets it to null.
     */
    public PlaybackConfig playbackConfig;

    // playlist IMA ads
    public ImaAdsLoader adsLoader;

    // exoplayer
    public SimpleExoPlayer player;

    /**
     * The item the service treats as active. setCurrentMediaInfos sets it,
     * startSpecificPlaylistItem sets it when none is set, and onMediaItemTransition replaces it
     * with the tag of the player's current MediaItem. Notifications, session metadata, broadcasts
     * and positions all read it.
     */
    public MediaInfos currentMediaInfos;
    /**
     * The item last handed to the player: set in preparePlayer, the resume path of playInternal
     * and onMediaItemTransition, and cleared by stop. hasMediaInfosChanged and the audio-focus
     * handler read it.
     */
    public MediaInfos playingMediaInfos = null;
    /**
     * Queue kept next to the player's media item list; the add and remove methods change both
     * together, and prepare uses a non-empty queue to decide not to set a single item. onCreate
     * replaces this instance with a new empty list.
     */
    public List<MediaInfos> playlistQueue = new ArrayList<>();

    /**
     * Built by createMediaSourceFactory only when initPlayer creates a player, so its user agent
     * and ad settings come from the item that is current at that moment.
     */
    public DefaultMediaSourceFactory mediaSourceFactory;

    /**
     * Ad tag URI of the live adsLoader; getAdsLoader compares against it to decide whether the
     * loader can be reused.
     */
    public Uri lastAdsUri = Uri.EMPTY;


    /**
     * True when the player must get media and be prepared again before playing. Set on player
     * creation, stop, end, error and in some playInternal branches; cleared after preparePlayer or
     * startSpecificPlaylistItem call prepare.
     */
    public boolean needsPrepare;
    /**
     * Count of consecutive reconnect attempts. tryReconnect increments it; it goes back to 0 when
     * the player becomes ready with playWhenReady, and when the retries run out.
     */
    public int reconnectTryCount;



    /**
     * Armed when the player goes idle, pauses while ready, pauses for noisy audio or changes item
     * by seek. handlePlaybackStateChanged clears it in STATE_IDLE or STATE_READY and posts exactly
     * one metadata broadcast for it.
     */
    public boolean pendingBroadcast = false;


    /**
     * Listener for stream metadata of one MediaInfos; updateIcyMetadataOutput registers the
     * service as metadata output only for items that have one.
     */
    public static interface IcyMetaDataListener {
        /**
         * As filled in onMetadata, allMetaData holds only the StreamTitle entry.
         */
        void onIcyMetaDataReceived(String streamTitle, String streamUrl, @Nullable HashMap<String, String> allMetaData);

        void onIcyHeadersReceived(int icyBr, String icyGenre, String icyName, String icyUrl, boolean icyPubl);
    }

    /**
     * Helper class holding the data for the fallback foreground notification.
     */
    public static class NotifactionInfos<T extends Activity> {
        /**
         * Drawable for the small icon; startForegroundNotification also uses this value as the
         * notification id.
         */
        public int smallIconRes;
        public Bitmap largeIcon;
        public String title;
        public String text;
        /**
         * Activity that the notification's content intent starts.
         */
        public Class<T> targetActivity;
        /**
         * Notification channel; the Builder defaults it to PUSH_STREAM_CHANNEL_ID, while the two
         * older constructors leave it null.
         */
        public String channelId;

        /**
         * Copies each field from the builder through its static getters.
         */
        public NotifactionInfos(Builder builder) {
            this.title = Builder.getTitle(builder);
            this.text = Builder.getText(builder);
            this.smallIconRes = Builder.getSmallIconRes(builder);
            this.largeIcon = Builder.getLargeIcon(builder);
            this.targetActivity = Builder.getTargetActivity(builder);
            this.channelId = Builder.getChannelId(builder);
        }

        /**
         * Delegates with a null large icon.
         */
        @Deprecated
        public NotifactionInfos(int smallIconRes, String title, String text, Class<T> targetActivity) {
            this(smallIconRes, null, title, text, targetActivity);
        }


        @Deprecated
        public NotifactionInfos(int smallIconRes, Bitmap largeIcon, String title, String text, Class<T> targetActivity) {
            this.smallIconRes = smallIconRes;
            this.largeIcon = largeIcon;
            this.title = title;
            this.text = text;
            this.targetActivity = targetActivity;
        }


        /**
         * Static accessors the service uses to read the fields of a given instance; these and the
         * getters below only return the stored field.
         */
        public static String getText(NotifactionInfos notifactionInfos) {
            return notifactionInfos.text;
        }

        public static String getTitle(NotifactionInfos notifactionInfos) {
            return notifactionInfos.title;
        }

        public static int getSmallIconRes(NotifactionInfos notifactionInfos) {
            return notifactionInfos.smallIconRes;
        }

        public static Bitmap getLargeIcon(NotifactionInfos notifactionInfos) {
            return notifactionInfos.largeIcon;
        }

        public static String getChannelId(NotifactionInfos notifactionInfos) {
            return notifactionInfos.channelId;
        }

        public static Class getTargetActivity(NotifactionInfos notifactionInfos) {
            return notifactionInfos.targetActivity;
        }


        /**
         * Collects notification fields with chained setters. Only title and text are passed in the
         * constructor; the small icon stays 0 unless smallIcon is called.
         */
        public static class Builder<T extends Activity> {
            public int smallIconRes;
            public Bitmap largeIcon;
            public Class targetActivity;
            public String channelId = PUSH_STREAM_CHANNEL_ID;
            public String title;
            public String text;

            public Builder(String title, String text) {
                this.title = title;
                this.text = text;
            }

            public Builder smallIcon(int drawable) {
                this.smallIconRes = drawable;
                return this;
            }

            public Builder largeIcon(@Nullable Bitmap largeIcon) {
                this.largeIcon = largeIcon;
                return this;
            }

            public Builder<T> targetIntentClass(Class<T> targetActivity) {
                this.targetActivity = targetActivity;
                return this;
            }

            public Builder notificationChannelID(String channelId) {
                this.channelId = channelId;
                return this;
            }

            /**
             * No validation: missing fields stay at their defaults.
             */
            public NotifactionInfos<T> build() {
                return new NotifactionInfos<>(this);
            }


            public static String getTitle(Builder builder) {
                return builder.title;
            }

            public static String getText(Builder builder) {
                return builder.text;
            }

            public static int getSmallIconRes(Builder builder) {
                return builder.smallIconRes;
            }

            public static Bitmap getLargeIcon(Builder builder) {
                return builder.largeIcon;
            }

            public static Class getTargetActivity(Builder builder) {
                return builder.targetActivity;
            }

            public static String getChannelId(Builder builder) {
                return builder.channelId;
            }
        }

    }

    /**
     * Helper class for passing track information for playback
     */
    public static class MediaInfos {
        /**
         * Per-item speed. The service applies it instead of PlaybackConfig only when it is above
         * 1, so a value such as 0.5 is passed over in favour of the global speed.
         */
        public float playbackSpeed = 1;
        /**
         * Ad player callbacks that receive relayed IMA events; getAdsLoader registers the service
         * as ad callback only when this list is non-empty.
         */
        public ArrayList<VideoAdPlayer.VideoAdPlayerCallback> videoAdPlayerCallbacks = new ArrayList<>();

        public String url;
        public String subtitleUrl;
        public MediaDataObject mediaObject;
        public MediaMetadata mediaMetadata;
        /**
         * When false, seek throws IllegalStateException. When true, audio focus loss pauses
         * instead of stopping, reconnects keep the position, and playInternal can resume a ready
         * player without preparing again.
         */
        public boolean needsSeek;
        /**
         * Milliseconds. buildMediaItem uses it as the clip start of the MediaItem, and pause,
         * releasePlayer and reconnect overwrite it with the current position.
         */
        public int startPosition;
        /**
         * Random UUID given at construction; used as the MediaItem media id and as the key in
         * getMediaInfos.
         */
        public final String id;
        public NotifactionInfos notifactionInfos;
        /**
         * initPlayer attaches the player to it, and createMediaSourceFactory uses it as the ad
         * view provider.
         */
        public PlayerView playerView;
        public ViewGroup companionView; // IMA SDK
        public String adsUrl;        // IMA SDK

        public IcyMetaDataListener icyMetaDataListener;

        public boolean playInBackground;
        public boolean isLocal;

        /**
         * User agent for HTTP requests; createMediaSourceFactory falls back to the system
         * http.agent property when it is empty.
         */
        public final String userAgent;
        public PlayerControlView playerControlView;
        /**
         * Added to the player by updateAnalyticsListener on every prepare of this item.
         */
        public AnalyticsListener analyticsListener;
        public final String tag;

        /**
         * Notification for the foreground start; startForegroundNotification prefers it over
         * notifactionInfos.
         */
        public Notification customNotification;
        /**
         * Last known position in ms, written on pause, stop, skips, item transitions and end; an
         * item that ends by automatic transition gets its duration here.
         */
        public long playProgressPosition;
        /**
         * Last known duration in ms, written together with playProgressPosition.
         */
        public long trackDuration;
        /**
         * BroadcastReceiver class that sendMetadataBroadcast targets; without it no metadata
         * broadcast is sent while this item is current.
         */
        public Class mediaActionReceiver;
        /**
         * Extras copied into every metadata broadcast sent for this item.
         */
        public Bundle playBundle;
        /**
         * When set, startForegroundNotification rebuilds customNotification from it before each
         * foreground start.
         */
        public NotificationCompat.Builder mediaNotificationBuilder;
        /**
         * When false, the media session gets position -1, no seek-to action and a duration of -1.
         */
        public final boolean showNotificationSeekbar;


        /**
         * Each construction draws a fresh id, so two MediaInfos built from one builder are still
         * different items. videoAdPlayerCallbacks takes the builder's own list, so callbacks added
         * to the builder later appear here too, and a missing metadata becomes an empty
         * MediaMetadata.
         */
        public MediaInfos(Builder builder) {
            this.id = UUID.randomUUID().toString();
            this.url = Builder.getUrl(builder);
            this.subtitleUrl = Builder.getSubtitleUrl(builder);
            this.mediaObject = Builder.getMediaObject(builder);

            this.needsSeek = Builder.isNeedsSeek(builder);
            this.startPosition = Builder.getStartPosition(builder);

            this.notifactionInfos = Builder.getNotifactionInfos(builder);
            this.playInBackground = Builder.isPlayInBackground(builder);
            this.isLocal = Builder.isLocal(builder);
            this.playbackSpeed = Builder.getPlaybackSpeed(builder);
            this.playerView = Builder.getPlayerView(builder);
            this.companionView = Builder.getCompanionView(builder);
            this.customNotification = Builder.getCustomNotification(builder);
            this.videoAdPlayerCallbacks = Builder.getVideoAdPlayerCallbacks(builder);
            this.adsUrl = Builder.getAdsUrl(builder);
            this.userAgent = Builder.getUserAgent(builder);
            this.icyMetaDataListener = Builder.getIcyMetaDataListener(builder);
            this.playerControlView = Builder.getPlayerControlView(builder);
            this.analyticsListener = Builder.getAnalyticsListener(builder);
            this.tag = Builder.getTag(builder);

            this.playBundle = Builder.getPlayBundle(builder);
            this.mediaActionReceiver = Builder.getMediaActionReceiver(builder);
            if (Builder.getMediaMetadata(builder) != null) {
                this.mediaMetadata = Builder.getMediaMetadata(builder);
            } else {
                this.mediaMetadata = new MediaMetadata();
            }
            this.mediaNotificationBuilder = Builder.getMediaNotificationBuilder(builder);
            this.showNotificationSeekbar = Builder.isShowNotificationSeekbar(builder);
        }


        public String getUrl() {
            return url;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public NotifactionInfos getNotifactionInfos() {
            return notifactionInfos;
        }

        public int getStartPosition() {
            return startPosition;
        }

        public void setStartPosition(int startPosition) {
            this.startPosition = startPosition;
        }


        public boolean playInBackground() {
            return this.playInBackground;
        }

        public boolean isLocal() {
            return this.isLocal;
        }

        public String getSubtitleUrl() {
            return subtitleUrl;
        }

        public PlayerControlView getPlayerControlView() {
            return playerControlView;
        }


        public float getPlaybackSpeed() {
            return this.playbackSpeed;
        }


        public PlayerView getView() {
            return playerView;
        }


        // IMA SDK - start
        public ViewGroup getCompanionView() {
            return companionView;
        }

        public String getAdsURL() {
            return adsUrl;
        }

        public ArrayList<VideoAdPlayer.VideoAdPlayerCallback> getVideoAdPlayerCallbacks() {
            return videoAdPlayerCallbacks;
        }
        // IMA SDK - end


        public boolean isIcyMetaDataEnabled() {

            // Decides at each prepare whether the service listens for ICY metadata.
            return icyMetaDataListener != null;
        }

        public String getTag() {
            return tag;
        }


        public long getPlayProgressPosition() {
            return playProgressPosition;
        }

        public long getTrackDuration() {
            return trackDuration;
        }


        public Notification getCustomNotification() {
            return customNotification;
        }

        public void setCustomNotification(Notification customNotification) {
            this.customNotification = customNotification;
        }

        public Class getMediaActionReceiver() {
            return mediaActionReceiver;
        }


        public Bundle getPlayBundle() {
            return playBundle;
        }


        public boolean needsSeek() {
            return needsSeek;
        }

        public MediaMetadata getMediaMetadata() {
            return mediaMetadata;
        }

        public void setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
        }


        public NotificationCompat.Builder getMediaNotificationBuilder() {
            return mediaNotificationBuilder;
        }

        public boolean showNotificationSeekbar() {
            return showNotificationSeekbar;
        }

        public void setMediaNotificationBuilder(NotificationCompat.Builder mediaNotificationBuilder) {
            this.mediaNotificationBuilder = mediaNotificationBuilder;
        }

        public MediaDataObject getMediaObject() {
            return mediaObject;
        }


        @Override
        public String toString() {
            return this.url + " | " + this.needsSeek + " | ";
        }


        /**
         * Only url is required; defaults are speed 1, start position 0, seekbar shown and every
         * other flag false.
         */
        public static class Builder {
            public String url;
            public String subtitleUrl;
            public MediaMetadata mediaMetadata;
            public MediaDataObject mediaObject;

            public float playbackSpeed = 1;
            public boolean needsSeek, playInBackground;
            public int startPosition;
            public boolean isLocal = false;

            public IcyMetaDataListener icyMetaDataListener;
            public PlayerControlView playerControlView;


            public PlayerView playerView;
            public AnalyticsListener analyticsListener;

            public NotifactionInfos notifactionInfos;
            public NotificationCompat.Builder mediaNotificationBuilder;
            public Notification customNotification;

            public String userAgent;

            public String tag;

            public ViewGroup companionView;
            public ArrayList<VideoAdPlayer.VideoAdPlayerCallback> videoAdPlayerCallbacks = new ArrayList<>();

            public String adsUrl;

            public Bundle playBundle;
            public Class mediaActionReceiver;

            public boolean showNotificationSeekbar = true;

            public Builder(String url, String subtitle) {
                this.subtitleUrl = subtitle;
                this.url = url;
            }

            public Builder(String url) {
                this.url = url;

            }

            /**
             * Callbacks accumulate in order; adding the same callback twice makes it receive every
             * ad event twice.
             */
            public Builder addVideoAdsCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                this.videoAdPlayerCallbacks.add(callback);
                return this;
            }

            public Builder needsSeek(boolean needsSeek) {
                this.needsSeek = needsSeek;
                return this;
            }

            public Builder companionAdView(ViewGroup companionView) {
                this.companionView = companionView;
                return this;
            }

            /**
             * Milliseconds into the media; becomes the clip start of the built MediaItem.
             */
            public Builder startPosition(int startPosition) {
                this.startPosition = startPosition;
                return this;
            }

            public Builder tag(String tag) {
                this.tag = tag;
                return this;
            }


            public Builder playbackSpeed(float speed) {
                this.playbackSpeed = speed;
                return this;
            }

            public Builder notifactionInfos(NotifactionInfos notifactionInfos) {
                this.notifactionInfos = notifactionInfos;
                return this;
            }


            public Builder videoPlayerView(PlayerView playerView) {
                this.playerView = playerView;
                return this;
            }

            @Deprecated
            public Builder playInBackground(boolean playInBackground) {
                this.playInBackground = playInBackground;
                return this;
            }

            public Builder isLocal(boolean isLocal) {
                this.isLocal = isLocal;
                return this;
            }

            public Builder customNotification(Notification notification) {
                this.customNotification = notification;
                return this;
            }

            public Builder adsURL(String adsURL) {
                this.adsUrl = adsURL;
                return this;
            }

            public Builder setIcyMetaDataListener(IcyMetaDataListener icyMetaDataListener) {
                this.icyMetaDataListener = icyMetaDataListener;
                return this;
            }

            public Builder setUserAgent(String userAgent) {
                this.userAgent = userAgent;
                return this;
            }

            public Builder setPlayerControlView(PlayerControlView playerControlView) {
                this.playerControlView = playerControlView;
                return this;
            }

            public Builder setAnalyticsListener(AnalyticsListener analyticsListener) {
                this.analyticsListener = analyticsListener;
                return this;
            }

            public Builder setPlayBundle(Bundle playBundle) {
                this.playBundle = playBundle;
                return this;
            }

            public Builder setMediaActionReceiver(Class mediaActionReceiver) {
                this.mediaActionReceiver = mediaActionReceiver;
                return this;
            }


            public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
                this.mediaMetadata = mediaMetadata;
                return this;
            }

            public Builder setMediaNotificationBuilder(NotificationCompat.Builder mediaNotificationBuilder) {
                this.mediaNotificationBuilder = mediaNotificationBuilder;
                return this;
            }


            public Builder setShowNotificationSeekbar(boolean showSeekbar) {
                this.showNotificationSeekbar = showSeekbar;
                return this;
            }


            /**
             * A null or empty url fails here with IllegalStateException, so built items reach
             * buildMediaItem with a non-empty url unless the public url field is changed later.
             */
            public MediaInfos build() {
                if (StringUtils.isEmpty(this.url))
                    throw new IllegalStateException("url must be set");
                return new MediaInfos(this);
            }


            /**
             * Static getters read by the MediaInfos constructor.
             */
            public static String getUrl(Builder builder) {
                return builder.url;
            }

            public static String getSubtitleUrl(Builder builder) {
                return builder.subtitleUrl;
            }

            public static MediaDataObject getMediaObject(Builder builder) {
                return builder.mediaObject;
            }

            public static boolean isNeedsSeek(Builder builder) {
                return builder.needsSeek;
            }

            public static int getStartPosition(Builder builder) {
                return builder.startPosition;
            }

            public static NotifactionInfos getNotifactionInfos(Builder builder) {
                return builder.notifactionInfos;
            }

            public static boolean isPlayInBackground(Builder builder) {
                return builder.playInBackground;
            }

            public static boolean isLocal(Builder builder) {
                return builder.isLocal;
            }

            public static float getPlaybackSpeed(Builder builder) {
                return builder.playbackSpeed;
            }

            public static PlayerView getPlayerView(Builder builder) {
                return builder.playerView;
            }

            public static ViewGroup getCompanionView(Builder builder) {
                return builder.companionView;
            }

            public static Notification getCustomNotification(Builder builder) {
                return builder.customNotification;
            }

            public static ArrayList getVideoAdPlayerCallbacks(Builder builder) {
                return builder.videoAdPlayerCallbacks;
            }

            public static String getAdsUrl(Builder builder) {
                return builder.adsUrl;
            }

            public static String getUserAgent(Builder builder) {
                return builder.userAgent;
            }

            public static IcyMetaDataListener getIcyMetaDataListener(Builder builder) {
                return builder.icyMetaDataListener;
            }

            public static PlayerControlView getPlayerControlView(Builder builder) {
                return builder.playerControlView;
            }

            public static AnalyticsListener getAnalyticsListener(Builder builder) {
                return builder.analyticsListener;
            }

            public static String getTag(Builder builder) {
                return builder.tag;
            }

            public static Bundle getPlayBundle(Builder builder) {
                return builder.playBundle;
            }

            public static Class getMediaActionReceiver(Builder builder) {
                return builder.mediaActionReceiver;
            }

            public static MediaMetadata getMediaMetadata(Builder builder) {
                return builder.mediaMetadata;
            }

            public static NotificationCompat.Builder getMediaNotificationBuilder(Builder builder) {
                return builder.mediaNotificationBuilder;
            }

            public static boolean isShowNotificationSeekbar(Builder builder) {
                return builder.showNotificationSeekbar;
            }
        }

        /**
         * Static accessors taking the instance explicitly, used throughout the service.
         */
        public static IcyMetaDataListener getIcyMetaDataListener(MediaInfos mediaInfos) {
            return mediaInfos.icyMetaDataListener;
        }

        public static String getId(MediaInfos mediaInfos) {
            return mediaInfos.id;
        }

        public static MediaMetadata getMediaMetadata(MediaInfos mediaInfos) {
            return mediaInfos.mediaMetadata;
        }

        public static String getSubtitleUrl(MediaInfos mediaInfos) {
            return mediaInfos.subtitleUrl;
        }

        public static AnalyticsListener getAnalyticsListener(MediaInfos mediaInfos) {
            return mediaInfos.analyticsListener;
        }

        public static float getPlaybackSpeed(MediaInfos mediaInfos) {
            return mediaInfos.playbackSpeed;
        }

        public static long getPlayProgressPosition(MediaInfos mediaInfos) {
            return mediaInfos.playProgressPosition;
        }

        /**
         * Stores the position and returns it; the setters below work the same way.
         */
        public static long setPlayProgressPosition(MediaInfos mediaInfos, long currentPosition) {
            mediaInfos.playProgressPosition = currentPosition;
            return mediaInfos.playProgressPosition;
        }

        public static long getTrackDuration(MediaInfos mediaInfos) {
            return mediaInfos.trackDuration;
        }

        public static long setTrackDuration(MediaInfos mediaInfos, long duration) {
            mediaInfos.trackDuration = duration;
            return mediaInfos.trackDuration;
        }

        public static boolean isNeedsSeek(MediaInfos mediaInfos) {
            return mediaInfos.needsSeek;
        }

        public static Notification getCustomNotification(MediaInfos mediaInfos) {
            return mediaInfos.customNotification;
        }

        public static Notification setCustomNotification(MediaInfos mediaInfos, Notification notification) {
            mediaInfos.customNotification = notification;
            return mediaInfos.customNotification;
        }

        public static boolean isShowNotificationSeekbar(MediaInfos mediaInfos) {
            return mediaInfos.showNotificationSeekbar;
        }

        public static NotificationCompat.Builder getMediaNotificationBuilder(MediaInfos mediaInfos) {
            return mediaInfos.mediaNotificationBuilder;
        }

        public static Class getMediaActionReceiver(MediaInfos mediaInfos) {
            return mediaInfos.mediaActionReceiver;
        }


        public static Bundle getPlayBundle(MediaInfos mediaInfos) {
            return mediaInfos.playBundle;
        }

        public static NotifactionInfos getNotifactionInfos(MediaInfos mediaInfos) {
            return mediaInfos.notifactionInfos;
        }

        public static int getStartPosition(MediaInfos mediaInfos) {
            return mediaInfos.startPosition;
        }

        public static int setStartPosition(MediaInfos mediaInfos, int startPosition) {
            mediaInfos.startPosition = startPosition;
            return mediaInfos.startPosition;
        }

        public static PlayerView getPlayerView(MediaInfos mediaInfos) {
            return mediaInfos.playerView;
        }

        public static PlayerControlView getPlayerControlView(MediaInfos mediaInfos) {
            return mediaInfos.playerControlView;
        }

        public static String getAdsUrl(MediaInfos mediaInfos) {
            return mediaInfos.adsUrl;
        }

        public static ViewGroup getCompanionView(MediaInfos mediaInfos) {
            return mediaInfos.companionView;
        }

        public static String getUrl(MediaInfos mediaInfos) {
            return mediaInfos.url;
        }


    }


    /**
     * Display data pushed to the media session. isBitmapFallback marks that albumArt is only the
     * fallback picture, which makes onMediaItemTransition fetch the real cover from coverURL.
     */
    public static class MediaMetadata {
        public String title;
        public String artist;
        public String coverURL;

        /**
         * albumArt is the picture shown; updateMetadataForCurrentMediaInfos fills a null one from
         * fallbackAlbumArt.
         */
        public Bitmap albumArt;
        public Bitmap fallbackAlbumArt;

        public boolean isBitmapFallback;

        public MediaMetadata() {
        }

        /**
         * A null argument leaves every field at its default: strings and bitmaps null,
         * isBitmapFallback false. Bitmaps are shared by reference, not copied.
         */
        public MediaMetadata(MediaMetadata mediaMetadata) {
            if (mediaMetadata == null) {
                return;
            }

            this.title = mediaMetadata.title;
            this.artist = mediaMetadata.artist;
            this.albumArt = mediaMetadata.albumArt;
            this.fallbackAlbumArt = mediaMetadata.fallbackAlbumArt;
            this.coverURL = mediaMetadata.coverURL;
            this.isBitmapFallback = mediaMetadata.isBitmapFallback;
        }


        public MediaMetadata(String title, String artist, String coverURL, Bitmap cover, Bitmap fallbackCover, boolean isFallbackCover) {
            this.title = title;
            this.artist = artist;

            this.albumArt = cover;
            this.fallbackAlbumArt = fallbackCover;
            this.coverURL = coverURL;
            this.isBitmapFallback = isFallbackCover;
        }

        public MediaMetadata(String title, String artist, String coverURL, Bitmap cover, Bitmap fallbackCover) {
            this.title = title;
            this.artist = artist;
            this.albumArt = cover;
            this.fallbackAlbumArt = fallbackCover;
            this.coverURL = coverURL;
            this.isBitmapFallback = false;
        }

        /**
         * This constructor and the next two use the one cover for both albumArt and
         * fallbackAlbumArt.
         */
        public MediaMetadata(String title, String artist, String coverURL, Bitmap cover, boolean isFallBack) {
            this.title = title;
            this.artist = artist;
            this.albumArt = cover;
            this.fallbackAlbumArt = cover;
            this.coverURL = coverURL;
            this.isBitmapFallback = isFallBack;
        }


        public MediaMetadata(String title, String artist, String coverURL, Bitmap cover) {
            this.title = title;
            this.artist = artist;
            this.albumArt = cover;
            this.fallbackAlbumArt = cover;
            this.coverURL = coverURL;
            this.isBitmapFallback = false;
        }

        public MediaMetadata(String title, String artist, Bitmap cover) {
            this.title = title;
            this.artist = artist;
            this.albumArt = cover;
            this.fallbackAlbumArt = cover;
            this.coverURL = null;
            this.isBitmapFallback = false;
        }


        /**
         * Strings are compared ignoring case, with two nulls counting as equal, and bitmaps by
         * reference. So "Song" and "song" match, but two separate decodings of the same picture do
         * not. A null argument throws NullPointerException.
         */
        public boolean isEqual(MediaMetadata metadata) {

            return StringUtils.equalsIgnoreCase(this.title, metadata.title) &&
                    StringUtils.equalsIgnoreCase(this.artist, metadata.artist) &&
                    StringUtils.equalsIgnoreCase(this.coverURL, metadata.coverURL)
                    && this.isBitmapFallback == metadata.isBitmapFallback
                    && this.albumArt == metadata.albumArt
                    && this.fallbackAlbumArt == metadata.fallbackAlbumArt;
        }

    }

    /**
     * Video callbacks relayed from the player's VideoListener; stored in a CopyOnWriteArrayList,
     * so registering or removing during delivery does not disturb the loop.
     */
    public interface ExoVideoPlayerListener {

        void onRenderedFirstFrame();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    }


    /**
     * Static helpers that reach the service's members; used from the anonymous classes and
     * AlbumArtLoader.
     */
    public static List<ExoPlayerListener> getListeners(ExoPlayerService exoPlayerService) {
        return exoPlayerService.listeners;
    }

    public static void broadcastMetadataOf(ExoPlayerService service) {
        service.broadcastMetadata();
    }

    public static void broadcastMetadataWithCompletionOf(ExoPlayerService service, boolean isCompleted) {
        service.broadcastMetadataWithCompletion(isCompleted);
    }

    public static void preparePlayerOf(ExoPlayerService service, boolean playWhenReady) {
        service.preparePlayer(playWhenReady);
    }

    public static MediaSessionCompat getMediaSession(ExoPlayerService service) {
        return service.mediaSession;
    }

    public static void updateMediaSessionMetadataOf(ExoPlayerService service, String title, String artist, Bitmap bitmap, boolean canSeek) {
        service.updateMediaSessionMetadata(title, artist, bitmap, canSeek);
    }

    public static AdsLoader getAdsLoaderOf(ExoPlayerService service, Uri adTagUri) {
        return service.getAdsLoader(adTagUri);
    }

    /**
     * listeners is created in onCreate; calls before that find it null.
     */
    public void registerListener(ExoPlayerListener exoPlayerListener) {
        this.listeners.add(exoPlayerListener);
    }


    public void unregisterListener(ExoPlayerListener exoPlayerListener) {
        this.listeners.remove(exoPlayerListener);
    }


    /**
     * Created in onCreate; iterated directly by onVideoSizeChanged and onRenderedFirstFrame.
     */
    public CopyOnWriteArrayList<ExoVideoPlayerListener> videoListeners;

    public void registerVideoListener(ExoVideoPlayerListener videoListener) {
        this.videoListeners.add(videoListener);
    }


    public void unregisterVideoListener(ExoVideoPlayerListener videoListener) {
        this.videoListeners.remove(videoListener);

    }


    /**
     * Optional analytics hooks fired alongside ExoPlayerListener: start on ready while playing,
     * pause on ready while paused, buffer on buffering and reconnect, stop only when entering idle
     * from another state, seek on seek discontinuities, error on errors not taken by tryReconnect
     * or once retries run out.
     */
    public interface PlayerAnalyticsListener {

        void onPlayerStartEvent();

        void onPlayerEndedEvent();

        void onPlayerPauseEvent();

        void onPlayerSeekEvent();

        void onPlayerErrorEvent(String customMessage);

        void onPlayerBufferEvent();

        void onPlayerStopEvent();
    }


    /**
     * Only one at a time; setAnalyticsListener replaces any earlier one, and onDestroy clears it.
     */
    public PlayerAnalyticsListener analyticsListener = null;

    public void setAnalyticsListener(PlayerAnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }


    public void removeAnalyticsListener() {
        this.analyticsListener = null;
    }


    public static PlayerAnalyticsListener getAnalyticsListener(ExoPlayerService exoPlayerService) {
        return exoPlayerService.analyticsListener;
    }

    /**
     * Null until initPlayer has created a player.
     */
    @Nullable
    public PlaybackParameters getPlaybackParameters() {
        if (this.player != null) {
            return this.player.getPlaybackParameters();
        } else {
            return null;
        }
    }


    /**
     * Global playback settings holding only a speed, which build never lets drop below 1.
     */
    public static class PlaybackConfig {
        public float playbackSpeed = 1;

        public PlaybackConfig(PlaybackConfigBuilder playbackConfigBuilder) {
            this.playbackSpeed = PlaybackConfigBuilder.getPlaybackSpeed(playbackConfigBuilder);
        }

        public static float getPlaybackSpeed(PlaybackConfig playbackConfig) {
            return playbackConfig.playbackSpeed;
        }


        static public class PlaybackConfigBuilder {
            public float playbackSpeed;

            public PlaybackConfigBuilder() {

            }

            public PlaybackConfigBuilder setPlaybackSpeed(float speed) {
                this.playbackSpeed = speed;
                return this;
            }

            public PlaybackConfig build() {
                // Speeds under 1 become 1: setPlaybackSpeed(0.75f) stores 1, and a builder whose
                // speed was never set, and so is 0, also yields 1.
                if (this.playbackSpeed < 1) {
                    this.playbackSpeed = 1;
                }
                return new PlaybackConfig(this);
            }


            public static float getPlaybackSpeed(PlaybackConfigBuilder builder) {
                return builder.playbackSpeed;
            }
        }
    }


    /**
     * Downloads a cover image on the thread pool and hands it to
     * updateMetadataForCurrentMediaInfos on the main thread. The weak reference lets a finished
     * task return quietly once the service has been collected.
     */
    public static class AlbumArtLoader extends AsyncTask<String, Void, Bitmap> {

        public final WeakReference<ExoPlayerService> serviceRef;
        /**
         * URL of this task's download, written in doInBackground and compared in onPostExecute
         * with the current item's cover URL.
         */
        public String coverURL;

        public AlbumArtLoader(ExoPlayerService service) {
            this.serviceRef = new WeakReference<>(service);
        }


        /**
         * Only the first argument is used; no argument or an empty URL returns null without
         * network access. An IOException is printed and yields null, as does data BitmapFactory
         * cannot decode.
         */
        @Override
        public Bitmap doInBackground(String... strings) {
            if (strings.length <= 0) {
                return null;
            }

            coverURL = strings[0];

            if (StringUtils.isEmpty(coverURL)) {
                return null;
            }

            Bitmap myBitmap = null;
            try {
                URL url = new URL(coverURL);
                URLConnection conn = url.openConnection();
                try (InputStream in = conn.getInputStream()) {
                    myBitmap = BitmapFactory.decodeStream(in);
                } finally {
                    IOUtils.close(conn);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return myBitmap;
        }


        @Override
        public void onPostExecute(Bitmap bitmap) {

            ExoPlayerService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // A null bitmap, from an empty URL, a failed download or undecodable data, changes
            // nothing. Nor does a cover for other metadata than the current item's, as after a
            // skip to another item during the download.
            if (bitmap != null && getCurrentMediaInfos(service) != null) {
                MediaMetadata newMetaData = getCurrentMediaInfos(service).getMediaMetadata();
                if (newMetaData == null || !StringUtils.equals(coverURL, newMetaData.coverURL)) {
                    return;
                }
                // Works on a copy, so the stored metadata is replaced only through
                // updateMetadataForCurrentMediaInfos. Clearing isBitmapFallback keeps later
                // transitions to this item from fetching the cover again.
                MediaMetadata metadata = new MediaMetadata(newMetaData);
                metadata.albumArt = bitmap;
                metadata.isBitmapFallback = false;

                service.updateMetadataForCurrentMediaInfos(metadata);
            }

        }
    }


    /**
     * Static access to currentMediaInfos for the nested task and anonymous classes.
     */
    public static MediaInfos getCurrentMediaInfos(ExoPlayerService service) {
        return service.currentMediaInfos;
    }

    public MediaInfos getCurrentMediaInfos() {
        return this.currentMediaInfos;
    }

    /**
     * Stores new metadata on the current item and refreshes the media session only when it
     * differs. Nothing happens without a player, without a current item, below API 21 or for null
     * metadata. Equal metadata still replaces the stored object, but the session is not touched.
     */
    public void updateMetadataForCurrentMediaInfos(MediaMetadata mediaMetaData) {

        if (this.player == null) {
            return;
        }


        if (this.currentMediaInfos == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (mediaMetaData == null) {
            return;
        }

        MediaMetadata metadata = this.currentMediaInfos.getMediaMetadata();

        // Fills the argument in place, so the session always gets the fallback picture when no
        // cover is loaded.
        if (mediaMetaData.albumArt == null) {
            mediaMetaData.albumArt = mediaMetaData.fallbackAlbumArt;
        }


        // Example: same title, artist and URL but a freshly downloaded bitmap differs by
        // reference, so it reaches the session.
        if (metadata != null && metadata.isEqual(mediaMetaData)) {
            this.currentMediaInfos.setMediaMetadata(mediaMetaData);
            return;
        }

        this.currentMediaInfos.setMediaMetadata(mediaMetaData);

        updateMediaSessionMetadata(mediaMetaData.title, mediaMetaData.artist, mediaMetaData.albumArt, this.player.isCurrentWindowSeekable());
    }


    /**
     * Replaces the notification used by the next startForegroundNotification; does nothing without
     * a current item.
     */
    public void updateNotificationForCurrentMediaInfos(Notification notification) {
        if (this.currentMediaInfos != null) {
            this.currentMediaInfos.setCustomNotification(notification);
        }
    }

    /**
     * startForegroundNotification uses a builder only when a custom notification also exists, so
     * one is built here if the item has none. Later foreground starts rebuild it from the builder.
     */
    public void updateNotificationBuilderForCurrentMediaInfos(NotificationCompat.Builder builder) {
        if (this.currentMediaInfos != null) {
            if (MediaInfos.getCustomNotification(this.currentMediaInfos) == null) {
                MediaInfos.setCustomNotification(this.currentMediaInfos, builder.build());
            }
            this.currentMediaInfos.setMediaNotificationBuilder(builder);
        }
    }

    /**
     * Action of the explicit broadcast that sendMetadataBroadcast sends to the item's receiver
     * class.
     */
    public static final String ACTION_UPDATE_NOTIFICATION_METADATA = "com.pelrivo.mediaplayer.update.METADATA";
    /**
     * Action the service listens for on LocalBroadcastManager to take a new title, artist and
     * cover URL.
     */
    public static final String BROADCAST_ACTION_UPDATE_METADATA = "com.pelrivo.mediasession.metadata.update";

    public static final String BROADCAST_METADATA_TITLE_KEY = "metaTitle";
    public static final String BROADCAST_METADATA_ARTIST_KEY = "metaArtist";
    public static final String BROADCAST_METADATA_COVER_KEY = "metaCover";

    /**
     * Registered in onCreate and unregistered in onDestroy. On an update it builds metadata that
     * shows the current fallback art, pushes it to the session at once, then starts a cover
     * download when a URL is given. Intents are ignored when there is no player, no session or no
     * current metadata.
     */
    public final BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // handling
            if (StringUtils.equals(BROADCAST_ACTION_UPDATE_METADATA, intent.getAction()) && ExoPlayerService.this.player != null) {
                if (getMediaSession(ExoPlayerService.this) == null) {
                    return;
                }

                if (getCurrentMediaInfos(ExoPlayerService.this) == null ||
                        MediaInfos.getMediaMetadata(getCurrentMediaInfos(ExoPlayerService.this)) == null) {
                    return;
                }

                String title = intent.getStringExtra(BROADCAST_METADATA_TITLE_KEY);
                String artist = intent.getStringExtra(BROADCAST_METADATA_ARTIST_KEY);
                String coverUrl = intent.getStringExtra(BROADCAST_METADATA_COVER_KEY);
                Bitmap fallbackAlbumArt = MediaInfos.getMediaMetadata(getCurrentMediaInfos(ExoPlayerService.this)).fallbackAlbumArt;
                // isBitmapFallback is false here; onPostExecute swaps in the loaded cover only
                // while coverURL still matches.
                MediaMetadata metaData = new MediaMetadata(title, artist, coverUrl, fallbackAlbumArt, fallbackAlbumArt, false);

                getCurrentMediaInfos(ExoPlayerService.this).setMediaMetadata(metaData);

                updateMediaSessionMetadataOf(ExoPlayerService.this, metaData.title, metaData.artist, metaData.albumArt, ExoPlayerService.this.player.isCurrentWindowSeekable());

                // With a cover URL the session first shows the fallback art, then the downloaded
                // cover once onPostExecute finds the URL unchanged.
                if (StringUtils.isNotEmpty(metaData.coverURL)) {
                    new AlbumArtLoader(ExoPlayerService.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metaData.coverURL);
                } else {
                    updateMetadataForCurrentMediaInfos(metaData);
                }
            }
        }
    };

    /**
     * Lets bound clients put the service into foreground with their own id and notification.
     */
    public void startForegroundWith(int notificationId, @NonNull Notification notification) {
        startForeground(notificationId, notification);
    }


    /**
     * Stores the speed, clamped to at least 1, as global config, then applies it unless the
     * current item has its own speed above 1. In that case the item's speed is applied only when
     * the player differs. Example: item 1.5, player 1.0, call with 2.0 stores 2.0, sets the player
     * to 1.5, returns true. Otherwise the argument is applied unclamped, so 0.5 halves playback
     * while the config records 1.
     */
    public boolean setPlaybackSpeed(float speed) {

        PlaybackConfig.PlaybackConfigBuilder playbackConfigBuilder = new PlaybackConfig.PlaybackConfigBuilder();
        playbackConfigBuilder.setPlaybackSpeed(speed);
        this.playbackConfig = playbackConfigBuilder.build();


        if (this.currentMediaInfos != null && MediaInfos.getPlaybackSpeed(this.currentMediaInfos) > 1) {

            PlaybackParameters params = getPlaybackParameters();

            if (params != null && (params.speed != MediaInfos.getPlaybackSpeed(this.currentMediaInfos))) {
                return applyPlaybackSpeed(MediaInfos.getPlaybackSpeed(this.currentMediaInfos));
            }
            return false;
        }
        return applyPlaybackSpeed(speed);
    }


    /**
     * Returns 1 without a player.
     */
    public float getVolume() {
        if (this.player != null) {
            return this.player.getVolume();
        }

        return 1;
    }


    /**
     * Keeps the current speed and changes only the pitch; returns false without a player.
     */
    public boolean setPlaybackPitch(float pitch) {
        if (this.player != null) {
            PlaybackParameters params = this.player.getPlaybackParameters();
            this.player.setPlaybackParameters(new PlaybackParameters(params.speed, pitch));
            return true;
        }
        return false;
    }


    public void setVolume(float ratio) {
        if (this.player != null) {
            this.player.setVolume(ratio);
        }
    }


    public boolean getPlayWhenReady() {
        return this.player != null && this.player.getPlayWhenReady();
    }


    /**
     * Does nothing when there is neither a current item nor a queue; otherwise makes sure the
     * player exists and lets playInternal choose between resuming and preparing by player state.
     */
    public void playStart(boolean playWhenReady) {
        if (this.currentMediaInfos == null && getCurrentMediaInfosList().isEmpty()) {
            return;
        }

        initPlayer();
        playInternal(playWhenReady);
    }


    /**
     * Needs a current item and an existing player. Refreshes the ICY output and analytics listener
     * for the current item, then prepares: with a queue the items already handed to the player are
     * used, otherwise the current item is set as the only item first.
     */
    public void prepare() {
        if (this.currentMediaInfos == null) {
            return;
        }

        updateIcyMetadataOutput();
        updateAnalyticsListener();

        if (playlistQueue.size() > 0) {
            this.player.prepare();
        } else {
            this.player.setMediaItem(buildMediaItem(this.currentMediaInfos));
            this.player.prepare();
        }
    }


    /**
     * Linear search of playlistQueue by MediaInfos id; null for a null or unknown id.
     */
    public MediaInfos getMediaInfos(String uuid) {
        if (uuid == null) {
            return null;
        }

        for (MediaInfos mediaInfos : this.playlistQueue) {
            if (StringUtils.equals(MediaInfos.getId(mediaInfos), uuid)) {
                return mediaInfos;
            }
        }

        return null;
    }


    /**
     * Returns a copy, so callers cannot change the queue through it.
     */
    public List<MediaInfos> getCurrentMediaInfosList() {
        return new ArrayList<>(this.playlistQueue);
    }


    public int getCurrentMediaInfosListSize() {
        return this.playlistQueue.size();
    }

    /**
     * Sets the current media infos and replaces the playlist queue with the given list.
     */
    public void setCurrentMediaInfos(MediaInfos mediaInfos, List<MediaInfos> playingQueue) {
        // The old queue is always cleared, but the player gets the new list only when it is
        // non-empty. With an empty list the player keeps its old items until prepare sets the
        // single current item.
        this.currentMediaInfos = mediaInfos;

        this.playlistQueue.clear();
        if (playingQueue != null && playingQueue.size() > 0) {
            this.playlistQueue.addAll(playingQueue);
        }
        initPlayer();
        syncPlaylistWithPlayer();
    }


    /**
     * Replaces only the queue; currentMediaInfos stays as it was until onMediaItemTransition sets
     * it from the player.
     */
    public void setCurrentMediaInfos(List<MediaInfos> playinQueue) {
        this.playlistQueue.clear();
        if (playinQueue != null && playinQueue.size() > 0) {
            this.playlistQueue.addAll(playinQueue);
        }

        initPlayer();
        syncPlaylistWithPlayer();
    }


    /**
     * Same as passing an empty queue: the item becomes current and prepare later sets it as the
     * player's only item.
     */
    public void setCurrentMediaInfos(MediaInfos mediaInfos) {
        setCurrentMediaInfos(mediaInfos, new ArrayList<MediaInfos>());
        initPlayer();
    }


    /**
     * Creates the player once, with the media source factory, network wake mode, pause on noisy
     * audio and this service as event and video listener, and flags it for preparation. Every call
     * also attaches the player to the current item's PlayerView and PlayerControlView, so calling
     * it after changing the current item binds that item's views.
     */
    public final void initPlayer() {
        if (this.player == null) {

            createMediaSourceFactory();

            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this);
            if (this.mediaSourceFactory != null) {
                builder.setMediaSourceFactory(this.mediaSourceFactory);
            }

            this.player = builder.build();
            this.player.setWakeMode(C.WAKE_MODE_NETWORK);
            this.player.setHandleAudioBecomingNoisy(true);

            this.player.addListener(this);
            this.player.addVideoListener(this);

            // With false, calls from a thread other than the player's application thread do not
            // throw IllegalStateException.
            this.player.setThrowsWhenUsingWrongThread(false);

            this.needsPrepare = true;
        }


        if (this.currentMediaInfos != null && MediaInfos.getPlayerView(this.currentMediaInfos) != null) {
            MediaInfos.getPlayerView(this.currentMediaInfos).setPlayer(this.player);
        }

        if (this.currentMediaInfos != null && MediaInfos.getPlayerControlView(this.currentMediaInfos) != null) {
            MediaInfos.getPlayerControlView(this.currentMediaInfos).setPlayer(this.player);
        }
    }


    /**
     * Rebuilds every MediaItem from the queue and replaces the player's list; an empty queue
     * leaves the player's items untouched.
     */
    public final void syncPlaylistWithPlayer() {
        if (this.player == null || this.playlistQueue == null) {
            return;
        }

        List<MediaItem> playlist = new ArrayList<>();
        for (MediaInfos mediaInfos : this.playlistQueue) {
            MediaItem mediaItem = buildMediaItem(mediaInfos);
            playlist.add(mediaItem);
        }

        if (playlist.size() > 0) {
            this.player.setMediaItems(playlist);
        }
    }


    /**
     * onStartCommand calls it when no media session exists. It maps key codes of an
     * ACTION_MEDIA_BUTTON intent to stop, play, pause, skip and relative seeks; stop and pause
     * keep the notification, and keys not listed, such as the play/pause toggle, are ignored.
     */
    public final void handleMediaButtonIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // handling for older devices
            if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (event == null) {
                    return;
                }

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stop(true, false);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        play();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pause(true, false);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (player != null) {
                            player.next();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (player != null) {
                            player.previous();
                        }
                        break;

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD: {
                        // A paused service drops foreground state here but keeps its notification.
                        if (!isPlaying()) {
                            stopForeground(false);
                        }

                        // The step comes from a resource integer and is passed to seek as a
                        // millisecond offset; seek throws when the current item's needsSeek is
                        // false.
                        int seekingTimeDefault = getResources().getInteger(R.integer.player_rel_seek_default);

                        if (canSeek()) {
                            seek(true, seekingTimeDefault);
                        }
                    }
                    break;

                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD: {
                        if (!isPlaying()) {
                            stopForeground(false);
                        }

                        int seekingTimeDefault = getResources().getInteger(R.integer.player_rel_seek_default);

                        if (canSeek()) {
                            // A negative step rewinds; seek itself applies no lower bound to the
                            // target.
                            seek(true, -seekingTimeDefault);
                        }
                    }
                    break;
                }
            }
        }
    }


    /**
     * Without a player the item becomes current and the only entry, and the player is created;
     * otherwise it is appended to both the queue and the player.
     */
    public void addToPlaylistQueue(MediaInfos mediaInfos) {
        if (mediaInfos == null) {
            return;
        }

        if (this.player == null) {
            List<MediaInfos> mediaInfosList = new ArrayList<>();
            mediaInfosList.add(mediaInfos);
            setCurrentMediaInfos(mediaInfos, mediaInfosList);
        } else {
            this.playlistQueue.add(mediaInfos);

            MediaItem mediaItem = buildMediaItem(mediaInfos);
            this.player.addMediaItem(mediaItem);
        }
    }


    /**
     * Without a player the first item becomes current and the whole list becomes the queue;
     * otherwise all items are appended to both lists.
     */
    public void addToPlaylistQueue(List<MediaInfos> mediaInfos) {
        if (mediaInfos == null || mediaInfos.size() == 0) {
            return;
        }

        if (this.player == null) {
            List<MediaInfos> mediaInfosList = new ArrayList<>(mediaInfos);

            setCurrentMediaInfos(mediaInfos.get(0), mediaInfosList);
        } else {
            this.playlistQueue.addAll(mediaInfos);

            List<MediaItem> mediaItems = new ArrayList<>();

            for (MediaInfos mediaInfo : mediaInfos) {
                MediaItem mediaItem = buildMediaItem(mediaInfo);
                mediaItems.add(mediaItem);
            }

            this.player.addMediaItems(mediaItems);
        }
    }


    /**
     * Without a player, or with an index past the end of the queue, the whole queue is replaced by
     * this item and the item becomes current. Example: with 3 items, index 4 leaves a queue of one,
     * index 3 appends. A valid index inserts into both lists at the same place.
     */
    public void addToPlaylistQueue(int index, MediaInfos mediaInfos) {
        if (mediaInfos == null || index < 0) {
            return;
        }

        if (this.player == null || index > this.playlistQueue.size()) {
            List<MediaInfos> mediaInfosList = new ArrayList<>();
            mediaInfosList.add(mediaInfos);
            setCurrentMediaInfos(mediaInfos, mediaInfosList);
        } else {
            this.playlistQueue.add(index, mediaInfos);

            MediaItem mediaItem = buildMediaItem(mediaInfos);
            this.player.addMediaItem(index, mediaItem);
        }
    }


    /**
     * Same rules as the single-item version: past the end of the queue the list replaces it and
     * its first entry becomes current; with 3 items, index 3 appends all of them.
     */
    public void addToPlaylistQueue(int index, List<MediaInfos> mediaInfos) {
        if (mediaInfos == null || mediaInfos.size() == 0) {
            return;
        }

        if (this.player == null || index > this.playlistQueue.size()) {
            List<MediaInfos> mediaInfosList = new ArrayList<>(mediaInfos);

            setCurrentMediaInfos(mediaInfos.get(0), mediaInfosList);
        } else {
            this.playlistQueue.addAll(index, mediaInfos);

            List<MediaItem> mediaItems = new ArrayList<>();

            for (MediaInfos mediaInfo : mediaInfos) {
                MediaItem mediaItem = buildMediaItem(mediaInfo);
                mediaItems.add(mediaItem);
            }

            this.player.addMediaItems(index, mediaItems);
        }
    }


    /**
     * The index is checked against the player's list, and the MediaInfos to drop from
     * playlistQueue is found through the item's tag rather than by index. Out-of-range indices do
     * nothing.
     */
    public void removeFromPlaylist(int index) {
        if (this.player == null) {
            return;
        }
        if (index < 0 || index >= this.player.getMediaItemCount()) {
            return;
        }

        MediaItem mediaItem = this.player.getMediaItemAt(index);
        if (mediaItem == null || mediaItem.playbackProperties == null) {
            return;
        }

        MediaInfos mediaInfo = (MediaInfos) mediaItem.playbackProperties.tag;
        this.playlistQueue.remove(mediaInfo);

        this.player.removeMediaItem(index);
    }


    /**
     * Moves the item only in the player; getPlaylistQueue reads from the player and so shows the
     * new order. Only the upper bound of both indices is checked, so callers must pass
     * non-negative values.
     */
    public void movePlaylistItem(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return;
        }

        if (this.player == null) {
            return;
        }

        int maxPlaylistSize = this.player.getMediaItemCount();

        if (fromIndex < maxPlaylistSize && toIndex < maxPlaylistSize) {
            this.player.moveMediaItem(fromIndex, toIndex);
        }
    }


    /**
     * Makes the same checks as startSpecificPlaylistItem and also requires the tag to be a
     * MediaInfos, so a true result means startSpecificPlaylistItem will go ahead for that index.
     */
    public boolean isStartPlaylistItemPossible(int index) {
        if (this.player == null || index < 0) {
            return false;
        } else if (index > this.player.getMediaItemCount() - 1) {
            return false;
        }

        MediaItem mediaItem = this.player.getMediaItemAt(index);
        if (mediaItem == null || mediaItem.playbackProperties == null) {
            return false;
        } else if (!(mediaItem.playbackProperties.tag instanceof MediaInfos)) {
            return false;
        }

        return true;
    }


    /**
     * Jumps to a queue entry and starts it. The outgoing item's progress is saved only if it was
     * playing, and the target's progress starts at its start position. prepare runs before the
     * seek so an idle player has media, and play is called only if it was not playing; a playing
     * player simply continues after the seek.
     */
    public void startSpecificPlaylistItem(int index) {
        if (this.player == null || index < 0) {
            return;
        } else if (index > this.player.getMediaItemCount() - 1) {
            return;
        }

        MediaItem mediaItem = this.player.getMediaItemAt(index);
        if (mediaItem == null || mediaItem.playbackProperties == null) {
            return;
        }

        MediaInfos mediaInfos = (MediaInfos) mediaItem.playbackProperties.tag;
        if (mediaInfos == null) {
            return;
        }

        boolean wasPlaying = this.player.isPlaying();
        if (wasPlaying && this.currentMediaInfos != null) {
            MediaInfos.setPlayProgressPosition(this.currentMediaInfos, getCurrentPosition());
            MediaInfos.setTrackDuration(this.currentMediaInfos, getDuration());
        }

        MediaInfos.setPlayProgressPosition(mediaInfos, MediaInfos.getStartPosition(mediaInfos));

        // Set only when none exists; otherwise onMediaItemTransition replaces it after the seek.
        if (this.currentMediaInfos == null) {
            this.currentMediaInfos = mediaInfos;
        }

        prepare();

        this.needsPrepare = false;

        this.player.seekToDefaultPosition(index);

        if (!wasPlaying) {
            this.player.play();
        }
        // Item speed above 1 wins, else the global one: item 1.25 plays at 1.25; item 1 with
        // config 1.5 plays at 1.5.
        applyPlaybackSpeed(MediaInfos.getPlaybackSpeed(mediaInfos) > 1 ? MediaInfos.getPlaybackSpeed(mediaInfos) : PlaybackConfig.getPlaybackSpeed(this.playbackConfig));

        if (this.mediaSession != null) {
            this.mediaSession.setActive(true);
        }
    }


    /**
     * Built from the player's list through the tags, so it follows moves made by movePlaylistItem;
     * null without a player, unlike getCurrentMediaInfosList.
     */
    public List<MediaInfos> getPlaylistQueue() {
        if (this.player == null) {
            return null;
        }

        int maxPlaylistSize = this.player.getMediaItemCount();
        List<MediaInfos> playlist = new ArrayList<>();

        for (int i = 0; i <= maxPlaylistSize - 1; i++) {
            MediaItem mediaItem = this.player.getMediaItemAt(i);
            if (mediaItem != null && mediaItem.playbackProperties != null) {
                MediaInfos mediaInfos = (MediaInfos) mediaItem.playbackProperties.tag;
                playlist.add(mediaInfos);
            }
        }

        return playlist;
    }


    /**
     * -1 without a player.
     */
    public int getCurrentPlaylistIndex() {
        if (this.player == null) {
            return -1;
        }

        return this.player.getCurrentWindowIndex();
    }


    /**
     * Reads the tag of the player's current item; null without a player or item.
     */
    public MediaInfos getCurrentPlaylistItem() {
        if (this.player == null) {
            return null;
        }

        MediaItem mediaItem = this.player.getCurrentMediaItem();

        if (mediaItem == null || mediaItem.playbackProperties == null) {
            return null;
        }

        return (MediaInfos) mediaItem.playbackProperties.tag;
    }


    /**
     * Clears both lists but keeps currentMediaInfos; without a player nothing is cleared.
     */
    public void clearPlaylistQueue() {
        if (this.player == null) {
            return;
        }

        this.player.clearMediaItems();
        this.playlistQueue.clear();
    }


    public int getPlaylistCount() {
        if (this.player == null) {
            return 0;
        }

        return this.player.getMediaItemCount();
    }


    /**
     * Null for a missing player or an index outside the player's list.
     */
    public MediaInfos getPlaylistItemAt(int index) {
        if (this.player == null || index < 0 || index >= this.player.getMediaItemCount()) {
            return null;
        }

        MediaItem mediaItem = this.player.getMediaItemAt(index);

        if (mediaItem == null || mediaItem.playbackProperties == null) {
            return null;
        }

        return (MediaInfos) mediaItem.playbackProperties.tag;
    }

    /**
     * Turns a MediaInfos into a MediaItem whose tag is the MediaInfos itself and whose media id is
     * its UUID; player callbacks recover items through this tag. The start position becomes the
     * clip start: 30000 makes the item begin at 30 s with its own timeline starting there, while 0
     * clips nothing. Ads need an ads URL and Play services; only the title goes into the player's
     * metadata.
     */
    public final MediaItem buildMediaItem(MediaInfos mediaInfos) {
        if (StringUtils.isEmpty(MediaInfos.getUrl(mediaInfos))) {
            return null;
        }

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(MediaInfos.getUrl(mediaInfos));
        mediaItemBuilder.setTag(mediaInfos);
        mediaItemBuilder.setMediaId(MediaInfos.getId(mediaInfos));

        if (MediaInfos.getStartPosition(mediaInfos) >= 0) {
            mediaItemBuilder.setClipStartPositionMs(MediaInfos.getStartPosition(mediaInfos));
        }

        if (StringUtils.isNotEmpty(MediaInfos.getAdsUrl(mediaInfos)) && isGoogleApiAvailable()) {
            mediaItemBuilder.setAdTagUri(MediaInfos.getAdsUrl(mediaInfos));
        }

        if (MediaInfos.getMediaMetadata(mediaInfos) != null) {
            com.google.android.exoplayer2.MediaMetadata mediaMetadata = new com.google.android.exoplayer2.MediaMetadata.Builder().setTitle(MediaInfos.getMediaMetadata(mediaInfos).title).build();
            mediaItemBuilder.setMediaMetadata(mediaMetadata);
        }

        // The mime type comes from the file extension, see createSubtitle.
        if (StringUtils.isNotEmpty(MediaInfos.getSubtitleUrl(mediaInfos))) {
            MediaItem.Subtitle subtitle = createSubtitle(MediaInfos.getSubtitleUrl(mediaInfos));
            mediaItemBuilder.setSubtitles(Collections.singletonList(subtitle));
        }

        return mediaItemBuilder.build();
    }


    /**
     * Removing first keeps the service registered at most once, and items without an ICY listener
     * stop receiving metadata. Needs an existing player.
     */
    public final void updateIcyMetadataOutput() {
        this.player.removeMetadataOutput(this);

        if (getCurrentMediaInfos() != null && getCurrentMediaInfos().isIcyMetaDataEnabled()) {
            this.player.addMetadataOutput(this);
        }
    }


    /**
     * Removing and adding again avoids a double registration when the same item is prepared more
     * than once.
     */
    public final void updateAnalyticsListener() {
        if (this.currentMediaInfos == null || MediaInfos.getAnalyticsListener(this.currentMediaInfos) == null) {
            return;
        }

        this.player.removeAnalyticsListener(MediaInfos.getAnalyticsListener(this.currentMediaInfos));
        this.player.addAnalyticsListener(MediaInfos.getAnalyticsListener(this.currentMediaInfos));
    }


    public void play() {
        playStart(true);
    }


    public void play(boolean playWhenReady) {
        playStart(playWhenReady);
    }


    /**
     * Leaves foreground and removes the notification; pause() below does the same.
     */
    public void stop() {
        stop(true);
    }

    public void pause() {
        pause(true);
    }


    public void stop(boolean exitForeground) {
        stop(exitForeground, true);
    }


    public void pause(boolean exitForeground) {
        pause(exitForeground, true);
    }


    /**
     * False without a player.
     */
    public boolean hasNext() {
        return this.player != null && this.player.hasNext();
    }


    public boolean hasPrevious() {
        return this.player != null && this.player.hasPrevious();
    }


    /**
     * Records the outgoing item's position and duration before skipping; onMediaItemTransition
     * then switches currentMediaInfos. At the last item nothing is skipped.
     */
    public void playNext() {
        long currentPosition = 0;
        long duration = 0;

        if (this.currentMediaInfos != null && this.player != null) {
            currentPosition = getCurrentPosition();
            duration = getDuration();

            MediaInfos.setPlayProgressPosition(this.currentMediaInfos, currentPosition);
            MediaInfos.setTrackDuration(this.currentMediaInfos, duration);
        }

        if (this.player != null && this.player.hasNext()) {
            this.player.next();
        }
    }


    /**
     * Mirror of playNext for the previous item; at the first item nothing is skipped.
     */
    public void playPrevious() {
        long currentPosition = 0;
        long duration = 0;

        if (this.currentMediaInfos != null && this.player != null) {
            currentPosition = getCurrentPosition();
            duration = getDuration();

            MediaInfos.setPlayProgressPosition(this.currentMediaInfos, currentPosition);
            MediaInfos.setTrackDuration(this.currentMediaInfos, duration);
        }

        if (this.player != null && this.player.hasPrevious()) {
            this.player.previous();
        }
    }


    /**
     * Possibility to pause the stream that is currently played.
     */
    public void pause(boolean exitForeground, boolean removeNotification) {
        // remove any pending reconnect msg
        this.handler.removeMessages(1);

        // A pending reconnect is dropped even when no player exists.
        if (this.player == null) {
            return;
        }

        if (this.player != null) {
            // Pausing playback.
            this.player.pause();

            if (this.currentMediaInfos != null) {
                // The position becomes the item's start position, so a later rebuild of its
                // MediaItem starts there. The int cast wraps above Integer.MAX_VALUE ms, about
                // 24.8 days.
                MediaInfos.setStartPosition(this.currentMediaInfos, (int) getCurrentPosition());
                MediaInfos.setPlayProgressPosition(this.currentMediaInfos, MediaInfos.getStartPosition(this.currentMediaInfos));
                MediaInfos.setTrackDuration(this.currentMediaInfos, getDuration());
            }

            Iterator<ExoPlayerListener> listenerIterator = new ArrayList<>(listeners).iterator();

            while (listenerIterator.hasNext()) {
                ExoPlayerListener listener = listenerIterator.next();
                listener.onStreamPause();
            }

            // Focus is kept while a resume after a transient loss is pending, see
            // abandonAudioFocus.
            abandonAudioFocus();

            // exitForeground false keeps the service in foreground, as the transient focus loss
            // path does.
            if (exitForeground) {
                stopForeground(removeNotification);
            }
        }
    }


    /**
     * Possibility to stop the stream that is currently played.
     */
    public void stop(boolean exitForeground, boolean removeNotification) {
        // remove any pending reconnect msg
        this.handler.removeMessages(1);

        // Unlike pause, stop leaves startPosition unchanged, resets the player, flags it for
        // preparation and clears playingMediaInfos, so the next play goes through playInternal's
        // idle branch and prepares again.
        if (this.player == null) {
            return;
        }

        if (this.player != null) {
            if (this.currentMediaInfos != null) {
                MediaInfos.setPlayProgressPosition(this.currentMediaInfos, getCurrentPosition());
                MediaInfos.setTrackDuration(this.currentMediaInfos, getDuration());
            }

            this.player.stop();

            this.needsPrepare = true;
            this.playingMediaInfos = null;

            Iterator<ExoPlayerListener> listenerIterator = new ArrayList<>(listeners).iterator();

            while (listenerIterator.hasNext()) {
                ExoPlayerListener listener = listenerIterator.next();
                listener.onStreamStop();
            }

            abandonAudioFocus();

            if (exitForeground) {
                stopForeground(removeNotification);
            }
        }
    }


    /**
     * Starts playback and seeks to the given position.
     */
    @Deprecated
    public void seekTo(long position) {
        // Plays first, then passes the position to the player unchanged as a window position.
        play();
        this.player.seekTo(position);
    }


    /**
     * False without a player.
     */
    public boolean canSeek() {
        return this.player != null && this.player.isCurrentWindowSeekable();
    }


    /**
     * Relative seeks add the offset to the player's window position; absolute ones take a position
     * in the item's own media time and shift it by getWindowOffsetMs. With a known duration the
     * target is capped: at 10000 ms in a 20000 ms item, a relative 15000 seeks to 20000. While not
     * playing, the new position is stored as start and progress position.
     */
    public void seek(boolean relative, int position) {
        if (this.currentMediaInfos != null && (!MediaInfos.isNeedsSeek(this.currentMediaInfos))) {
            throw new IllegalStateException("seek is only supported, if 'needsSeek' in media infos is set to true");
        }

        long durationMs = this.player.getDuration();
        if (durationMs > 0) {
            long newPlayerPos = this.player.getCurrentPosition();
            final long windowOffset = getWindowOffsetMs();

            this.player.seekTo(
                    Math.min(relative ? (newPlayerPos + position) : (position + windowOffset), durationMs));

            if (this.currentMediaInfos != null && !isPlaying()) {
                MediaInfos.setStartPosition(this.currentMediaInfos, (int) getCurrentPosition());

                MediaInfos.setPlayProgressPosition(this.currentMediaInfos, MediaInfos.getStartPosition(this.currentMediaInfos));
                MediaInfos.setTrackDuration(this.currentMediaInfos, durationMs);
            }
        } else {
            // Duration unknown: the target is not capped, and any exception while seeking stops
            // the player.
            try {
                long newPlayerPos = this.player.getCurrentPosition();
                final long windowOffset = getWindowOffsetMs();
                this.player.seekTo(relative ? (newPlayerPos + position) : (position + windowOffset));

                if (this.currentMediaInfos != null && !isPlaying()) {
                    MediaInfos.setStartPosition(this.currentMediaInfos, (int) getCurrentPosition());

                    MediaInfos.setPlayProgressPosition(this.currentMediaInfos, MediaInfos.getStartPosition(this.currentMediaInfos));
                    MediaInfos.setTrackDuration(this.currentMediaInfos, durationMs);
                }
            } catch (Exception ex) {
                this.player.stop();
            }
        }
    }

    // Player.EventListener

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        // Do nothing.
    }


    /**
     * Reads playWhenReady from the player and routes through handlePlayerStateUpdate; idle, or
     * ready while paused, arms pendingBroadcast for one metadata broadcast.
     */
    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        boolean playWhenReady = getPlayWhenReady();

        if (playbackState == Player.STATE_IDLE || (playbackState == Player.STATE_READY && !playWhenReady)) {
            this.pendingBroadcast = true;
        }

        handlePlayerStateUpdate(playWhenReady, playbackState);
    }


    /**
     * Only the start of playing is handled here: progress and duration are recorded, the session
     * shows playing and a metadata broadcast is sent. Stopping is left to the state callbacks.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            if (this.currentMediaInfos != null) {
                MediaInfos.setPlayProgressPosition(this.currentMediaInfos, getCurrentPosition());
                MediaInfos.setTrackDuration(this.currentMediaInfos, getDuration());
            }

            updateMediaSessionPlaybackState(PlaybackState.STATE_PLAYING);
            broadcastMetadata();
        }
    }


    /**
     * A pause caused by audio becoming noisy leaves foreground but keeps the notification, and
     * arms a metadata broadcast.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
            stopForeground(false);
            this.pendingBroadcast = true;
        }

        int currentState = getPlaybackState();

        if (currentState == Player.STATE_IDLE || (currentState == Player.STATE_READY && !playWhenReady)) {
            this.pendingBroadcast = true;
        }

        handlePlayerStateUpdate(playWhenReady, currentState);
    }


    /**
     * previous* keep the pair that held before the last change, exposed by
     * getPreviousPlaybackState; playbackState and playWhenReady keep the last pair handled.
     */
    public int previousPlaybackState = 0;
    public boolean previousPlayWhenReady = false;
    public int playbackState;
    public boolean playWhenReady;

    /**
     * Both player callbacks can report the same pair, so an unchanged pair is dropped: after
     * READY/true from onPlaybackStateChanged, a following onPlayWhenReadyChanged reporting
     * READY/true is ignored. handlePlaybackStateChanged runs before the fields are updated, so
     * inside it this.playbackState still holds the old state.
     */
    public final void handlePlayerStateUpdate(boolean playWhenReady, int playbackState) {
        if (this.playWhenReady == playWhenReady && this.playbackState == playbackState) {
            return;
        }

        if (this.previousPlaybackState != this.playbackState) {
            this.previousPlaybackState = this.playbackState;
        }
        if (this.previousPlayWhenReady != this.playWhenReady) {
            this.previousPlayWhenReady = this.playWhenReady;
        }

        handlePlaybackStateChanged(playWhenReady, playbackState);
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
    }


    /**
     * first is the previous Player state, second the previous playWhenReady.
     */
    public Pair<Integer, Boolean> getPreviousPlaybackState() {
        return new Pair<>(this.previousPlaybackState, this.previousPlayWhenReady);
    }


    /**
     * The listener copy is taken up front, before any callback can change the list.
     */
    public final void handlePlaybackStateChanged(boolean playWhenReady, int playbackState) {
        Iterator<ExoPlayerListener> listenerIterator = new ArrayList<>(listeners).iterator();

        switch (playbackState) {
            case Player.STATE_IDLE:
                updateMediaSessionPlaybackState(PlaybackState.STATE_STOPPED);
                // Fires only when entering idle from another state, since this.playbackState still
                // holds the old value.
                if (this.playbackState != Player.STATE_IDLE && this.analyticsListener != null) {
                    this.analyticsListener.onPlayerStopEvent();
                }
                if (this.pendingBroadcast) {
                    this.pendingBroadcast = false;
                    // Posted to the main looper, so the broadcast runs after the current callback
                    // has returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            broadcastMetadataOf(ExoPlayerService.this);
                        }
                    });
                }
                break;


            case Player.STATE_BUFFERING:
                updateMediaSessionPlaybackState(PlaybackState.STATE_BUFFERING);

                while (listenerIterator.hasNext()) {
                    ExoPlayerListener listener = listenerIterator.next();
                    listener.onStreamBuffering();
                }
                if (this.analyticsListener != null) {
                    this.analyticsListener.onPlayerBufferEvent();
                }
                break;


            case Player.STATE_READY: {
                // player has updated ready state, set reconnect counter to 0 again
                if (playWhenReady) {
                    // The retry count starts over only once playback is really ready to play;
                    // start callbacks are posted to the main looper, while the paused branch below
                    // calls listeners immediately.
                    this.reconnectTryCount = 0;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            Iterator<ExoPlayerListener> listenerIterator = new ArrayList<>(getListeners(ExoPlayerService.this)).iterator();

                            while (listenerIterator.hasNext()) {
                                ExoPlayerListener listener = listenerIterator.next();
                                listener.onStreamStart();
                            }
                            if (getAnalyticsListener(ExoPlayerService.this) != null) {
                                getAnalyticsListener(ExoPlayerService.this).onPlayerStartEvent();
                            }
                        }
                    });

                } else {
                    while (listenerIterator.hasNext()) {
                        ExoPlayerListener listener = listenerIterator.next();
                        listener.onStreamPause();
                    }
                    if (this.analyticsListener != null) {
                        this.analyticsListener.onPlayerPauseEvent();
                    }
                }

                // On API 21 and above the session is activated, given the current metadata and a
                // playing or paused state, and the duration is recorded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // update Media Session
                    if (MediaInfos.getMediaMetadata(this.currentMediaInfos) != null) {
                        if (this.mediaSession != null) {
                            this.mediaSession.setActive(true);
                        }
                        updateMediaSessionMetadata(MediaInfos.getMediaMetadata(this.currentMediaInfos).title,
                                MediaInfos.getMediaMetadata(this.currentMediaInfos).artist,
                                MediaInfos.getMediaMetadata(this.currentMediaInfos).albumArt, this.player.isCurrentWindowSeekable());
                    }

                    if (playWhenReady) {
                        updateMediaSessionPlaybackState(PlaybackState.STATE_PLAYING);
                    } else {
                        updateMediaSessionPlaybackState(PlaybackState.STATE_PAUSED);
                    }

                    MediaInfos.setTrackDuration(this.currentMediaInfos, getDuration());
                    if (this.pendingBroadcast) {
                        this.pendingBroadcast = false;
                        MediaInfos.setTrackDuration(this.currentMediaInfos, getDuration());

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                broadcastMetadataOf(ExoPlayerService.this);
                            }
                        });
                    }
                }
            }
            break;

            case Player.STATE_ENDED:
                // Progress and duration are recorded before the session goes inactive;
                // needsPrepare makes the next play prepare again, focus and foreground are
                // released while the notification stays, and a completion broadcast carries the
                // recorded values.
                if (this.currentMediaInfos != null) {
                    MediaInfos.setPlayProgressPosition(this.currentMediaInfos, getCurrentPosition());
                    MediaInfos.setTrackDuration(this.currentMediaInfos, getDuration());
                }
                if (this.mediaSession != null) {
                    this.mediaSession.setActive(false);
                }

                this.needsPrepare = true;

                while (listenerIterator.hasNext()) {
                    ExoPlayerListener listener = listenerIterator.next();
                    listener.onStreamComplete();
                }

                if (this.analyticsListener != null) {
                    this.analyticsListener.onPlayerEndedEvent();
                }
                abandonAudioFocus();

                stopForeground(false);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        broadcastMetadataWithCompletionOf(ExoPlayerService.this, true);
                    }
                });

                updateMediaSessionPlaybackState(PlaybackState.STATE_STOPPED);
                break;
        }
    }


    /**
     * Only seeks are reported; other discontinuities such as automatic transitions are ignored.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            if (this.analyticsListener != null) {
                this.analyticsListener.onPlayerSeekEvent();
            }
        }
    }


    @Override
    public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
        // Do nothing.
    }


    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Do nothing.
    }


    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        // Do nothing.
    }


    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Do nothing.
    }


    @Override
    public void onPlayerError(final ExoPlaybackException e) {
        // Set for every error so the next play or retry prepares the player again.
        this.needsPrepare = true;

        // HTTP data source failures go to tryReconnect first. When it takes the error it also
        // reports it itself once retries run out, so listeners get each failure at most once.
        boolean handledByReconnectMechanism =
                e.getCause() instanceof HttpDataSource.HttpDataSourceException && tryReconnect((Exception) e.getCause());
        if (!handledByReconnectMechanism) {
            Iterator<ExoPlayerListener> listenerIterator = new ArrayList<>(listeners).iterator();

            while (listenerIterator.hasNext()) {
                ExoPlayerListener listener = listenerIterator.next();
                listener.onStreamError(e);
            }

            if (this.analyticsListener != null) {
                this.analyticsListener.onPlayerErrorEvent(e.getMessage());
            }
        }
    }


    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Do nothing.
    }


    /**
     * Registered only for items with an ICY listener. Each IcyInfo entry is forwarded as title and
     * URL with a map holding only StreamTitle; each IcyHeaders entry as bitrate, genre, name, URL
     * and public flag. Other entry types are ignored.
     */
    @Override
    public void onMetadata(Metadata metadata) {

        if (metadata != null) {
            int count = metadata.length();

            if (count <= 0) {
                return;
            }

            for (int i = 0; i < count; i++) {
                Metadata.Entry metadataEntry = metadata.get(i);

                if (metadataEntry instanceof IcyInfo) {
                    IcyInfo meta = (IcyInfo) metadataEntry;


                    MediaInfos mediaInfos = getCurrentMediaInfos();
                    if (mediaInfos != null && MediaInfos.getIcyMetaDataListener(mediaInfos) != null) {
                        String streamTitle = meta.title;
                        String streamUrl = meta.url;

                        HashMap<String, String> metaDataHashMap = new HashMap<String, String>();
                        metaDataHashMap.put("StreamTitle", meta.title);

                        MediaInfos.getIcyMetaDataListener(mediaInfos).onIcyMetaDataReceived(streamTitle, streamUrl, metaDataHashMap);
                    }

                } else if (metadataEntry instanceof IcyHeaders) {

                    IcyHeaders headers = (IcyHeaders) metadataEntry;
                    MediaInfos mediaInfos = getCurrentMediaInfos();
                    if (mediaInfos != null && MediaInfos.getIcyMetaDataListener(mediaInfos) != null) {
                        MediaInfos.getIcyMetaDataListener(mediaInfos).onIcyHeadersReceived(headers.bitrate, headers.genre, headers.name, headers.url, headers.isPublic);
                    }
                }
            }
        }
    }


    /**
     * Saves the position as start position, so a player built later starts this item there through
     * the clip start; the ads loader is released only when a player existed.
     */
    public final void releasePlayer() {
        if (this.player != null && this.currentMediaInfos != null) {
            MediaInfos.setStartPosition(this.currentMediaInfos, (int) getCurrentPosition());
        }


        if (this.player != null) {
            this.player.release();
            this.player = null;

            releaseAdsLoader();
        }
    }

    /**
     * Relays video size changes to each registered video listener.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (ExoVideoPlayerListener videoPlayerListener : this.videoListeners) {
            videoPlayerListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        for (ExoVideoPlayerListener videoPlayerListener : this.videoListeners) {
            videoPlayerListener.onRenderedFirstFrame();
        }
    }


    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }


    /**
     * Reconnects playback on recoverable http exceptions.
     *
     * @param causingException Exception to recover from
     */
    public final boolean tryReconnect(Exception causingException) {
        // Counted before the type check, so every failure passed in raises the count until the
        // next ready state.
        this.reconnectTryCount++;

        MediaInfos currentMediaInfo = getCurrentMediaInfos();

        // For seekable items the position becomes the start position, so an item rebuilt by
        // prepare, which happens only without a queue, continues there; errors reading the
        // position are ignored.
        if (currentMediaInfo != null && MediaInfos.isNeedsSeek(currentMediaInfo)) {
            try {
                long pos = getCurrentPosition();
                if (pos > 0 && getCurrentMediaInfos() != null) {
                    getCurrentMediaInfos().setStartPosition((int) pos);
                }
            } catch (Exception exception) {
            }
        }

        boolean doReconnect = false;

        if (causingException instanceof HttpDataSource.HttpDataSourceException) {
            HttpDataSource.HttpDataSourceException e = (HttpDataSource.HttpDataSourceException) causingException;
            // Only read and open failures are retried; others return false and onPlayerError
            // reports them.
            if (e.type == HttpDataSource.HttpDataSourceException.TYPE_READ || e.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN) {
                doReconnect = true;
            }
        }
        if (doReconnect) {
            // Up to 10 attempts, each 5000 ms after its failure: a stream that never returns
            // reports an error on the 11th failure, after about 50 s of waiting. The count is then
            // reset, so a later play gets a fresh round.
            if (this.reconnectTryCount <= 10) {
                Iterator<ExoPlayerListener> listenerIterator = new ArrayList<>(listeners).iterator();

                while (listenerIterator.hasNext()) {
                    ExoPlayerListener listener = listenerIterator.next();
                    listener.onStreamBuffering();
                }
                if (this.analyticsListener != null) {
                    this.analyticsListener.onPlayerBufferEvent();
                }
                // Removing first keeps at most one retry pending.
                this.handler.removeMessages(1);
                this.handler.sendEmptyMessageDelayed(1, 5000);
            } else {
                this.reconnectTryCount = 0;
                Iterator<ExoPlayerListener> listenerIterator = new ArrayList<>(listeners).iterator();

                while (listenerIterator.hasNext()) {

                    ExoPlayerListener listener = listenerIterator.next();
                    listener.onStreamError(causingException);
                }

                if (this.analyticsListener != null) {
                    this.analyticsListener.onPlayerErrorEvent(causingException.getMessage());
                }
            }
        }
        return doReconnect;
    }


    /**
     * 0 without current item, without player or while idle. For a clipped item, or no current
     * item, it returns the period duration, which covers the media from its start: a 60000 ms file
     * clipped at 5000 gives 60000, not 55000. Unclipped items return the player's duration.
     */
    public long getDuration() {
        long duration = 0;

        if (this.currentMediaInfos == null || this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
            return duration;
        }

        Timeline timeline = this.player.getCurrentTimeline();

        if (timeline != null && !timeline.isEmpty()) {
            MediaItem mediaItem = this.player.getCurrentMediaItem();

            if (mediaItem == null || mediaItem.clippingProperties.startPositionMs > 0) {
                Timeline.Period period = timeline.getPeriod(this.player.getCurrentPeriodIndex(), new Timeline.Period());
                Timeline.Window window = timeline.getWindow(this.player.getCurrentWindowIndex(), new Timeline.Window());

                long windowDuration = window.getPositionInFirstPeriodUs();

                if (windowDuration <= 0) {
                    return this.player.getDuration();
                } else if (period != null) {
                    duration = period.getDurationMs();
                }
            } else {
                duration = this.player.getDuration();
            }
        }

        return duration;
    }


    /**
     * 0 without current item, without player or while idle. For a clipped item the player's window
     * position is turned into a position in the whole media: 2000 ms into an item clipped at 5000
     * ms returns 7000. Unclipped items return the player's position.
     */
    public long getCurrentPosition() {
        long playbackPosition = 0;

        if (this.currentMediaInfos == null || this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
            return playbackPosition;
        }

        Timeline timeline = this.player.getCurrentTimeline();

        if (timeline != null && !timeline.isEmpty()) {
            MediaItem mediaItem = this.player.getCurrentMediaItem();

            if (mediaItem == null || mediaItem.clippingProperties.startPositionMs > 0) {
                Timeline.Period period = timeline.getPeriod(this.player.getCurrentPeriodIndex(), new Timeline.Period());
                Timeline.Window window = timeline.getWindow(this.player.getCurrentWindowIndex(), new Timeline.Window());

                long currentWindowPositionUs = this.player.getCurrentPosition();
                Pair<Object, Long> periodPositionUs = timeline.getPeriodPosition(window, period, this.player.getCurrentWindowIndex(), C.msToUs(currentWindowPositionUs));

                if (periodPositionUs != null) {
                    playbackPosition = C.usToMs(periodPositionUs.second);
                }
            } else {
                playbackPosition = this.player.getCurrentPosition();
            }
        }

        return playbackPosition;
    }


    /**
     * Period offset in the window for clipped items, 0 otherwise. For an item clipped at 5000 ms
     * it is -5000, so seek turns an absolute 7000 into window position 2000.
     */
    public final long getWindowOffsetMs() {
        long offset = 0;

        if (this.currentMediaInfos == null || this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
            return offset;
        }

        Timeline timeline = this.player.getCurrentTimeline();

        if (timeline != null && !timeline.isEmpty()) {
            MediaItem mediaItem = this.player.getCurrentMediaItem();

            if (mediaItem == null || mediaItem.clippingProperties.startPositionMs > 0) {
                Timeline.Period period = timeline.getPeriod(this.player.getCurrentPeriodIndex(), new Timeline.Period());
                offset = period.getPositionInWindowMs();

            }
        }

        return offset;
    }


    /**
     * Total buffered time ahead in ms from the player; -1 without a player.
     */
    public long getBufferedDuration() {
        if (this.player == null) {
            return -1;
        }

        return this.player.getTotalBufferedDuration();
    }


    /**
     * -1 without current item, 0 without player or while idle. Maps the buffered window position
     * to a media position in the same way as getCurrentPosition, but for every item, clipped or
     * not.
     */
    public long getBufferedPosition() {
        if (this.currentMediaInfos == null) {
            return -1;
        }

        long bufferedPosition = 0;

        if (this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
            return bufferedPosition;
        }

        Timeline timeline = this.player.getCurrentTimeline();

        if (timeline != null && !timeline.isEmpty()) {
            Timeline.Period period = timeline.getPeriod(this.player.getCurrentPeriodIndex(), new Timeline.Period());
            Timeline.Window window = timeline.getWindow(this.player.getCurrentWindowIndex(), new Timeline.Window());

            long currentWindowPositionUs = this.player.getBufferedPosition();
            Pair<Object, Long> periodPositionUs = timeline.getPeriodPosition(window, period, this.player.getCurrentWindowIndex(), C.msToUs(currentWindowPositionUs));

            if (periodPositionUs != null) {
                bufferedPosition = C.usToMs(periodPositionUs.second);
            }
        }

        return bufferedPosition;
    }


    public SimpleExoPlayer getPlayer() {
        if (this.player != null) {
            return this.player;
        }

        return null;
    }


    public boolean isPlaying() {
        return this.player != null && this.player.isPlaying();
    }


    /**
     * A scheduled reconnect also counts as buffering, so clients see buffering during the 5 s
     * wait.
     */
    public boolean isBuffering() {
        return this.player != null
                && (this.player.getPlaybackState() == Player.STATE_BUFFERING || this.handler.hasMessages(1));
    }


    public boolean isLoading() {
        return this.player != null && this.player.isLoading();
    }


    /**
     * -1 without a player, otherwise one of the Player.STATE_* values.
     */
    public int getPlaybackState() {
        if (this.player == null) {
            return -1;
        }

        return this.player.getPlaybackState();
    }


    public boolean isLiveStream() {
        return this.player != null && this.player.isCurrentWindowLive();
    }


    /**
     * -1 without a player.
     */
    public long getCurrentLiveOffset() {
        if (player != null) {
            return this.player.getCurrentLiveOffset();
        }

        return -1;
    }


    /**
     * Seeking to the window's default position takes a live stream to its live edge.
     */
    public void goLive() {
        if (player != null) {
            this.player.seekToDefaultPosition();
        }
    }


    public MediaInfos getPlayingMediaInfos() {
        return this.playingMediaInfos;
    }


    /**
     * Compares URLs only, case-sensitively, so two items with the same URL count as unchanged;
     * exactly one null counts as changed, both null as unchanged.
     */
    public boolean hasMediaInfosChanged() {
        if (this.currentMediaInfos == null && this.playingMediaInfos == null) {
            return false;
        } else if (this.currentMediaInfos == null) {
            return true;
        } else if (this.playingMediaInfos == null) {
            return true;
        }

        return !MediaInfos.getUrl(this.currentMediaInfos).equals(MediaInfos.getUrl(this.playingMediaInfos));
    }


    /**
     * Taken from the application context in onCreate and set to null in onDestroy.
     */
    public AudioManager mAudioManager;

    // Indicates whether we want to resume playback after a transient audio focus loss.
    public boolean mWasPlayingWhenTransientLoss;

    // Indicates whether the volume was lowered because of a transient loss of focus
    // for which ducking is allowed.
    public boolean mVolumeWasLowered = false;


    /**
     * Example: a call takes transient focus while playing, so the flag is set and playback pauses
     * or stops without leaving foreground; regaining focus resumes with playStart(true). Ducking
     * lowers the music stream by one step while ready, and a later gain raises it again only if no
     * resume is pending; when both apply, the resume wins and mVolumeWasLowered stays set.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mWasPlayingWhenTransientLoss) {
                    mWasPlayingWhenTransientLoss = false;

                    playStart(true);
                } else if (mVolumeWasLowered) {
                    mVolumeWasLowered = false;
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, 0);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss: items with needsSeek pause and keep their position, others stop;
                // the service leaves foreground but keeps the notification.
                if (getPlayingMediaInfos() != null && MediaInfos.isNeedsSeek(getPlayingMediaInfos())) {
                    pause(true, false);
                } else {
                    stop(true, false);
                }
                broadcastMetadata();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (this.player == null) {
                    return;
                }
                // Set before pause or stop, whose abandonAudioFocus then keeps focus for the
                // pending resume.
                mWasPlayingWhenTransientLoss = this.player.isPlaying();
                if (getPlayingMediaInfos() != null && MediaInfos.isNeedsSeek(getPlayingMediaInfos())) {
                    pause(false, false);
                } else {
                    stop(false, false);
                }
                broadcastMetadata();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower the volume while ducking.
                if (this.player == null) {
                    return;
                }
                if (this.player.getPlaybackState() == Player.STATE_READY) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, 0);
                    mVolumeWasLowered = true;
                }
                break;
        }
    }


    /**
     * Uses the stream-based request with full gain; preparePlayer and the resume path of
     * playInternal start nothing when it is denied.
     */
    public boolean requestAudioFocus() {
        int result = mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    public final void abandonAudioFocus() {
        /*
         * keep audio focus while waiting to resume after a transient loss
         */
        if (!mWasPlayingWhenTransientLoss) {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Class for managing services.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running instance for direct calls by bound clients.
         */
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A Notification under intentCustomNotificationKey puts the service into foreground with
        // notificationId as soon as a client binds.
        if (intent != null && intent.getParcelableExtra(intentCustomNotificationKey) != null
                && intent.getParcelableExtra(intentCustomNotificationKey) instanceof Notification) {
            startForeground(notificationId, (Notification) intent.getParcelableExtra(intentCustomNotificationKey));
        }

        return this.binder;
    }


    public void enableDisableSubtitle(boolean enabled) {

    }


    /**
     * Sets up the collections, audio manager, media session, default speed 1 and the metadata
     * receiver before any client can bind. The session exists only on API 21 and above when the
     * disable_media_session resource is false; otherwise mediaSession stays null and media buttons
     * go through handleMediaButtonIntent.
     */
    @Override
    public void onCreate() {
        this.listeners = new ArrayList<>();
        this.playlistQueue = new ArrayList<>();
        this.analyticsListener = null;

        this.mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        this.videoListeners = new CopyOnWriteArrayList<>();

        if (!getResources().getBoolean(R.bool.disable_media_session)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mediaSession = new MediaSessionCompat(this, "ExoPlayerService");
        } else {
            this.mediaSession = null;
        }

        if (this.mediaSession != null) {
            this.mediaSession.setMediaButtonReceiver(null);
            setSessionToken(this.mediaSession.getSessionToken());
            this.mediaSession.setCallback(this.mediaSessionCallback);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // media session init
            updateMediaSessionPlaybackState(PlaybackState.STATE_NONE);
        }

        this.playbackConfig = new PlaybackConfig.PlaybackConfigBuilder().build();

        // Media Session metadata handling
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_UPDATE_METADATA);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.metadataReceiver, intentFilter);
    }


    /**
     * The user agent is the current item's, or the system http.agent property when that is empty.
     * Ad support is wired only with a current item and Play services: the PlayerView becomes the
     * ad view provider, and the ads loader provider is set only when the item has an ads URL.
     */
    public final void createMediaSourceFactory() {
        String userAgent = this.currentMediaInfos != null ? (this.currentMediaInfos.getUserAgent()) : null;
        if (StringUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent");
        }

        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
        this.mediaSourceFactory = new DefaultMediaSourceFactory(defaultDataSourceFactory);

        if (this.currentMediaInfos == null) {
            return;
        }

        if (!isGoogleApiAvailable()) {
            return;
        }

        if (MediaInfos.getPlayerView(this.currentMediaInfos) != null) {
            this.mediaSourceFactory.setAdViewProvider(MediaInfos.getPlayerView(this.currentMediaInfos));
        }
        if (StringUtils.isNotEmpty(MediaInfos.getAdsUrl(this.currentMediaInfos))) {

            this.mediaSourceFactory.setAdsLoaderProvider(this.adsLoaderProvider);
        }
    }


    /**
     * Also clears lastAdsUri, so the next getAdsLoader call builds a fresh loader for any URI.
     */
    public final void releaseAdsLoader() {
        if (this.adsLoader != null) {
            this.lastAdsUri = null;
            this.adsLoader.release();
            this.adsLoader = null;
        }
    }


    /**
     * True only when Play services report SUCCESS; buildMediaItem and createMediaSourceFactory
     * attach ads only then.
     */
    public final boolean isGoogleApiAvailable() {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * IMA ad player events are relayed to each callback on the current item; this and the
     * following handlers read currentMediaInfos without a null check.
     */
    @Override
    public void onVolumeChanged(AdMediaInfo adMediaInfo, int percentage) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onVolumeChanged(adMediaInfo, percentage);
        }
    }


    @Override
    public void onResume(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onResume(adMediaInfo);
        }
    }


    @Override
    public void onLoaded(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onLoaded(adMediaInfo);
        }
    }


    @Override
    public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate videoProgressUpdate) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onAdProgress(adMediaInfo, videoProgressUpdate);
        }
    }


    @Override
    public void onContentComplete() {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onContentComplete();
        }
    }


    @Override
    public void onPlay(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onPlay(adMediaInfo);
        }
    }


    @Override
    public void onPause(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onPause(adMediaInfo);
        }
    }


    @Override
    public void onBuffering(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onBuffering(adMediaInfo);
        }
    }


    @Override
    public void onEnded(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onEnded(adMediaInfo);
        }
    }


    @Override
    public void onError(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : this.currentMediaInfos.getVideoAdPlayerCallbacks()) {
            callback.onError(adMediaInfo);
        }
    }


    /**
     * One loader per ad tag URI: the same URI reuses it, a different one releases it and builds a
     * new one, and each call attaches the current player. A new loader gets a 300 by 250 companion
     * slot when the item has a companion view, and this service as ad callback when the item has
     * callbacks. Two queued items with the same ads URL share one loader.
     */
    public final AdsLoader getAdsLoader(Uri adTagUri) {
        if (adTagUri == null || StringUtils.isEmpty(adTagUri.toString())) {
            return null;
        }

        if (!adTagUri.equals(this.lastAdsUri)) {
            releaseAdsLoader();
            this.lastAdsUri = adTagUri;
        }

        if (this.adsLoader == null) {
            ImaAdsLoader.Builder builder = new ImaAdsLoader.Builder(this);

            MediaInfos mediaInfos = this.currentMediaInfos;
            if (mediaInfos != null && MediaInfos.getCompanionView(mediaInfos) != null) {
                builder.setCompanionAdSlots(createCompanionAdSlots());
            }

            if (mediaInfos != null && mediaInfos.getVideoAdPlayerCallbacks() != null && this.currentMediaInfos.getVideoAdPlayerCallbacks().size() > 0) {
                builder.setVideoAdPlayerCallback(this);
            }

            this.adsLoader = builder.build();
        }
        this.adsLoader.setPlayer(this.player);

        return this.adsLoader;
    }

    /**
     * A single companion slot of 300 by 250 in the current item's companion view.
     */
    public final List<CompanionAdSlot> createCompanionAdSlots() {
        CompanionAdSlot compAdSlot = ImaSdkFactory.getInstance().createCompanionAdSlot();
        compAdSlot.setContainer(MediaInfos.getCompanionView(this.currentMediaInfos));
        compAdSlot.setSize(300, 250);

        List<CompanionAdSlot> companionSlots = new ArrayList<>();
        companionSlots.add(compAdSlot);
        return companionSlots;
    }


    /**
     * Looks at the last three characters of the name after the last slash, ignoring case:
     * "subs/en.vtt" or "EN.VTT" give WebVTT, "subs/en.srt" and anything else give SubRip. The
     * subtitle gets no language.
     */
    public final MediaItem.Subtitle createSubtitle(String filename) {
        String type;
        String strippedFileType = StringUtils.right(filename.substring(filename.lastIndexOf('/') + 1), 3);
        if (strippedFileType.equalsIgnoreCase("vtt")) {
            type = MimeTypes.TEXT_VTT;
        } else {
            type = MimeTypes.APPLICATION_SUBRIP;
        }

        return new MediaItem.Subtitle(Uri.parse(filename), type, null);
    }


    /**
     * Each start posts the foreground notification when an item is current, then treats the intent
     * as a media button event: through MediaButtonReceiver to the session callback, or through
     * handleMediaButtonIntent without a session. The return value is Service's default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.currentMediaInfos != null) {
            startForegroundNotification();
        }

        if (this.mediaSession != null) {
            MediaButtonReceiver.handleIntent(this.mediaSession, intent);
        } else {
            handleMediaButtonIntent(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * When the app's task is removed the notification under notificationId is cancelled, the
     * service stops itself and the session is released, so onDestroy later finds mediaSession
     * null.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Cancel the notification.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(notificationId);

        stopSelf();

        if (this.mediaSession != null) {
            this.mediaSession.setActive(false);
            this.mediaSession.release();
        }
        this.mediaSession = null;
    }


    /**
     * The pending reconnect goes first so it cannot restart playback, and the analytics listener
     * is cleared before stopping so no analytics events fire. The player is stopped only if
     * playing, then released; focus is abandoned unconditionally, unlike abandonAudioFocus, and
     * the queue, receiver and session are cleaned up.
     */
    @Override
    public void onDestroy() {
        this.handler.removeMessages(1);
        this.analyticsListener = null;

        if (this.player != null) {
            if (this.player.isPlaying()) {
                stop(true, false);
            }

            releasePlayer();
        }

        if (this.mAudioManager != null) {
            this.mAudioManager.abandonAudioFocus(this);
        }
        this.mAudioManager = null;
        this.playbackConfig = null;

        this.playlistQueue.clear();


        // Media Session metadata cleanup
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.metadataReceiver);

        // Media Session
        if (this.mediaSession != null) {
            this.mediaSession.setActive(false);
            this.mediaSession.release();
        }
        this.mediaSession = null;
    }


    /**
     * A custom notification wins; when a notification builder is also set it is rebuilt first so
     * builder changes show. Otherwise a basic notification from NotifactionInfos opens the target
     * activity and is posted under its small icon resource value, not notificationId. With neither
     * nothing happens.
     */
    public final void startForegroundNotification() {
        if (this.currentMediaInfos == null) {
            return;
        }
        if (MediaInfos.getCustomNotification(this.currentMediaInfos) != null) {
            // for media notification builder
            if (MediaInfos.getMediaNotificationBuilder(this.currentMediaInfos) != null) {
                MediaInfos.setCustomNotification(this.currentMediaInfos, MediaInfos.getMediaNotificationBuilder(this.currentMediaInfos).build());
            }

            startForeground(notificationId, MediaInfos.getCustomNotification(this.currentMediaInfos));
        } else if (MediaInfos.getNotifactionInfos(this.currentMediaInfos) != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(NotifactionInfos.getSmallIconRes(MediaInfos.getNotifactionInfos(this.currentMediaInfos)))
                    .setContentTitle(NotifactionInfos.getTitle(MediaInfos.getNotifactionInfos(this.currentMediaInfos)))
                    .setContentText(NotifactionInfos.getText(MediaInfos.getNotifactionInfos(this.currentMediaInfos)));

            if (NotifactionInfos.getLargeIcon(MediaInfos.getNotifactionInfos(this.currentMediaInfos)) != null) {
                builder.setLargeIcon(NotifactionInfos.getLargeIcon(MediaInfos.getNotifactionInfos(this.currentMediaInfos)));
            }

            builder.setChannelId(NotifactionInfos.getChannelId(MediaInfos.getNotifactionInfos(this.currentMediaInfos)));

            Intent notificationIntent = new Intent(this, NotifactionInfos.getTargetActivity(MediaInfos.getNotifactionInfos(this.currentMediaInfos)));
            // Request code 0 with FLAG_UPDATE_CURRENT: each start reuses one PendingIntent and
            // updates its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            int mId = NotifactionInfos.getSmallIconRes(MediaInfos.getNotifactionInfos(this.currentMediaInfos));
            startForeground(mId, builder.build());
        }
    }


    private static final int NOTIFICATION_ID = 1;

    /**
     * Static id for foreground notifications from onBind and custom notifications, and for
     * cancellation in onTaskRemoved; shared by all instances and changeable by callers.
     */
    public static int notificationId = NOTIFICATION_ID;

    public static int getCustomNotificationId() {
        return notificationId;
    }


    /**
     * Default channel for NotifactionInfos.Builder.
     */
    public static final String PUSH_STREAM_CHANNEL_ID = "10001";

    /**
     * Extra key that onBind reads a Notification from.
     */
    public static String intentCustomNotificationKey = "KEY_CUSTOM_NOTIFICATION";


    public static final String KEY_RELATIVE_SEEK_TIME_KEY = "seek.relative.time";


    /**
     * Needs an existing player, which playStart ensures. Idle: prepare and play. Ready: if the
     * current item has needsSeek and the same URL, ignoring case, as the playing one, only
     * playWhenReady is set after gaining focus, keeping loaded media and position; otherwise
     * needsSeek items are rewound to 0 and the player is prepared again. Buffering or ended:
     * prepared again. Other states do nothing.
     */
    public final void playInternal(boolean playWhenReady) {
        switch (this.player.getPlaybackState()) {
            case Player.STATE_IDLE:
                preparePlayer(playWhenReady);
                break;
            case Player.STATE_READY:
                if (this.currentMediaInfos != null && this.playingMediaInfos != null && MediaInfos.isNeedsSeek(this.currentMediaInfos)
                        && MediaInfos.getUrl(this.currentMediaInfos).equalsIgnoreCase(MediaInfos.getUrl(this.playingMediaInfos))) {
                    if (requestAudioFocus()) {
                        this.player.setPlayWhenReady(playWhenReady);
                        this.playingMediaInfos = this.currentMediaInfos;
                        MediaInfos.setPlayProgressPosition(this.currentMediaInfos, MediaInfos.getStartPosition(this.currentMediaInfos));

                        if (this.mediaSession != null) {
                            this.mediaSession.setActive(true);

                            if (MediaInfos.getMediaMetadata(this.currentMediaInfos) != null) {
                                updateMediaSessionMetadata(MediaInfos.getMediaMetadata(this.currentMediaInfos).title,
                                        MediaInfos.getMediaMetadata(this.currentMediaInfos).artist,
                                        MediaInfos.getMediaMetadata(this.currentMediaInfos).albumArt, this.player.isCurrentWindowSeekable());
                            }
                        }
                    }
                } else {
                    if (this.currentMediaInfos != null && MediaInfos.isNeedsSeek(this.currentMediaInfos)) {
                        this.player.seekTo(0);
                    }

                    this.needsPrepare = true;
                    preparePlayer(playWhenReady);
                }
                break;
            case Player.STATE_BUFFERING:
            case Player.STATE_ENDED:
                this.needsPrepare = true;
                preparePlayer(playWhenReady);
                break;
            default:
                break;
        }
    }


    /**
     * Also the path of every reconnect attempt. Without audio focus nothing happens, not even
     * prepare. Media is prepared only while needsPrepare is set, so a call on a prepared player
     * just sets playWhenReady and reapplies the speed; without a current item only the player is
     * created.
     */
    public final void preparePlayer(boolean playWhenReady) {
        initPlayer();

        if (!requestAudioFocus()) {
            return;
        }

        if (this.currentMediaInfos != null) {
            if (this.needsPrepare) {
                prepare();
                this.needsPrepare = false;
            }

            this.player.setPlayWhenReady(playWhenReady);

            applyPlaybackSpeed(MediaInfos.getPlaybackSpeed(this.currentMediaInfos) > 1 ? MediaInfos.getPlaybackSpeed(this.currentMediaInfos) : PlaybackConfig.getPlaybackSpeed(this.playbackConfig));

            if (this.mediaSession != null) {
                this.mediaSession.setActive(true);
            }

            this.playingMediaInfos = this.currentMediaInfos;
        }
    }


    /**
     * Keeps the pitch and changes only the speed; false without a player.
     */
    public final boolean applyPlaybackSpeed(float speed) {
        if (speed <= 0) {
            // Invalid speed -> ignore
            return false;
        }


        if (this.player != null) {
            PlaybackParameters params = this.player.getPlaybackParameters();
            this.player.setPlaybackParameters(new PlaybackParameters(speed, params.pitch));


            // Republishes the last built session state so its speed field follows the player; the
            // state code is read back from the framework PlaybackState, available on API 21 and
            // above.
            if (this.mediaSession != null && this.playbackStateBuilder != null) {
                PlaybackStateCompat playbackState = this.playbackStateBuilder.build();
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && playbackState.getPlaybackState() instanceof PlaybackState) {
                    PlaybackState newState = ((PlaybackState) playbackState.getPlaybackState());
                    updateMediaSessionPlaybackState(newState.getState());
                }
            }

            return true;
        }

        return false;
    }


    /**
     * The player's current item becomes currentMediaInfos and playingMediaInfos. The outgoing
     * item's notification and builder move to the new item so the foreground notification keeps
     * working. Nothing happens without a player, without a current item or with an empty queue, so
     * a single item set without a queue is not handled here.
     */
    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        if (this.player == null) {
            return;
        }

        MediaItem mediaItemFromPlayer = this.player.getCurrentMediaItem();

        if (mediaItemFromPlayer == null || this.playlistQueue.size() <= 0) {
            return;
        } else if (mediaItemFromPlayer.playbackProperties != null) {
            NotificationCompat.Builder tempNotificationBuilder = null;
            Notification tempCustomNotification  = null;

            if (this.currentMediaInfos != null) {
                if (MediaInfos.getMediaNotificationBuilder(this.currentMediaInfos) != null) {
                    tempNotificationBuilder = MediaInfos.getMediaNotificationBuilder(this.currentMediaInfos);
                    // Building here gives the new item a fresh notification from the shared
                    // builder.
                    tempCustomNotification = MediaInfos.getMediaNotificationBuilder(this.currentMediaInfos).build();
                } else {
                    tempCustomNotification = this.currentMediaInfos.getCustomNotification();
                }
            }

            if (this.currentMediaInfos != null) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    // the finished item is stored as fully played
                    MediaInfos.setPlayProgressPosition(this.currentMediaInfos, MediaInfos.getTrackDuration(this.currentMediaInfos));
                }
            }

            String recentlyPlayedMediaId = null;

            if (this.currentMediaInfos != null) {
                recentlyPlayedMediaId = MediaInfos.getId(this.currentMediaInfos);
            }


            // A null tag leaves both fields null and ends handling here.
            this.currentMediaInfos = (MediaInfos) mediaItemFromPlayer.playbackProperties.tag;
            this.playingMediaInfos = this.currentMediaInfos;

            if (this.currentMediaInfos == null) {
                return;
            }

            // setting current playback speed per media item
            applyPlaybackSpeed(MediaInfos.getPlaybackSpeed(this.currentMediaInfos) > 1 ? MediaInfos.getPlaybackSpeed(this.currentMediaInfos) : PlaybackConfig.getPlaybackSpeed(this.playbackConfig));

            if (tempCustomNotification != null) {
                this.currentMediaInfos.setCustomNotification(tempCustomNotification);
            }

            if (tempNotificationBuilder != null) {
                this.currentMediaInfos.setMediaNotificationBuilder(tempNotificationBuilder);
            }

            // Example: A ends and B starts, so A's id is sent as recently played; a repeat from A
            // back to A sends none.
            String nextMediaItemId = StringUtils.equals(recentlyPlayedMediaId, MediaInfos.getId(this.currentMediaInfos)) ? null : recentlyPlayedMediaId;

            boolean playlistChanged = (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);

            // Seek transitions send a broadcast that does not update controls and arm
            // pendingBroadcast for the ready state; other reasons update controls and mark
            // playlist changes.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                this.pendingBroadcast = true;
                sendMetadataBroadcast(false, nextMediaItemId, false, false);
            } else {
                sendMetadataBroadcast(true, nextMediaItemId, playlistChanged, false);
            }

            if (this.player.isPlaying()) {
                if (this.mediaSession != null) {
                    this.mediaSession.setActive(true);
                }

                updateMediaSessionPlaybackState(PlaybackState.STATE_PLAYING);
                MediaInfos.setTrackDuration(this.currentMediaInfos, getDuration());
            }


            // Metadata still showing the fallback picture is pushed to the session and its cover
            // download started.
            if (MediaInfos.getMediaMetadata(this.currentMediaInfos) != null && MediaInfos.getMediaMetadata(this.currentMediaInfos).isBitmapFallback) {
                MediaMetadata metadata = MediaInfos.getMediaMetadata(this.currentMediaInfos);
                updateMediaSessionMetadata(metadata.title, metadata.artist, metadata.albumArt, this.player.isCurrentWindowSeekable());

                if (StringUtils.isNotEmpty(metadata.coverURL)) {
                    new AlbumArtLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metadata.coverURL);
                }
            }
        }
    }


    /**
     * Broadcast for a running item: updates controls and does not mark completion.
     */
    public final void broadcastMetadata() {
        broadcastMetadataWithCompletion(false);
    }


    public final void broadcastMetadataWithCompletion(boolean isCompleted) {
        sendMetadataBroadcast(true, null, false, isCompleted);
    }

    /**
     * Explicit broadcast to the current item's receiver class; none without receiver, item or
     * player. The item's play bundle goes in first, so the keys below replace its entries of the
     * same name. Positions and lengths are in ms of media time; hasPlaylist means more than one
     * item. Any exception is printed and swallowed.
     */
    public final void sendMetadataBroadcast(boolean updateControls, String nextMediaItemId, boolean triggeredByPlaylistChange, boolean isCompleted) {
        if (this.currentMediaInfos == null || MediaInfos.getMediaActionReceiver(this.currentMediaInfos) == null || this.player == null) {
            return;
        }

        try {
            Intent intent = new Intent(getApplicationContext(), MediaInfos.getMediaActionReceiver(this.currentMediaInfos));
            intent.setAction(ACTION_UPDATE_NOTIFICATION_METADATA);

            if (MediaInfos.getPlayBundle(this.currentMediaInfos) != null) {
                intent.putExtras(MediaInfos.getPlayBundle(this.currentMediaInfos));
            }


            intent.putExtra("playbackPos", getCurrentPosition());
            intent.putExtra("playbackLen", getDuration());
            intent.putExtra("isLive", this.player.isCurrentWindowLive());
            intent.putExtra("canSeek", this.player.isCurrentWindowSeekable());
            intent.putExtra("isPlaying", this.player.isPlaying());
            intent.putExtra("isCompleted", isCompleted);
            intent.putExtra("hasPlaylist", this.player.getMediaItemCount() > 1);
            intent.putExtra("updateControls", updateControls);

            if (this.mediaSession != null) {
                intent.putExtra("mediaSessionActive", this.mediaSession.isActive());
            }

            if (StringUtils.isNotEmpty(nextMediaItemId)) {
                intent.putExtra("recentPlayedMediaItemId", nextMediaItemId);
            }

            // A playlist change while idle tells the receiver not to update progress or
            // notification.
            if (triggeredByPlaylistChange && this.player.getPlaybackState() == Player.STATE_IDLE) {
                intent.putExtra("dontUpdateProgressAndNotification", true);
            }

            // On completion the values recorded in the ended state replace the live ones.
            if (isCompleted) {
                intent.putExtra("playbackPos", this.currentMediaInfos.getPlayProgressPosition());
                intent.putExtra("playbackLen", this.currentMediaInfos.getTrackDuration());
            }

            sendBroadcast(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Play State / Media Button Actions
     */

    private static final long PLAYBACK_ACTIONS =
            PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE;


    /**
     * Added only when the item is seekable and shows the seekbar, see
     * updateMediaSessionPlaybackState.
     */
    private static final long PLAYBACK_SEEKABLE_ACTIONS =
            PlaybackStateCompat.ACTION_SEEK_TO;


    /**
     * Media Session
     */

    public PlaybackStateCompat.Builder playbackStateBuilder;
    /**
     * Set once from the session in onCreate.
     */
    public MediaSessionCompat.Token sessionToken;
    public MediaSessionCompat mediaSession;
    /**
     * Reused across updates, so keys from earlier updates stay: a bitmap set before remains when a
     * later update passes null.
     */
    public MediaMetadataCompat.Builder metadataBuilder;


    /**
     * Session commands mapped onto the service's own methods; pause and stop keep the
     * notification.
     */
    public final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            play();
            super.onPlay();
        }


        @Override
        public void onPause() {
            pause(true, false);
            super.onPause();
        }


        @Override
        public void onStop() {
            stop(true, false);
            super.onStop();
        }


        @Override
        public void onSeekTo(long pos) {
            // The session position is treated as media time and shifted by the window offset; the
            // int cast wraps above about 24.8 days, and seek throws for items with needsSeek
            // false.
            ExoPlayerService.this.seek(false, (int) pos);
            super.onSeekTo(pos);
        }


        @Override
        public void onFastForward() {
            // Same rules as the media button fast forward: a paused service leaves foreground but
            // keeps the notification.
            if (!ExoPlayerService.this.isPlaying()) {
                stopForeground(false);
            }

            int seekingTimeDefault = getResources().getInteger(R.integer.player_rel_seek_default);

            if (ExoPlayerService.this.canSeek()) {
                ExoPlayerService.this.seek(true, seekingTimeDefault);
            }

            super.onFastForward();
        }


        @Override
        public void onRewind() {
            if (!ExoPlayerService.this.isPlaying()) {
                stopForeground(false);
            }

            int seekingTimeDefault = getResources().getInteger(R.integer.player_rel_seek_default);

            if (ExoPlayerService.this.canSeek()) {
                ExoPlayerService.this.seek(true, -seekingTimeDefault);
            }

            super.onRewind();
        }


        @Override
        public void onPrepare() {
            super.onPrepare();
        }


        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
        }


        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
        }


        // playNext records the outgoing position before skipping.
        @Override
        public void onSkipToNext() {
            playNext();
            super.onSkipToNext();
        }


        @Override
        public void onSkipToPrevious() {
            playPrevious();
            super.onSkipToPrevious();
        }


        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            return super.onMediaButtonEvent(intent);
        }

    };


    /**
     * Null whenever no session exists, even if a token was stored earlier.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        if (this.mediaSession == null) {
            return null;
        }
        return this.sessionToken;
    }


    /**
     * Throws IllegalArgumentException for null.
     */
    public final void setSessionToken(@Nullable MediaSessionCompat.Token token) {
        if (token == null) {
            throw new IllegalArgumentException("Session token may not be null.");
        }
        this.sessionToken = token;
    }


    /**
     * Needs a session and a current item. The position stays -1 unless the seekbar is shown.
     * Actions are the base set, plus seek-to when seekable with seekbar, plus fast forward and
     * rewind whenever seekable. Example: a seekable item with the seekbar hidden gets position -1
     * and no seek-to, but keeps fast forward and rewind. The builder is reused and read back by
     * applyPlaybackSpeed.
     */
    public final void updateMediaSessionPlaybackState(int stateCode) {
        if (this.mediaSession == null || this.currentMediaInfos == null) {
            return;
        }

        // Set the state of our MediaSession.
        long currentPosition = -1;

        if (this.player != null && getDuration() >= 0 && MediaInfos.isShowNotificationSeekbar(this.currentMediaInfos)) {
            currentPosition = getCurrentPosition();
        }

        long mediaSessionActions = PLAYBACK_ACTIONS;
        boolean isSeekAble = this.player != null && this.player.isCurrentWindowSeekable();

        if (isSeekAble && MediaInfos.isShowNotificationSeekbar(this.currentMediaInfos)) {
            mediaSessionActions = mediaSessionActions | PLAYBACK_SEEKABLE_ACTIONS;
        }

        if (isSeekAble) {
            mediaSessionActions = mediaSessionActions | PlaybackStateCompat.ACTION_FAST_FORWARD;
            mediaSessionActions = mediaSessionActions | PlaybackStateCompat.ACTION_REWIND;
        }

        if (this.playbackStateBuilder == null) {
            this.playbackStateBuilder = new PlaybackStateCompat.Builder();
        }

        float playbackSpeed = this.player != null ? this.player.getPlaybackParameters().speed : 1;

        this.playbackStateBuilder
                .setState(stateCode, currentPosition, playbackSpeed)
                .setActions(mediaSessionActions);

        this.mediaSession.setPlaybackState(this.playbackStateBuilder.build());
    }


    /**
     * Needs a session and a current item. The duration key holds getDuration only when seekable
     * with the seekbar shown, else -1, and a null bitmap leaves the earlier pictures in place.
     */
    public final void updateMediaSessionMetadata(String title, String artist, Bitmap bitmap, boolean canSeek) {
        if (this.mediaSession == null || this.currentMediaInfos == null) {
            return;
        }

        if (this.metadataBuilder == null) {
            this.metadataBuilder = new MediaMetadataCompat.Builder();
        }

        this.metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);

        if (bitmap != null) {
            this.metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
            this.metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
            this.metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
        }

        if (canSeek && MediaInfos.isShowNotificationSeekbar(this.currentMediaInfos)) {
            this.metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration());
        } else {
            this.metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        }

        this.mediaSession.setMetadata(this.metadataBuilder.build());
    }

}
