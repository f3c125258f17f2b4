package com.atinternet.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: the entry point. It hands out trackers by name, built from the given configuration, and
 * keeps the user's opt-out in preferences; while opted out no tracker sends a hit.
 */
public class ATInternet {
    public static final ATInternet instance = new ATInternet();
    public static Context context;
    public final HashMap<String, Tracker> trackers = new HashMap<>();

    public static ATInternet getInstance() {
        return instance;
    }

    public Tracker getTracker(String name, HashMap<String, Object> configuration) {
        Tracker tracker = new Tracker(name, configuration);
        trackers.put(name, tracker);
        return tracker;
    }

    public static void optOut(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("optOut", enabled).apply();
    }

    public static boolean optOutEnabled(Context ctx) {
        return prefs(ctx).getBoolean("optOut", false);
    }

    static boolean optedOut() {
        return context != null && optOutEnabled(context);
    }

    static SharedPreferences prefs(Context ctx) {
        context = ctx.getApplicationContext();
        return context.getSharedPreferences("atinternet", Context.MODE_PRIVATE);
    }
}
