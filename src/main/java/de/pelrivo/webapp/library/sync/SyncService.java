/*
 * Runs one background pull sync of a file store and an image store as a foreground service, then
 * housekeeping and a podcast update check. onStartCommand queues an optional podcast id and shows
 * the sync notification. If the main activity is running, it handles the pending podcasts at once.
 * Otherwise, if no run is in progress and the network check passes, it resets both pull
 * replicators, observes their state LiveData and starts the sync. Each state change calls
 * updateSyncState, which ends the run on COMPLETE, ERROR, STOPPED or STOPPING, clearing
 * syncRunning and the observers. syncRunning and pendingPodcastIds exist only between onCreate and
 * onDestroy.
 */
package de.pelrivo.webapp.library.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import com.cloudant.sync.replication.Replicator;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SyncService extends LifecycleService {
    /**
     * The stores observed for the current run; assigned in onStartCommand and set to null in
     * onDestroy.
     */
    public SyncDocumentStore dataStore = null;
    public SyncDocumentStore imageStore = null;

    /**
     * True from syncNow until updateSyncState ends the run; a start command that arrives meanwhile
     * only adds its podcast id and returns.
     */
    public AtomicBoolean syncRunning = null;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Ids taken from start intents. runSyncTasks passes a copy on and then clears the list, so ids
     * that arrive during a sync are all checked together when it completes.
     */
    public List<String> pendingPodcastIds = null;

    /**
     * Returns false when there is no connectivity service, no active network, or a network that is
     * not connected or connecting. A connected network that is not mobile gives true. For mobile
     * it returns the negation of isAllowedNetworkType: for example LTE maps to false and gives
     * true, while EDGE maps to true and gives false.
     */
    public static boolean isNetworkAvailableForSync(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) return false;
        boolean isConnected = networkInfo.isConnectedOrConnecting();
        if (!isConnected) return false;
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            final int subType = networkInfo.getSubtype();
            return !isAllowedNetworkType(subType);
        }
        return true;
    }

    /**
     * Subtypes listed here return the value shown; any other subtype reaches default and returns
     * false. The position of default inside the switch does not change which case matches.
     */
    public static boolean isAllowedNetworkType(int subType) {
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return true;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return true;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return false;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return false;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return true;
            default:
                return false;
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return false;
            case TelephonyManager.NETWORK_TYPE_NR:
                return false;
        }
    }

    private void onDataStoreStateChanged(SyncDocumentStore.State state) {
        updateSyncState();
    }

    private void onImageStoreStateChanged(SyncDocumentStore.State state) {
        updateSyncState();
    }

    /**
     * With the checker disabled, it leaves the foreground and returns with no notification. A null
     * or empty list uses the checker overload that takes no ids.
     */
    public final void checkPodcastUpdates(List<String> podcastIds) {
        final PodcastUpdateChecker podcastUpdateChecker = Application.getResourceHelper().getAppPodcastUpdateChecker();
        if (!podcastUpdateChecker.isPodcastUpdateCheckerEnabled()) {
            stopForeground(true);
            return;
        }

        // Posted under the same id as the foreground notification, so its text replaces the sync
        // text.
        showPodcastCheckNotification(this);
        PodcastsManager.getInstance().updatePendingDownloadsStatusInLocalDB(this);
        if (podcastIds != null && podcastIds.size() > 0)
            podcastUpdateChecker.checkForPodcastUpdates(this, podcastIds);
        else
            podcastUpdateChecker.checkForPodcastUpdates(this);
    }

    /**
     * Reads the states from DocumentStoreManager rather than from the observed values. Any other
     * combination, such as one store still running, leaves the observers attached to wait for the
     * next change. COMPLETE needs both stores; ERROR is tested before STOPPED, so an ERROR on one
     * store and STOPPED on the other takes the ERROR branch.
     */
    public final void updateSyncState() {
        final Replicator.State fileState = DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState();
        final Replicator.State imgState = DocumentStoreManager.getImageDataStore().getPullReplicatorState();

        if (fileState == Replicator.State.COMPLETE && imgState == Replicator.State.COMPLETE) {
            // Observers are removed before the replicators are reset, so any state change caused
            // by the reset does not call back into this method.
            removeStateObservers();
            dataStore.resetPullReplicator();
            imageStore.resetPullReplicator();
            runSyncTasks();
            syncRunning.set(false);
        } else if (fileState == Replicator.State.ERROR || imgState == Replicator.State.ERROR) {
            removeStateObservers();
            // The stores are cancelled and cleaned up only when the main activity is not running;
            // otherwise they are left as they are.
            if (DocumentStoreManager.isAvailable() && !Application.getInstance().isMainActivityStarted()) {
                DocumentStoreManager.cancelSync();
                DocumentStoreManager.cleanUp();
            }
            syncRunning.set(false);
            stopForeground(true);
        } else if (fileState == Replicator.State.STOPPED || imgState == Replicator.State.STOPPED ||
                fileState == Replicator.State.STOPPING || imgState == Replicator.State.STOPPING) {
            removeStateObservers();
            if (DocumentStoreManager.isAvailable() && !Application.getInstance().isMainActivityStarted()) {
                DocumentStoreManager.cancelSync();
                DocumentStoreManager.cleanUp();
            }
            syncRunning.set(false);
            stopForeground(true);
        }
    }

    /**
     * Uses the one shared builder, so values set here carry over to later builds; the podcast
     * notification sets neither when nor showWhen, so it keeps the values from here.
     */
    public final Notification buildSyncNotification() {
        notificationBuilder.setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.sync_notification_title))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setCategory(Notification.CATEGORY_PROGRESS);
        return notificationBuilder.build();
    }

    public final Notification buildPodcastCheckNotification() {
        notificationBuilder.setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.podcast_check_notification_title))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_PROGRESS);
        return notificationBuilder.build();
    }

    /**
     * Steps in order: refresh the file store copy, delete old databases, prune expired play
     * states, then check podcasts. The check gets a copy, so clearing the list afterwards does not
     * change what it received.
     */
    public final void runSyncTasks() {
        DocumentStoreManager.refreshFileStoreCopy(getApplicationContext());
        Application.getInstance().getDatabaseConfig().deleteOldDatabases(getApplicationContext());
        PlayerSaveStateHelper.deleteExpiredPlayInfoStates(this, DocumentStoreManager.getLocalDataStore());
        checkPodcastUpdates(new ArrayList<>(pendingPodcastIds));
        pendingPodcastIds.clear();
        // the check has queued its downloads: the sync is done and leaves the foreground
        stopForeground(true);
    }

    /**
     * The null checks let this run before any run has assigned the stores, for example on the
     * first start command or in onDestroy.
     */
    public final void removeStateObservers() {
        if (dataStore != null) dataStore.getState().removeObservers(this);
        if (imageStore != null) imageStore.getState().removeObservers(this);
    }

    public final void showPodcastCheckNotification(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        final Notification notification = buildPodcastCheckNotification();
        // Integer.MAX_VALUE is the id passed to startForeground, so this updates the foreground
        // notification instead of adding a second one.
        notificationManager.notify(Integer.MAX_VALUE, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(@NotNull Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One builder on the sync channel serves both the sync notification and the podcast-check
        // notification.
        notificationBuilder = new NotificationCompat.Builder(this, Application.SYNC_NOTIF_CHANNEL_ID);
        pendingPodcastIds = new ArrayList<>();
        syncRunning = new AtomicBoolean(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeStateObservers();
        dataStore = null;
        imageStore = null;
        pendingPodcastIds.clear();
        pendingPodcastIds = null;
        syncRunning = null;
        notificationBuilder = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The super call lets LifecycleService move its lifecycle to started, which the LiveData
        // observers below depend on.
        super.onStartCommand(intent, flags, startId);

        // With START_STICKY the system may recreate the service and call this with a null intent;
        // this check ignores such calls.
        if (intent == null || !StringUtils.equalsIgnoreCase(intent.getAction(), SyncReceiver.SYNC_ACTION))
            return START_STICKY;

        String podcastId = intent.getStringExtra("podcastId");
        if (StringUtils.isNotEmpty(podcastId)) pendingPodcastIds.add(podcastId);
        intent.removeExtra("podcastId");
        intent.setAction(null);

        // Entered before the branches below. Each branch either leaves the foreground itself or,
        // for a sync started here, leaves it through updateSyncState or runSyncTasks.
        startForeground(Integer.MAX_VALUE, buildSyncNotification());
        // While the main activity is running, no sync is started here; any queued ids are checked
        // at once.
        if (Application.getInstance().isMainActivityStarted()) {
            removeStateObservers();
            if (pendingPodcastIds.size() > 0) {
                checkPodcastUpdates(new ArrayList<>(pendingPodcastIds));
            }
            pendingPodcastIds.clear();
            stopForeground(true);
            return START_STICKY;
        }
        // A run already in progress picks up the newly queued id when it completes.
        if (syncRunning.get()) return START_STICKY;

        // Detaches observers from the stores of any earlier run before the fields are replaced.
        removeStateObservers();
        DocumentStoreManager.init(getApplicationContext(), null);
        dataStore = DocumentStoreManager.getFileDataStoreWithoutCopy();
        imageStore = DocumentStoreManager.getImageDataStore();
        dataStore.resetPullReplicator();
        imageStore.resetPullReplicator();

        // Runs again on the newly obtained stores, so each of them ends up with exactly one
        // observer from this service.
        removeStateObservers();
        // The observers are tied to this service's lifecycle, so LiveData also drops them when the
        // service is destroyed.
        dataStore.getState().observe(this, state -> onDataStoreStateChanged(state));
        imageStore.getState().observe(this, state -> onImageStoreStateChanged(state));

        // Without a suitable network, syncRunning stays false, so the next start command tries
        // again.
        if (isNetworkAvailableForSync(this)) {
            DocumentStoreManager.syncNow();
            syncRunning.set(true);
        } else {
            removeStateObservers();
            syncRunning.set(false);
            stopForeground(true);
        }

        return START_STICKY;
    }
}
