/*
 * Supplies fallback behavior for QuantyooTracking: the config document ID is the fixed string
 * "baseCfg", and the login and logout hooks do nothing with the tracker or the context.
 */
package app.tracking.defaults;

import android.content.Context;

import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;

/**
 * Default values for {@link de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking}
 */
public final class QuantyooTrackingDefaults {

    public static String getQuantyooConfigDocId(QuantyooTracking quantyooTracking) {
        return "baseCfg";
    }

    public static void onQuantyooLogin(QuantyooTracking quantyooTracking, Context context) {
    }

    public static void onQuantyooLogout(QuantyooTracking quantyooTracking, Context context) {
    }
}
