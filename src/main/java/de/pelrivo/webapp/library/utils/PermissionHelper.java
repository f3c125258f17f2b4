/*
 * Checks and requests runtime permissions for an activity. On API 23 and above,
 * askAndRequestPermission passes to requestMissingPermissions. That method gathers the permissions
 * not yet granted and asks for them in one request. Below API 23 it reports true without checking.
 * A false result only means a request was started. The user's answer arrives later in the
 * activity's onRequestPermissionsResult, under the given request code.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;

public class PermissionHelper {

    public static final PermissionHelper instance = new PermissionHelper();

    public static PermissionHelper getInstance() {
        // Locks the already built static instance only to return it, so every caller gets the same
        // object.
        synchronized (PermissionHelper.instance) {
            return PermissionHelper.instance;
        }
    }

    /**
     * Requests at run time those of the given permissions that are not yet granted.
     *
     * @param permissionsRequestCode Returned in `onRequestPermissionsResult` for
     *                               identifying a `permissions` request.
     * @param permissions the permissions to check and request
     *
     * @return true if all permissions are already granted
     */
    public boolean askAndRequestPermission(Activity callbackActivity,
                                           int permissionsRequestCode,
                                           String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestMissingPermissions(callbackActivity, permissionsRequestCode, permissions);
        } else {
            return true;
        }
    }

    public final boolean requestMissingPermissions(Activity callbackActivity,
                                                   int permissionsRequestCode,
                                                   String... permissions) {
        // A set, so a permission passed twice is asked for once. Its array order need not match
        // the order of the arguments.
        HashSet<String> missingPermissions = new HashSet<>();

        for (String permission : permissions) {
            if (!permissionGranted(callbackActivity, permission)) {
                if (!missingPermissions.contains(permission)) {
                    missingPermissions.add(permission);
                }
            }
        }
        // An empty or fully granted argument list returns true without showing any dialog.
        if (missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(callbackActivity,
                    missingPermissions.toArray(new String[missingPermissions.size()]),
                    permissionsRequestCode);
            return false;
        } else {
            return true;
        }
    }

    public boolean permissionGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as missing.
        return ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
}
