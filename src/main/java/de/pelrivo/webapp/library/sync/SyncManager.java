/*
 * Keeps a process-wide flag that gates background sync and uses it to start, schedule or cancel
 * sync work. init must run before getInstance, which otherwise throws. Calling init again replaces
 * the earlier instance and reads the flag again. The scheduling and cancelling code each build a
 * broadcast PendingIntent for SyncReceiver with SYNC_ACTION and request code 0, so the system
 * treats them as the same PendingIntent. While the flag is false, the start methods return without
 * doing anything.
 */
package de.pelrivo.webapp.library.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import de.pelrivo.webapp.library.Application;

public class SyncManager {
    /**
     * Starts as false, so until init has read the manifest the start methods do nothing.
     */
    public boolean syncEnabled = false;

    public static SyncManager instance = null;

    /**
     * Returns true only if the app's manifest meta-data holds this key as boolean true. Missing
     * meta-data, a missing key, or a failed lookup of the app's own package all give false.
     */
    public static boolean readSyncEnabledFromMetadata(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            final Bundle bundle = app.metaData;
            return bundle != null && bundle.getBoolean("com.pelrivo.library.BACKGROUND_SYNC_ENABLED", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static SyncManager getInstance() {
        if (instance == null) throw new UnsupportedOperationException("SyncManager is not initialized");
        return instance;
    }

    /**
     * Must be called before getInstance. A second call discards the earlier instance.
     */
    public static void init(Context context) {
        instance = new SyncManager();
        instance.syncEnabled = readSyncEnabledFromMetadata(context);
    }

    /**
     * Runs even when sync is disabled, so an alarm set earlier can still be removed.
     */
    public void cancelSyncAlarmService(Context context) {
        //Cancel Sync Operation
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intentSync = new Intent(context, SyncReceiver.class);
        intentSync.setAction(SyncReceiver.SYNC_ACTION);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so no new one is
        // created just to be cancelled, and nothing is cancelled.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentSync, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null && alarmMgr != null) alarmMgr.cancel(pendingIntent);
    }

    public boolean isSyncServiceEnabled() {
        return syncEnabled;
    }

    /**
     * Starts SyncService as an ordinary service with SYNC_ACTION; SyncService.onStartCommand
     * ignores any intent without that action.
     */
    public void startService(Context context) {
        if (!syncEnabled) return;
        final Intent intentSyncService = new Intent(context, SyncService.class);
        intentSyncService.setAction(SyncReceiver.SYNC_ACTION);
        context.startService(intentSyncService);
    }

    /**
     * startInMillis is on the elapsed-realtime clock, which counts time since boot including
     * sleep, not wall-clock time; the WAKEUP type wakes the device when the alarm fires.
     */
    public void startSyncAlarmService(Context context, long startInMillis, long repeatAfterMillis) {
        if (!syncEnabled) return;
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) return;
        final Intent intentSync = new Intent(context, SyncReceiver.class);
        intentSync.setAction(SyncReceiver.SYNC_ACTION);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so calling this again replaces the
        // existing schedule instead of adding a second alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentSync, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startInMillis, repeatAfterMillis, pendingIntent);
    }


    public void startSyncAlarmService(Context context) {
        if (!syncEnabled) return;
        long interval = Application.getResourceHelper().getBGSyncInterval();
        // The first run comes one full interval after now; for example, with an interval of
        // 3,600,000 and elapsedRealtime 10,000, it fires at 3,610,000 and then every 3,600,000 ms.
        long firstExec = SystemClock.elapsedRealtime() + interval;
        startSyncAlarmService(context, firstExec, interval);
    }
}
