package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.HashMap;

/**
 * AT Internet hooks the application offers: module init, screen views, audio/video measurement
 * and the do-not-track setting.
 */
public interface ATInternetModuleInterface {
    void initATInternetModule();
    boolean isATInternetInitialized();
    void atinternetTrackView(String strPageNbr, String strChapter1, String strChapter2, String strChapter3, HashMap<Integer, String> hmProperties);
    void atinternetStartTrackAudio(String streamId, Integer plugin);
    void atinternetStartTrackVideo(String streamId, Integer plugin);
    void atinternetStopTrackAudio();
    void atinternetStopTrackVideo();
    void setDoNotTrack(Context context, boolean doNotTrack);
    boolean getDoNotTrack(Context context);
}
