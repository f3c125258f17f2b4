/*
 * Builds the expanded view of a push notification that shows one downloaded picture with title,
 * message, time and an optional image button. The constructor reads the image URL from the push
 * data and the placeholder drawable name from ConfigurationManager. getBigView builds the
 * RemoteViews once, caches it in the inherited mBigView, shows the placeholder or hides the
 * picture, and starts putArticleImageTask. When the download finishes the task puts the bitmap
 * into the cached view and asks SmartNotificationManager to post the notification again.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.utils.PushLog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import static com.pelrivo.breakingpush.smartnotification.NotificationConstants.*;

public class ImageNotification extends SmartNotification {
    private static final String TAG = ImageNotification.class.getSimpleName();
    private String imageURL;
    /**
     * Drawable name shown until the download finishes; an empty or unknown name leaves the picture
     * hidden instead.
     */
    private String imagePlaceholderRes;

    public ImageNotification(Context context, int serverId, Map<String, String> data) {
        super(context, serverId, data);
        this.imageURL = data.get(DATA_KEY_IMAGE_URL);
        imagePlaceholderRes = ConfigurationManager.getImagePlaceholderResource();
        // Only a non-empty sound value initializes the shared player; nothing is played here.
        if(data != null && data.containsKey(DATA_KEY_ALERT_SOUND) && StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_ALERT_SOUND))) {
            NotificationPlayerNew.getInstance(context).init(context);
        }
    }

    /**
     * Task class for putting article image into the big view
     */
    public class putArticleImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Private, so only ImageNotification itself, through getBigView, creates and starts this
         * task.
         */
        private putArticleImageTask() {}

        @Override
        public Bitmap doInBackground(String... path) {
            try {
                Picasso picasso = Picasso.get();
                // getBigView starts this task only after hasDetails passes, so imageURL is
                // non-empty here; a failed download returns null.
                return picasso.load(imageURL).get();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Runs on every completion, balancing the increment made in getBigView just before
            // execute.
            decreamentRunningTasks();
            if (mBigView != null) {
                // On a null result the picture keeps the placeholder, or stays hidden if none was
                // found, and the notification is still reposted below.
                if (result != null) {
                    mBigView.setViewVisibility(R.id.image_notification_big_image, View.VISIBLE);
                    mBigView.setImageViewBitmap(R.id.image_notification_big_image, result);
                }
                SmartNotificationManager.getInstance(context).notify(context, ImageNotification.this);
            }
        }
    }

    @Override
    public boolean hasDetails(){
        // Without an image URL getBigView returns null, so no expanded view is offered.
        return StringUtils.isNotEmpty(this.imageURL);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.IMAGE;
    }

    /**
     * Updates the big view remote views
     * @return RemoteViews big view
     */
    @Override
    public RemoteViews getBigView() {
        // Returns null unless details are both requested and an image URL exists.
        if(showDetails && hasDetails()){
            //not cached
            if (mBigView == null) {
                int big_view_resource;
                if (StringUtils.isNotEmpty(customBigViewLayout)) {
                    PushLog.v(TAG, "Custom big view layout set : " + customBigViewLayout);
                    // getIdentifier returns 0 for an unknown layout name, which falls back to the
                    // same layout used when no custom layout is set.
                    big_view_resource = context.getResources().getIdentifier(customBigViewLayout, "layout", context.getPackageName());
                    if (big_view_resource <= 0) {
                        PushLog.w(TAG, "Could not find big view custom layout. Using default layout for");
                        big_view_resource = R.layout.image_notification_big;
                    }
                } else
                    big_view_resource = R.layout.image_notification_big;
                // Assigned before any task starts, because each task writes into this view when it
                // finishes.
                mBigView = new RemoteViews(context.getPackageName(), big_view_resource);
                //Set icon
                if (StringUtils.isNotEmpty(iconURL)) {
                    // Any value starting with "http", https included, is downloaded by
                    // putIconTask; otherwise it is a drawable name, and an unknown name leaves the
                    // layout's icon in place.
                    if (iconURL.startsWith("http")) {
                        increamentRunningTasks();
                        new putIconTask().execute();
                    } else {
                        int iconResource = context.getResources().getIdentifier(iconURL, "drawable", context.getPackageName());
                        if (iconResource > 0)
                            mBigView.setImageViewResource(R.id.notification_icon, iconResource);
                    }
                }
                //Set title visibility
                if (StringUtils.isNotEmpty(title))
                    mBigView.setTextViewText(R.id.notification_title, title);
                else
                    mBigView.setViewVisibility(R.id.notification_title, View.GONE);
                //Set message
                mBigView.setTextViewText(R.id.notification_message, message);
                //Set notification time
                if (showTime) {
                    mBigView.setViewVisibility(R.id.notification_time, View.VISIBLE);
                    mBigView.setTextViewText(R.id.notification_time, time);
                } else {
                    mBigView.setViewVisibility(R.id.notification_time, View.GONE);
                }
                //Handle the image button if needed - 1x1 image button with actions
                if (showImageButton) {
                    if (StringUtils.isNotEmpty(imageButtonResource)) {
                        if (imageButtonResource.startsWith("http")) {
                            increamentRunningTasks();
                            new putImageButton().execute();
                        } else {
                            int iconResource = context.getResources().getIdentifier(imageButtonResource, "drawable", context.getPackageName());
                            if (iconResource > 0)
                                mBigView.setImageViewResource(R.id.image_button, iconResource);
                        }
                    }
                    Intent imageButtonIntent = new Intent(context, SmartNotificationActionReceiver.class);
                    imageButtonIntent.setAction(NotificationEventInternal.IMAGE_BUTTON_CLICK.name() + "." + notificationId);
                    imageButtonIntent.putExtra("action_data", imageButtonData);
                    imageButtonIntent.putExtra("id", notificationId);
                    PendingIntent pendingImageBtnIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), imageButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBigView.setOnClickPendingIntent(R.id.image_button, pendingImageBtnIntent);
                } else {
                    mBigView.setViewVisibility(R.id.image_button, View.GONE);
                }
                //Handle the image url - download it and display in a image View
                increamentRunningTasks();
                new putArticleImageTask().execute();
                //set placeholder image or hide view
                mBigView.setViewVisibility(R.id.image_notification_big_image, View.GONE);
                if (StringUtils.isNotEmpty(imagePlaceholderRes)) {
                    int iconResource = context.getResources().getIdentifier(imagePlaceholderRes, "drawable", context.getPackageName());
                    if (iconResource > 0) {
                        mBigView.setViewVisibility(R.id.image_notification_big_image, View.VISIBLE);
                        mBigView.setImageViewResource(R.id.image_notification_big_image, iconResource);
                    }
                }
                if (toggleDetails) {
                    //Attach a listener and toggle for hiding the details
                    Intent toggleIntent = new Intent(context, SmartNotificationActionReceiver.class);
                    // This class has no performAction of its own, so a HIDE_DETAILS tap is handled
                    // by the base class.
                    toggleIntent.setAction(NotificationEventInternal.HIDE_DETAILS.name() + "." + notificationId);
                    toggleIntent.putExtra("id", notificationId);
                    PendingIntent pendingToggleIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBigView.setOnClickPendingIntent(R.id.notification_detail_toggle, pendingToggleIntent);
                } else {
                    mBigView.setViewVisibility(R.id.notification_detail_toggle, View.GONE);
                }
            }
        }
        else{
            return null;
        }
        // Later calls return this cached view without rebuilding it or starting another download.
        return mBigView;
    }
}
