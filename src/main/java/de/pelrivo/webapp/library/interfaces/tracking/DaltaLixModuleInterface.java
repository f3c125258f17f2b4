package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * DaltaLix (IOL) hooks the application offers: module init, activity start/stop, view events and
 * audio/video measurement.
 */
public interface DaltaLixModuleInterface {
    void initDaltaLixModule(Context context);
    boolean isDaltaLixInitialized();
    void daltalixOnActivityStart();
    void daltalixOnActivityStop();
    void daltalixTrackView(String category, String comment);
    void daltalixStartTrackAudio(String streamId, String plugin);
    void daltalixStartTrackVideo(String streamId, String plugin);
    void daltalixStopTrackAudio();
    void daltalixStopTrackVideo();
}
