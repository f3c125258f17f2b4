package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;

/**
 * No-op implementation, like QuantyooTrackingImpl: an app without Adex fetches no advertising id.
 */
public class AdexInterfaceImpl implements AdexInterface {
    @Override
    public void fetchAndroidAdvertisingId(Activity activity) {

    }
}
