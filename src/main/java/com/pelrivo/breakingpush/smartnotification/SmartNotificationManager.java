package com.pelrivo.breakingpush.smartnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelrivo.breakingpush.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Posts smart notifications and keeps the shown ones, so that their click actions
 * (SmartNotificationActionReceiver) find them by id.
 */
public class SmartNotificationManager {
    public static final String TAG = SmartNotificationManager.class.getSimpleName();
    public static final String DEFAULT_CHANNEL_ID = "breaking_push";
    private static SmartNotificationManager instance;
    private final Map<Integer, SmartNotification> shown = new ConcurrentHashMap<>();

    public static synchronized SmartNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmartNotificationManager();
        }
        return instance;
    }

    public void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                    context.getString(R.string.breaking_push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Posts the notification, or posts it again with its big view's current state: it shows at once
     * with the placeholder (or no image), and each image task posts it again when it finishes.
     */
    public void notify(Context context, SmartNotification notification) {
        shown.put(notification.notificationId, notification);
        RemoteViews bigView = notification.getBigView();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification.channelId)
                .setSmallIcon(R.drawable.push_notification_icon)
                .setContentTitle(notification.title)
                .setContentText(notification.message)
                .setAutoCancel(true)
                .setContentIntent(notification.getOpenPendingIntent());
        if (bigView != null) {
            builder.setCustomBigContentView(bigView);
        }
        NotificationManagerCompat.from(context).notify(notification.notificationId, builder.build());
    }

    SmartNotification get(int id) {
        return shown.get(id);
    }

    public void cancel(Context context, int id) {
        shown.remove(id);
        NotificationManagerCompat.from(context).cancel(id);
    }
}
