/*
 * BroadcastReceiver that classifies the active network as Wi-Fi (2), mobile (1) or not connected
 * (-1) and keeps the result in the static connectionState. It also notifies a static listener
 * list. onReceive refreshes the state and then notifies every listener, while checkState refreshes
 * it without notifying. The state starts at 0 (not determined), and for 0 notifyListener calls
 * neither callback. Because all fields are static, every receiver instance and caller shares the
 * same state and listeners.
 */
package de.pelrivo.webapp.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectionHelper extends BroadcastReceiver {

    public static final String className = NetworkConnectionHelper.class.getSimpleName();

    /**
     * notifyListener reads these codes only by sign: positive means available, negative means
     * unavailable, and zero means neither.
     */
    public static int CONNECTED_VIA_WIFI = 2;
    public static int CONNECTED_VIA_MOBILE = 1;

    public static int CONNECTION_NOT_DETERMINED = 0;
    public static int NOT_CONNECTED = -1;

    /**
     * Shared by all instances; addListener keeps each listener at most once.
     */
    public static List<NetworkStateReceiverListener> listeners = new ArrayList<>();
    public static int connectionState = CONNECTION_NOT_DETERMINED;

    public interface NetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }

    /**
     * An active network of another type, for example Ethernet, leaves result at NOT_CONNECTED
     * (-1), even though isConnected would return true for it. A null active network also gives -1.
     */
    public static int getConnectionType(Context context) {
        int result = NOT_CONNECTED;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = CONNECTED_VIA_WIFI;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = CONNECTED_VIA_MOBILE;
            }
        }
        return result;
    }

    /**
     * contains checks by equals, so adding an equal listener a second time leaves a single entry,
     * and that listener is notified once per broadcast.
     */
    public static void addListener(NetworkStateReceiverListener listener) {
        if (listeners.contains(listener)) {
            String method = listener.getClass().getSimpleName();
            String msg = "listener already added " + method;
        } else {
            listeners.add(listener);
        }
    }

    /**
     * With state 0, for example before the first broadcast or checkState call, neither callback
     * runs. Exceptions thrown by the listener are printed and swallowed, so notifyListeners still
     * reaches the listeners after it.
     */
    public static void notifyListener(final NetworkStateReceiverListener receiverListener) {
        if (receiverListener == null) {
            return;
        }

        if (connectionState > 0) {
            try {
                receiverListener.networkAvailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (connectionState < 0) {
            try {
                receiverListener.networkUnavailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the shared state without notifying anyone; a later notifyListener call uses the
     * refreshed value.
     */
    public static int checkState(Context context) {
        connectionState = getConnectionType(context);
        return connectionState;
    }

    /**
     * Unlike getConnectionType, this accepts any network type and also counts the connecting state
     * as connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static boolean isConnectedViaMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isConnectedViaWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifies listeners in the order they were added, using the current connectionState.
     */
    public final void notifyListeners() {
        for (NetworkStateReceiverListener listener : listeners) {
            notifyListener(listener);
        }
    }

    /**
     * An exception thrown by getConnectionType is swallowed here, which leaves connectionState
     * unchanged and notifies no one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            connectionState = getConnectionType(context);
            notifyListeners();
        } catch (Exception e) {
        }
    }
}
