/*
 * Plays alert sounds through one shared MediaPlayer; init must be called once before play, which
 * otherwise returns without sound.
 */
package com.pelrivo.breakingpush.mediaplayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.pelrivo.breakingpush.utils.PushLog;

/**
 * Plays a push's alert sound: a raw resource named by the push's "sound", else the device's
 * notification sound.
 */
public class NotificationPlayerNew {
    private static final String TAG = NotificationPlayerNew.class.getSimpleName();
    private static NotificationPlayerNew instance;
    private Context context;
    private MediaPlayer player;

    public static synchronized NotificationPlayerNew getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationPlayerNew();
        }
        return instance;
    }

    /** Prepares the player for notification sounds; once is enough. */
    public synchronized void init(Context context) {
        // Later calls keep the first context and player.
        if (player == null) {
            this.context = context.getApplicationContext();
            player = new MediaPlayer();
            // Playback starts only once asynchronous preparation has finished.
            player.setOnPreparedListener(MediaPlayer::start);
        }
    }

    public synchronized void play(String sound) {
        if (player == null) {
            return;
        }
        // getIdentifier returns 0 when no raw resource has that name, so an unknown name, for
        // example "ding" without res/raw/ding, plays the default notification sound.
        int raw = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        Uri uri = raw > 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + raw)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {
            // reset stops any sound still playing and returns the player to its idle state, so the
            // one player can take a new source each time.
            player.reset();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (Exception e) {
            PushLog.e(TAG, "Could not play sound " + sound + ": " + e.getMessage());
        }
    }
}
