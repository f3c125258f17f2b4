package daltalix.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the library's configuration; its version goes into each payload. The configuration
 * server is not rebuilt, so the version is the one stored (0 until one is stored).
 */
public final class ConfigManager {
    public static ConfigManager instance;
    public final SharedPreferences prefs;

    public ConfigManager(Context context) {
        prefs = context.getSharedPreferences("daltalix", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    public int getConfigVersion() {
        return prefs.getInt("configVersion", 0);
    }
}
