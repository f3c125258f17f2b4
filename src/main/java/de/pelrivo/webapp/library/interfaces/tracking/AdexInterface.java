package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;

/**
 * Hands the device's advertising id to the web app.
 */
public interface AdexInterface {

    void fetchAndroidAdvertisingId(Activity activity);
}
