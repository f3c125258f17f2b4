/*
 * Reads and writes a do-not-track preference through SettingsHelper and forwards changes to
 * whichever tracking modules the application implements. The reader maps the stored value to three
 * states, so "never set" stays distinct from a stored answer. The writer persists the flag first
 * and then pushes it to the AT Internet and Firebase modules.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;

public class AnalyticsHelper {
    private static final String SETTINGS_KEY_DO_NOT_TRACK = "do_not_track";

    /**
     * NOT_SET comes back only while the key is absent; a stored false maps to DO_TRACK.
     */
    public static TrackingState getGlobalDoNotTrack(Context context) {
        if (!SettingsHelper.contains(context, SETTINGS_KEY_DO_NOT_TRACK)) {
            return TrackingState.NOT_SET;
        } else {
            return SettingsHelper.getBoolean(context, SETTINGS_KEY_DO_NOT_TRACK)
                ? TrackingState.DO_NOT_TRACK : TrackingState.DO_TRACK;
        }
    }

    /**
     * The flag is saved through the application context, and the AT Internet module is initialized
     * first if it reports itself uninitialized, so it has been set up before it receives
     * setDoNotTrack.
     */
    public static void setDoNotTrack(boolean globalDoNotTrack, Application application, Context context) {
        SettingsHelper.set(application.getApplicationContext(), SETTINGS_KEY_DO_NOT_TRACK, globalDoNotTrack);
        if (application instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            ((ATInternetModuleInterface) Application.getInstance()).setDoNotTrack(context, globalDoNotTrack);
        }

        if(application instanceof FirebaseAnalyticsModuleInterface){
            ((FirebaseAnalyticsModuleInterface) application).setFirebaseDoNotTrack(context, globalDoNotTrack);
        }
    }

    public enum TrackingState {
        NOT_SET,
        DO_NOT_TRACK,
        DO_TRACK
    }
}
