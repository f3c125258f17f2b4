/*
 * Builds and posts the app's one media-style player notification, and pushes the current title,
 * artist and cover to the player service. A single shared instance keeps one
 * NotificationCompat.Builder, and the playing, seekable and live flags are stored in that
 * builder's extras. When the player service is not bound, later rebuilds read those flags back.
 * show, updateMetaData and updateForNotificationPlayStop each choose flags, call
 * buildNotification, post the result under notificationId and hand the builder to Player.
 * with(context) must run before any of them, because every build, post and resource lookup uses
 * that context. Cover images come through setLargeIconURL, and an http download there ends by
 * calling show on the main looper.
 */
package de.pelrivo.webapp.library.player.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.Picasso;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.notification.receiver.MediaActionReceiver;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The lint suppression is needed because the static instance keeps the Context passed to with()
 * for as long as the process lives.
 */
@SuppressLint("StaticFieldLeak")
public class MediaNotification {

    public static final String TAG = MediaNotification.class.getSimpleName();
    /**
     * Created lazily by getInstance and shared by every caller, so all the non-static fields below
     * are effectively global state too.
     */
    public static MediaNotification instance;

    /**
     * Every notify and cancel uses this one id, so each post replaces the existing notification
     * instead of adding another one; isVisible and hide look for this id among the active
     * notifications.
     */
    public static int notificationId = 0x1;

    /**
     * Looked up again from the context before each use, so the stored value only caches the most
     * recent lookup.
     */
    public static NotificationManager notificationManager;
    /**
     * The last successfully built notification. It stays null until the first build succeeds, and
     * it keeps its previous value if a later build throws.
     */
    public Notification notification;

    /**
     * Action set on the intent that opens MainActivity when the body of the notification is
     * tapped.
     */
    public static final String OPEN_PLAYER = "webview.open.player";

    /**
     * Set only by with(); it is dereferenced by building, posting, resource decoding and store
     * access, so a null here makes those calls throw.
     */
    public Context context;
    /**
     * 0 means "not resolved yet"; getSmallIcon replaces it with the resource helper's icon on
     * first use.
     */
    public int smallIcon = 0;
    /**
     * Null means "use the default"; getLargeIcon decodes the default resource and caches it here.
     */
    public Bitmap largeIcon;
    /**
     * The last cover reference given to setLargeIconURL. updateMetaData compares new metadata
     * against it to detect a cover change, and it is sent as the cover URL with the metadata.
     */
    public String largeIconURL;

    /**
     * Created on the first build and reused afterwards. Its extras hold the remembered canSeek,
     * isLive and isPlaying flags.
     */
    public NotificationCompat.Builder builder = null;

    /**
     * Null or empty values are replaced by string resources in the getters, and the getters store
     * that fallback back into these fields.
     */
    public String contentTitle;
    public String contentText;
    /**
     * True after a post completes and false after hide cancels. setSmallIcon reposts only while it
     * is true, and hide does nothing while it is false.
     */
    public boolean shown;

    /**
     * The instance has no context until with() is called on it.
     */
    public static MediaNotification getInstance() {
        if (instance == null) {
            instance = new MediaNotification();
        }
        return instance;
    }


    /**
     * The suppression is for the direct access to builder.mActions below. The method returns the
     * previously built notification, or null, when running below Lollipop or when any step throws,
     * because the exception is only printed.
     */
    @SuppressLint("RestrictedApi")
    public Notification buildNotification(boolean isPlaying, boolean canSeek, boolean isLiveStream) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Intent intent = new Intent(context, MediaActionReceiver.class);
                PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // For example, a seekable playing item with a playlist yields five actions:
                // rewind, skip back, pause, skip forward, fast forward.
                List<NotificationCompat.Action> actions = getPlayerActionsForNotification(isPlaying, canSeek);

                // The builder is reused, so settings from earlier builds that are not overwritten
                // below stay in effect.
                if(builder == null) {
                    builder = new NotificationCompat.Builder(context, Application.PUSH_STREAM_CHANNEL_ID);
                }

                Intent showIntent = new Intent(context, MainActivity.class);
                showIntent.setAction(OPEN_PLAYER);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching existing
                // PendingIntent and refreshes its extras instead of creating a new one.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(getSmallIcon());

                // Clearing is required because the builder is reused. Without it, addAction would
                // append to the previous build's buttons, and the compact-view indices below would
                // point at stale actions.
                builder.mActions.clear();
                for (NotificationCompat.Action action : actions) {
                    builder.addAction(action);
                }

                // These three flags are what show, updateMetaData, updateForNotificationPlayStop
                // and isNotificationBuilderLiveStream read back when they do not ask the player
                // directly.
                Bundle extras = new Bundle();
                extras.putBoolean("canSeek", canSeek);
                extras.putBoolean("isLive", isLiveStream);
                extras.putBoolean("isPlaying", isPlaying);
                builder.setExtras(extras);

                androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

                // The check matches the one in the action builders, which decide whether skip-back
                // and skip-forward are inserted.
                boolean hasPlaylist = false;
                if (Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist) {
                    hasPlaylist = true;
                }

                // Trace of the cases: one action (stop-only or play-only) gives i = 1/2 = 0, so
                // index 0 is shown. Three actions (no playlist) show all three. Five actions with
                // a playlist show 0, 2 and 4, which are rewind, play/pause and fast forward; the
                // two skip buttons appear only in the expanded view.
                int i = actions.size() / 2;
                if (actions.size() == 3) {
                    mediaStyle.setShowActionsInCompactView(new int[]{0, 1, 2});
                } else if (actions.size() > 3 && hasPlaylist) {
                    mediaStyle.setShowActionsInCompactView(new int[]{0, 2, 4});
                } else {
                    mediaStyle.setShowActionsInCompactView(new int[]{i});
                }


                // The style is tied to the media session only when the player has a token;
                // otherwise the notification is built without a session link.
                MediaSessionCompat.Token mediaSessionToken = Player.getInstance().getMediaSessionToken();
                if (mediaSessionToken != null) {
                    mediaStyle.setMediaSession(mediaSessionToken);
                }

                builder.setStyle(mediaStyle);
                builder.setContentTitle(getContentTitle());
                builder.setContentText(getContentText());
                // getLargeIcon supplies the default bitmap when no cover has been set or the cover
                // failed to load.
                builder.setLargeIcon(getLargeIcon());
                // The notification is not removed when tapped, and no timestamp is shown.
                builder.setAutoCancel(false);

                builder.setShowWhen(false);
                // The builder was already created with this channel, but setting it again also
                // covers a builder created earlier.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(Application.PUSH_STREAM_CHANNEL_ID);
                }

                notification = builder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }


    /**
     * The mapping is: playing and seekable gives the playing layout, playing and not seekable
     * gives Stop only, paused and seekable gives the paused layout, and paused and not seekable
     * gives Play only. The initial empty list is always replaced.
     */
    public List<NotificationCompat.Action> getPlayerActionsForNotification(boolean isPlaying, boolean canSeek) {
        List<NotificationCompat.Action> actions = new ArrayList<>();

        if (isPlaying) {
            if (canSeek) {
                actions = buildPlayingActions();
            } else {
                actions = buildStopOnlyActions();
            }
        } else {
            if (canSeek) {
                actions = buildPausedActions();
            } else {
                actions = buildPlayOnlyActions();
            }
        }
        return actions;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public final NotificationCompat.Action.Builder createAction(long actionCode, int iconResId, CharSequence title) {
        PendingIntent pendIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, actionCode);
        return new NotificationCompat.Action.Builder(iconResId, title, pendIntent);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public final NotificationCompat.Action.Builder buildFastForwardAction() {
        return createAction(PlaybackStateCompat.ACTION_FAST_FORWARD, R.drawable.ic_notification_skip_for, "Forward");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public final NotificationCompat.Action.Builder buildPauseAction() {
        return createAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_pause, "Pause");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public final NotificationCompat.Action.Builder buildPlayAction() {
        return createAction(PlaybackStateCompat.ACTION_PLAY, R.drawable.ic_notification_play, "Play");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public final NotificationCompat.Action.Builder buildRewindAction() {
        return createAction(PlaybackStateCompat.ACTION_REWIND, R.drawable.ic_notification_skip_back, "back");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public final NotificationCompat.Action.Builder buildSkipNextAction() {
        return createAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, R.drawable.ic_notification_skip_next, "Skip Forward");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public final NotificationCompat.Action.Builder buildSkipPreviousAction() {
        return createAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, R.drawable.ic_notification_skip_prev, "Skip Back");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public final NotificationCompat.Action.Builder buildStopAction() {
        return createAction(PlaybackStateCompat.ACTION_STOP, R.drawable.ic_notification_stop, "Stop");
    }

    /**
     * Single-button lists are used for content that cannot seek, and buildNotification shows their
     * index 0 in the compact view.
     */
    public final ArrayList<NotificationCompat.Action> buildStopOnlyActions() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        actions.add(buildStopAction().build());
        return actions;
    }

    public final ArrayList<NotificationCompat.Action> buildPlayOnlyActions() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        actions.add(buildPlayAction().build());
        return actions;
    }

    /**
     * The order matters for the compact view. Without a playlist the list is rewind, play, fast
     * forward (indices 0 to 2); with a playlist the skip buttons shift play to index 2, and
     * buildNotification then picks indices 0, 2 and 4.
     */
    public final ArrayList<NotificationCompat.Action> buildPausedActions() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        boolean hasPlaylist = false;
        if(Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist) {
            hasPlaylist = true;
        }
        actions.add(buildRewindAction().build());
        if(hasPlaylist) {
            actions.add(buildSkipPreviousAction().build());
        }
        actions.add(buildPlayAction().build());
        if(hasPlaylist) {
            actions.add(buildSkipNextAction().build());
        }
        actions.add(buildFastForwardAction().build());
        return actions;
    }

    /**
     * Same layout as the paused list, except that the middle button is Pause, so the compact-view
     * indices apply unchanged.
     */
    public final List<NotificationCompat.Action> buildPlayingActions() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        boolean hasPlaylist = false;
        if(Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist) {
            hasPlaylist = true;
        }
        actions.add(buildRewindAction().build());
        if(hasPlaylist) {
            actions.add(buildSkipPreviousAction().build());
        }
        actions.add(buildPauseAction().build());
        if(hasPlaylist) {
            actions.add(buildSkipNextAction().build());
        }
        actions.add(buildFastForwardAction().build());
        return actions;
    }

    /**
     * Replaces any earlier context and returns the shared instance, so calls can be chained, e.g.
     * getInstance().with(ctx).show().
     */
    public MediaNotification with(Context context) {
        this.context = context;
        return this;
    }

    /**
     * The fallback is written into the field. A later updateMetaData therefore compares incoming
     * titles against the resource string, and a null incoming title counts as a change.
     */
    public String getContentTitle() {
        if(this.contentTitle == null || this.contentTitle.isEmpty()) {
            this.contentTitle = context.getString(R.string.player_notification_title);
        }
        return contentTitle;
    }

    /**
     * Works like getContentTitle, but uses the app name as the fallback.
     */
    public String getContentText() {
        if(this.contentText == null || this.contentText.isEmpty()) {
            this.contentText = context.getString(R.string.app_name);
        }
        return contentText;
    }

    /**
     * After setLargeIcon(null) clears the cache, the next call decodes the default resource again.
     */
    public Bitmap getLargeIcon() {
        if(largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
        }
        return largeIcon;
    }

    /**
     * A caller-supplied icon of 0 is treated as unset and replaced by the helper's default.
     */
    public int getSmallIcon() {
        if(smallIcon == 0) {
            smallIcon = Application.getResourceHelper().getNotificationSmallIcon();
        }
        return smallIcon;
    }

    /**
     * Returns the static id shared by every instance.
     */
    public int getNotficationID() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return builder;
    }

    /**
     * Returns false before the first build, because until then there is no builder and no stored
     * flags.
     */
    public boolean isNotificationBuilderLiveStream() {
        boolean result = false;
        if(builder != null) {
            Bundle extras = builder.getExtras();
            if(extras != null && extras.getBoolean("isLive", false)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The new value does not repost; it appears on the next build. Null or empty reverts to the
     * default in getContentTitle.
     */
    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    /**
     * The new value does not repost; it appears on the next build. Null or empty reverts to the
     * app name in getContentText.
     */
    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    /**
     * Null clears the cache so that getLargeIcon later supplies the default. The builder keeps its
     * old bitmap until the next buildNotification sets it again. Nothing is reposted here.
     */
    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        if(builder != null && largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
    }

    /**
     * Http URLs are fetched on a new thread, because Picasso's blocking get() must not run on the
     * main thread. The bitmap, or the default icon when the download fails, is then applied and
     * the notification reposted on the main looper.
     * Any other non-empty value is read synchronously from the local image document store on the
     * caller's thread. Null or empty falls back to the default icon.
     */
    public void setLargeIconURL(final String imageURL) {
        // The reference is stored before loading starts, so updateMetaData sees the new cover even
        // while the download is still running.
        this.largeIconURL = imageURL;
        if(imageURL != null && !imageURL.isEmpty()) {
            if(StringUtils.startsWith(largeIconURL, "http")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(largeIconURL.startsWith("http")) {
                                // Picasso's get() blocks this worker thread and throws on a failed
                                // download, which leads to the catch below.
                                final Bitmap receivedBitmap = Picasso.get().load(largeIconURL).get();
                                // The icon and the repost run on the main looper, so the builder
                                // and notification manager are only touched from that thread here.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setLargeIcon(receivedBitmap);
                                        // show rebuilds with the new bitmap and also sends
                                        // metadata that includes it.
                                        show();
                                    }
                                });
                            } else if(largeIconURL.startsWith("/")) {
                                File cloudantFile = Utils.getCloudantStoreFile(context);
                                SyncDocumentStore documentStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantFile);
                                Attachment attachment = documentStore.getAttachmentFromDoc(largeIconURL);
                                if(attachment != null) {
                                    setLargeIcon(BitmapFactory.decodeStream(attachment.getInputStream()));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Without the cover, the default icon is shown and the metadata
                            // that updateMetaData left to this download is sent now.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    setLargeIcon(null);
                                    show();
                                }
                            });
                        }
                    }
                }).start();

            } else {
                // The reference is used as a document id in the images store, which is opened on
                // every call. The decoding happens before this method returns, so a following
                // build already sees the bitmap.
                File cloudantFile = Utils.getCloudantStoreFile(context);
                SyncDocumentStore documentStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantFile);
                Attachment attachment = documentStore.getAttachmentFromDoc(largeIconURL);
                // If no attachment exists, the cover falls back to the default icon.
                if(attachment == null) {
                    this.setLargeIcon(null);
                } else {
                    Bitmap largeIcon = null;
                    // try-with-resources closes the stream. On an IOException, largeIcon stays
                    // null and the default icon is used.
                    try (InputStream in = attachment.getInputStream()) {
                        largeIcon = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    this.setLargeIcon(largeIcon);
                }
            }

        } else {
            // Null or empty references clear the cover so the default icon is used.
            setLargeIcon(null);
        }
    }

    /**
     * Unlike the title and text setters, this one reposts at once when the notification is
     * currently shown.
     */
    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        if(shown) {
            update();
        }
    }

    /**
     * On Android M and later, the method checks whether this id is among the app's active
     * notifications. Older versions lack getActiveNotifications, so it assumes the notification is
     * visible.
     */
    public boolean isVisible() {
        boolean isVisible = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) {
                return false;
            }
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notif : activeNotifications) {
                if (notif.getId() == notificationId) {
                    isVisible = true;
                    break;
                }
            }
        } else {
            isVisible = true;
        }
        return  isVisible;
    }

    /**
     * Flags come from the player when its service is bound; otherwise from the builder's stored
     * extras. With neither, all flags are false, which gives a single Play button. The method then
     * posts the notification, hands over the builder and pushes metadata. Exceptions are printed,
     * and shown stays unchanged.
     */
    public void show() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                boolean canSeek = false;
                boolean isPlaying = false;
                boolean isLive = false;

                boolean serviceBound = Player.getInstance().isServiceBound();
                if (serviceBound) {
                    // Buffering counts as playing, so the Pause button stays visible while the
                    // player buffers.
                    isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isBuffering();
                    isLive = Player.getInstance().isLiveStream();
                    canSeek = Player.getInstance().canSeek();
                } else if (builder != null) {
                    Bundle extras = builder.getExtras();

                    if (extras != null && extras.getBoolean("isPlaying", false)) {
                        isPlaying = true;
                    }
                    if (extras != null && extras.getBoolean("canSeek", false)) {
                        canSeek = true;
                    }
                    if (extras != null && extras.getBoolean("isLive", false)) {
                        isLive = true;
                    }
                }

                Notification notification = buildNotification(isPlaying, canSeek, isLive);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting again with the same id replaces the existing notification in place.
                notificationManager.notify(notificationId, notification);

                // The player receives the same builder, whose extras hold the flags chosen above.
                Player.getInstance().updateNotificationBuilderToService(builder);


                Bitmap largeIcon = getLargeIcon();
                // The default bitmap is decoded on every call and passed next to the cover, so the
                // receiver always has a fallback image.
                Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
                ExoPlayerService.MediaMetadata data = new ExoPlayerService.MediaMetadata(getContentTitle(), getContentText(), largeIconURL, largeIcon, defaultIcon, false);

                // A bound service gets the full metadata object. Otherwise a local broadcast
                // carries only the title, artist and cover reference; the bitmaps are not sent.
                if (Player.getInstance().isServiceBound()) {
                    Player.getInstance().updateMediaMetadataToService(data);
                } else {
                    Context context = this.context.getApplicationContext();
                    if (context != null) {
                        Intent updateIntent = new Intent(ExoPlayerService.BROADCAST_ACTION_UPDATE_METADATA);
                        updateIntent.setPackage(context.getPackageName());
                        updateIntent.putExtra(ExoPlayerService.BROADCAST_METADATA_TITLE_KEY, data.title);
                        updateIntent.putExtra(ExoPlayerService.BROADCAST_METADATA_ARTIST_KEY, data.artist);
                        updateIntent.putExtra(ExoPlayerService.BROADCAST_METADATA_COVER_KEY, data.coverURL);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
                    }
                }
                // Set only after posting and the metadata push complete; an exception earlier
                // leaves the previous value.
                shown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Equivalent to show(), which already catches its own exceptions.
     */
    public void update() {
        try {
            show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller chooses isPlaying, while canSeek and isLive are read from the builder's extras
     * only. The player is not consulted and no metadata is pushed. For example, with canSeek
     * stored as true, false gives the paused layout and true gives the playing one.
     */
    public void updateForNotificationPlayStop(boolean isPlaying) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean canSeek = false;
                boolean isLive = false;

                if (builder != null) {
                    Bundle extras = builder.getExtras();
                    if (extras != null && extras.getBoolean("canSeek", false)) {
                        canSeek = true;
                    }
                    if (extras != null && extras.getBoolean("isLive", false)) {
                        isLive = true;
                    }
                }

                Notification notification = buildNotification(isPlaying, canSeek, isLive);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);

                Player.getInstance().updateNotificationBuilderToService(builder);
                shown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * metaData is read outside any try block, so it must be non-null. The flags are written to the
     * extras only when updateService is true and a builder exists.
     */
    public void updateNotificationWithMetadata(Player.MetaData metaData, boolean isPlaying, boolean isLive, boolean canSeek, boolean updateService) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && builder != null && updateService) {
            Bundle extras = new Bundle();
            extras.putBoolean("canSeek", canSeek);
            extras.putBoolean("isLive", isLive);
            extras.putBoolean("isPlaying", isPlaying);
            builder.setExtras(extras);

        }

        // Trace: a stopped item with updateService true and no playlist takes the plain update(),
        // which does not compare metadata. Anything playing, or any item with a playlist, goes
        // through updateMetaData's change detection.
        if(!isPlaying && updateService && !metaData.hasPlaylist) {
            update();
        } else {
            updateMetaData(metaData, updateService);
        }
    }

    /**
     * The notification is rebuilt only when the title, artist or cover differ from the stored
     * fields, or whenever a playlist is present. newMetadata decides separately whether title,
     * artist and cover are pushed to the service.
     */
    public void updateMetaData(Player.MetaData metaData, boolean useService) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean update = false;
                boolean newMetadata = false;
                // StringUtils.equals treats two nulls as equal. The comparison uses the raw field,
                // so after a getter fallback the field holds the default string.
                if (!StringUtils.equals(metaData.metaTitle, contentTitle)) {
                    contentTitle = metaData.metaTitle;
                    update = true;
                    newMetadata = true;
                }

                if (!StringUtils.equals(metaData.metaArtist, contentText)) {
                    contentText = metaData.metaArtist;
                    update = true;
                    newMetadata = true;
                }
                // A new http cover suppresses the metadata push here: the download thread calls
                // show() when the bitmap arrives (or the download fails), which sends metadata
                // including the new image. A new local cover, or none, is set at once and sent here.
                if (!StringUtils.equals(largeIconURL, metaData.metaCover)) {
                    // A local reference is decoded synchronously inside this call, so the rebuild
                    // below already uses the new bitmap. An http reference is still loading, so
                    // the rebuild uses the old or default icon.
                    setLargeIconURL(metaData.metaCover);
                    update = true;
                    // Trace: if both the title and an http cover change, newMetadata ends up
                    // false, so the new title is also pushed only later, by the download thread's
                    // show().
                    if (StringUtils.startsWith(metaData.metaCover, "http")) {
                        newMetadata = false;
                    } else {
                        newMetadata = true;
                    }
                }

                // With a playlist, every call reposts, even when nothing else changed.
                if (metaData.hasPlaylist) {
                    update = true;
                }

                if (update) {
                    boolean canSeek = false;
                    boolean isPlaying = false;
                    boolean isLive = false;
                    if (useService && Player.getInstance().isServiceBound()) {
                        // Loading counts as playing here, where show uses buffering for the same
                        // purpose.
                        isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isLoading();
                        isLive = Player.getInstance().isLiveStream();
                        canSeek = Player.getInstance().canSeek();
                    } else if (builder != null) {
                        Bundle extras = builder.getExtras();
                        if (extras != null && extras.getBoolean("canSeek", false)) {
                            canSeek = true;
                        }
                        if (extras != null && extras.getBoolean("isLive", false)) {
                            isLive = true;
                        }
                        if (extras != null && extras.getBoolean("isPlaying", false)) {
                            isPlaying = true;
                        }
                    }

                    Notification notification = buildNotification(isPlaying, canSeek, isLive);
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, notification);

                    Player.getInstance().updateNotificationBuilderToService(builder);

                    // The push mirrors the one in show; the broadcast fallback carries only text
                    // and the cover reference.
                    if (newMetadata) {
                        Bitmap largeIcon = getLargeIcon();
                        Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
                        ExoPlayerService.MediaMetadata data = new ExoPlayerService.MediaMetadata(getContentTitle(), getContentText(), largeIconURL, largeIcon, defaultIcon, false);
                        if (Player.getInstance().isServiceBound()) {
                            Player.getInstance().updateMediaMetadataToService(data);
                        } else {
                            Context context = this.context.getApplicationContext();
                            if (context != null) {
                                Intent updateIntent = new Intent(ExoPlayerService.BROADCAST_ACTION_UPDATE_METADATA);
                                updateIntent.putExtra(ExoPlayerService.BROADCAST_METADATA_TITLE_KEY, data.title);
                                updateIntent.putExtra(ExoPlayerService.BROADCAST_METADATA_ARTIST_KEY, data.artist);
                                updateIntent.putExtra(ExoPlayerService.BROADCAST_METADATA_COVER_KEY, data.coverURL);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing unless shown is true. On Android M and later, it cancels only when this id is
     * among the active notifications, so shown stays true if the system already removed it. Below
     * M it cancels unconditionally. Exceptions are swallowed without any output.
     */
    public void hide() {
        try {
            if (shown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                        for (int i = 0; i < activeNotifications.length; i++) {
                            int id = activeNotifications[i].getId();
                            if (id == notificationId) {
                                notificationManager.cancel(notificationId);
                                shown = false;
                            }
                        }
                    } else {
                        try {
                            notificationManager.cancel(notificationId);
                            shown = false;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
