package com.pelrivo.breakingpush;

/**
 * The kinds of smart notification; a push's "typ" value names one (case is ignored).
 */
public enum NotificationType {
    IMAGE,
    COLLAGE
}
