package com.pelrivo.breakingpush.smartnotification.utils;

/**
 * Where the three article images sit around the collage's main image.
 */
public enum CollageGravity {
    TOP,
    RIGHT,
    LEFT,
    BOTTOM
}
