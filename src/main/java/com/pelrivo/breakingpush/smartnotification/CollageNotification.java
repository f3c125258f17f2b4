/*
 * Builds the expanded view of a collage push notification: one main image plus three smaller
 * images, each with an optional caption and its own deep link. The constructor copies the image
 * URLs, captions, deep links and layout gravity out of the push data map. getBigView builds the
 * RemoteViews once and caches it in the inherited mBigView. It then starts putCollageImagesTask,
 * which downloads all four images off the main thread, writes them into that cached view and asks
 * SmartNotificationManager to post the notification again. Taps on the three small images come
 * back through performAction, which opens the matching deep link or hands the event to the base
 * class.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.smartnotification.utils.CollageGravity;
import com.pelrivo.breakingpush.utils.PushLog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import static com.pelrivo.breakingpush.smartnotification.NotificationConstants.*;

public class CollageNotification extends SmartNotification{
    private static final String TAG = CollageNotification.class.getSimpleName();
    private String mainImageURL;
    private String image1URL;
    private String image1Title;
    private String image2URL;
    private String image2Title;
    private String image3URL;
    private String image3Title;
    private String deepLink1;
    private String deepLink2;
    private String deepLink3;
    /**
     * Never null after construction: a missing, empty or unknown value from the server becomes
     * BOTTOM, so the switch in getBigView always has a value to choose from.
     */
    private CollageGravity gravity;

    public CollageNotification(Context context, int serverId, Map<String, String> data) {
        super(context, serverId, data);
        this.mainImageURL = data.get(DATA_KEY_IMAGE_URL);
        this.image1URL = data.get(DATA_KEY_COLLAGE_IMAGE1_URL);
        this.image1Title = data.get(DATA_KEY_COLLAGE_IMAGE1_TITLE);
        this.image2URL = data.get(DATA_KEY_COLLAGE_IMAGE2_URL);
        this.image2Title = data.get(DATA_KEY_COLLAGE_IMAGE2_TITLE);
        this.image3URL = data.get(DATA_KEY_COLLAGE_IMAGE3_URL);
        this.image3Title = data.get(DATA_KEY_COLLAGE_IMAGE3_TITLE);
        this.deepLink1 = data.get(DATA_KEY_DEEP_LINK1);
        this.deepLink2 = data.get(DATA_KEY_DEEP_LINK2);
        this.deepLink3 = data.get(DATA_KEY_DEEP_LINK3);

        // Only a non-empty sound value initializes the shared player here; nothing is played by
        // this constructor.
        if(data != null && data.containsKey(DATA_KEY_ALERT_SOUND) && StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_ALERT_SOUND))) {
            NotificationPlayerNew.getInstance(context).init(context);
        }
        if(StringUtils.isNotEmpty(data.get(DATA_KEY_COLLAGE_GRAVITY))){
            try {
                // Upper-casing with Locale.ROOT makes the match case-insensitive and independent
                // of the device language, so "left" becomes "LEFT" and maps to
                // CollageGravity.LEFT, while "center" makes valueOf throw and the catch below
                // picks BOTTOM.
                String gravity = data.get(DATA_KEY_COLLAGE_GRAVITY).toUpperCase(Locale.ROOT);
                this.gravity = CollageGravity.valueOf(gravity);
            }catch (Exception ex){
                PushLog.w(TAG,"Wrong gravity parameter sent from server. Error:"+ex.getMessage());
                this.gravity = CollageGravity.BOTTOM;
            }
        }
        else
            this.gravity = CollageGravity.BOTTOM;
    }

    /**
     * Called from performAction when one of the three collage images is tapped and its deep link
     * is non-empty.
     */
    private void openDeepLink(String deepLink) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));//Close the notification drawer
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(deepLink));
            // Android needs a new task when an activity is started from a Context that is not an
            // Activity, so the flag is set on both this intent and the fallback below.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }catch (ActivityNotFoundException ex){
            PushLog.e(SmartNotificationManager.TAG,"Malformed DeepLink found - deepLink:"+deepLink+" Error:"+ex.getMessage());
            //If the deep link is not valid - the notification sdk will launch the main activity
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());//If activity not found the app is launched
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Task class for putting the main and collage images into the big view
     */
    public class putCollageImagesTask extends AsyncTask<String, Void, List<Bitmap>> {

        /**
         * Private, so only CollageNotification itself, through getBigView, creates and starts this
         * task.
         */
        private putCollageImagesTask() {}

        /**
         * All four images are loaded one after another on the background thread. List indexes 0 to
         * 3 hold main, image1, image2 and image3, and onPostExecute reads them by those indexes.
         * An IOException on any one image, or an empty image URL (IllegalArgumentException),
         * returns null, so no collage image is shown at all.
         */
        @Override
        public List<Bitmap> doInBackground(String... path) {
            try {
                Picasso picasso = Picasso.get();
                List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                bitmaps.add(0,picasso.load(mainImageURL).get());
                bitmaps.add(1,picasso.load(image1URL).get());
                bitmaps.add(2,picasso.load(image2URL).get());
                bitmaps.add(3,picasso.load(image3URL).get());
                return bitmaps;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Bitmap> result) {
            // Runs first on every completion, successful or not, so each increment made in
            // getBigView before execute is balanced exactly once.
            decreamentRunningTasks();
            // mBigView is the view getBigView built and cached; this task only writes into it and
            // never builds it.
            if (mBigView != null) {
                if (result != null) {
                    mBigView.setImageViewBitmap(R.id.collage_notification_main_image, result.get(0));
                    mBigView.setImageViewBitmap(R.id.collage_notification_image1, result.get(1));
                    mBigView.setImageViewBitmap(R.id.collage_notification_image2, result.get(2));
                    mBigView.setImageViewBitmap(R.id.collage_notification_image3, result.get(3));
                }

                // Notify runs even when result is null, so the notification is still posted again,
                // just without any collage images.
                SmartNotificationManager.getInstance(context).notify(context, CollageNotification.this);
            }
        }
    }

    @Override
    public boolean hasDetails(){
        // Only the main image URL decides; missing small image URLs are not checked here.
        return StringUtils.isNotEmpty(this.mainImageURL);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.COLLAGE;
    }
    /**
     * Updates the big view remote views
     * @return RemoteViews big view
     */
    @Override
    public RemoteViews getBigView() {
        // Returns null unless details are both requested and possible, so a collage without a main
        // image URL offers no expanded view.
        if (showDetails && hasDetails()) {
            //not cached
            if (mBigView == null) {
                int big_view_resource;
                if (StringUtils.isNotEmpty(customBigViewLayout)) {
                    PushLog.v(TAG, "Custom big view layout set : " + customBigViewLayout);
                    // getIdentifier returns 0 when no layout of that name exists in this package,
                    // and the check below then falls back to the generic collage layout.
                    big_view_resource = context.getResources().getIdentifier(customBigViewLayout, "layout", context.getPackageName());
                    if (big_view_resource <= 0) {
                        PushLog.w(TAG, "Could not find big view custom layout. Using default layout for");
                        big_view_resource = R.layout.collage_notification_big;
                    }
                } else {
                    // Without a custom layout, gravity picks one of four layouts; for example
                    // gravity LEFT selects collage_notification_big_left, and BOTTOM or any other
                    // value selects the bottom layout.
                    switch (gravity) {
                        case TOP: {
                            big_view_resource = R.layout.collage_notification_big_top;
                            break;
                        }
                        case RIGHT: {
                            big_view_resource = R.layout.collage_notification_big_right;
                            break;
                        }
                        case LEFT: {
                            big_view_resource = R.layout.collage_notification_big_left;
                            break;
                        }
                        case BOTTOM:
                        default: {
                            big_view_resource = R.layout.collage_notification_big_bottom;
                            break;
                        }
                    }
                }
                // mBigView is assigned before any task starts, because each task writes into it
                // when it finishes.
                mBigView = new RemoteViews(context.getPackageName(), big_view_resource);
                //Set icon
                if (StringUtils.isNotEmpty(iconURL)) {
                    // Any value starting with "http", https included, is downloaded by
                    // putIconTask; anything else is treated as a drawable name, and an unknown
                    // name leaves the layout's own icon in place.
                    if (iconURL.startsWith("http")) {
                        // The running-task count is raised before execute, so the task is already
                        // counted when its completion lowers it.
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
                //Set subtitle1
                if (StringUtils.isNotEmpty(image1Title))
                    mBigView.setTextViewText(R.id.collage_notification_image1_title, image1Title);
                else
                    mBigView.setViewVisibility(R.id.collage_notification_image1_title, View.GONE);
                //Set subtitle2
                if (StringUtils.isNotEmpty(image2Title))
                    mBigView.setTextViewText(R.id.collage_notification_image2_title, image2Title);
                else
                    mBigView.setViewVisibility(R.id.collage_notification_image2_title, View.GONE);
                //Set subtitle3
                if (StringUtils.isNotEmpty(image3Title))
                    mBigView.setTextViewText(R.id.collage_notification_image3_title, image3Title);
                else
                    mBigView.setViewVisibility(R.id.collage_notification_image3_title, View.GONE);
                //Set notification time
                if (showTime) {
                    mBigView.setViewVisibility(R.id.notification_time, View.VISIBLE);
                    mBigView.setTextViewText(R.id.notification_time, time);
                } else {
                    mBigView.setViewVisibility(R.id.notification_time, View.GONE);
                }
                //Handle the image button if needed - 1x1 image button with actions
                if (showImageButton) {
                    // An empty resource still gets the click intent below; only the image is left
                    // as the layout defines it.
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
                    // Appending notificationId gives each notification its own action string, so one
                    // notification's click intents are not matched with another's.
                    imageButtonIntent.setAction(NotificationEventInternal.IMAGE_BUTTON_CLICK.name() + "." + notificationId);
                    // The tap delivers imageButtonData as the action_data extra and the
                    // notification id as the id extra.
                    imageButtonIntent.putExtra("action_data", imageButtonData);
                    imageButtonIntent.putExtra("id", notificationId);
                    // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take these new
                    // extras instead of keeping older ones.
                    PendingIntent pendingImageBtnIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), imageButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBigView.setOnClickPendingIntent(R.id.image_button, pendingImageBtnIntent);
                } else {
                    mBigView.setViewVisibility(R.id.image_button, View.GONE);
                }
                //Every view must have main image, no placeholder image when it is missing
                increamentRunningTasks();
                // Its completion reposts the notification with the four downloaded images in
                // place.
                new putCollageImagesTask().execute();
                if (toggleDetails) {
                    //Attach a listener and toggle for hiding the details
                    Intent toggleIntent = new Intent(context, SmartNotificationActionReceiver.class);
                    // This class's performAction does not handle HIDE_DETAILS, so a toggle tap is
                    // passed to the base class.
                    toggleIntent.setAction(NotificationEventInternal.HIDE_DETAILS.name() + "." + notificationId);
                    toggleIntent.putExtra("id", notificationId);
                    PendingIntent pendingToggleIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBigView.setOnClickPendingIntent(R.id.notification_detail_toggle, pendingToggleIntent);
                } else {
                    mBigView.setViewVisibility(R.id.notification_detail_toggle, View.GONE);
                }

                //Click action for the 3 articles view
                Intent article1Intent = new Intent(context, SmartNotificationActionReceiver.class);
                // Each image sends its own event, the same three events performAction checks to
                // choose deepLink1, deepLink2 or deepLink3.
                article1Intent.setAction(NotificationEventInternal.COLLAGE_ARTICLE_ONE_CLICK.name() + "." + notificationId);
                article1Intent.putExtra("id", notificationId);
                PendingIntent pendingArticle1Intent = PendingIntent.getBroadcast(context, getRandomRequestCode(), article1Intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBigView.setOnClickPendingIntent(R.id.collage_notification_image1, pendingArticle1Intent);

                Intent article2Intent = new Intent(context, SmartNotificationActionReceiver.class);
                article2Intent.setAction(NotificationEventInternal.COLLAGE_ARTICLE_TWO_CLICK.name() + "." + notificationId);
                article2Intent.putExtra("id", notificationId);
                PendingIntent pendingArticle2Intent = PendingIntent.getBroadcast(context, getRandomRequestCode(), article2Intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBigView.setOnClickPendingIntent(R.id.collage_notification_image2, pendingArticle2Intent);

                Intent article3Intent = new Intent(context, SmartNotificationActionReceiver.class);
                article3Intent.setAction(NotificationEventInternal.COLLAGE_ARTICLE_THREE_CLICK.name() + "." + notificationId);
                article3Intent.putExtra("id", notificationId);
                PendingIntent pendingArticle3Intent = PendingIntent.getBroadcast(context, getRandomRequestCode(), article3Intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBigView.setOnClickPendingIntent(R.id.collage_notification_image3, pendingArticle3Intent);
            }
        } else {
            return null;
        }
        // Later calls return this cached view without rebuilding it or starting the downloads
        // again.
        return mBigView;
    }

    @Override
    public void performAction(NotificationEventInternal event, String data) {
        // A click whose deep link is empty falls through to super.performAction; for example
        // COLLAGE_ARTICLE_TWO_CLICK with no deep2 value in the data is handled by the base class
        // like any other event.
        if (event == NotificationEventInternal.COLLAGE_ARTICLE_ONE_CLICK && StringUtils.isNotEmpty(deepLink1)) {
            openDeepLink(deepLink1);
        } else if (event == NotificationEventInternal.COLLAGE_ARTICLE_TWO_CLICK && StringUtils.isNotEmpty(deepLink2)) {
            openDeepLink(deepLink2);
        } else if (event == NotificationEventInternal.COLLAGE_ARTICLE_THREE_CLICK && StringUtils.isNotEmpty(deepLink3)) {
            openDeepLink(deepLink3);
        } else {
            super.performAction(event, data);
        }
    }
}
