package de.pelrivo.webapp.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.CallSuper;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.InitializationException;

import de.pelrivo.webapp.library.datasources.DatabaseConfig;
import de.pelrivo.webapp.library.datasources.KonsoleDatabaseConfig;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterface;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTrackingImpl;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.ResourceHelper;

/**
 * Process-wide base class. Subclasses supply the version info, the ResourceHelper, upload service
 * setup and first-start settings, and onCreate calls these in a fixed order.
 */
public abstract class Application extends android.app.Application {

    /**
     * Android keys channel settings by ID, so changing either ID creates a new channel instead of
     * updating the existing one.
     */
    public static final String SYNC_NOTIF_CHANNEL_ID = "10002";
    public static final String PUSH_STREAM_CHANNEL_ID = "10001";
    public static final String TAG = Application.class.getSimpleName();

    /**
     * Preference key for accessing the preferences if the app is started for the first time
     */
    public static final String PREF_KEY_FIRST_START = "pref_key_first_start";
    /**
     * All static fields below stay null until onCreate assigns them.
     */
    public static Application instance = null;
    public static IntentFilter connectionIntentFilter;
    public static NetworkConnectionHelper connectionHelper;
    public static ResourceHelper resourceHelper;
    public boolean mainActivityStarted = false;
    /**
     * DatabaseConfig instance, containing meta information about the database
     */
    public DatabaseConfig mDatabaseConfig;
    public AdexInterface mAdexInterface;
    public QuantyooTracking mQuantyooTracker;

    /**
     * The constructor runs before onCreate, so the database config and the trackers exist before
     * any static field is set.
     */
    protected Application() {
        super();
        mDatabaseConfig = new KonsoleDatabaseConfig();
        mQuantyooTracker = new QuantyooTrackingImpl();
        mAdexInterface = new AdexInterfaceImpl();
    }

    /**
     * Get the connection helper object for this application
     *
     * @return NetworkConnectionHelper instance
     */
    public static NetworkConnectionHelper getConnectionHelper() {
        return connectionHelper;
    }

    /**
     * Returns the intent filter for connection state changes
     *
     * @return IntentFilter
     */
    public static IntentFilter getConnectionIntentFilter() {
        return connectionIntentFilter;
    }

    /**
     * Returns the globally available instance of this application via singleton pattern
     *
     * @return Application
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * Get the effective ResourceHelper object for this application.
     * This instance is set in onCreate()
     *
     * @return ResourceHelper
     */
    public static ResourceHelper getResourceHelper() {
        return resourceHelper;
    }

    /**
     * Does nothing below API 26. Calling it again with the same IDs updates name and description
     * but keeps the importance the user already has.
     */
    public final void createNotificationChannels(Context context) {
        // Create the NotificationChannels, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(
                    PUSH_STREAM_CHANNEL_ID,
                    context.getString(R.string.stream_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(context.getString(R.string.stream_channel_description));
            // If the service lookup yields null, both channels are skipped silently.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationChannel = new NotificationChannel(
                    SYNC_NOTIF_CHANNEL_ID,
                    "Sync Service",
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(context.getString(R.string.sync_channel_description));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public AdexInterface getAdexInterface() {
        return mAdexInterface;
    }

    public abstract String getApplicationID();

    /**
     * Get the database configuration object
     *
     * @return DatabaseConfig
     */
    public DatabaseConfig getDatabaseConfig() {
        return mDatabaseConfig;
    }

    public QuantyooTracking getQuantyooTracker() {
        return mQuantyooTracker;
    }

    public abstract ResourceHelper getResourceHelperInternal();

    public abstract int getVersionCode();

    public abstract String getVersionName();

    public boolean isMainActivityStarted() {
        return mainActivityStarted;
    }

    /**
     * Is being called before any other objects of the main content are created.
     * Always call the super implementation.
     */
    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so everything that runs during the rest of onCreate can already reach
        // getInstance().
        instance = this;
        SyncManager.init(getApplicationContext());
        TimerManager.init(getApplicationContext());
        // Obtained only after SyncManager and TimerManager are initialised, so getResourceHelper()
        // returns null if either calls it during init.
        resourceHelper = getResourceHelperInternal();

        // Create notification channels
        createNotificationChannels(getApplicationContext());

        try {
            // A failed push initialisation is only printed, and startup continues without it.
            BreakingPush.getInstance().onApplicationCreate(getApplicationContext(), 0);
        } catch (InitializationException e) {
            e.printStackTrace();
        }
        // The connection filter and helper are still null while this hook runs, because they are
        // created below.
        initUploadService();
        connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectionHelper = new NetworkConnectionHelper();
        // Runs last, once every static helper is set.
        firstAppStartSettings();
    }

    public void onMainActivityStarted() {
        mainActivityStarted = true;
    }

    public void onMainActivityStopped() {
        mainActivityStarted = false;
    }

    /**
     * Applies the settings for the first app start.
     * Called at the end of onCreate().
     */
    public abstract void firstAppStartSettings();

    /**
     * Initializes the upload service
     */
    public abstract void initUploadService();

    /**
     * Please call the super call to the Application class when overwriting this method
     */
    @CallSuper
    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated environments, so instance normally stays set
        // for the life of the process.
        super.onTerminate();
        instance = null;
    }

}
