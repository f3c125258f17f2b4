/*
 * Handles the sleep-timer alarm: it tells the web layer the timer elapsed with a value of 0,
 * clears the timer state, then pauses playback. When the player service is bound, it pauses
 * through Player. Otherwise it sends a media pause key to the player service, started in the
 * foreground, and stops the metadata and play-state updates.
 */
package de.pelrivo.webapp.library.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzModuleInterface;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class TimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Context ctx = context.getApplicationContext();
        // With the timer disabled nothing happens, and the stored timer state is left as it is.
        if (!TimerManager.getInstance().isTimerEnabled()) return;

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage("ELAPSED", 0L);
        }
        // Clears the stored time and sets "NO_TIMER" before pausing, so isSleepTimerActive reports
        // false from here on.
        TimerManager.getInstance().removeSleepTimer(ctx);

        // With the service bound, it pauses only when playback is running; a paused player is left
        // alone.
        if (Player.getInstance().isServiceBound()) {
            if (Player.getInstance().isPlaying()) Player.getInstance().pauseStream();
        } else {
            Intent serviceIntent = new Intent(ctx, ExoPlayerService.class);
            serviceIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
            // An ACTION_DOWN pause key in EXTRA_KEY_EVENT, sent with ACTION_MEDIA_BUTTON, is the
            // standard media-button intent that a media service acts on.
            KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
            serviceIntent.putExtra(Intent.EXTRA_KEY_EVENT, key);
            ContextCompat.startForegroundService(ctx, serviceIntent);
            Player.getInstance().stopMetaDataHandler();
            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(ctx);
            //!! Adswizz START
            if (Player.getInstance().isAdswizzEnabled() && Application.getInstance() instanceof AdswizzModuleInterface) {
                ((AdswizzModuleInterface) Application.getInstance()).adswizzOnPlayerStopped();
            }
            //!! Adswizz END
            MediaNotification.getInstance().updateForNotificationPlayStop(false);
        }
    }
}
