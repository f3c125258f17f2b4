package de.pelrivo.webapp.library.media.helper;

/**
 * Told by AudioRecordHelper when recording and playback of the recording start and stop.
 */
public interface AudioRecordListener {

    void onRecorderStarted();

    /**
     * @param duration the length of the recording in milliseconds
     */
    void onRecorderStopped(long duration);

    void onPlayerStarted();

    void onPlayerStopped();
}
