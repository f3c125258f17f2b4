/*
 * Holds the key names looked up in the push data map, the shared-preference key names and the
 * three alert mode numbers. Notification classes read their fields with these keys; for example
 * DATA_KEY_IMAGE_URL ("img") supplies both the single picture of an image notification and the
 * main picture of a collage.
 */
package com.pelrivo.breakingpush.smartnotification;

/**
 * Keeps notification constants + configuration constants
 */
public class NotificationConstants {
    public static final String NOTIFICATION_DATA_KEY_TYPE = "typ";
    public static final String DATA_KEY_PAYLOAD = "payload";

    /**
     * Unlike the keys above and the preference keys below, these are not final, so code can
     * reassign them at run time.
     */
    public static String DATA_KEY_SHOW_DETAILS = "show_details";
    public static String DATA_KEY_TOGGLE_DETAILS = "toggle_details";
    public static String DATA_KEY_CHANNEL_ID = "channel_id";
    public static String DATA_KEY_MESSAGE = "message";
    public static String DATA_KEY_TITLE = "title";
    public static String DATA_KEY_CONTENT_ID = "content_id";
    public static String DATA_KEY_REFERENCE = "ref";
    public static String DATA_KEY_ICON = "icon";
    public static String DATA_KEY_SHOW_TIME = "time";
    public static String DATA_KEY_ALERT_MODE = "alert_mode";
    public static String DATA_KEY_ALERT_SOUND = "sound";
    public static String DATA_KEY_SHOW_IMAGE_BUTTON = "img_btn";
    public static String DATA_KEY_SERVER_ID = "id";
    public static String DATA_KEY_IMAGE_BUTTON_RESOURCE = "img_btn_res";
    public static String DATA_KEY_IMAGE_BUTTON_DATA = "img_btn_ref";
    public static String DATA_KEY_UPDATE = "update";
    public static String DATA_KEY_DEEP_LINK = "deep";
    /**
     * deep1 to deep3 belong to the three small collage images in that order and are opened by a
     * tap on the matching image.
     */
    public static String DATA_KEY_DEEP_LINK1 = "deep1";
    public static String DATA_KEY_DEEP_LINK2 = "deep2";
    public static String DATA_KEY_DEEP_LINK3 = "deep3";
    public static String DATA_KEY_FIRST_BUTTON_DATA = "btn1ref";
    public static String DATA_KEY_FIRST_BUTTON_TEXT = "btn1t";
    public static String DATA_KEY_SECOND_BUTTON_DATA = "btn2ref";
    public static String DATA_KEY_SECOND_BUTTON_TEXT = "btn2t";
    public static String DATA_KEY_THIRD_BUTTON_DATA = "btn3ref";
    public static String DATA_KEY_THIRD_BUTTON_TEXT = "btn3t";
    public static String DATA_KEY_TEXT_LONG = "txt_long";
    public static String DATA_KEY_VIDEO_URL = "video";
    public static String DATA_KEY_AUDIO_URL = "audio";
    /**
     * Collage keys come in URL and caption pairs, img1/img1t to img3/img3t, while the main collage
     * image uses img.
     */
    public static String DATA_KEY_COLLAGE_IMAGE1_URL = "img1";
    public static String DATA_KEY_COLLAGE_IMAGE1_TITLE = "img1t";
    public static String DATA_KEY_COLLAGE_IMAGE2_URL = "img2";
    public static String DATA_KEY_COLLAGE_IMAGE2_TITLE = "img2t";
    public static String DATA_KEY_COLLAGE_IMAGE3_URL = "img3";
    public static String DATA_KEY_COLLAGE_IMAGE3_TITLE = "img3t";
    /**
     * Read case-insensitively as a CollageGravity name; a missing, empty or unknown value means
     * BOTTOM.
     */
    public static String DATA_KEY_COLLAGE_GRAVITY = "gravity";
    public static String DATA_KEY_CUSTOM_SMALL_VIEW_LAYOUT = "cust_small";
    public static String DATA_KEY_CUSTOM_BIG_VIEW_LAYOUT = "cust_big";
    public static String DATA_KEY_IMAGE_URL = "img";

    public static final String PREFERENCE_KEY_NOTIFICATION_IDS = "ids";
    public static final String PREFERENCE_KEY_COUNTER_KEY = "counter_key";
    public static final String PREFERENCE_KEY_LAST_NOTIFICATION_DATA = "last_notification_data";
    /**
     * Three distinct alert mode values, 0 to 2, one per mode.
     */
    public static final int ALERT_MODE_NORMAL = 0;
    public static final int ALERT_MODE_VIBRATE = 1;
    public static final int ALERT_MODE_SILENT = 2;
}
