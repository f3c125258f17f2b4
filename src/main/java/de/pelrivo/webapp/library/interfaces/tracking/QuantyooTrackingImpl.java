/*
 * Implements QuantyooTracking as a no-op. Each setup, event, consent and save call does nothing,
 * and each query returns null or false. So isEnabled reports disabled, credentials are never valid
 * and no consent key is reported. The default config document id and the login and logout hooks
 * are inherited unchanged.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

public class QuantyooTrackingImpl implements QuantyooTracking {
    @Override
    public String getQuantyooCredentialsDocId() {
        return null;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void fireStreamSettingEvent(Context context, String key, String val) {

    }

    @Override
    public void fireMediaTrackingEvent(Context context, String eventType, Map<String, Object> eventData) {

    }

    @Override
    public void fireAppTrackingEvent(Context context, String eventType) {

    }

    @Override
    public void fireGenericTrackingEvent(Context context, Map<String, Object> eventData) {

    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void setUserConsent(Context context, boolean consent) {

    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public Map<String, Object> getQuantyooCredentials(Context context, String callback) {
        return null;
    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> docData) {
        return false;
    }

    @Override
    public void saveQuantyooCredentials(Context context, Map<String, Object> docData) {

    }
}
