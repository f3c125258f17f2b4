/*
 * Maps the connected network to a NetworkType whose toJson gives its lowercase name.
 */
package daltalix.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * The type of the active network, read from the context the session was started with.
 */
public final class ActiveNetwork {
    /**
     * Must be set before getType; while null, getType answers UNKNOWN.
     */
    public static Context context;

    public enum NetworkType {
        NONE, UNKNOWN, WIFI, MOBILE, ETHERNET;

        public String toJson() {
            // Locale.US keeps the lowercasing fixed, so WIFI always gives "wifi" even under a
            // Turkish locale.
            return name().toLowerCase(Locale.US);
        }
    }

    public static NetworkType getType() {
        if (context == null) {
            return NetworkType.UNKNOWN;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network, or one not connected, gives NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            // Any other type, such as a VPN or Bluetooth link, gives UNKNOWN.
            default:
                return NetworkType.UNKNOWN;
        }
    }
}
