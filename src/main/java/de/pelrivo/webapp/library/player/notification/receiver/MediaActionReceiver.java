/*
 * Handles two kinds of broadcast: media button key presses and a custom metadata-update action.
 * The base receiver handles each intent first; then a key-down of stop or pause, or of play,
 * updates the player's metadata handler, the saved-state updater, an optional ad module and the
 * notification. A metadata-update intent has its control extras read and removed, and the
 * remaining bundle goes to the player as metadata. While the player service is not bound, the same
 * intent also produces a play start, stop or complete event.
 */
package de.pelrivo.webapp.library.player.notification.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzModuleInterface;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;

import org.apache.commons.lang3.StringUtils;

public class MediaActionReceiver extends MediaButtonReceiver {
    public static final String TAG = "MediaActionReceiver";

    /**
     * Custom action whose extras carry playback flags and positions together with metadata
     * entries; the flags are stripped before the rest is passed on as metadata.
     */
    public static final String ACTION_UPDATE_METADATA = "com.pelrivo.mediaplayer.update.METADATA";




    /**
     * Both branches test the action separately, so an intent takes at most one path. Any exception
     * is caught and printed, and handling of that intent ends there.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // The base receiver runs before any custom handling; if it throws, the catch block
            // below skips everything else for this intent.
            super.onReceive(context, intent);


            if (intent == null)
                return;


            if (intent != null && StringUtils.equalsAny(intent.getAction(), Intent.ACTION_MEDIA_BUTTON, ACTION_UPDATE_METADATA)) {

                if(StringUtils.equals(intent.getAction(), Intent.ACTION_MEDIA_BUTTON)) {
                    if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {

                    } else {




                        // Media button intents with no key event attached are left to the base
                        // receiver only.
                        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                        // A press delivers a key-down and a key-up: only the key-down acts.
                        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                            return;
                        }


                        // Other key codes fall through with no side effect.
                        switch (keyEvent.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                                // Stop and pause share one path: periodic metadata and saved-state
                                // updates stop before the ad module and the notification are told.
                                Player.getInstance().stopMetaDataHandler();

                                PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());

                                // The ad callback needs both the player flag and an application
                                // that implements the ad interface; if either is missing it is
                                // skipped.
                                if(Player.getInstance().isAdswizzEnabled()) {
                                    if (Application.getInstance() instanceof AdswizzModuleInterface) {
                                        ((AdswizzModuleInterface) Application.getInstance()).adswizzOnPlayerStopped();
                                    }
                                }

                                // updateForNotificationPlayStop with false will re enable the NotificationPlay Button
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaNotification.getInstance().updateForNotificationPlayStop(false);
                                    }
                                });
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:


                                // On play, the notification is updated right away, while the stop
                                // path posts its update to a handler.
                                MediaNotification.getInstance().updateForNotificationPlayStop(true);


                                Player.getInstance().startMetaDataHandler();

                                // The saved-state updater is keyed by the urlHash of the current
                                // metadata. A null metadata object would throw here, and the catch
                                // would skip the ad callback below.
                                PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(context.getApplicationContext(), Player.getInstance().getMetaData().urlHash);

                                if(Player.getInstance().isAdswizzEnabled() && Application.getInstance() instanceof AdswizzModuleInterface) {


                                    String currentStreamURL = Player.getInstance().getCurrentStreamURL();
                                    // The ad module is told of a start only when a stream URL is
                                    // known; with an empty URL nothing is sent.
                                    if (StringUtils.isNotEmpty(currentStreamURL)) {
                                        ((AdswizzModuleInterface) Application.getInstance()).adswizzOnPlayerStarted(currentStreamURL);
                                    }

                                }
                                break;
                        }
                    }
                }

                if(StringUtils.equals(intent.getAction(), ACTION_UPDATE_METADATA)) {


                    Bundle extras = intent.getExtras();
                    // An intent with no extras at all does nothing on this path.
                    if(extras != null) {
                        // Absent extras fall back to defaults: -1 for position and length, false
                        // for most flags, and true for updateControls.
                        long playbackPos = intent.getLongExtra("playbackPos", -1);
                        long playbackLen = intent.getLongExtra("playbackLen", -1);
                        boolean isCompleted = intent.getBooleanExtra("isCompleted", false);

                        boolean isLive = intent.getBooleanExtra("isLive", false);
                        boolean canSeek = intent.getBooleanExtra("canSeek", false);

                        boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                        boolean hasPlaylist = intent.getBooleanExtra("hasPlaylist", false);

                        boolean updateControls = intent.getBooleanExtra("updateControls", true);
                        boolean mediaSessionActive = intent.getBooleanExtra("mediaSessionActive", false);
                        boolean dontUpdateProgressAndNotification = intent.getBooleanExtra("dontUpdateProgressAndNotification", false);

                        final String recentPlayedMediaItemId = intent.getStringExtra("recentPlayedMediaItemId");

                        // Control keys are removed so that the bundle handed to the player holds
                        // only metadata entries.
                        extras.remove("playbackPos");
                        extras.remove("playbackLen");
                        extras.remove("isCompleted");

                        extras.remove("isLive");
                        extras.remove("canSeek");
                        extras.remove("isPlaying");
                        extras.remove("hasPlaylist");
                        extras.remove("updateControls");
                        extras.remove("mediaSessionActive");
                        extras.remove("recentPlayedMediaItemId");


                        extras.remove("dontUpdateProgressAndNotification");


                        Player.getInstance().updatePlayerMetadataAndNotification(context.getApplicationContext(), extras, isPlaying, isLive, canSeek, hasPlaylist, updateControls, dontUpdateProgressAndNotification, recentPlayedMediaItemId);

                        // Play events are sent from here only while the service is not bound.
                        if(!Player.getInstance().isServiceBound()) {

                            // Example: isPlaying true and isCompleted false sends start. isPlaying
                            // false with updateControls true sends stop. isCompleted true sends
                            // complete whatever isPlaying is. isPlaying and updateControls both
                            // false, not completed, sends nothing.
                            if (isPlaying && !isCompleted) {

                                Player.getInstance().sendQuantyooPlayStartEvent(context.getApplicationContext(), playbackPos, playbackLen);
                            } else if (updateControls && !isCompleted){
                                Player.getInstance().sendQuantyooPlayStopEvent(context.getApplicationContext(), playbackPos, playbackLen);
                            } else if(isCompleted) {
                                Player.getInstance().sendQuantyooPlayCompleteEvent(context.getApplicationContext(), playbackPos, playbackLen);
                            }
                        }
                    }
                }


            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
