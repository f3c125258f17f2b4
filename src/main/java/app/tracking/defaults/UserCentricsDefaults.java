/*
 * Supplies the fallback vendor consent for a UserCentricsInterface: it ignores both the interface
 * and the local document store and returns a new, empty, raw HashMap on each call.
 */
package app.tracking.defaults;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Default values for {@link de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface}
 */
public final class UserCentricsDefaults {

    public static Map getUserVendorConsent(UserCentricsInterface userCentricsInterface, LocalDocumentStore localDataStore) {
        return new HashMap();
    }

}
