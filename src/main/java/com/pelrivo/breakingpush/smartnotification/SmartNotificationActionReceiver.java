package com.pelrivo.breakingpush.smartnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.breakingpush.utils.PushLog;

/**
 * Gets the clicks inside a notification's big view (action "EVENT.notificationId", extras "id"
 * and "action_data") and hands them to the shown notification.
 */
public class SmartNotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SmartNotification notification = SmartNotificationManager.getInstance(context).get(intent.getIntExtra("id", -1));
        if (action == null || action.indexOf('.') < 0 || notification == null) {
            PushLog.w(SmartNotificationManager.TAG, "No shown notification for action " + action);
            return;
        }
        NotificationEventInternal event = NotificationEventInternal.valueOf(action.substring(0, action.indexOf('.')));
        notification.performAction(event, intent.getStringExtra("action_data"));
    }
}
