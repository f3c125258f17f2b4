/*
 * Watches system content changes and, on each change, reads the music stream volume. When the
 * volume differs from the last value seen, it sends the relative volume to the web layer. While
 * the player is playing, it also reports the volume to the tracker. Callbacks run on the handler
 * given to the constructor. The URIs it watches are chosen by whoever registers it.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class SystemSettingsObserver extends ContentObserver {

    public AudioManager audioManager;
    public final Context context;
    /**
     * No real volume equals MIN_VALUE, so the first onChange always reports.
     */
    public int lastVolume = Integer.MIN_VALUE;

    public SystemSettingsObserver(final Context context, final Handler handler) {
        super(handler);
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes caused by this observer's own notifications are not delivered back to it.
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (audioManager != null) {
            final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (currentVolume != lastVolume) {
                lastVolume = currentVolume;

                // For example, 7 of a maximum of 15 gives about 0.4667. The tracker receives
                // "0.47", formatted with the default locale, so the decimal separator may be a
                // comma.
                double relativeVolume = (double)currentVolume / (double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                JavaScriptDispatcher.getInstance().dispatchStreamVolumeChanged(relativeVolume);

                if (Player.getInstance().isPlaying()) {
                    String messageIdentifier = Player.getInstance().getQuantyooStreamIdentifier();
                    Application.getInstance().getQuantyooTracker().fireStreamSettingEvent(this.context, messageIdentifier, String.format("%.2f", relativeVolume));
                }
            }
        }
    }
}
