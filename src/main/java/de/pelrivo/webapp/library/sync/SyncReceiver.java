/*
 * Receives the scheduled sync broadcast and starts SyncService in the foreground with SYNC_ACTION,
 * unless sync is disabled or the main activity is running.
 */
package de.pelrivo.webapp.library.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import de.pelrivo.webapp.library.Application;

import org.apache.commons.lang3.StringUtils;

public class SyncReceiver extends BroadcastReceiver {
    public static final String SYNC_ACTION = "com.pelrivo.db.sync";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // The action is compared without regard to case, and a null action simply does not match.
        if (StringUtils.equalsAnyIgnoreCase(SYNC_ACTION, intent.getAction())) {
            if (SyncManager.getInstance() != null && !SyncManager.getInstance().isSyncServiceEnabled()) {
                return;
            }
            Intent service = new Intent(context, SyncService.class);
            service.setAction(SYNC_ACTION);
            // While the main activity is running, the broadcast is dropped here and no service is
            // started.
            if (!Application.getInstance().isMainActivityStarted()) {
                ContextCompat.startForegroundService(context.getApplicationContext(), service);
            }
        }
    }
}
