package com.pelrivo.breakingpush;

/**
 * What happened to a push notification, as told to the registered KonsolePushListeners.
 */
public enum NotificationEvent {
    CREATED
}
