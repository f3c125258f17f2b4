package com.pelrivo.breakingpush.libraryconfiguration;

import java.util.Map;

/**
 * Hears the configuration entries (key to new value) that changed.
 */
public interface PushConfigurationUpdateListener {
    void onConfigurationUpdated(Map<String, String> updatedMap);
}
