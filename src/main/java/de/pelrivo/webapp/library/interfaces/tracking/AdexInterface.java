package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;

/**
 * Adex hook: fetches the Android advertising id for the given activity.
 */
public interface AdexInterface {
    void fetchAndroidAdvertisingId(Activity activity);
}
