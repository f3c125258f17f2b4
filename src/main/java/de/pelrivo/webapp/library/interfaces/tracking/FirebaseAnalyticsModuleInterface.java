/*
 * Declares the analytics calls: set up the instance from a Context, set do-not-track, report
 * stream start and stop by URL, and log named events whose parameter Bundle may be null.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

public interface FirebaseAnalyticsModuleInterface {
    void initFirebaseInstance(Context context);
    void setFirebaseDoNotTrack(Context context, boolean doNotTrack);
    void onStreamStart(String url);
    void onStreamStop(String url);
    void trackEvent(String name, @Nullable Bundle params);
}
