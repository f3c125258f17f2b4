package de.pelrivo.webapp.library.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.replication.Replicator;
import com.google.android.exoplayer2.ExoPlayer;
import com.kbeanie.multipicker.api.Picker;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.yalantis.ucrop.UCrop;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.chromecast.listeners.KonsoleCastListener;
import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.fragments.CameraFragment;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.DaltaLixModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;
import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCameraXCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickMediaCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaRecordVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaTakeImageCameraXCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaUploadListener;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.upload.helper.UploadRequest;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.AppBridgeOnClickListener;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.CropImageUtil;
import de.pelrivo.webapp.library.utils.DialogHelper;
import de.pelrivo.webapp.library.utils.DownloadInfoContainer;
import de.pelrivo.webapp.library.utils.DownloadProgressTask;
import de.pelrivo.webapp.library.utils.FileUtils;
import de.pelrivo.webapp.library.utils.KonsoleDialogManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.ShareHelper;
import de.pelrivo.webapp.library.utils.SystemSettingsObserver;
import de.pelrivo.webapp.library.utils.TwoFingerDoubleTapDetector;
import de.pelrivo.webapp.library.utils.UnsupportedBuildFlavorException;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;
import de.pelrivo.webapp.library.views.webview.InAppWebViewClient;
import de.pelrivo.webapp.library.web.appbrowser.AppBrowserJSInterface;
import de.pelrivo.webapp.library.web.jscalls.JSConstants;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.WebBridgeManager;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;
import de.pelrivo.webapp.library.web.webview.AjaxWebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the network listener so networkAvailable and networkUnavailable are called while
 * onResume has added this activity through NetworkConnectionHelper.addListener; onPause removes it
 * again, so no network callbacks arrive while paused.
 */
public class MainActivity extends AppCompatActivity
    implements NetworkConnectionHelper.NetworkStateReceiverListener {

    public static final String logTag = MainActivity.class.getSimpleName();

    /**
     * View binding inflated in onCreate and set to null in onDestroy, after destroyWebView has
     * used it; the handler callbacks, receivers and runnables below reach every view through it.
     */
    public ActivityMainBinding binding;

    /**
     * Set by openCamera before the camera fragment opens; closeCameraAndDeliverImage gives
     * pendingImageUri to this callback first and clears it afterwards, so one result is delivered
     * once.
     */
    public MediaTakeImageCameraXCallback takeImageCallback;
    /**
     * Used by closeCameraAndDeliverImage when takeImageCallback is null; cleared after it receives
     * the image URI.
     */
    public MediaPickImageCameraXCallback imagePickCallback;

    /**
     * Overlay shown while a required sync runs; onCreate, onResume, networkAvailable and
     * checkSyncState toggle it together with syncProgressBar and binding.noInternetIcon.
     */
    public ImageView syncScreenView;
    public ProgressBar syncProgressBar;

    /**
     * Root of the layout; destroyWebView removes its child views before it tears down the local
     * WebView.
     */
    public ConstraintLayout rootLayout;

    /**
     * Set by pauseWebViewRunnable when the WebViews are paused and cleared at the end of onResume;
     * while set, interceptRequest returns null for every request so nothing is served from the
     * stores or the bridge.
     */
    public AtomicBoolean webViewPaused = new AtomicBoolean(false);

    /**
     * Request bundle kept when a permission prompt had to be shown; onRequestPermissionsResult
     * replays it for the matching request code once the permission is granted. It is a single
     * slot, so a later request replaces an earlier one that is still waiting.
     */
    public Bundle pendingBundle;
    /**
     * Download waiting for the write permission; onRequestPermissionsResult replays it under
     * request code 20001 and then sets it back to null.
     */
    public DownloadInfoContainer pendingDownload;
    /**
     * Share waiting for the read permission, set by shareWhenPermitted and replayed under
     * PERMISSION_SHARE_WITH_IMAGE.
     */
    public ShareHelper.ShareData pendingShare;
    /**
     * Cropped image URI set by deliverCroppedImage; closeCameraAndDeliverImage hands it to a
     * callback and resets it to null.
     */
    public Uri pendingImageUri = null;

    /**
     * Created in onCreate on the main thread's looper and used only for syncRunnable; onStop drops
     * its queued runs with removeCallbacksAndMessages(null).
     */
    public Handler syncHandler;

    /**
     * Feeds the onboarding ViewPager from the resource helper's page array; the count is the array
     * length, so an empty array gives zero pages.
     */
    public static class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
        public OnboardingPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return Application.getResourceHelper().getOnBoardingPages().length;
        }

        @NonNull
        @Override
        public Fragment getItem(int i) {
            // Falls back to a plain page when the index is past the array or the slot is null.
            // Example: with three pages and slot 1 null, getItem(1) returns a new page whose
            // background is the notification large icon, while getItem(0) returns the configured
            // page.
            if (Application.getResourceHelper().getOnBoardingPages().length <= i ||
                Application.getResourceHelper().getOnBoardingPages()[i] == null) {
                OnBoardingBackgroundImage backgroundImage =
                    new OnBoardingBackgroundImage(
                        Application.getResourceHelper().getNotificationLargeIcon());

                return new OnBoardingPage.Builder(backgroundImage).build();
            } else {
                return Application.getResourceHelper().getOnBoardingPages()[i];
            }
        }
    }

    /**
     * True after onStart binds the player service; onStop and the video-play case unbind it and
     * set this back to false, which keeps unBindService from being called twice.
     */
    public boolean playerServiceBound = false;

    /**
     * Main-looper handler for system, download and media commands; WebBridgeManager.init receives
     * it in onCreate, and onDestroy clears its messages and sets it to null.
     */
    public GeneralHandler generalHandler;
    /**
     * Main-looper handler for player commands; it also carries the self-rescheduling position and
     * sleep-timer polls, which onStop and onPause remove.
     */
    public Handler playerHandler;

    /**
     * True from startDataSync until checkSyncState reaches a complete, error or stopped state, or
     * onStop or onDestroy resets it; networkAvailable and onResume check it so a second sync does
     * not start on top of a running one.
     */
    public boolean syncInProgress = false;
    /**
     * True when the stored data store name differs from Constants.DATA_FILES_STORE_NAME; like
     * imageStoreChanged it forces the sync overlay until checkSyncState sees a complete sync and
     * resets both flags.
     */
    public boolean fileStoreChanged;
    public boolean imageStoreChanged;
    /**
     * Set in onPause when the JavaScript dispatcher was not ready; the next onResume reloads the
     * local WebView once and clears it.
     */
    public boolean webViewReloadNeeded = false;

    /**
     * True between onPause and onResume; pauseWebViewRunnable reads it again after its delay and
     * stops if the activity has resumed meanwhile.
     */
    public boolean activityPaused = false;
    /**
     * URL last opened in the in-app browser by showAppBrowser; the share button sends it through
     * ShareHelper when it is not empty.
     */
    public String shareUrl;

    public String audioContentUri;

    /**
     * Registered in onResume against Settings.System.CONTENT_URI with descendants, unregistered
     * and set to null in onPause, so one observer is active per resumed period.
     */
    public SystemSettingsObserver settingsObserver = null;

    /**
     * Main-looper handler holding the delayed pauseWebViewRunnable; onStart, onResume and onPause
     * remove the runnable before scheduling it anew.
     */
    public Handler pauseHandler;

    /**
     * Runs the player commands that the web bridge posts to playerHandler; message.what picks the
     * action and the message bundle or obj carries its arguments. Playback is sent to the cast
     * device when KonsoleCast reports a connection, and to the local Player otherwise.
     */
    public class PlayerMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            switch (message.what) {
                // Starts a stream: resolves a downloaded file, builds metadata and tracking data,
                // saves the position of a stream that is still playing, plays on the cast device
                // or locally, and stores a resume record when rememberLastPos is set.
                case Constants.ACTION_PLAYER_PLAY: {
                    Bundle bundle = message.getData();
                    String url = bundle.getString("url", null);
                    String downloadId = bundle.getString("downloadID", null);
                    String tag = bundle.getString("tag", null);
                    long pos = bundle.getLong("pos", 0);
                    float playbackSpeed = bundle.getFloat("playbackSpeed", 1.0f);
                    boolean startNow = bundle.getBoolean("startNow", true);

                    // The playlist is read only when the key exists; it is later removed from the
                    // bundle so the metadata copy and the saved position record do not carry it.
                    List playList = bundle.containsKey("playlist") ? (List) bundle.getSerializable("playlist") : null;

                    Pair<String, String> downloadData = null;

                    // A download id replaces the stream URL with the stored file path when
                    // getDownloadedFileUri finds a successful download; otherwise the URL from the
                    // bundle is used.
                    if (StringUtils.isNotEmpty(downloadId)) {
                        downloadData = getDownloadedFileUri(downloadId);

                        if (downloadData != null && StringUtils.isNotEmpty(downloadData.first)) {
                            url = downloadData.first;
                        }
                    }

                    // Without a URL there is nothing to play, so the message is consumed and no
                    // player state changes.
                    if (StringUtils.isEmpty(url)) {
                        return true;
                    }

                    String metaTitle = bundle.getString("metaTitle", null);
                    String metaArtist = bundle.getString("metaArtist", null);
                    String metaCover = bundle.getString("metaCover", null);
                    String urlMetaData = bundle.getString("metaUrl", null);

                    // When title, artist and metadata URL are all empty, the metadata URL falls
                    // back to a string resource so the player still has a metadata source.
                    if (StringUtils.isEmpty(metaTitle) && StringUtils.isEmpty(metaArtist) && StringUtils.isEmpty(urlMetaData)) {
                        urlMetaData = getString(R.string.metadata_fallback_url);
                    }

                    // Removed before new Bundle(bundle) copies it, so neither the metadata bundle
                    // nor the map built from this bundle below contains the playlist.
                    bundle.remove("playlist");
                    Player.MetaData metaDataHolder = new Player.MetaData(metaTitle, metaArtist, metaCover, urlMetaData, false, new Bundle(bundle));

                    Player.TrackingData trackingData = new Player.TrackingData();

                    // The tracking title defaults to the stream URL and feeds both the at-internet
                    // and the Firebase title.
                    String atitTitle = bundle.getString("trackingTitle", url);
                    String qntTitle = bundle.getString("quantyooParameter", "");

                    trackingData.setAtinternetTitle(atitTitle);
                    trackingData.setFirebaseTitle(atitTitle);

                    Player.QuantyooTrackingData quantyooTrackingData = new Player.QuantyooTrackingData(atitTitle, metaTitle, metaArtist, qntTitle, false);
                    trackingData.setQuantyooTrackingData(quantyooTrackingData);

                    // check if there is a stream already playing and also throttling of position update is running
                    // which would mean that the player state data is not saved to the default database
                    if (Player.getInstance().isPlaying() &&
                        PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning()) {
                        // save last position info if needed
                        String metaUrlHash = Player.getInstance().getCurrentMetadataUrlHash();

                        // Player positions are in milliseconds and the state helper takes seconds;
                        // for example 125000 ms becomes 125.0 and a 3600000 ms duration becomes
                        // 3600.0.
                        double currPos = (double) Player.getInstance().getCurrentPosition();
                        currPos = currPos / 1000;
                        double duration = (double) Player.getInstance().getDuration();
                        duration = duration / 1000;

                        // update state (a stream without hash has no saved state; the new one still starts)
                        if (StringUtils.isNotEmpty(metaUrlHash)) {
                            // Saves the old stream's position before the new stream replaces it,
                            // because the throttled position update would otherwise not reach the
                            // database in time.
                            PlayerSaveStateHelper.getInstance().updatePlayerStateWithoutServiceConnection(
                                getApplicationContext(), metaUrlHash, currPos, duration);
                        }
                    }

                    // Read before the cast branch, since casting turns it off: a cast stream gets
                    // no resume record here.
                    boolean rememberLastPos = bundle.getBoolean("rememberLastPos", false);
					// With a connected cast device the stream is sent there and the local player
					// only receives the metadata.
					if (KonsoleCast.getInstance().isConnected()) {

						// Cast media needs a title, subtitle and cover, so empty values fall back
						// to string resources.
						metaTitle = StringUtils.isEmpty(metaTitle) ? getString(R.string.app_name) : metaTitle;
						metaArtist = StringUtils.isEmpty(metaArtist) ? getString(R.string.cast_default_subtitle) : metaArtist;
						metaCover = StringUtils.isEmpty(metaCover) ? getString(R.string.cast_default_cover) : metaCover;

						KonsoleCastMedia castMedia = new KonsoleCastMedia.Builder(url)
								.setTitle(metaTitle)
								.setSubTitle(metaArtist)
								.setCoverUrl(metaCover)
								.setStartPos(pos)
								.setStreamType(-1)
								.setContentType(KonsoleCastMedia.Builder.ContentType.Audio)
								.build();

                        KonsoleCast.getInstance().playCastMedia(castMedia);
                        rememberLastPos = false;
                        // The isCastPlay flag is read by onCastDeviceDisconnected to decide
                        // whether playback should move back to the phone.
                        if (metaDataHolder.playBundle != null) {
                            metaDataHolder.playBundle.putBoolean("isCastPlay", true);
                        }
                        Player.getInstance().updateMetaData(metaDataHolder);

                    } else {
                        // Local playback: the player is set up for audio, gets this activity's
                        // listener and starts the stream at pos with the given speed, playlist and
                        // start flag.
                        Player.getInstance().setup(MainActivity.this, null, null, Player.STREAM_TYPE_AUDIO);
                        Player.getInstance().registerPlayerListener(playerListener);
                        Player.getInstance().playStream(getApplicationContext(), url, null, tag, false, metaDataHolder, trackingData, pos, playbackSpeed, playList, startNow);
                    }

                    // save last position if needed
                    if (rememberLastPos) {
                        // The record is keyed by the original stream URL of a downloaded file, so
                        // the same episode maps to one hash whether it plays from disk or from the
                        // network; without download data the resolved URL is used.
                        url = downloadData != null ? downloadData.second : url;

                        if (StringUtils.isEmpty(url)) {
                            return true;
                        }

                        // The MD5 hash of the URL becomes the document id, so replaying the same
                        // URL updates one record instead of adding another.
                        String urlHash = Utils.convertUrlToMD5(url);

                        // The record holds the whole play bundle plus id, type and a Unix
                        // timestamp; the rememberLastPos flag itself is not stored.
                        Map<String, Object> lastPosData = Utils.bundleToMap(bundle);
                        lastPosData.put("id", urlHash);
                        lastPosData.put("typ", "player.state.progress.info");
                        lastPosData.put("ts", Utils.getUnixTimestamp());
                        lastPosData.remove("rememberLastPos");

                        // A rememberTimeout value is stored under the key timeout; the old key is
                        // removed so the record carries only one of them.
                        if (lastPosData.containsKey("rememberTimeout")) {
                            lastPosData.put("timeout", lastPosData.get("rememberTimeout"));
                            lastPosData.remove("rememberTimeout");
                        }

                        // The hash is also kept on the metadata so later position updates can find
                        // this record.
                        metaDataHolder.urlHash = urlHash;
                        PlayerSaveStateHelper.getInstance()
                            .updatePlayerStateForThisStream(getApplicationContext(), lastPosData, null);
                    }

                    break;
                }
                // On a cast device STOP pauses instead of stopping; locally the stream is stopped
                // only while it plays or buffers.
                case Constants.ACTION_PLAYER_STOP:
                   if (KonsoleCast.getInstance().isConnected()) {
                    	KonsoleCast.getInstance().pause();
                    } else {
                   	if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                    		Player.getInstance().stopStream();
					}
                    }
                    break;
                case Constants.ACTION_PLAYER_PAUSE:
					if (KonsoleCast.getInstance().isConnected()) {
						KonsoleCast.getInstance().pause();
					} else {
						Player.getInstance().pauseStream();
					}
                    break;
                case Constants.ACTION_PLAYER_RESUME: {
                    if (KonsoleCast.getInstance().isConnected()) {
						KonsoleCast.getInstance().resume();
					} else {
						Player.getInstance().resumeStream(MainActivity.this);
					}
                    break;
                }
                // toTime is an absolute position in seconds and wins over relative, a signed
                // offset in seconds. Example: toTime 90 seeks to 90000 ms; toTime missing and
                // relative -15 seeks back 15000 ms; with both left at their defaults (-1 and 0)
                // nothing seeks but the state is still saved.
                case Constants.ACTION_PLAYER_SEEK: {
                    Bundle args = message.getData();
                    int toTime = args.getInt("toTime", -1);
                    int relative = args.getInt("relative", 0);

                    if (toTime >= 0) {
						// The cast device takes the seek when it has a current media item, with
						// long arithmetic; the local player gets an int product.
						if (KonsoleCast.getInstance().hasCurrentMediaItem()) {
							KonsoleCast.getInstance().seek(false, toTime * 1000L);
						} else {
							Player.getInstance().seekTo(false, toTime * 1000);
						}
                    } else if(relative != 0) {
					    if (KonsoleCast.getInstance().hasCurrentMediaItem()) {
							KonsoleCast.getInstance().seek(true, relative * 1000L);
						} else {
							Player.getInstance().seekTo(true, relative * 1000);
						}
					}

					// A playing stream has its current info written at once; a paused one is saved
					// directly, but only when it has a metadata hash.
					if (Player.getInstance().isPlaying()) {
						// update player state
						PlayerSaveStateHelper.getInstance()
							.forceUpdateCurrentPlayInfoNow(MainActivity.this);
					} else {
						// save last position info if needed
						String metaUrlHash = Player.getInstance().getCurrentMetadataUrlHash();

						// A stream without a metadata hash has no saved state, so there is nothing
						// to update.
						if (StringUtils.isEmpty(metaUrlHash)) {
							return true;
						}

						double currPos = (double) Player.getInstance().getCurrentPosition();
						currPos = currPos / 1000;
						double duration = (double) Player.getInstance().getDuration();
						duration = duration / 1000;

						// update state
						PlayerSaveStateHelper.getInstance().updatePlayerStateWithoutServiceConnection(
							getApplicationContext(), metaUrlHash, currPos, duration);
					}
                    break;
                }
                // Position poll: sends position, duration, tag, buffer values and playlist
                // neighbours to the page, then schedules itself again after 10 seconds;
                // sendPlayerPositionToWebView starts or restarts the chain. Nothing is sent while
                // the cast device is playing, but the poll keeps running.
                case Constants.ACTION_CALL_PLAYER_POS_JS_FUNC: {

					if (!KonsoleCast.getInstance().isPlaying()) {
						Player player = Player.getInstance();
						int playerState = player.getPlayerState();
						// A live stream reports a position only when it can seek and the player is
						// buffering or ready.
						boolean seekable = playerState == ExoPlayer.STATE_BUFFERING || playerState == ExoPlayer.STATE_READY;

						if ((player.isPlaying() && !player.isLiveStream()) ||
								(player.isLiveStream() && player.canSeek() && seekable)) {
							String tag = "";
							if (player.getCurrentMediaInfos() != null) {
								tag = player.getCurrentMediaInfos().getTag();
							}

							JavaScriptDispatcher.getInstance().dispatchPlayerPositionFunction(
									player.getCurrentPosition(), player.getDuration(), tag,
									player.getBufferedDuration(), player.getBufferedPosition(),
									player.hasNext(), player.hasPrevious());
						}
					}

                    // Reposting keeps the poll alive; onStop removes this message and onPause
                    // clears the handler, which ends the chain until it is started again.
                    playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC, 10000);
                    break;
                }
                // Video plays in FullscreenVideoPlayerActivity: the audio stream is stopped, the
                // player service is unbound and stopped, and the stream data is passed as extras.
                case Constants.ACTION_VIDEO_PLAYER_PLAY: {
                    List playlist = new ArrayList<>();

                    Bundle bundle = message.getData();
                    if (bundle.getSerializable("playlist") != null) {
                        playlist = (List) bundle.getSerializable("playlist");
                    }

                    String streamUrl = bundle.getString("url");
                    String tag = bundle.getString("tag");

                    if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                        Player.getInstance().stopStream();
                    }

                    Player.getInstance().unBindService(MainActivity.this);
                    playerServiceBound = false;
                    stopService(new Intent(MainActivity.this, ExoPlayerService.class));

                    String title = getString(R.string.app_name);

                    Intent videoIntent = new Intent(MainActivity.this, FullscreenVideoPlayerActivity.class);

                    // An empty playlist sends just the single stream; a non-empty one also adds
                    // the playlist and its subtitle. The tracking title extra is null when the
                    // bundle has none.
                    if(playlist != null) {
                        if(playlist.isEmpty()){
                            videoIntent.putExtra("streamURL", streamUrl);
                            videoIntent.putExtra("title", title);
                            videoIntent.putExtra("tag", tag);
                            videoIntent.putExtra("trackingtitle", StringUtils.isNotEmpty(bundle.getString("trackingTitle")) ? bundle.getString("trackingTitle") : null);
                        }
                        else{
                            videoIntent.putExtra("playlist", (Serializable) playlist);
                            videoIntent.putExtra("streamURL", streamUrl);
                            videoIntent.putExtra("subtitle", bundle.getString("subtitle"));
                            videoIntent.putExtra("title", title);
                            videoIntent.putExtra("tag", tag);
                            videoIntent.putExtra("trackingtitle", StringUtils.isNotEmpty(bundle.getString("trackingTitle")) ? bundle.getString("trackingTitle") : null);
                        }
                    }

                    MainActivity.this.startActivity(videoIntent);
                    break;
                }
                // Shows the controller dialog when already connected to a cast device, and the
                // device picker otherwise.
                case Constants.ACTION_PLAYER_SHOW_CAST_DIALOG: {
					if (KonsoleCast.getInstance().isConnected()) {
						KonsoleCast.getInstance().showCastControllerDialog(MainActivity.this);
					} else {
						KonsoleCast.getInstance().showCastConnectionDialog(MainActivity.this);
					}
					break;
				}
                // The player is set up for audio first so items can be added before anything has
                // played.
                case Constants.ACTION_PLAYER_ADD_PLAYLIST_ITEM: {
					Bundle playlistMessageData = message.getData();
					List playlist = (List) playlistMessageData.getSerializable("playlist");
					int position = playlistMessageData.getInt("position");

					Player.getInstance().setup(MainActivity.this, null,null, Player.STREAM_TYPE_AUDIO);
					Player.getInstance().addAudioToPlaylist(playlist, position);
					break;
				}
                case Constants.ACTION_PLAYER_REMOVE_PLAYLIST_ITEM: {
					Bundle deleteMessageData = message.getData();
					int position = deleteMessageData.getInt("position");
					Player.getInstance().removePlaylistItem(position);
					break;
				}
                case Constants.ACTION_PLAYER_CLEAR_PLAYLIST: {
                    Player.getInstance().clearPlaylist(MainActivity.this);
					break;
				}
                case Constants.ACTION_PLAYER_MOVE_PLAYLIST_ITEM: {
					Bundle reorderMessageData = message.getData();
					int itemPosition = reorderMessageData.getInt("itemPosition");
					int newPosition = reorderMessageData.getInt("targetPosition");

                    Player.getInstance().movePlaylistItem(itemPosition, newPosition);
					break;
				}
                case Constants.ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM: {
                    Player.getInstance().playNextPlaylistItem();
					break;
				}
                // Previous restarts the current item when more than 5 seconds have played.
                // Example: at 7000 ms it seeks to 0; at 3000 ms it moves to the previous playlist
                // item.
                case Constants.ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM: {

					if (Player.getInstance().getCurrentPosition() > 5000) {
						Player.getInstance().seekTo(0);
					}else {
						Player.getInstance().playPreviousPlaylistItem();
					}

					break;
				}
                case Constants.ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM: {
					Bundle messageData = message.getData();
					// The position is used only when it was stored as an Integer, so a missing key
					// or another type leaves playback unchanged.
					if (messageData.get("position") instanceof Integer) {
						Player.getInstance().startSpecificPlaylistItem(MainActivity.this,
								messageData.getInt("position"));
					}
					break;
				}
                // message.obj must hold a Float; the cast unboxes it to the new speed.
                case Constants.ACTION_PLAYER_SET_PLAYBACK_SPEED:
                    Player.getInstance().setPlaybackSpeed((float) message.obj);
                    break;
                // arg1 carries the timer value for TimerManager; the sleep-timer poll is then
                // restarted so the page sees the new state.
                case Constants.ACTION_PLAYER_SET_SLEEP_TIMER: {
                    TimerManager.getInstance().setSleepTimer(getApplicationContext(), message.arg1);
                    sendPlayerSleepTimerToWebView();
                    break;
                }
                case Constants.ACTION_PLAYER_REMOVE_SLEEP_TIMER: {
                    TimerManager.getInstance().removeSleepTimer(getApplicationContext());
                    sendPlayerSleepTimerToWebView();
                    break;
                }
				// Sleep-timer poll: pending copies are removed first so one chain runs. Nothing is
				// sent when timers are disabled. While a timer is active or the stored state is
				// ELAPSING, the remaining time is the stored end time minus elapsedRealtime, e.g.
				// 600000 minus 420000 gives 180000 ms, and the poll repeats after 29.5 seconds;
				// otherwise the state goes out with 0 and the chain stops.
				case Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC: {
                   playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);

                   if (!TimerManager.getInstance().isTimerEnabled()) {
                       return true;
                   }

                   boolean isSleepTimerActive = TimerManager.getInstance().isSleepTimerActive(getApplicationContext());

                   String timerState = SettingsHelper.getString(MainActivity.this, "player.sleep.timer.state", "NO_TIMER");

					if (isSleepTimerActive || StringUtils.equals(timerState, "ELAPSING")) {
						long currentTime = SystemClock.elapsedRealtime();
						long timerEndTime = TimerManager.getInstance().getTimerFromSharedPrefs(MainActivity.this);
						long timeLeft = timerEndTime - currentTime;

						JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage(timerState, timeLeft);

						// check again after a few seconds
						playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC, 29500);
					} else {
						JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage(timerState, 0);
					}

					break;
				}
                // Jumping to the live edge applies just to live streams; other streams ignore the
                // command.
                case Constants.ACTION_PLAYER_GO_LIVE: {
					if (Player.getInstance().isLiveStream()) {
						Player.getInstance().goLive();
					}

					break;
				}
            }

            // Returning true marks the message as handled, including unknown codes, so the handler
            // does not pass it on.
            return true;
        }
    }

    /**
     * Receives the JavaScript calls that JavaScriptDispatcher queues on the main looper; obj is a
     * javascript: URL string that the local WebView runs with loadUrl.
     */
    public class LocalWebViewMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == JSConstants.CALL_JS_FUNC_IN_WEBVIEW) {
                binding.localWebview.loadUrl((String) msg.obj);
            }

            return true;
        }
    }

    /**
     * Sends system, download and media commands from the bridge to this activity's methods; most
     * cases pass the message bundle, and the two download list cases pass a map in message.obj.
     */
    public class GeneralMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            Bundle bundle = message.getData();

            switch (message.what) {
                case Constants.ACTION_SYSTEM_OPEN_BROWSER: {
                    openUrlExternally(bundle);
                    break;
                }
                case Constants.ACTION_SYSTEM_OPEN_INAPP_BROWSER:
                    showAppBrowser(bundle);
                    break;
                case Constants.ACTION_SYSTEM_SHARE_SHEET:
                    shareContent(bundle);
                    break;
                case Constants.ACTION_SYSTEM_SHOW_DIALOG:
                    showSystemInfoDialog(bundle);
                    break;
                case Constants.ACTION_SYSTEM_SHOW_NATIVE_VIEW:
                    handleNativeView(bundle);
                    break;
                // Exiting the app finishes this activity; the bundle is not used.
                case Constants.ACTION_SYSTEM_EXIT_APP:
                    finishActivity(bundle);
                    break;
				case Constants.ACTION_SYSTEM_CLOSE_KEYBOARD:
					Utils.hideSoftInput(MainActivity.this);
					break;
                // The consent UI session is restored only when the Application implements
                // UserCentricsInterface.
                case Constants.ACTION_SYSTEM_OPEN_USERCENTRICS:
                    if (Application.getInstance() instanceof UserCentricsInterface) {
                        ((UserCentricsInterface) Application.getInstance()).restoreUserSession(binding.userCentricsView);
                    }
                    break;
                case Constants.ACTION_FETCH_ADVERTISING_ID:
                    Application.getInstance().getAdexInterface().fetchAndroidAdvertisingId(MainActivity.this);
                    break;
                case Constants.ACTION_DOWNLOAD_DOWNLOAD_FILE: {
                    // message.obj is cast to a map without a check; startDownload writes the
                    // download record fields into it.
                    startDownload((Map<String, Object>) message.obj, bundle);
                    break;
                }
                // These two commands are consumed here without any action.
                case Constants.ACTION_DOWNLOAD_IS_DOWNLOADED:
                case Constants.ACTION_DOWNLOAD_DELETE_FILE:
                    break;
                // Rechecks stored downloads against DownloadManager; onResume also sends this
                // message each time the activity resumes.
                case Constants.ACTION_DOWNLOAD_UPDATE_STATUS: {
                    checkDownloadStatuses();
                    break;
                }
                case Constants.ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES: {
                    startDownloadList((Map<String, Object>) message.obj);
                    break;
                }
                case Constants.ACTION_MEDIA_SELECT_MEDIA: {
                    pickMedia(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_SELECT_IMAGE: {
                    pickImage(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_SELECT_VIDEO: {
                    pickVideo(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_TAKE_PICTURE: {
                    openCamera(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_TAKE_VIDEO: {
                    recordVideo(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_UPLOAD_MEDIA: {
                    uploadMedia(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_RECORD_AUDIO_START: {
                    startAudioRecording(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_RECORD_AUDIO_STOP: {
                    resumeAfterRecording(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_RECORD_AUDIO_PLAY: {
                    playAudioRecording(bundle);
                    break;
                }
                case Constants.ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK: {
                    stopAudioPlayback(bundle);
                    break;
                }
                default:
                    break;
            }

            return true;
        }
    }

    public ExoPlayerService.ExoPlayerListener playerListener = new ExoPlayerService.ExoPlayerListener() {

        @Override
        public void onAudioTrackCreated(AudioTrack audioTrack) {

        }

        @Override
        public void onStreamStart() {

        }

        @Override
        public void onStreamStop() {

        }

        @Override
        public void onStreamPause() {

        }

        @Override
        public void onStreamBuffering() {

        }

        @Override
        public void onStreamComplete() {

        }

        @Override
        public void onMetaDataUpdate(String title, String text) {

        }

        @Override
        public void onStreamError(Exception error) {

        }
    };

    /**
     * Set on KonsoleCast in onResume and removed in onPause; it forwards device and player events
     * to the page and moves playback between phone and cast device.
     */
    public final KonsoleCastListener castListener = new KonsoleCastListener() {
		@Override
		public void availableCastDevices(List<DiscoveredDevice> devices) {
			JavaScriptDispatcher.getInstance().dispatchCastDevicesAvailableMessage(devices);
		}

		@Override
		public void onCastDeviceConnected(KonsoleCastDevice device) {

			// When a device connects while the phone plays, the current play bundle is reused:
			// non-live streams start 500 ms earlier, e.g. 60000 ms becomes pos 59500. The local
			// stream pauses and a PLAY message goes to the front of the queue; because the device
			// is now connected, that case sends the stream to the cast device.
			JavaScriptDispatcher.getInstance().dispatchDeviceConnectedMessage(device);

			// Check if the player is playing, if on set last position and then pause
			if (Player.getInstance().isPlaying()) {

				Bundle startPlayBundle = Player.getInstance().getCurrentBundleData();

				if (startPlayBundle != null) {

					if (!Player.getInstance().isLiveStream()) {
						startPlayBundle.putLong("pos", Player.getInstance().getCurrentPosition() - 500);
					}

					Player.getInstance().pauseStream();

					// Restart playback
					Message castStartPlayerMessage = Message.obtain(playerHandler);
					castStartPlayerMessage.what = Constants.ACTION_PLAYER_PLAY;
					castStartPlayerMessage.setData(startPlayBundle);
					playerHandler.sendMessageAtFrontOfQueue(castStartPlayerMessage);
				}
			}
		}

		@Override
		public void onCastDeviceDisconnected(KonsoleCastDevice device, long position) {

			JavaScriptDispatcher.getInstance().dispatchDeviceDisconnectedMessage(device);

			// set the device playing and restart playback on that device
			Bundle startPlayBundle = Player.getInstance().getCurrentBundleData();

			// Playback returns to the phone only for a stream that was started on the cast device.
			// A positive position moves back 500 ms, e.g. 42000 becomes 41500; startNow false
			// loads it without playing, and removing isCastPlay lets the PLAY case start it
			// locally.
			if (startPlayBundle != null && startPlayBundle.getBoolean("isCastPlay", false)) {

				if (position > 0) {
					startPlayBundle.putLong("pos", position - 500);
				}

				startPlayBundle.putBoolean("startNow", false);
				startPlayBundle.remove("isCastPlay");

				// Restart playback
				Message castStartPlayerMessage = Message.obtain(playerHandler);
				castStartPlayerMessage.what = Constants.ACTION_PLAYER_PLAY;
				castStartPlayerMessage.setData(startPlayBundle);
				playerHandler.sendMessageAtFrontOfQueue(castStartPlayerMessage);
			}
		}

		@Override
		public void onCastDeviceConnecting(KonsoleCastDevice device) {

		}

		@Override
		public void onCastDeviceConnectionError(KonsoleCastDevice device) {

		}

		@Override
		public void onCastDeviceDisconnecting(KonsoleCastDevice device) {

		}

		@Override
		public void onPlayerStateChanged(int state, int oldState, long duration, long position) {
			// The cast state numbers are used as indexes into PlayerState.values(), so they must
			// fit that enum's order and size.
			PlayerState[] states = PlayerState.values();
			JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(states[state], states[oldState], duration, position, 0L, 0L, "", false, false);
		}

		@Override
		public void onStreamProgressUpdate(long currPos, long duration) {
			// Progress goes to the page only when a duration is known, which skips updates where
			// the duration is zero or less.
			if(duration > 0)
				JavaScriptDispatcher.getInstance().dispatchPlayerPositionFunction(currPos, duration, false, false);
		}
	};

    /**
     * Registered in onStart and unregistered in onStop; for a CREATED event the push payload is
     * passed to the page with the flag false, while handleIntent sends a tapped notification with
     * true.
     */
    public KonsolePushListener pushListener = new KonsolePushListener() {
        @Override
        public void onNotificationEvent(NotificationType type, String details, NotificationEvent action, String data, String payload) {
            if(action == NotificationEvent.CREATED) {
                JavaScriptDispatcher.getInstance().dispatchNotificationMessage(payload, false);
            }
        }
    };

    public PushConfigurationUpdateListener configListener = (updatedMap) -> {
        // Forwards only the push configuration entry, and only when the update map contains its
        // key; other changed keys are not sent to the page.
        if (updatedMap != null && updatedMap.size() > 0 && updatedMap.keySet().contains(ConfigurationManager.getConfigurationKeyPushKey())) {
            JavaScriptDispatcher.getInstance().dispatchOnConfigChangedMessage(
                Collections.singletonMap(ConfigurationManager.getConfigurationKeyPushKey(),
                    updatedMap.get(ConfigurationManager.getConfigurationKeyPushKey())));
        }
    };

    /**
     * A two-finger double tap toggles the local stream: it stops while playing and resumes
     * otherwise, but only with a bound player service and a visible local WebView.
     */
    public TwoFingerDoubleTapDetector doubleTapDetector = new TwoFingerDoubleTapDetector() {
        @Override
        public void onTwoFingerDoubleTap() {
            if(Player.getInstance().isServiceBound()) {
                if(binding.localWebview.getVisibility() == View.VISIBLE) {
                    if (Player.getInstance().isPlaying()) {
                        Player.getInstance().stopStream();
                    } else {
                        Player.getInstance().resumeStream(MainActivity.this);
                    }
                }
            }
        }
    };


    /**
     * Builds the screen, prepares the dispatcher and WebViews, shows splash or onboarding, creates
     * the handlers, decides whether the first sync must run and configures the app browser and
     * dialogs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Tells the Application the main activity runs; onStop and onDestroy report the stop.
        Application.getInstance().onMainActivityStarted();

        // cancel sync alarm manager
        SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());

        // webViewReloadNeeded is reset here so a new instance does not inherit a reload request.
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        // init instance var on create
        webViewReloadNeeded = false;
        setContentView(binding.getRoot());

        Utils.disableLogging();

        // refresh db copy -> for threaded access
        Application.getInstance().getDatabaseConfig().refreshFileStoreDBCopy(this.getApplicationContext());

        // The dispatcher has to exist before the WebView is configured and before any handler or
        // listener dispatches to the page.
        JavaScriptDispatcher.init(getMainLooper(), new LocalWebViewMessageCallback());
        configureLocalWebView();

        if (Application.getInstance() instanceof UserCentricsInterface) {
            ((UserCentricsInterface)Application.getInstance()).initUserCentrics();
        }

        if (Application.getInstance() instanceof FirebaseAnalyticsModuleInterface) {
            ((FirebaseAnalyticsModuleInterface) Application.getInstance()).initFirebaseInstance(this);
        }

        // show animationSplash screen
        boolean showAnimationSplash = Application.getResourceHelper().getSplashAnimation() > 0;

        // A splash animation resource id above zero enables the splash; onboarding is then shown
        // when the animation ends, otherwise at once.
        if (showAnimationSplash) {
            binding.animationSplash.animationView.setImageAssetsFolder("lottie");
            binding.animationSplash.animationView.setAnimation(Application.getResourceHelper().getSplashAnimation());

            binding.animationSplash.animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The splash view is hidden and onboarding is checked only after the animation
                    // finishes, so both never show together.
                    binding.animationSplash.animationView.cancelAnimation();
                    binding.animationSplash.getRoot().setVisibility(View.GONE);
                    showOnboardingOnce();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            binding.animationSplash.animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                }
            });

            binding.animationSplash.getRoot().setVisibility(View.VISIBLE);
            binding.animationSplash.animationView.playAnimation();
        } else {
            showOnboardingOnce();
        }

        // View references copied from the binding for the sync methods below.
        syncScreenView = binding.syncScreen;
        syncProgressBar = binding.syncProgress;
        rootLayout = binding.rootLayout;

        // handler to handle sync operations
        syncHandler = new Handler();

        // Starts the sync service; the periodic alarm cancelled above is restarted in onStop.
        SyncManager.getInstance().startService(this.getApplicationContext());

        KonsoleCast.getInstance().init(this);

        // Both command handlers run on the main looper, so their callbacks may touch views
        // directly; WebBridgeManager receives them so bridge commands can post to them.
        playerHandler = new Handler(getMainLooper(), new PlayerMessageCallback());
        generalHandler = new GeneralHandler(this, getMainLooper(), new GeneralMessageCallback());
        pauseHandler = new Handler(getMainLooper());

        WebBridgeManager.init(playerHandler, generalHandler);

        // Sync mechanism
        boolean firstSyncDone = SettingsHelper.getBoolean(this,
                                                          "first_sync_status", false);

        // The store names saved by the previous run are compared with the current constants, and
        // the current names are then stored. Example: on a first run the stored name is "", so
        // fileStoreChanged becomes true and the sync overlay shows.
        String currFileStoreName = SettingsHelper.getString(this, "current_data_files_name", "");
        String currImgFileStoreName = SettingsHelper.getString(this, "current_image_files_name", "");

        fileStoreChanged = ! StringUtils.equalsIgnoreCase(currFileStoreName, Constants.DATA_FILES_STORE_NAME);
        SettingsHelper.set(this, "current_data_files_name", Constants.DATA_FILES_STORE_NAME);

        imageStoreChanged = ! StringUtils.equalsIgnoreCase(currImgFileStoreName, Constants.IMAGES_STORE_NAME);
        SettingsHelper.set(this, "current_image_files_name", Constants.IMAGES_STORE_NAME);

        // check if the first sync was done already
        if(firstSyncDone && ! fileStoreChanged && ! imageStoreChanged) {
            // do NOT show sync screen
            // if file store changed, then show sync screen on start
        } else {
            // A sync is required, so the overlay is shown; with a connection the progress bar
            // appears and the sync starts, without one the no-internet icon is shown and
            // networkAvailable or onResume start the sync later.
            syncScreenView.setVisibility(View.VISIBLE);

            if (NetworkConnectionHelper.isConnected(this)) {
                syncProgressBar.setVisibility(View.VISIBLE);
                // open progress screen
                startDataSync();
            } else {
                binding.noInternetIcon.setVisibility(View.VISIBLE);
            }
        }

        // app browser config
        configureAppBrowserWebView();

        // The tracking dialog appears on first start until its shown flag is stored in the
        // settings.
        KonsoleDialogManager.init(this, binding);
        if (!SettingsHelper.getBoolean(this, KonsoleDialogManager.SETTINGS_KEY_TRACKING_DIALOG_SHOWN, false)) {
            KonsoleDialogManager.getInstance().showTrackingDialogOnFirstStart();
        }
        // Clearing the last used media file means uploadMedia finds no file until one is picked in
        // this session.
        SettingsHelper.set(this, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, "");

        if (Application.getInstance() instanceof AdswizzModuleInterface) {
            ((AdswizzModuleInterface)Application.getInstance()).adswizzAddCompanionViewToLayout(binding.getRoot());
        }

        if (getApplication() instanceof UserCentricsInterface) {
            ((UserCentricsInterface)getApplication()).addPredefinedUI(binding.userCentricsView);
        }

        // app open event
        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(),
            "fix:app:open");
    }

    /**
     * Shows onboarding once per installation: the flag is stored after showOnboarding, even when
     * showOnboarding had no pages to show.
     */
    public final void showOnboardingOnce() {
        // Load onboarding layout
        boolean showOnboarding = ! SettingsHelper.getBoolean(this, "pref_onboarding_shown", false);

        if(showOnboarding) {
            showOnboarding();
            SettingsHelper.set(this, "pref_onboarding_shown", true);
        }
    }

    /**
     * Order matters: the pause runnable is removed before pauseHandler becomes null, and
     * destroyWebView runs before binding becomes null because it reads the binding.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Application.getInstance().onMainActivityStopped();
        JavaScriptDispatcher.clean();
        KonsoleDialogManager.clean();
        pauseHandler.removeCallbacks(pauseWebViewRunnable);
        pauseHandler = null;
        destroyWebView();
        binding = null;
        // Pending player and general messages are dropped before the handlers are set to null, so
        // no queued command runs after destruction.
        playerHandler.removeCallbacksAndMessages(null);
        generalHandler.removeCallbacksAndMessages(null);
        WebBridgeManager.clean();

        KonsoleCast.getInstance().clean();
        DocumentStoreManager.cleanUp();

        playerHandler = null;
        generalHandler = null;
        syncInProgress = false;
        webViewReloadNeeded = false;

        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(),
            "fix:app:close");
    }

    /**
     * Only intents with an action replace the current intent; handleIntent reads it on the next
     * onResume.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getAction() != null) {
            setIntent(intent);
        }
    }

    /**
     * Runs after onPause with a 2.4 second delay, or at once when the dispatcher was not ready. It
     * pauses both WebViews and their JavaScript timers and sets webViewPaused so onResume resumes
     * them.
     */
    public final Runnable pauseWebViewRunnable = new Runnable() {
        @Override
        public void run() {
            // A WebView without a URL has nothing loaded, so it is left as it is.
            if (StringUtils.isNotEmpty(binding.localWebview.getUrl())) {
                // check again that activity is paused
                // this is to compensate timing delays
                if (! activityPaused) {
                    // resume was called already
                    return;
                }

                webViewPaused.set(true);
                binding.localWebview.onPause();
                binding.localWebview.pauseTimers();
                binding.appBrowser.webAltWebview.onPause();
                binding.appBrowser.webAltWebview.pauseTimers();
            }
        }
    };

    /**
     * Replays the request saved before the prompt when the permission was granted; on denial the
     * saved request stays and nothing runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MediaManager.REQUEST_CODE_TAKE_PICTURE: {
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.CAMERA)) {
                    if (pendingBundle != null) {
                        openCamera(pendingBundle);
                        break;
                    }
                }
                break;
            }
            case MediaManager.REQUEST_CODE_RECORD_VIDEO: {
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.CAMERA)) {
                    if (pendingBundle != null) {
                        recordVideo(pendingBundle);
                        break;
                    }
                }
                break;
            }
            case MediaManager.REQUEST_CODE_SELECT_MEDIA: {
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingBundle != null) {
                        pickMedia(pendingBundle);
                        break;
                    }
                }
                break;
            }
            case MediaManager.REQUEST_CODE_SELECT_IMAGE: {
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingBundle != null) {
                        pickImage(pendingBundle);
                        break;
                    }
                }
                break;
            }
            case MediaManager.REQUEST_CODE_SELECT_VIDEO: {
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingBundle != null) {
                        pickVideo(pendingBundle);
                        break;
                    }
                }
                break;
            }
            // Request code 20001 replays the saved download after the write permission is granted
            // and then clears it.
            case 20001: {
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (pendingDownload != null) {
                        startDownload(pendingDownload.getArgs(), pendingDownload.getDownloadBundle());
                        pendingDownload = null;
                        break;
                    }
                }
                break;
            }
            // Audio selection has no saved request, so its result is ignored.
            case MediaManager.REQUEST_CODE_SELECT_AUDIO: {
                break;
            }
            case MediaManager.REQUEST_CODE_UPLOAD_MEDIA:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingBundle != null) {
                        uploadMedia(pendingBundle);
                    }
                }
                break;
            case PERMISSION_SHARE_WITH_IMAGE:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    pendingShare != null) {
                    shareWhenPermitted(pendingShare);
                }
                break;
        }
    }

    /**
     * Successful picker results go to MediaManager by request code; an image from the CameraX
     * gallery request is resolved to a file path and opened in the crop screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Picker.PICK_IMAGE_CAMERA:
                    MediaManager.getInstance().setImageCameraData(data);
                    break;
                case Picker.PICK_IMAGE_DEVICE:
                    MediaManager.getInstance().setImageIntentData(data);
                    break;
                case Picker.PICK_VIDEO_CAMERA:
                    MediaManager.getInstance().setVideoCameraData(data);
                    break;
                case Picker.PICK_VIDEO_DEVICE:
                    MediaManager.getInstance().setVideoIntentData(data);
                    break;
                case Picker.PICK_MEDIA:
                    MediaManager.getInstance().setMediaIntentData(data);
                    break;
                case MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X:
                    if (data != null) {
                        String path = CropImageUtil.getRealPathFromURI(data.getData(), this);
                        CropImageUtil.cropImageForGallery(path, this);
                    }
                    break;
                default:
                    break;
            }
        }

        // The crop result is handled whatever the result code: a successful crop delivers the
        // image, while a cancel or error closes the camera without a new image.
        if (requestCode == UCrop.REQUEST_CROP) {
            if(resultCode == Activity.RESULT_OK) {
                handleCropResult(data);
            } else {
                closeCameraAndDeliverImage();
            }
        }
    }

    /**
     * Back is handled in priority order: an open consent UI, the in-app browser, the main page
     * (camera fragment first, then the web app), and otherwise WebView history followed by the
     * default back.
     */
    @Override
    public void onBackPressed() {

        try {

            // Every module can disable back
            if (getApplication() instanceof UserCentricsInterface) {
                // When the consent UI is open it handles back itself and nothing else runs.
                UserCentricsInterface moduleInterface = (UserCentricsInterface) getApplication();
                if (moduleInterface.isPredefinedUIActive()) {
                    moduleInterface.onActivityBackPressed();
                    return;
                }
            }

            if(binding.appBrowser.getRoot().getVisibility() == View.VISIBLE) {
                WebBackForwardList webBackForwardList = binding.appBrowser.webAltWebview.copyBackForwardList();
                // Goes back inside the in-app browser unless the step would land on the
                // about:blank page loaded by closeAppBrowser. Example: history [about:blank, page]
                // with current index 1 closes the browser; a history of three pages goes back.
                if (binding.appBrowser.webAltWebview.canGoBack() &&
                     (webBackForwardList.getSize() <= 1 || webBackForwardList.getCurrentIndex() != 1 ||
                     !StringUtils.equalsIgnoreCase(webBackForwardList.getItemAtIndex(0).getUrl(), "about:blank"))) {
                    binding.appBrowser.webAltWebview.goBack();
                } else {
                    binding.appBrowser.getRoot().setVisibility(View.GONE);
                    binding.appBrowser.webAltWebview.loadUrl("about:blank");
                    binding.appBrowser.webAltWebview.clearCache(true);
                    binding.appBrowser.webAltWebview.clearHistory();
                }
            } else if (StringUtils.equals(binding.localWebview.getUrl(), Application.getResourceHelper().getMainURL())) {
                // On the main page an open camera fragment closes first and the WebView is shown
                // again; otherwise the page receives the back event.
                Fragment foundFragment = getSupportFragmentManager().findFragmentByTag("Camera_Fragment");
                if (foundFragment != null && foundFragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction().remove(foundFragment).commit();
                    binding.localWebview.setVisibility(View.VISIBLE);
                } else {
                    JavaScriptDispatcher.getInstance().onBackPressed();
                    // back is handled in Webapp
                }
            } else {
                if (binding.localWebview.canGoBack()) {
                    binding.localWebview.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        } catch (UnsupportedBuildFlavorException e) {
            // ignore error
            e.printStackTrace();
        }
    }

    /**
     * Checks the download statuses for each download item marked for checking against Downloadmanager
     */
    public final void checkDownloadStatuses() {
        // Selects stored download records whose downloadStatus is pending, running or paused with
        // an $or selector, compares them with DownloadManager, writes changed states back and
        // reports each state to the callback named in the record.
        Map<String, Object> selector = new HashMap<>();

        Map<String, Object> dlPending = new HashMap<>();
        dlPending.put("downloadStatus", DownloadManager.STATUS_PENDING);

        Map<String, Object> dlRunning = new HashMap<>();
        dlRunning.put("downloadStatus", DownloadManager.STATUS_RUNNING);

        Map<String, Object> dlPaused = new HashMap<>();
        dlPaused.put("downloadStatus", DownloadManager.STATUS_PAUSED);

        List<Map<String, Object>> list = new ArrayList<>();
        list.add(dlPending);
        list.add(dlRunning);
        list.add(dlPaused);

        selector.put("$or", list);

        Map<String, Object> allPendingDownloads =
                DocumentStoreManager.getLocalDataStore().queryData(selector);

        if(allPendingDownloads != null && allPendingDownloads.size() > 0) {
            List<Map<String, Object>> pendingDownloads =
                    (List<Map<String, Object>>)allPendingDownloads.get("data");

            // check first if list is not null
            if(pendingDownloads != null && pendingDownloads.size() > 0) {

                Map<Long, Integer> downloadIdWithStatus = new HashMap<>();
                // Numbers come back from the store as Double, so ids and states are converted.
                // Example: 17.0 becomes download id 17.
                long[] dlIds = new long[pendingDownloads.size()];

                for(int i = 0; i < pendingDownloads.size(); i++) {
                    long downloadManagerId =
                            (long)((Double)pendingDownloads.get(i).get("downloadManagerId")).doubleValue();
                    int downloadStatus =
                            (int)((Double)pendingDownloads.get(i).get("downloadStatus")).doubleValue();

                    downloadIdWithStatus.put(downloadManagerId, downloadStatus);
                    dlIds[i] = downloadManagerId;
                }

                DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

                if(dm == null) {
                    return;
                }

                Map<Long, Integer> downloadItemsCheckedStatus = new HashMap<>();
                DownloadManager.Query query = new DownloadManager.Query();

                // One DownloadManager query covers every collected id; ids missing from the result
                // are absent from downloadItemsCheckedStatus.
                query.setFilterById(dlIds);
                Cursor cur = dm.query(query);
                while (cur.moveToNext()) {
                    int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    long id = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
                    downloadItemsCheckedStatus.put(id, status);
                }

                cur.close();

                // final check
                for (Map<String, Object> item : pendingDownloads) {
                    // Unboxing the stored state assumes each record carries downloadManagerId and
                    // downloadStatus, since both were read in the first loop.
                    long downloadManagerId = (long) ((Double) item.get("downloadManagerId")).doubleValue();
                    int downloadStatusPartly = downloadIdWithStatus.get(downloadManagerId);

                    int downloadStatus = -1;

                    if (downloadItemsCheckedStatus.get(downloadManagerId) != null) {
                        downloadStatus = downloadItemsCheckedStatus.get(downloadManagerId);
                    } else {
                        // download was removed
                        downloadStatus = -1;
                    }

                    boolean needsUpdate = false;

                    // download was removed from list by Android -> Mark as failed
                    if (downloadStatus == -1) {
                        // DownloadManager has no row for this id, so the record is marked failed
                        // with status -1.
                        needsUpdate = true;
                        item.put("downloadStatus", DownloadManager.STATUS_FAILED);
                        item.put("status", -1);
                    } else if (downloadStatus != downloadStatusPartly) {
                        // status has changed -> update
                        needsUpdate = true;
                        item.put("downloadStatus", downloadStatus);

                        // update id as finished
                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // A changed state to successful also marks the record finished with
                            // status 1; other changes only update downloadStatus.
                            item.put("status", 1);
                        }
                    }

                    if (needsUpdate) {
                        // Only changed records are written back, under their document id.
                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(item), (String) item.get("id"));
                    }

                    String callbackName = (String) item.get("callback");

                    // Records without a callback name are updated but not reported to the page.
                    if (StringUtils.isEmpty(callbackName)) {
                        continue;
                    }

                    // Active downloads start a progress task on the thread pool; successful and
                    // failed or removed ones are reported once per check.
                    switch (downloadStatus) {
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_RUNNING:
                            DownloadProgressTask task = new DownloadProgressTask(this.getApplicationContext(), (String) item.get("k"), callbackName);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadManagerId);

                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(callbackName, (String) item.get("k"));
                            break;
                        case -1:
                        case DownloadManager.STATUS_FAILED:
                            JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(callbackName, (String) item.get("k"));
                            break;
                    }
                }
            }

        }
    }

    /**
     * Loads the main URL and hides the sync overlay and icon; the local WebView stays hidden while
     * the camera fragment is visible.
     */
    private void showMainWebView() {

        loadMainUrl();
        binding.noInternetIcon.setVisibility(View.GONE);
        syncScreenView.setVisibility(View.GONE);
        syncProgressBar.setVisibility(View.GONE);

        Fragment foundFragment = getSupportFragmentManager().findFragmentByTag("Camera_Fragment");
        if (foundFragment != null && foundFragment.isVisible()) {
            binding.localWebview.setVisibility(View.GONE);
        } else {
            binding.localWebview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * start the main data sync
     */
    public final void startDataSync() {

        syncInProgress = true;

        binding.noInternetIcon.setVisibility(View.GONE);

        // hide WebView while syncing
        binding.localWebview.setVisibility(View.GONE);

        SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());

        // init runs again each time so the file and image stores read below belong to the current
        // manager state.
        DocumentStoreManager.init(getApplicationContext(), null);
        fileDataStore = DocumentStoreManager.getFileDataStoreWithoutCopy();
        imageDataStore = DocumentStoreManager.getImageDataStore();

        // Observers from an earlier call are removed first so one state change does not run
        // checkSyncState twice.
        removeSyncObservers();

        // Observed with this activity as lifecycle owner, so the callbacks stop when the lifecycle
        // ends.
        fileDataStore.getState().observe(this, this::onFileStoreStateChanged);
        imageDataStore.getState().observe(this, this::onImageStoreStateChanged);

        DocumentStoreManager.syncNow();

        // keep screen on during sync
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Drops the state observers on both stores; a store reference that is still null is skipped.
     */
    public void removeSyncObservers() {
        if (fileDataStore != null) {
            fileDataStore.getState().removeObservers(this);
        }

        if (imageDataStore != null) {
            imageDataStore.getState().removeObservers(this);
        }
    }

    /**
     * Store references bound in startDataSync; removeSyncObservers reads them to drop observers.
     */
    public SyncDocumentStore fileDataStore;
    public SyncDocumentStore imageDataStore;

    /**
     * methods for changing the state of sync stores
     */


    private void onImageStoreStateChanged(SyncDocumentStore.State state) {
        // The new state itself is not used: checkSyncState reads the pull replicator states of
        // both stores again.
        checkSyncState();
    }

    private void onFileStoreStateChanged(SyncDocumentStore.State state) {
        checkSyncState();
    }

    /**
     * starts sending the player position to the web view
     */
    public void sendPlayerPositionToWebView() {
        // Removing first keeps one poll chain; the first poll runs 100 ms later and then every 10
        // seconds.
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC);
        playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC, 100);
    }

    public void sendPlayerSleepTimerToWebView() {
        // Same pattern for the sleep timer: duplicates removed, first poll after 100 ms.
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);
        playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC, 100);
    }

    /**
     * checks the sync state of the sync data stores, sets the indicator to show a status and triggers a scheduled check for a new sync in a defined time
     */
    public final void checkSyncState() {
        Replicator.State fileStoreState = DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState();
        Replicator.State imgStoreState = DocumentStoreManager.getImageDataStore().getPullReplicatorState();

        if(fileStoreState == Replicator.State.COMPLETE && imgStoreState == Replicator.State.COMPLETE) {
            // Both stores are complete: observers are dropped and first_sync_status is stored, so
            // later starts skip the overlay.
            removeSyncObservers();
            SettingsHelper.set(this, "first_sync_status", true);

            // replication complete, hide overlay and show app again
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The main page loads and the overlay hides; the changed-store flags reset so
                    // onResume and networkAvailable stop treating the sync as required.
                    loadMainUrl();
                    binding.noInternetIcon.setVisibility(View.GONE);
                    syncScreenView.setVisibility(View.GONE);
                    syncProgressBar.setVisibility(View.GONE);
                    Fragment foundFragment = getSupportFragmentManager().findFragmentByTag("Camera_Fragment");

                    if (foundFragment != null && foundFragment.isVisible()) {
                        binding.localWebview.setVisibility(View.GONE);
                    } else {
                        binding.localWebview.setVisibility(View.VISIBLE);
                    }

                    fileStoreChanged = false;
                    imageStoreChanged = false;
                }
            });

            // recreate cached data store instance to include fresh data
            DocumentStoreManager.refreshFileStoreCopy(getApplicationContext());

            // The next periodic sync is scheduled 30 seconds later; syncRunnable then repeats
            // itself.
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 30000);

            syncInProgress = false;

            // reactivate sleep mode
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else if(fileStoreState == Replicator.State.ERROR || imgStoreState == Replicator.State.ERROR) {

            // After an error the sync restarts at once if a connection exists and it is still
            // required; otherwise the no-internet icon shows and the store manager is reset with a
            // retry via syncRunnable in 30 seconds.
            boolean connected = NetworkConnectionHelper.isConnected(this);
            boolean firstSyncDone = SettingsHelper.getBoolean(this, "first_sync_status", false);

            // retry the sync right away if it is still required
            if (connected && (!firstSyncDone || fileStoreChanged || imageStoreChanged)) {
                startDataSync();
                return;
            }

            binding.noInternetIcon.setVisibility(View.VISIBLE);
            binding.syncProgress.setVisibility(View.GONE);

            removeSyncObservers();

            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 30000);

            syncInProgress = false;

            // cleanup and reinit database and sync
            DocumentStoreManager.cancelSync();
            DocumentStoreManager.cleanUp();
            DocumentStoreManager.init(getApplicationContext(), null);
            DocumentStoreManager.nullifyFileStoreCopy();

            // reactivate sleep mode
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else if(fileStoreState == Replicator.State.STOPPED || imgStoreState == Replicator.State.STOPPED ||
                    fileStoreState == Replicator.State.STOPPING || imgStoreState == Replicator.State.STOPPING) {

            // A stopped or stopping replicator resets the store manager and retries in 30 seconds
            // without changing the overlay.
            removeSyncObservers();

            // cleanup and reinit database and sync
            DocumentStoreManager.cancelSync();
            DocumentStoreManager.cleanUp();
            DocumentStoreManager.init(getApplicationContext(), null);
            DocumentStoreManager.nullifyFileStoreCopy();

            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 30000);

            syncInProgress = false;

            // reactivate sleep mode
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * Registered in onResume and unregistered in onPause; for the finished download id it finds
     * the local_downloads record and stores success as status 1, while any other result, including
     * an id that DownloadManager no longer knows, is stored as failed with status -1.
     */
    public final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //check if the broadcast message is for our enqueued download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            Map<String, Object> selector = new HashMap<>();
            selector.put("typ", "local_downloads");

            selector.put("downloadManagerId", referenceId);

            Map<String, Object> queryResult = DocumentStoreManager.getLocalDataStore().queryData(selector);

            if(queryResult != null && queryResult.size() > 0) {
                List<Map<String, Object>> data = (List<Map<String, Object>>)queryResult.get("data");

                if(data != null && data.size() > 0) {
                    Map<String, Object> currentData = data.get(0);

                    int status = getDownloadStatus(context, referenceId);

                    if(status == DownloadManager.STATUS_SUCCESSFUL) {
                        currentData.put("downloadStatus", DownloadManager.STATUS_SUCCESSFUL);
                        currentData.put("status", 1);
                    } else {
                        currentData.put("downloadStatus", DownloadManager.STATUS_FAILED);
                        currentData.put("status", -1);
                    }

                    DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(currentData), (String) currentData.get("id"));
                }
            }
        }
    };

    /**
     * Returns the DownloadManager status column for one id, or -1 when there is no DownloadManager
     * or no row for the id; the cursor is closed on both paths.
     */
    public static int getDownloadStatus(Context context, long downloadId) {

        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        if(dm == null) {
            return -1;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = dm.query(query);

        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            cursor.close();

            return status;
        } else {
            cursor.close();
            return -1;
        }
    }

    /**
     * Returns the stored file path and the original URL for a successful download, or null. A
     * stored state other than success is checked again with DownloadManager, and a success found
     * there is written back to the record matched by k.
     */
    public Pair<String, String> getDownloadedFileUri(String downloadId) {
        Map<String, Object> selector = new HashMap<>();
        selector.put("typ", "local_downloads");
        selector.put("k", downloadId);

        Map<String, Object> queryResult = DocumentStoreManager.getLocalDataStore().queryData(selector);

        if(queryResult != null && queryResult.size() > 0) {
            List<Map<String, Object>> data = (List<Map<String, Object>>)queryResult.get("data");

            if(data != null && data.size() > 0) {

                Map<String, Object> currentData = data.get(0);
                int status = (int)((Double)currentData.get("downloadStatus")).doubleValue();

                if(status != DownloadManager.STATUS_SUCCESSFUL) {
                    long downloadManagerId = (long)((Double)currentData.get("downloadManagerId")).doubleValue();

                    // check status of download directly in manager again
                    status = getDownloadStatus(generalHandler.mContext, downloadManagerId);
                }

                if(status == DownloadManager.STATUS_SUCCESSFUL) {
                    currentData.put("downloadStatus", DownloadManager.STATUS_SUCCESSFUL);
                    currentData.put("status", 1);

                    DocumentStoreManager.getLocalDataStore().checkAndInsertData(JSONUtils.mapToJSON(currentData), "k", downloadId);

                    return new Pair<String, String>((String)currentData.get("filePath"), (String) currentData.get("url"));
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    public WebResourceResponse interceptRequest(String url, String requestBody) {

        if (webViewPaused.get()) {
            return null;
        }

        if (! StringUtils.startsWithIgnoreCase(url, "file:///")) {
            return null;
        }

        String encoding = "utf-8";

        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if(uri == null) {
            return null;
        }

        String[] paths = uri.getPath().split("/");

        boolean isBridge = false;

        for (String s : paths) {
            if (StringUtils.equalsIgnoreCase(s, "AppBridge")) {
                isBridge = true;
                break;
            }
        }

        if (isBridge) {
            Map<String, Object> subCommand = WebBridgeManager.getInstance().handleWebBridgeCommand(url, requestBody);
            String jsonCallResult = JSONUtils.mapToJSON(subCommand);

            return new WebResourceResponse("application/json", encoding, HttpStatus.SC_OK, HttpStatus.getStatusText(HttpStatus.SC_OK), Utils.getResponseHeaders(), Utils.getByteStream(jsonCallResult));

        }

        // The file extension selects the store; an empty extension or an unavailable store falls
        // back to the WebView's own loading.
        String docId = Utils.getDocIdFromAssetsUrl(url);
        String extension = Utils.getExtension(url);

        if (StringUtils.isEmpty(extension)) {
            return null;
        }

        if (! DocumentStoreManager.isAvailable()) {
            return null;
        }

        switch (extension) {
            case "js": {

                // js, html and css come from the file store by document id; an empty document
                // returns null so the WebView loads the URL itself.
                String document = DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId(docId);

                if(StringUtils.isNotEmpty(document)) {
                    return new WebResourceResponse("application/javascript", encoding, Utils.getByteStream(document));
                }

                break;
            }
            case "html": {

                String document = DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId(docId);

                if(StringUtils.isNotEmpty(document)) {
                    return new WebResourceResponse("text/html", encoding, Utils.getByteStream(document));
                }

                break;
            }
            case "css": {

                String document = DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId(docId);

                if(StringUtils.isNotEmpty(document)) {
                    return new WebResourceResponse("text/css", encoding, Utils.getByteStream(document));
                }

                break;
            }
            case "png":
            case "jpg":
            case "gif":
            case "svg":
            case "ttf":
            case "otf": {

                // Binary types are looked up by the full URL as an image store attachment; the
                // attachment supplies the MIME type and encoding.
                Attachment attachment = DocumentStoreManager.getImageDataStore().getAttachmentFromDoc(url);

                if (attachment == null) {
                    return null;
                }

                try {
                    return new WebResourceResponse(attachment.type, attachment.encoding.name(), attachment.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            }
        }

        return null;
    }

    /**
     * Enqueues one download with DownloadManager and stores its record. Both url and downloadID
     * are required, otherwise nothing happens. The name is the cleaned name or one made from the
     * URL, lowercased; for example talk.mp3 in folder f is saved as f/talk.mp3 in the app's
     * external Download directory.
     */
    public final void startDownload(Map<String, Object> args, Bundle downloadBundle) {

        String storage = downloadBundle.getString("storage", "internal");

        if(downloadBundle.containsKey("url") && downloadBundle.containsKey("downloadID")) {

            String downloadId = downloadBundle.getString("downloadID");
            String url = downloadBundle.getString("url");

            String downloadName = "";

            if(downloadBundle.containsKey("name")) {
                downloadName = FileUtils.createValidFileName(downloadBundle.getString("name"));
            }

            if(StringUtils.isEmpty(downloadName)) {
                downloadName = Utils.generateFileNameFromUrl(url);
            }

            downloadName = downloadName.toLowerCase();

            DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(downloadBundle.getString("url")));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            String folderName = Utils.getFolderNameForFile(downloadName);

            File filePath = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "/" + folderName + "/" + downloadName);

            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, folderName + "/" + downloadName);

            String targetPath = filePath.getAbsolutePath();

            if(downloadBundle.containsKey("title")) {
                request.setTitle(downloadBundle.getString("title"));
            }

            if(downloadBundle.containsKey("description")) {
                request.setDescription(downloadBundle.getString("description"));
            }

            String callback = downloadBundle.getString("callback", null);

            // The id stays 0 when no DownloadManager is available, and the record is stored with
            // that id.
            long queueItemId = 0;
            DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

            if(dm != null) {
                queueItemId = dm.enqueue(request);
            }

            // These fields make the args map the download record: k holds the web app's id,
            // downloadManagerId links it to DownloadManager, and status 0 with pending state marks
            // it as started.
            args.put("k", downloadId);
            args.put("filePath", targetPath);
            args.put("downloadManagerId", queueItemId);
            args.put("downloadStatus", DownloadManager.STATUS_PENDING);
            args.put("status", 0);

            // Without a custom id the record is upserted by k; a custom id is used as the document
            // id, so a new download with the same id overwrites the old record.
            if(StringUtils.isEmpty(Application.getResourceHelper().getCustomDownloadID(downloadId))) {

                DocumentStoreManager.getLocalDataStore().checkAndInsertData(
                    JSONUtils.docBodyMapToJSON(args), "k", downloadId);
            } else {
                // when using custom download id, the item will be overwritten when download id matches
                DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.docBodyMapToJSON(args),
                    Application.getResourceHelper().getCustomDownloadID(downloadId));
            }

            // start new progress update task
            if(StringUtils.isNotEmpty(callback)) {
                // A callback name starts a progress task on the thread pool that follows this
                // DownloadManager id.
                DownloadProgressTask task = new DownloadProgressTask(this.getApplicationContext(), downloadId, callback);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queueItemId);
            }
        }
    }

    /**
     * Turns each map entry of fileList into a download bundle and passes the entry itself as the
     * record, tagged typ local_downloads and mode manual. Entries without a String url or without
     * a downloadID are skipped inside startDownload, and storage defaults to internal.
     */
    public final void startDownloadList(Map<String, Object> args) {

        if(args.containsKey("fileList") && args.get("fileList") instanceof List<?>) {

            List<Map<String, Object>> fileList = (List<Map<String, Object>>)args.get("fileList");

            for(int i = 0; i < fileList.size(); i++) {

                if(fileList.get(i) instanceof Map<?, ?>) {
                    Map<String, Object> currentFile = (Map<String, Object>)fileList.get(i);
                    Bundle downloadBundle = new Bundle();

                    // this is a mandatory field
                    if(currentFile.containsKey("url") && currentFile.get("url") instanceof String) {
                        downloadBundle.putString("url", String.valueOf(currentFile.get("url")));
                    }

                    // all the rest is optional
                    if(currentFile.containsKey("name")) {
                        downloadBundle.putString("name", String.valueOf(currentFile.get("name")));
                    }

                    if(currentFile.containsKey("downloadID")) {
                        downloadBundle.putString("downloadID", (String)currentFile.get("downloadID"));
                    }

                    if(currentFile.containsKey("title")) {
                        downloadBundle.putString("title", (String)currentFile.get("title"));
                    }

                    if(currentFile.containsKey("description")) {
                        downloadBundle.putString("description", (String)currentFile.get("description"));
                    }

                    if(currentFile.containsKey("callback")) {
                        String callback = SubCommandInterface.convertToString(currentFile.get("callback"));
                        downloadBundle.putString("callback", callback);
                    }

                    if(currentFile.containsKey("storage")) {
                        String storage = SubCommandInterface.convertToString(currentFile.get("storage"));
                        downloadBundle.putString("storage", storage);
                    } else {
                        downloadBundle.putString("storage", "internal");
                    }

                    currentFile.put("typ", "local_downloads");
                    currentFile.put("mode", "manual");

                    startDownload(currentFile, downloadBundle);
                }
            }
        }
    }

    /**
     * The launch button loads the bundle's URL again in the in-app browser.
     */
    private void onLaunchClicked(Bundle bundle, View v) {
        binding.appBrowser.webAltWebview.loadUrl(bundle.getString("url"));
    }

    /**
     * Opens the URL with ACTION_VIEW only when some activity resolves it; otherwise the request is
     * dropped silently.
     */
    public final void openUrlExternally(Bundle bundle) {
        if(bundle.containsKey("url")) {
            String url = bundle.getString("url");
            if (StringUtils.isNotEmpty(url)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));

                if(browserIntent.resolveActivity(getPackageManager()) != null){
                    startActivity(browserIntent);
                }
            }
        }
    }

    private void onRefreshClicked(View v) { binding.appBrowser.webAltWebview.reload(); }

    /**
     * The WebView tag holds the callback name set by showAppBrowser; a non-empty tag tells the
     * page that the browser closed before it hides.
     */
    private void onCloseClicked(View v) {

        if(StringUtils.isNotEmpty(String.valueOf(binding.appBrowser.webAltWebview.getTag()))) {
            JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(String.valueOf(binding.appBrowser.webAltWebview.getTag()), "");
        }

        closeAppBrowser();
    }

    private void shareIt(View v) {
        if (StringUtils.isNotEmpty(shareUrl)) {
            ShareHelper.shareIt(MainActivity.this, new ShareHelper.ShareData("", shareUrl, null));
        }
    }

    private void onBackClicked(View v) { binding.appBrowser.webAltWebview.goBack(); }

    private void onForwardClicked(View v){
        binding.appBrowser.webAltWebview.goForward();
    }

    /**
     * Hides the no-internet icon and, when a required sync is not already running, resets the
     * store manager and starts it. It then reschedules the periodic sync 3 seconds out and reports
     * the connection type, with WiFi checked before mobile.
     */
    @Override
    public void networkAvailable() {

        binding.noInternetIcon.setVisibility(View.GONE);
        boolean firstSyncDone = SettingsHelper.getBoolean(this, "first_sync_status", false);

        if ((! syncInProgress) && (!firstSyncDone || fileStoreChanged || imageStoreChanged)) {
            syncScreenView.setVisibility(View.VISIBLE);
            syncProgressBar.setVisibility(View.VISIBLE);

            DocumentStoreManager.cancelSync();
            DocumentStoreManager.cleanUp();

            startDataSync();
        }

        // reschedule new sync task
        syncHandler.removeCallbacks(syncRunnable);
        syncHandler.postDelayed(syncRunnable, 3000);

        if(NetworkConnectionHelper.isConnectedViaWiFi(this) && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("wifi");
        } else if(NetworkConnectionHelper.isConnectedViaMobile(this) && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("cellular");
        } else if(JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("none");
        }
    }

    /**
     * Reports none only when no connection is left; if another network is still up, its type is
     * reported instead.
     */
    @Override
    public void networkUnavailable() {
        if(! NetworkConnectionHelper.isConnected(this)) {
            if(JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("none");
            }
        } else if(NetworkConnectionHelper.isConnectedViaWiFi(this) && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("wifi");
        } else if(NetworkConnectionHelper.isConnectedViaMobile(this) && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("cellular");
        }
    }

    /**
     * Re-enables JavaScript calls, registers receivers and listeners, syncs when connected, shows
     * the main page when no sync is required, resumes paused WebViews, handles the intent and
     * registers the settings observer.
     */
    @Override
    public void onResume() {

        super.onResume();

        // re-allow the execution of javascript calls
        JavaScriptDispatcher.getInstance().allowJSFuncCalls(true);

        // Cancels a pending pause so a quick pause and resume does not pause the WebViews
        // afterwards.
        pauseHandler.removeCallbacks(pauseWebViewRunnable);
        JavaScriptDispatcher.getInstance().dispatchOnAppResumeMessage();

        registerReceiver(Application.getConnectionHelper(),
            Application.getConnectionIntentFilter());
        NetworkConnectionHelper.addListener(this);

        // try reconnect cast listener if needed
        KonsoleCast.getInstance().setKonsoleCastListener(castListener);

        // The DaltaLix module is initialised on first use and then told the activity started;
        // onPause sends the matching stop.
        if (Application.getInstance() instanceof DaltaLixModuleInterface) {

            if (! ((DaltaLixModuleInterface) Application.getInstance()).isDaltaLixInitialized()) {
                ((DaltaLixModuleInterface) Application.getInstance()).initDaltaLixModule(this);
            }

            ((DaltaLixModuleInterface) Application.getInstance()).daltalixOnActivityStart();
        }

        boolean firstSyncDone = SettingsHelper.getBoolean(this, "first_sync_status", false);
        boolean connectionAvailable = NetworkConnectionHelper.isConnected(this);

        // Connected and idle, a sync starts on each resume; the overlay shows only when the sync
        // is required, so routine resumes sync in the background.
        if(connectionAvailable && !syncInProgress) {
            // show sync screen, if first sync was not completed
            // data was not synced or data was not found
            if (!firstSyncDone || fileStoreChanged || imageStoreChanged) {
                syncProgressBar.setVisibility(View.VISIBLE);
                syncScreenView.setVisibility(View.VISIBLE);
            }

            startDataSync();
        }

        // When no sync is required the main page shows at once; otherwise checkSyncState shows it
        // after the sync completes.
        if(firstSyncDone && ! fileStoreChanged && ! imageStoreChanged) {
            runOnUiThread(() -> {
                showMainWebView();
            });
        }

        // WebViews paused by pauseWebViewRunnable are resumed with their timers, and reloaded once
        // when onPause asked for it.
        if(webViewPaused.get()) {

            binding.localWebview.resumeTimers();
            binding.localWebview.onResume();

            binding.appBrowser.webAltWebview.resumeTimers();
            binding.appBrowser.webAltWebview.onResume();

            if(webViewReloadNeeded) {
                binding.localWebview.reload();
            }
            webViewReloadNeeded = false;
        }

        webViewPaused.set(false);

        // A running sync schedules its own follow-up in checkSyncState, so the 3 second periodic
        // start is set only while idle.
        if(!syncInProgress) {
            // reschedule new sync task
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 3000);
        }

        // Download completions are received only while resumed; the update-status message sent
        // below catches downloads that finished meanwhile.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Runs after the receivers are registered so a deep link or push payload reaches an
        // initialised dispatcher.
        handleIntent();

        // recheck pending downloads
        generalHandler.sendEmptyMessage(Constants.ACTION_DOWNLOAD_UPDATE_STATUS);

        activityPaused = false;

        // register system settings observer
        settingsObserver = new SystemSettingsObserver(this, new Handler());
        // A new observer is created on each resume; onPause unregisters it.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
    }

    /**
     * Handles the intent that started or resumed the activity: the open-player action opens the
     * fullscreen player once the WebView is ready, and the data URI is read as push payload, cast
     * session or deep link by scheme. The intent is cleared at the end so a later onResume does
     * not handle it again.
     */
    public final void handleIntent() {

        Intent intent = getIntent();

        if(intent != null && StringUtils.isNotEmpty(intent.getAction())
           && StringUtils.equals(intent.getAction(), "webview.open.player")) {

            binding.localWebview.post(new Runnable() {
                @Override
                public void run() {
                    JavaScriptDispatcher.getInstance().dispatchCustomJSCallback("javascript: openFullscreenPlayer()");
                }
            });
        }

        if(intent != null) {
            Uri data = intent.getData();

            if(data != null && data.getScheme() != null) {
                // The push app id scheme carries the notification payload in the extras, sent to
                // the page with the flag true.
                if(data.getScheme().equals(getString(R.string.breaking_push_app_id))) {
                    if (intent.getExtras() != null && intent.getExtras().keySet()
                            .contains("payload") && StringUtils
                            .isNotEmpty(intent.getExtras().getString("payload"))) {

                        JavaScriptDispatcher.getInstance()
                                .dispatchNotificationMessage(
                                        intent.getExtras().getString("payload"), true);
                    }
                } else if (StringUtils.equalsIgnoreCase(data.getScheme(), getString(R.string.cast_intent_scheme))
						&& data.getPath() != null) {

                    // For the cast scheme, a path containing the configured pattern starts a cast
                    // session; other paths and other schemes are sent to the page as deep links.
                    if (StringUtils.isNotEmpty(getString(R.string.cast_intent_path_pattern)) &&
                    		data.getPath().contains(getString(R.string.cast_intent_path_pattern))) {

                    	KonsoleCast.getInstance().startIntentSession(intent);

					} else {
						JavaScriptDispatcher.getInstance().dispatchDeeplinkReceived(data.toString());
					}

				} else{
                    JavaScriptDispatcher.getInstance().dispatchDeeplinkReceived(data.toString());
                }
            }
        }

        setIntent(null);
    }

    /**
     * Stops foreground sync and polling, unbinds the player service, hands sync to the background
     * alarm and unregisters push listeners.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Drops queued syncRunnable runs, so the periodic sync stops until onResume or a sync
        // result schedules it again.
        syncHandler.removeCallbacksAndMessages(null);

        removeSyncObservers();
        syncInProgress = false;

        if(playerServiceBound) {
            Player.getInstance().unBindService(this);
            playerServiceBound = false;
        }

        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC);
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);

        JavaScriptDispatcher.getInstance().removeHandlerMessages();
        DocumentStoreManager.cancelSync();

        // stopped: background sync may run from now on
        Application.getInstance().onMainActivityStopped();
        // Starts the alarm-based sync after the Application has been told that the main activity
        // stopped.
        SyncManager.getInstance().startSyncAlarmService(getApplicationContext());

        BreakingPush.getInstance().unregisterPushListener(pushListener);
        BreakingPush.getInstance().unregisterConfigurationChangeListener(configListener);
        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(), "fix:app:offfocus");
    }

    @Override
    public void onStart() {

        super.onStart();

        Application.getInstance().onMainActivityStarted();
        SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());
        DocumentStoreManager.init(getApplicationContext(), null);

        // automatically bind the playerService to this activity
        Player.getInstance().bindService(this);
        // onStop checks this flag before unbinding the service.
        playerServiceBound = true;

        BreakingPush.getInstance().onMainActivityStart();
        BreakingPush.getInstance().registerPushListener(pushListener);
        BreakingPush.getInstance().registerConfigurationChangeListener(configListener);

        // A pause still queued from before the stop is cancelled so a restarted activity does not
        // pause its WebViews.
        pauseHandler.removeCallbacks(pauseWebViewRunnable);

        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(), "fix:app:onfocus");
    }

    /**
     * Periodic sync: each run starts a replication and schedules the next run 32 seconds later;
     * the 3 and 30 second delays elsewhere set only the first run of a chain.
     */
    public final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            DocumentStoreManager.syncNow();
            // next sync in 32 seconds
            syncHandler.postDelayed(syncRunnable, 32 * 1000);
        }
    };

    /**
     * Opens the gallery for one image when the read permission is granted and a callback name is
     * present; without the permission the bundle waits in pendingBundle for
     * onRequestPermissionsResult.
     */
    public final void pickImage(Bundle bundle) {

        boolean permissionGranted =
            PermissionHelper.getInstance().askAndRequestPermission(this, MediaManager.REQUEST_CODE_SELECT_IMAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionGranted) {

            if (! bundle.containsKey("callback") || StringUtils.isEmpty(bundle.getString("callback"))) {
                return;
            }

            String callback = bundle.getString("callback");

            MediaManager.getInstance().openImageGallery(this, new MediaPickImageCallback(this, callback));
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * Shows the onboarding pager only when the first page is configured; both close controls hide
     * the whole onboarding view.
     */
    public final void showOnboarding() {

        if (
            Application.getResourceHelper().getOnBoardingPages().length > 0 &&
                Application.getResourceHelper().getOnBoardingPages()[0] != null) {

            binding.onboarding.onboardingPager.setVisibility(View.VISIBLE);
            binding.onboarding.getRoot().setVisibility(View.VISIBLE);
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets just the visible page reach the resumed
            // state; neighbouring pages stay started.
            binding.onboarding.onboardingPager.setAdapter(new OnboardingPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));

            // The tab indicator follows the pager, and the pager opens on the first page.
            binding.onboarding.tabLayout.setupWithViewPager(binding.onboarding.onboardingPager, true);
            binding.onboarding.onboardingPager.setCurrentItem(0);

            binding.onboarding.articleGalleryCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.onboarding.getRoot().setVisibility(View.GONE);
                }
            });

            binding.onboarding.articleGalleryCloseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.onboarding.getRoot().setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Same permission flow as pickImage, opening the video gallery with the callback name from the
     * bundle.
     */
    public final void pickVideo(Bundle bundle) {

        boolean permissionGranted =
            PermissionHelper.getInstance().askAndRequestPermission(this, MediaManager.REQUEST_CODE_SELECT_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionGranted) {
            if (! bundle.containsKey("callback") || StringUtils.isEmpty(bundle.getString("callback"))) {
                return;
            }

            String callback = bundle.getString("callback");
            MediaManager.getInstance().openVideoGallery(this, new MediaPickVideoCallback(this, callback));
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * Same permission flow as pickImage, opening the mixed media gallery.
     */
    public final void pickMedia(Bundle bundle) {

        boolean permissionGranted =
            PermissionHelper.getInstance().askAndRequestPermission(this, MediaManager.REQUEST_CODE_SELECT_MEDIA, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionGranted) {

            if (! bundle.containsKey("callback") || StringUtils.isEmpty(bundle.getString("callback"))) {
                return;
            }

            String callback = bundle.getString("callback");
            MediaManager.getInstance().openMediaGallery(this, new MediaPickMediaCallback(this, callback));
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * With camera permission and a callback key, hides the local WebView and places
     * CameraFragment, using the bundle's aspect ratio, in the camera container under the tag
     * Camera_Fragment on the back stack; onBackPressed and showMainWebView find it by that tag.
     */
    public final void openCamera(Bundle bundle) {

        boolean permissionGranted =
                PermissionHelper.getInstance().askAndRequestPermission(this, MediaManager.REQUEST_CODE_TAKE_PICTURE, Manifest.permission.CAMERA);

        if (permissionGranted) {

            if (! bundle.containsKey("callback")) {
                return;
            }

            String callback = bundle.getString("callback");
            boolean cameraPermissionGranted =
                    PermissionHelper.getInstance().askAndRequestPermission(this, MediaManager.REQUEST_CODE_TAKE_PICTURE, Manifest.permission.CAMERA);

            if (cameraPermissionGranted) {
                binding.localWebview.setVisibility(View.GONE);

                // The callback created here receives the picture through
                // closeCameraAndDeliverImage after cropping.
                takeImageCallback = new MediaTakeImageCameraXCallback(this, callback);

                FragmentManager fragmentManager;
                FragmentTransaction transaction;
                fragmentManager = getSupportFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.camera_fragment, CameraFragment.getInstance(bundle.getString("aspectRatio")), "Camera_Fragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * With camera permission and a callback key, records a video through MediaManager; without
     * permission the bundle waits for the permission result.
     */
    public final void recordVideo(Bundle bundle) {

        boolean permissionGranted =
            PermissionHelper.getInstance().askAndRequestPermission(this, MediaManager.REQUEST_CODE_RECORD_VIDEO, Manifest.permission.CAMERA);

        if (permissionGranted) {

            if (! bundle.containsKey("callback")) {
                return;
            }

            String callback = bundle.getString("callback");

            MediaManager.getInstance().takeVideo(this, new MediaRecordVideoCallback(this, callback));
        } else {
            pendingBundle = bundle;
        }
    }

    public final void finishActivity(Bundle bundle) {
        finish();
    }


    /**
     * Handles only the native view named onboarding; other names and an empty name do nothing.
     */
    public final void handleNativeView(Bundle bundle) {

        String action = "";

        if(bundle.containsKey("name")) {
            action = bundle.getString("name");
        }

        if(StringUtils.isNotEmpty(action)) {
            switch (action) {
                case "onboarding": {
                    showOnboarding();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Picks the dialog form from the bundle: btn gives one button, btn_positive gives positive,
     * negative and neutral buttons that share the same callback listener, and neither gives the
     * default dialog. Missing title or text stay empty.
     */
    public final void showSystemInfoDialog(Bundle dialogBundle) {

        String title = "";
        String text = "";
        AppBridgeOnClickListener defaultListener = null;

        if (dialogBundle.containsKey("title")) {
            title = dialogBundle.getString("title");
        }

        if (dialogBundle.containsKey("text")) {
            text = dialogBundle.getString("text");
        }

        if (dialogBundle.containsKey("callback")) {
            defaultListener = new AppBridgeOnClickListener(dialogBundle.getString("callback"));
        }

        if (dialogBundle.containsKey("btn")) {
            DialogHelper.showCustomSystemInfoDialog(this, title, text, dialogBundle.getString("btn"),
                defaultListener);
        } else if (dialogBundle.containsKey("btn_positive")) {
            DialogHelper.showCustomSystemInfoDialog(this, title, text,
                dialogBundle.getString("btn_positive"),
                defaultListener,
                dialogBundle.getString("btn_negative"),
                defaultListener, dialogBundle.getString("btn_neutral"), defaultListener);
        } else {
            DialogHelper.showDefaultSystemInfoDialog(this, title, text);
        }

    }

    /**
     * An image value shares the image with optional text after the read permission. Otherwise text
     * fills the URL first, then the title, else is appended to the title. Example: URL U, empty
     * title, text X gives title X with urlData "\nU"; empty URL with title T and text X gives
     * urlData "\nX".
     */
    public final void shareContent(Bundle bundle) {

        // first check if file is shared
        if(bundle.containsKey("image") && StringUtils.isNotEmpty(bundle.getString("image"))) {
            String imageUrl = bundle.getString("image");
            String text = "";

            if(bundle.containsKey("text") && StringUtils.isNotEmpty(bundle.getString("text"))) {
                text = bundle.getString("text");
            }

            ShareHelper.ShareData data = new ShareHelper.ShareData("", text, imageUrl);
            if (!StringUtils.isEmpty(data.imageUrl)) {
                shareWhenPermitted(data);
            }
        } else {
            String url = "";
            String title = "";

            if(bundle.containsKey("url")) {
                url = bundle.getString("url");
            }

            if(bundle.containsKey("title")) {
                title = bundle.getString("title");
            }

            if(bundle.containsKey("text")) {

                if(StringUtils.isEmpty(url)) {
                    url = bundle.getString("text");
                } else if(StringUtils.isEmpty(title)) {
                    title = bundle.getString("text");
                } else {
                    title += "\n\n" + bundle.getString("text");
                }
            }

            String urlData = url;

            if(StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(url)) {
                urlData = "\n" + url;
            }

            ShareHelper.shareIt(
                    this,
                    new ShareHelper.ShareData(title, urlData, null)
            );
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult to replay pendingShare.
     */
    private static final int PERMISSION_SHARE_WITH_IMAGE = 786;

    /**
     * Shares at once when the read permission is granted; otherwise the data waits in pendingShare
     * until the permission result.
     */
    public final void shareWhenPermitted(ShareHelper.ShareData data) {
        if (PermissionHelper.getInstance().askAndRequestPermission(this,
            PERMISSION_SHARE_WITH_IMAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)) {

            ShareHelper.shareIt(MainActivity.this, data);

        } else {
            pendingShare = data;
        }
    }

    /**
     * Shows the in-app browser overlay configured from the bundle: missing flags read as false and
     * hide their toolbar buttons. It then sets the WebView client, header, JavaScript interface
     * and close callback, clears cache and history and loads the URL.
     */
    public final void showAppBrowser(Bundle bundle) {

        // set defaultConfig features
        if(bundle.getBoolean("showNavi")) {
            binding.appBrowser.webAltBack.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltForward.setVisibility(View.VISIBLE);
        } else {
            binding.appBrowser.webAltBack.setVisibility(View.GONE);
            binding.appBrowser.webAltForward.setVisibility(View.GONE);
        }

        if(bundle.getBoolean("showRefresh")) {
            binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltRefresh.setSelected(true);
            binding.appBrowser.webAltRefresh.setOnClickListener((View v) -> { onRefreshClicked(v); });
        } else {
            binding.appBrowser.webAltRefresh.setVisibility(View.GONE);
        }

        // The launch button needs showHome and an openLinksExtern entry; its click reloads the
        // bundle's URL.
        if(bundle.getBoolean("showHome") && bundle.containsKey("openLinksExtern")) {
            binding.appBrowser.webAltLaunch.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltLaunch.setOnClickListener((View v) -> { onLaunchClicked(bundle, v); });
        } else {
            binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
        }

        if(bundle.getBoolean("showShare")) {
            binding.appBrowser.webAltShare.setVisibility(View.VISIBLE);
        } else {
            binding.appBrowser.webAltShare.setVisibility(View.GONE);
        }


        // With neither refresh nor home requested, the refresh button stays visible but unselected
        // and without a click handler, replacing the listener set in configureAppBrowserWebView,
        // and launch is hidden.
        if(! bundle.getBoolean("showRefresh") && ! bundle.getBoolean("showHome")) {
            binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltRefresh.setOnClickListener(null);
            binding.appBrowser.webAltRefresh.setSelected(false);
            binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
        }

        if(bundle.containsKey("openLinksExtern")) {
            // InAppWebViewClient receives the openLinksExtern value when the bundle has one, and
            // its no-argument form otherwise.
            binding.appBrowser.webAltWebview.setWebViewClient(new InAppWebViewClient(bundle.getBoolean("openLinksExtern")));
        } else {
            binding.appBrowser.webAltWebview.setWebViewClient(new InAppWebViewClient());
        }

        if(bundle.containsKey("title")) {
            binding.appBrowser.webAltHeaderText.setText(bundle.getString("title"));
        } else {
            binding.appBrowser.webAltHeaderText.setText(R.string.default_app_browser_title);
        }

        // The interface from an earlier opening is removed so a page cannot reach a previous
        // callback.
        binding.appBrowser.webAltWebview.removeJavascriptInterface("KonsoleWebview");

        if(bundle.containsKey("callback")) {
            binding.appBrowser.webAltWebview.addJavascriptInterface(
                new AppBrowserJSInterface(this,
                    bundle.getString("callback")), "KonsoleWebview");

            // The callback name is stored in the WebView tag; onCloseClicked reads it to notify
            // the page, and an empty tag means nobody is notified.
            binding.appBrowser.webAltWebview.setTag(bundle.getString("callback"));
        } else {
            binding.appBrowser.webAltWebview.setTag("");
        }


        // show loader while default html loads
        binding.appBrowser.getRoot().setVisibility(View.VISIBLE);

        // Kept for the share button, which shares this URL and not later pages.
        shareUrl = bundle.getString("url");

        // start loading of external url
        binding.appBrowser.webAltWebview.clearCache(true);
        // Cache and history are cleared before loading so back navigation starts with this page.
        binding.appBrowser.webAltWebview.clearHistory();
        binding.appBrowser.webAltWebview.loadUrl(bundle.getString("url"));
    }

    /**
     * Opens a URL in the in-app browser with the default toolbar flags from SystemCommands.
     */
    public void showDefaultInAppWebView(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("showNavi", SystemCommands.APP_BROWSER_DEFAULT_SHOW_NAVI);
        bundle.putBoolean("showRefresh", SystemCommands.APP_BROWSER_DEFAULT_SHOW_REFRESH);
        bundle.putBoolean("showHome", SystemCommands.APP_BROWSER_DEFAULT_SHOW_HOME);
        bundle.putBoolean("showShare", SystemCommands.APP_BROWSER_DEFAULT_SHOW_SHARE);
        bundle.putBoolean("openLinksExtern", SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);
        showAppBrowser(bundle);
    }

    /**
     * Hides the browser and loads about:blank before clearing cache and history; onBackPressed
     * checks for that blank entry. Running on the UI thread lets callers on other threads use it.
     */
    public void closeAppBrowser() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.appBrowser.getRoot().setVisibility(View.GONE);
                binding.appBrowser.webAltWebview.loadUrl("about:blank");
                binding.appBrowser.webAltWebview.clearCache(true);
                binding.appBrowser.webAltWebview.clearHistory();
            }
        });
    }

    /**
     * Loads the main URL unless it is already loaded, so onResume and sync completion do not
     * reload the page; UnsupportedBuildFlavorException leaves the WebView unchanged.
     */
    public final void loadMainUrl() {

        try {

            if(StringUtils.equals(binding.localWebview.getUrl(), Application.getResourceHelper().getMainURL())) {
                // return for not reloading
                return;
            }

            binding.localWebview.loadUrl(Application.getResourceHelper().getMainURL());
        } catch (UnsupportedBuildFlavorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the local WebView for the web app: JavaScript, DOM storage, zoom without controls,
     * wide viewport, transparent background and the AjaxWebViewClient that carries the requests.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void configureLocalWebView() {

        binding.localWebview.clearCache(true);
        binding.localWebview.clearHistory();

        binding.localWebview.getSettings().setJavaScriptEnabled(true);
        binding.localWebview.setBackgroundColor(Color.TRANSPARENT);

        // Renderer priority is set from API 26 (Android O), the first level with
        // setRendererPriorityPolicy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            binding.localWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        binding.localWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        binding.localWebview.getSettings().setSupportZoom(true);
        binding.localWebview.getSettings().setBuiltInZoomControls(true);
        binding.localWebview.getSettings().setDisplayZoomControls(false);
        binding.localWebview.getSettings().setUseWideViewPort(true);
        binding.localWebview.getSettings().setLoadWithOverviewMode(true);
        // Scale 1 with wide viewport and overview mode lets the page fit its own width to the
        // screen.
        binding.localWebview.setInitialScale(1);
        binding.localWebview.getSettings().setDomStorageEnabled(true);

        binding.localWebview.getSettings().setAppCacheEnabled(true);
        // With LOAD_NO_CACHE the WebView does not use its HTTP cache, so content comes from the
        // stores, the bridge or the network.
        binding.localWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        binding.localWebview.getSettings().setAllowFileAccess(true);
        // the page's bridge requests (file:///AppBridge/...) are file URLs; other origins stay
        // closed to its scripts
        binding.localWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        binding.localWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        binding.localWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        binding.localWebview.setWebChromeClient(new WebChromeClient());
        binding.localWebview.setWebViewClient(new AjaxWebViewClient(binding.localWebview));
        binding.localWebview.resumeTimers();

    }

    /**
     * Prepares the in-app browser WebView like the local one, but file URL access from file pages
     * is off and no WebViewClient is set until showAppBrowser; it also wires the toolbar buttons.
     */
    public final void configureAppBrowserWebView() {

        binding.appBrowser.webAltWebview.clearCache(true);
        binding.appBrowser.webAltWebview.clearHistory();

        binding.appBrowser.webAltWebview.getSettings().setJavaScriptEnabled(true);
        binding.appBrowser.webAltWebview.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            binding.appBrowser.webAltWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        binding.appBrowser.webAltWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        binding.appBrowser.webAltWebview.getSettings().setSupportZoom(true);
        binding.appBrowser.webAltWebview.getSettings().setBuiltInZoomControls(true);
        binding.appBrowser.webAltWebview.getSettings().setDisplayZoomControls(false);
        binding.appBrowser.webAltWebview.getSettings().setUseWideViewPort(true);
        binding.appBrowser.webAltWebview.getSettings().setLoadWithOverviewMode(true);
        binding.appBrowser.webAltWebview.setInitialScale(1);
        binding.appBrowser.webAltWebview.getSettings().setDomStorageEnabled(true);

        binding.appBrowser.webAltWebview.getSettings().setAllowFileAccess(true);
        binding.appBrowser.webAltWebview.getSettings().setAllowFileAccessFromFileURLs(false);
        binding.appBrowser.webAltWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        binding.appBrowser.webAltWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        binding.appBrowser.webAltWebview.setWebChromeClient(new WebChromeClient());

        binding.appBrowser.webAltWebview.resumeTimers();

        binding.appBrowser.webAltShare.setOnClickListener(v -> shareIt(v));
        binding.appBrowser.webAltClose.setOnClickListener(v -> onCloseClicked(v));
        binding.appBrowser.webAltBack.setOnClickListener(v -> onBackClicked(v));
        binding.appBrowser.webAltForward.setOnClickListener(v -> onForwardClicked(v));
        // This refresh listener is replaced or removed by showAppBrowser according to its flags.
        binding.appBrowser.webAltRefresh.setOnClickListener((View v) -> { onReloadClicked(v); });
    }

    private void onReloadClicked(View v) { binding.appBrowser.webAltWebview.reload(); }

    /**
     * Removes the root layout's children, then clears, pauses and destroys the local WebView;
     * onDestroy calls it before binding is set to null.
     */
    public final void destroyWebView() {
        rootLayout.removeAllViews();
        binding.localWebview.clearHistory();
        binding.localWebview.clearCache(true);
        binding.localWebview.onPause();
        binding.localWebview.removeAllViews();
        binding.localWebview.destroyDrawingCache();
        binding.localWebview.pauseTimers();
        binding.localWebview.destroy();
    }

    /**
     * With the read permission and a url key, uploads the last media file chosen in this session
     * to that URL with the bundle's params. params that are not a HashMap<String, String> become
     * an empty map, and without a chosen file nothing is sent.
     */
    public final void uploadMedia(Bundle bundle) {
        if(PermissionHelper.getInstance().askAndRequestPermission(this, MediaManager.REQUEST_CODE_UPLOAD_MEDIA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (! bundle.containsKey("url")) {
                return;
            }

            String apiUrl = bundle.getString("url");

            HashMap<String, String> params = null;
            if (bundle.containsKey("params")) {

                try {
                    params = (HashMap<String, String>) bundle.getSerializable("params");
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    params = new HashMap<>();
                }
            } else {
                params = new HashMap<>();
            }

            String filePath = SettingsHelper.getString(this, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, "");

            if (!StringUtils.isEmpty(filePath)) {
                String callbackUrl = bundle.containsKey("callback") ? bundle.getString("callback") : "";

                UploadRequest uploadRequest = new UploadRequest();

                uploadRequest.sendRequest(this, params, filePath, new MediaUploadListener(callbackUrl), null, apiUrl);
            }
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * Set when recording or recorded playback pauses the stream; the recorder methods below resume
     * the stream and clear it.
     */
    public boolean resumePlayerAfterRecord;

    /**
     * Starts recording to MediaManager's file after the record-audio permission; a playing or
     * buffering stream is paused first and marked for resuming. Without a file name nothing
     * happens.
     */
    public final void startAudioRecording(Bundle bundle) {
        if(PermissionHelper.getInstance().askAndRequestPermission(this, MediaManager.REQUEST_CODE_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO)) {
            String recordingFileName = MediaManager.getInstance().getAudioRecordingTestFileName(this);

            if (StringUtils.isNotEmpty(recordingFileName)) {

                if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                    Player.getInstance().pauseStream(false, false);
                    resumePlayerAfterRecord = true;
                }

                MediaManager.getInstance().startAudioRecording(
                    recordingFileName,
                    new AudioRecordListener() {
                        @Override
                        public void onRecorderStarted() {

                        }

                        @Override
                        public void onRecorderStopped(long fileSize) {

                        }

                        @Override
                        public void onPlayerStarted() {

                        }

                        @Override
                        public void onPlayerStopped() {

                        }
                    }
                );
            }
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * Stops an earlier recorded playback, pauses the stream if needed, and resumes it when the new
     * playback stops.
     */
    public final void playAudioRecording(Bundle bundle) {

        if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
            Player.getInstance().pauseStream(false, false);
            resumePlayerAfterRecord = true;
        }

        MediaManager.getInstance().stopAudioRecordedPlayback(null);

        MediaManager.getInstance().startAudioRecordedPlayback(new AudioRecordListener() {
            @Override
            public void onRecorderStarted() {

            }

            @Override
            public void onRecorderStopped(long fileSize) {

            }

            @Override
            public void onPlayerStarted() {

            }

            @Override
            public void onPlayerStopped() {

                if (resumePlayerAfterRecord) {
                    Player.getInstance().resumeStream(MainActivity.this);
                    resumePlayerAfterRecord = false;
                }
            }
        });
    }

    /**
     * Resumes the stream paused for recording, if there was one; the recorder itself is not
     * touched here.
     */
    public final void resumeAfterRecording(Bundle bundle) {
        if (resumePlayerAfterRecord) {
            Player.getInstance().resumeStream(MainActivity.this);
            resumePlayerAfterRecord = false;
        }
    }

    /**
     * Stops the recorded playback and resumes the paused stream once the player reports that it
     * stopped.
     */
    public final void stopAudioPlayback(Bundle bundle) {
        MediaManager.getInstance().stopAudioRecordedPlayback(new AudioRecordListener() {
            @Override
            public void onRecorderStarted() {

            }

            @Override
            public void onRecorderStopped(long fileSize) {

            }

            @Override
            public void onPlayerStarted() {

            }

            @Override
            public void onPlayerStopped() {
                if (resumePlayerAfterRecord) {
                    Player.getInstance().resumeStream(MainActivity.this);
                    resumePlayerAfterRecord = false;
                }
            }
        });
    }

    /**
     * The double-tap detector sees touches before the views do; a gesture it consumes is not
     * passed to the WebViews.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (doubleTapDetector.onTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (doubleTapDetector.onTouchEvent(event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Marks the activity paused, stops JavaScript delivery, drops queued commands, schedules the
     * WebView pause and unregisters receivers, the cast listener and the settings observer that
     * onResume registered.
     */
    @Override
    public void onPause() {

        super.onPause();
        activityPaused = true;
        JavaScriptDispatcher.getInstance().onWebViewPause();
        // Clearing every pending message also ends the position and sleep-timer polls; they
        // restart when the page requests them again.
        playerHandler.removeCallbacksAndMessages(null);
        generalHandler.removeCallbacksAndMessages(null);
        pauseHandler.removeCallbacks(pauseWebViewRunnable);

        // pause webView
        if (JavaScriptDispatcher.getInstance().isReady()) {
            // A ready dispatcher gets 2.4 seconds before the WebViews pause; otherwise they pause
            // at once and the next resume reloads the page.
            pauseHandler.postDelayed(pauseWebViewRunnable, 2400);
        } else {
            pauseHandler.post(pauseWebViewRunnable);
            webViewReloadNeeded = true;
        }

        unregisterReceiver(Application.getConnectionHelper());
        NetworkConnectionHelper.removeListener(this);
        unregisterReceiver(downloadCompleteReceiver);

        KonsoleCast.getInstance().removeKonsoleCastListener();

        if (Application.getInstance() instanceof DaltaLixModuleInterface) {

            if (! ((DaltaLixModuleInterface) Application.getInstance()).isDaltaLixInitialized()) {
                ((DaltaLixModuleInterface)Application.getInstance()).initDaltaLixModule(this);
            }

            ((DaltaLixModuleInterface)Application.getInstance()).daltalixOnActivityStop();
        }

        // remove system settings observer
        if (settingsObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }
    }

    /**
     * Closes the camera fragment, shows the local WebView again and gives a pending image URI to
     * the take-image callback or else the pick callback. Without a URI no callback is called, so a
     * cancelled crop only closes the camera.
     */
    public final void closeCameraAndDeliverImage() {
        setResult(Activity.RESULT_CANCELED, new Intent());

        if (getSupportFragmentManager().findFragmentById(R.id.camera_fragment) != null) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.camera_fragment)).commit();
        }

        binding.localWebview.setVisibility(View.VISIBLE);

        if (pendingImageUri != null) {
            // implement take image locally
            if(takeImageCallback != null) {
                takeImageCallback.imageChossen(pendingImageUri.toString());
                takeImageCallback = null;
            } else if(imagePickCallback != null) {
                imagePickCallback.imageChosen(pendingImageUri.toString());
                imagePickCallback = null;
            }

            pendingImageUri = null;
        }
    }

    /**
     * A null result closes the camera without an image; otherwise UCrop's output URI is passed on.
     */
    public final void handleCropResult(@Nullable Intent result) {
        if (result == null) {
            closeCameraAndDeliverImage();
            return;
        }

        final Uri resultUri = UCrop.getOutput(result);
        deliverCroppedImage(resultUri);
    }

    /**
     * Stores the cropped URI so closeCameraAndDeliverImage can deliver it while it closes the
     * camera.
     */
    public final void deliverCroppedImage(Uri resultUri) {
        pendingImageUri = resultUri;
        closeCameraAndDeliverImage();
    }
}
