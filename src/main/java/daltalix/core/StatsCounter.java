/*
 * Keeps one process-wide counter of dropped events in the private "daltalix" preferences, so the
 * total survives restarts; getInstance creates the shared instance on first use from the
 * application context.
 */
package daltalix.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the events the library had to drop, kept across runs in the library's preferences.
 */
public final class StatsCounter {
    public static StatsCounter instance;
    public final SharedPreferences prefs;

    public StatsCounter(Context context) {
        prefs = context.getSharedPreferences("daltalix", Context.MODE_PRIVATE);
    }

    public static synchronized StatsCounter getInstance(Context context) {
        if (instance == null) {
            instance = new StatsCounter(context.getApplicationContext());
        }
        return instance;
    }

    public int getOverallDroppedEvents() {
        return prefs.getInt("overallDroppedEvents", 0);
    }

    public void countDroppedEvent() {
        // apply writes in the background; the read above starts from 0 when the key was never
        // written.
        prefs.edit().putInt("overallDroppedEvents", getOverallDroppedEvents() + 1).apply();
    }
}
