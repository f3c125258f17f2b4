/*
 * Base of the image and collage notifications: the constructor reads the push data map into
 * fields, each notification gets the next id from a process-wide counter, and
 * SmartNotificationManager posts it with the subclass's big view. Images load on AsyncTask threads
 * through Picasso, and each finished task posts the notification again while its big view still
 * exists. Clicks in the big view come back through performAction, which hides the details or opens
 * the app.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static com.pelrivo.breakingpush.smartnotification.NotificationConstants.*;

/**
 * A notification built from a push data map. Subclasses build the big view; the small view is the
 * title and message. Opening it starts the app through the push scheme with the push's payload.
 */
public abstract class SmartNotification {
    /**
     * Ids start at 1 and each new notification takes the next, within one process.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Random RANDOM = new Random();

    protected Context context;
    /**
     * Set by subclasses and cleared by HIDE_DETAILS; image tasks repost only while it is non-null.
     */
    protected RemoteViews mBigView;
    protected boolean showDetails;
    protected boolean toggleDetails;
    protected boolean showTime;
    protected boolean showImageButton;
    protected String customBigViewLayout;
    protected String iconURL;
    protected String title;
    protected String message;
    protected String time;
    protected String imageButtonResource;
    protected String imageButtonData;
    protected String channelId;
    protected String reference;
    protected String payload;
    protected int serverId;
    /** the id the notification is posted under */
    protected int notificationId;
    private int runningTasks;

    public SmartNotification(Context context, int serverId, Map<String, String> data) {
        this.context = context.getApplicationContext();
        this.serverId = serverId;
        this.notificationId = NEXT_ID.incrementAndGet();
        // Details default to shown; the other flags default to off.
        this.showDetails = flag(data.get(DATA_KEY_SHOW_DETAILS), true);
        this.toggleDetails = flag(data.get(DATA_KEY_TOGGLE_DETAILS), false);
        this.showTime = flag(data.get(DATA_KEY_SHOW_TIME), false);
        this.showImageButton = flag(data.get(DATA_KEY_SHOW_IMAGE_BUTTON), false);
        this.customBigViewLayout = data.get(DATA_KEY_CUSTOM_BIG_VIEW_LAYOUT);
        this.iconURL = data.get(DATA_KEY_ICON);
        this.title = data.get(DATA_KEY_TITLE);
        this.message = data.get(DATA_KEY_MESSAGE);
        // The time the notification was built, in the device locale's short form, such as 14:05 or
        // 2:05 PM.
        this.time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        this.imageButtonResource = data.get(DATA_KEY_IMAGE_BUTTON_RESOURCE);
        this.imageButtonData = data.get(DATA_KEY_IMAGE_BUTTON_DATA);
        // Pushes without a channel use the channel onApplicationCreate creates.
        this.channelId = data.get(DATA_KEY_CHANNEL_ID) != null ? data.get(DATA_KEY_CHANNEL_ID) : SmartNotificationManager.DEFAULT_CHANNEL_ID;
        this.reference = data.get(DATA_KEY_REFERENCE);
        this.payload = data.get(DATA_KEY_PAYLOAD);
    }

    private static boolean flag(String value, boolean defaultValue) {
        // Only "1" or "true" in any case is true: "TRUE" gives true, "yes" or "0" false, and a
        // missing value the default.
        return value == null ? defaultValue : value.equals("1") || value.equalsIgnoreCase("true");
    }

    public abstract boolean hasDetails();

    public abstract NotificationType getType();

    public abstract RemoteViews getBigView();

    protected synchronized void increamentRunningTasks() {
        runningTasks++;
    }

    protected synchronized void decreamentRunningTasks() {
        runningTasks--;
    }

    protected int getRandomRequestCode() {
        // A random code from 0 to Integer.MAX_VALUE - 1, drawn anew for each PendingIntent.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    /**
     * The app's launch activity, opened through the push scheme, with the push's payload.
     */
    Intent getOpenIntent() {
        // Falls back to a VIEW intent limited to this package when the app has no launch activity.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW).setPackage(context.getPackageName());
        }
        i.setData(Uri.parse(context.getString(R.string.breaking_push_app_id) + "://notification/" + notificationId));
        i.putExtra(DATA_KEY_PAYLOAD, payload);
        // Needed because the intent is started from a non-activity context in performAction.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    PendingIntent getOpenPendingIntent() {
        return PendingIntent.getActivity(context, getRandomRequestCode(), getOpenIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * HIDE_DETAILS posts the notification again without its big view; any other event opens the
     * app with the payload and removes the notification.
     */
    public void performAction(NotificationEventInternal event, String data) {
        // Hiding details reposts through notify, which asks getBigView for the view again.
        if (event == NotificationEventInternal.HIDE_DETAILS) {
            showDetails = false;
            mBigView = null;
            SmartNotificationManager.getInstance(context).notify(context, this);
        } else {
            // Closes the notification shade before the app comes to the front.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            context.startActivity(getOpenIntent());
            // Also drops it from the manager's shown map, so later clicks for this id are ignored.
            SmartNotificationManager.getInstance(context).cancel(context, notificationId);
        }
    }

    private static Bitmap load(String url) {
        try {
            // Picasso's blocking get must not run on the main thread, so load is called only from
            // doInBackground; a failure gives null.
            return Picasso.get().load(url).get();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Task class for putting the downloaded icon into the big view
     */
    public class putIconTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        public Bitmap doInBackground(String... path) {
            return load(iconURL);
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Counted down on every result, including null.
            decreamentRunningTasks();
            if (mBigView != null) {
                // A failed load keeps what the view showed before but still reposts.
                if (result != null) {
                    mBigView.setImageViewBitmap(R.id.notification_icon, result);
                }
                SmartNotificationManager.getInstance(context).notify(context, SmartNotification.this);
            }
        }
    }

    /**
     * Task class for putting the downloaded image button into the big view
     */
    public class putImageButton extends AsyncTask<String, Void, Bitmap> {
        @Override
        public Bitmap doInBackground(String... path) {
            return load(imageButtonResource);
        }

        @Override
        public void onPostExecute(Bitmap result) {
            decreamentRunningTasks();
            if (mBigView != null) {
                if (result != null) {
                    mBigView.setImageViewBitmap(R.id.image_button, result);
                }
                SmartNotificationManager.getInstance(context).notify(context, SmartNotification.this);
            }
        }
    }
}
