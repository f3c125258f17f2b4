/*
 * Gathers, in one constructor pass, the app's package name and version, an id map, screen metrics,
 * locale, OS release, maker and model, and network operator name into public fields that callers
 * read afterwards. Only the package lookup is guarded; every other read runs unconditionally.
 */
package daltalix.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The application's and device's data that goes into each payload, read once from the context.
 */
public final class DeviceInfo {
    public String packageName;
    public String versionName;
    public int versionCode;
    public final Map<String, String> uuids = new HashMap<>();
    public final String resolution;
    public final int dpi;
    public final String size;
    public final String language;
    public final String country;
    public final String osVersion;
    public final String platform;
    public final String carrier;

    public DeviceInfo(Context context) {
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
            Log.d(e + " when reading the package info: " + e.getMessage());
        }
        uuids.put("installationId", InstallationId.getInstallationId(context));
        // ANDROID_ID may be null, and then the map holds only installationId; a non-null id goes
        // into the map only as Md5Hasher.toMd5Hex's result.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            uuids.put("androidId", Md5Hasher.toMd5Hex(androidId));
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        dpi = metrics.densityDpi;
        // Pixels over dots per inch gives inches, as a float because xdpi is a float: 1080 / 420 ≈
        // 2.571, printed as "2.6". Locale.US keeps the decimal point a dot whatever the device
        // language.
        size = String.format(Locale.US, "%.1fx%.1f", metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        osVersion = Build.VERSION.RELEASE;
        platform = Build.MANUFACTURER + " " + Build.MODEL;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service, carrier is an empty string, not null.
        carrier = tm != null ? tm.getNetworkOperatorName() : "";
    }
}
