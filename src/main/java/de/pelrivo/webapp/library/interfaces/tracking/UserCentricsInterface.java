package de.pelrivo.webapp.library.interfaces.tracking;

import android.view.ViewGroup;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;

import java.util.Map;

/**
 * Usercentrics consent handling, with its settings UI placed in the given layout and vendor
 * choices read through the given LocalDocumentStore.
 */
public interface UserCentricsInterface {
    // the prefix for all Usercentrix keys and IDs
    String USER_CENTRICS_CONSENT_PREFIX = "usercentrix_consent_";

    // init the User Centrics framework
    void initUserCentrics();
    // restore the User Centrics session
    void restoreUserSession(ViewGroup settingsFlowLayout);
    // add the predefined UI to the given layout
    void addPredefinedUI(ViewGroup settingsFlowLayout);
    // return TRUE when the predefined UI is currently active
    boolean isPredefinedUIActive();
    // call onActivityBackPressed on the UI
    void onActivityBackPressed();

    /**
     * Returns the current user choice
     * of active/inactive Vendors.
     */
    Map<String, Object> getUserVendorConsent(LocalDocumentStore localDataStore);
}
