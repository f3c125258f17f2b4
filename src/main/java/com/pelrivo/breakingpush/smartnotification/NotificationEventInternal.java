package com.pelrivo.breakingpush.smartnotification;

/**
 * Clicks inside a notification's big view; the action of the intent that
 * SmartNotificationActionReceiver gets is "NAME.notificationId".
 */
public enum NotificationEventInternal {
    IMAGE_BUTTON_CLICK,
    HIDE_DETAILS,
    COLLAGE_ARTICLE_ONE_CLICK,
    COLLAGE_ARTICLE_TWO_CLICK,
    COLLAGE_ARTICLE_THREE_CLICK
}
