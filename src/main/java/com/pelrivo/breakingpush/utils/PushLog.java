/*
 * Thin wrappers that hand verbose, warning and error messages straight to android.util.Log with
 * the given tag.
 */
package com.pelrivo.breakingpush.utils;

import android.util.Log;

/**
 * The push library's log.
 */
public class PushLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
