package com.pelrivo.breakingpush.smartnotification.listeners;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;

/**
 * Hears notification events: details is the push's reference ("ref"), data the push data map as
 * JSON, payload the push's "payload" value.
 */
public interface KonsolePushListener {
    void onNotificationEvent(NotificationType type, String details, NotificationEvent action, String data, String payload);
}
