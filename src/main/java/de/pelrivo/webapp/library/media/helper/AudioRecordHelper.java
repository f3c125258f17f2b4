/*
 * Records microphone audio to a file and plays it back, keeping one state (None, Recording or
 * Playing) plus start times so callers can poll elapsed time. Registered listeners hear when
 * recording or playback starts and stops. The file path is a static field: the naming constructor
 * sets it for all instances, and deleteFile clears it. The recorder and player report back to this
 * object: a recorder error stops recording, and playback completion resets the state and notifies
 * listeners.
 */
package de.pelrivo.webapp.library.media.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AudioRecordHelper implements MediaPlayer.OnCompletionListener, MediaRecorder.OnErrorListener {

    public static final String TAG = AudioRecordHelper.class.getSimpleName();
    public static final String DateFormat = "yyyyMMdd_HHmmss";

    public enum AudioState {None, Recording, Playing}

    /**
     * Static, so the path set by one instance's constructor is what every instance records to,
     * plays and deletes; a null or empty value makes startRecording and startPlaying return early.
     */
    public static String fileName = null;
    /**
     * Only startRecording and stopRecording take this lock, so a stop from onError cannot
     * interleave with a caller's start or stop; the playing methods do not take it.
     */
    public final Object lock = new Object();
    public List<AudioRecordListener> listeners = new ArrayList<>();
    public MediaRecorder recorder = null;
    public MediaPlayer player = null;
    public AudioState state = AudioState.None;
    /**
     * -1 means not playing or not recording; getPlayingTime and getRecordingTime pass that
     * sentinel on.
     */
    public long playStartTime = -1;
    public long recordStartTime = -1;
    /**
     * Length in ms of the last finished recording; it stays -1 until stopRecording has run with an
     * active recorder.
     */
    public long duration = -1;


    public AudioRecordHelper(String fileName) {
        AudioRecordHelper.fileName = fileName;
    }

    public AudioRecordHelper() {
    }

    /**
     * Uses the public Music folder when external storage is mounted and the data directory
     * otherwise, then appends the subfolder and creates any missing levels.
     */
    public static File getStorageDirectory(final String subfolder) {
        File mediaStorageDir = null;
        final String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        } else {
            mediaStorageDir = Environment.getDataDirectory().getAbsoluteFile();
        }
        mediaStorageDir = new File(mediaStorageDir.getAbsolutePath() + "/" + subfolder);
        mediaStorageDir.mkdirs();
        return mediaStorageDir;
    }

    public static File createAudioFileName(final String subfolder, final String prefix) {
        String fileName;
        File mediaStorageDir = null;
        // Example: prefix "memo" gives a base of "memo_" plus the timestamp; createTempFile then
        // inserts a unique number before ".mpg4", so two calls in the same second still get
        // different files.
        final SimpleDateFormat timeStamp = new SimpleDateFormat(DateFormat);
        fileName = timeStamp.format(new Date());
        if (prefix != null && !prefix.isEmpty()) {
            fileName = prefix + "_" + fileName;
        }
        mediaStorageDir = getStorageDirectory(subfolder);
        File audioFile = null;
        if (mediaStorageDir != null) {
            try {
                audioFile = File.createTempFile(fileName, ".mpg4", mediaStorageDir);
            } catch (final Exception e) {
                // No file: null is returned.
            }
        }
        return audioFile;
    }

    /**
     * Truncates to whole seconds: 65400 ms gives "65 Sek" and 5000 ms gives "05 Sek"; any negative
     * value, such as the -1 sentinel, gives "00 Sek".
     */
    public static String getFormattedTime(long duration) {
        if (duration < 0) {
            return "00 Sek";
        }

        return String.format("%02d Sek",
                TimeUnit.MILLISECONDS.toSeconds(duration)
        );
    }

    public static String getTestAudioFileName(Context context) {
        String fileName = "";
        File storage = context.getExternalCacheDir();

        if (storage != null) {
            fileName = storage.getAbsolutePath() + "/audiorecordtest.3gp";
        }
        return fileName;
    }

    public void addListener(AudioRecordListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Used by onCompletion and stopPlaying. It does not touch the player object, so after playback
     * completes on its own, the finished player stays until the next startPlaying or stopPlaying.
     */
    public final void notifyPlayerStopped() {
        playStartTime = -1;
        state = AudioState.None;
        for (AudioRecordListener listener : listeners) {
            listener.onPlayerStopped();
        }
    }

    /**
     * Refuses while recording or playing so the file in use is not removed. Clearing fileName
     * after a successful delete makes later start calls return early.
     */
    public boolean deleteFile() {
        if (state == AudioState.None && StringUtils.isNotEmpty(fileName)) {
            File file = new File(fileName);
            boolean deleted = file.delete();
            if (deleted) {
                fileName = null;
            }
            return deleted;
        }
        return false;
    }

    public long getAudioDuration() {
        return duration;
    }

    public AudioState getAudioState() {
        return state;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Example: playback started at 10000 and the clock now reads 12500, so this returns 2500.
     */
    public long getPlayingTime() {
        if (playStartTime == -1) {
            return -1;
        }
        return System.currentTimeMillis() - playStartTime;
    }

    public long getRecordingTime() {
        if (recordStartTime == -1) {
            return -1;
        }
        return System.currentTimeMillis() - recordStartTime;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyPlayerStopped();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        stopRecording();
    }

    public void removeListener(AudioRecordListener listener) {
        listeners.remove(listener);
    }

    public void startPlaying() {
        if (StringUtils.isEmpty(fileName)) {
            return;
        }
        // A player left from an earlier start (still playing or completed) is released first.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(fileName);
            player.prepare();
        } catch (final IOException e) {
            // Nothing can play: the player is released and listeners hear that playback stopped.
            stopPlaying();
            return;
        }
        player.setOnCompletionListener(this);
        player.start();
        // The start time and state are set only after start succeeds, so a failed prepare never
        // reports Playing.
        playStartTime = System.currentTimeMillis();
        state = AudioState.Playing;
        for (AudioRecordListener listener : listeners) {
            listener.onPlayerStarted();
        }
    }

    public void startRecording() {
        synchronized (lock) {
            if (StringUtils.isEmpty(fileName)) {
                return;
            }

            recorder = new MediaRecorder();
            recorder.setOnErrorListener(this);
            // MediaRecorder needs the source, then the output format, then the encoder, in this
            // order, and the output file before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(fileName);

            try {
                // If prepare or start throws IOException, state stays None and no listener is
                // called; the recorder is released, so a later stop finds nothing to stop.
                recorder.prepare();
                recorder.start();
                recordStartTime = System.currentTimeMillis();
                state = AudioState.Recording;
                for (AudioRecordListener listener : listeners) {
                    listener.onRecorderStarted();
                }
            } catch (final IOException e) {
                recorder.release();
                recorder = null;
            }
        }
    }

    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
            notifyPlayerStopped();
        }
    }

    public long stopRecording() {
        synchronized (lock) {
            // This local shadows the field. It stays 0 when no recorder is active, so stopping
            // without a recording returns 0 and notifies no one.
            long duration = 0;
            if (recorder != null) {
                try {
                    // stop throws when no valid audio was captured, for example right after start.
                    // The exception is only logged, and the recorder is still released and
                    // listeners are told.
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long now = System.currentTimeMillis();
                recorder.release();
                recorder = null;
                state = AudioState.None;
                // Example: recordStartTime 10000 and now 14250 give 4250 ms, which is stored for
                // getAudioDuration and passed to each listener.
                duration = (now - recordStartTime);
                this.duration = duration;
                recordStartTime = -1;
                for (AudioRecordListener listener : listeners) {
                    listener.onRecorderStopped(duration);
                }
            }
            return duration;
        }
    }

}
