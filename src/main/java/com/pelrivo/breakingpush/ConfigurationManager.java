package com.pelrivo.breakingpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The push library's configuration: "pk" (the push key, the provider's token for this device),
 * "dk" (the device key, made once per installation) and "uc" (the user code the push server
 * gives on subscription), kept in the library's preferences.
 */
public class ConfigurationManager {
    public static final String KEY_PUSH_KEY = "pk";
    public static final String KEY_DEVICE_KEY = "dk";
    public static final String KEY_USER_CODE = "uc";
    private static final String PREFERENCES = "breakingpush_configuration";
    /** drawable shown in an image notification until its image has loaded */
    private static final String IMAGE_PLACEHOLDER_RESOURCE = "push_image_placeholder";

    private static SharedPreferences preferences;

    static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getImagePlaceholderResource() {
        return IMAGE_PLACEHOLDER_RESOURCE;
    }

    public static String getConfigurationKeyPushKey() {
        return KEY_PUSH_KEY;
    }

    static String get(String key) {
        return preferences == null ? null : preferences.getString(key, null);
    }

    /**
     * Stores the values and returns the entries whose value changed (empty when none did).
     */
    static synchronized Map<String, String> update(Map<String, String> values) {
        Map<String, String> changed = new HashMap<>();
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!StringUtils.equals(get(entry.getKey()), entry.getValue())) {
                changed.put(entry.getKey(), entry.getValue());
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        editor.commit();
        return changed;
    }
}
