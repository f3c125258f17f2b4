/*
 * Manages a sleep timer that is gated by a manifest flag. It uses one exact wake-up alarm to
 * TimerReceiver and two stored settings: the trigger time, and a state string that is either
 * "ELAPSING" or "NO_TIMER". init and getInstance follow the same contract as in the sync manager.
 * Setting, checking and removing the timer all build a TimerReceiver intent with no action and
 * request code 0, so they refer to the same PendingIntent.
 */
package de.pelrivo.webapp.library.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import de.pelrivo.webapp.library.utils.SettingsHelper;

public class TimerManager {
    /**
     * Starts as false, so setSleepTimer and removeSleepTimer do nothing until init has read the
     * manifest.
     */
    public boolean timerEnabled = false;

    /**
     * Holds the trigger time in elapsed-realtime milliseconds, not wall-clock time.
     */
    public static final String SLEEP_TIMER_KEY = "player.sleep.time";
    public static final String SLEEP_TIMER_STATE = "player.sleep.timer.state";

    public static TimerManager instance = null;

    /**
     * Gives true only when this key in the manifest meta-data is boolean true; everything else,
     * including a failed package lookup, gives false.
     */
    public static boolean readTimerEnabledFromMetadata(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            final Bundle bundle = app.metaData;
            return bundle != null && bundle.getBoolean("com.pelrivo.library.PLAYER_TIMER_ENABLED", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static TimerManager getInstance() {
        if (instance == null) throw new UnsupportedOperationException("TimerManager is not initialized");
        return instance;
    }

    public static void init(Context context) {
        instance = new TimerManager();
        instance.timerEnabled = readTimerEnabledFromMetadata(context);
    }

    public long getTimerFromSharedPrefs(Context context) {
        return SettingsHelper.getLong(context, SLEEP_TIMER_KEY);
    }

    /**
     * Active here means only that a matching PendingIntent exists; the flag and the stored time
     * are not consulted. removeSleepTimer cancels the PendingIntent itself, which makes this
     * lookup return null afterwards.
     */
    public boolean isSleepTimerActive(Context context) {
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) return false;
        final Intent alarmIntent = new Intent(context, TimerReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    /**
     * After cancelling, it deletes the stored time and writes "NO_TIMER", even when no alarm
     * existed.
     */
    public void removeSleepTimer(Context context) {
        if (!timerEnabled) return;

        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) return;

        final Intent alarmIntent = new Intent(context, TimerReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmMgr.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        TimerManager.getInstance().removeTimerFromSharedPrefs(context);
        SettingsHelper.set(context, SLEEP_TIMER_STATE, "NO_TIMER");
    }

    public void removeTimerFromSharedPrefs(Context context) {
        SettingsHelper.delete(context, SLEEP_TIMER_KEY);
    }

    public void setSleepTimer(Context context, int seconds) {
        if (!timerEnabled) return;

        // Values of 60 seconds or less are ignored: no alarm is set and the stored state stays as
        // it was.
        if (seconds <= 60) return;
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) return;
        final Intent alarmIntent = new Intent(context, TimerReceiver.class);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent, so setting a new timer replaces
        // the old one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The 1000L keeps the product in long arithmetic, where int would overflow above 2,147,483
        // seconds; for example, 900 seconds at elapsedRealtime 5,000,000 gives 5,900,000.
        final long triggerTimeMs = SystemClock.elapsedRealtime() + 1000L * seconds;
        // Exact alarm on the elapsed-realtime clock; it wakes the device when it fires.
        alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeMs, pendingIntent);
        setTimerInSharePrefs(context, triggerTimeMs);
        SettingsHelper.set(context, SLEEP_TIMER_STATE, "ELAPSING");
    }

    public void setTimerInSharePrefs(Context context, long triggerTimeMs) {
        SettingsHelper.set(context, SLEEP_TIMER_KEY, triggerTimeMs);
    }
}
