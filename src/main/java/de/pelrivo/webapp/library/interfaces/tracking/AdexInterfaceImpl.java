package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Reads the advertising id through Google's ads-identifier client off the main thread and sends it
 * to the web app. Where no id can be had (no Play services, an error), nothing is sent.
 */
public class AdexInterfaceImpl implements AdexInterface {

    @Override
    public void fetchAndroidAdvertisingId(Activity activity) {
        new Thread(() -> {
            String advId;
            try {
                advId = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext()).getId();
            } catch (Exception e) {
                return;
            }
            if (advId != null) {
                activity.runOnUiThread(() -> {
                    if (JavaScriptDispatcher.getInstance() != null) {
                        JavaScriptDispatcher.getInstance().dispatchSendAdvertisingIdOnAppStart(advId);
                    }
                });
            }
        }).start();
    }
}
