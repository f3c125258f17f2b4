/*
 * Android application class for this app: at startup it builds the database config, turns on
 * casting and, once per install, seeds the AT Internet do-not-track choice from manifest
 * meta-data. The two analytics init methods read manifest meta-data into a Bundle and hand it to
 * the matching manager singleton. AT Internet calls are posted to the main looper, so they run
 * later and in posting order, while the DaltaLix calls run at once. Build facts come from
 * BuildConfig, and first-start handling uses SettingsHelper flags.
 */
package de.fensalia.sorben;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.analytics_atinternet.AnalyticsATInternetManager;
import de.pelrivo.analytics_daltalix.AnalyticsDaltaLixManager;
import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.DaltaLixModuleInterface;
import de.pelrivo.webapp.library.utils.AnalyticsHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.fensalia.sorben.utils.ResourceHelper;
import de.fensalia.sorben.utils.SorbenDatabaseConfig;

import java.util.HashMap;

import net.gotev.uploadservice.UploadService;

import org.apache.commons.lang.StringUtils;

/**
 * Supplies this app's build info, resources and settings, and forwards tracking calls to the AT
 * Internet and DaltaLix managers.
 */
public class Application extends de.pelrivo.webapp.library.Application implements ATInternetModuleInterface, DaltaLixModuleInterface {
	/**
	 * Holds the simple class name, "Application".
	 */
	public static final String TAG = Application.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		// Database configuration
		mDatabaseConfig = new SorbenDatabaseConfig(getApplicationContext());

        // Enable ChromeCast
        KonsoleCast.enableCastFeature(true);
		// Set AT Internet Do Not Track option
        if (!SettingsHelper.getBoolean(getApplicationContext(), 
                "ati_donottrack_set", Boolean.FALSE)) {
            // This block runs only while the flag stored below is missing; if the package lookup
            // throws, the flag stays unset and the seeding is tried again on the next start.
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                Bundle defaultDNT = ai.metaData;
                boolean defaultDoNotTrack = false;
                if (defaultDNT != null) {
                    // Missing meta-data or a missing key leaves the default at false, so tracking
                    // stays allowed unless the manifest sets atinternet.donottrack.default to
                    // true.
                    defaultDoNotTrack = defaultDNT.getBoolean("atinternet.donottrack.default", false);
                }

                AnalyticsHelper.setDoNotTrack(defaultDoNotTrack, this,
                        getApplicationContext());
                // The flag is stored only after the seed, so later starts skip this block and keep
                // whatever value has been set since.
                SettingsHelper.set(getApplicationContext(), "ati_donottrack_set", true);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
	}

	// === Application Basics
	public String getApplicationID() {
		// These getters return compile-time constants of this package's BuildConfig.
		return de.fensalia.sorben.BuildConfig.APPLICATION_ID;
	}
	public String getVersionName() {
		return de.fensalia.sorben.BuildConfig.VERSION_NAME;
	}
	public int getVersionCode() {
		return de.fensalia.sorben.BuildConfig.VERSION_CODE;
	}

	// === Resources Access
	@Override
	public ResourceHelper getResourceHelperInternal() {
		// A new ResourceHelper is built on each call; nothing is cached here.
		return new ResourceHelper();
	}

	// === Settings
	public void firstAppStartSettings() {
		// Checks whether the key exists, not its value, so the stored true only marks that the
		// one-time subscription has happened.
		if (!SettingsHelper.contains(getApplicationContext(), "pref_key_first_start")) {
			// The subscription runs before the flag is stored, so if subscribe throws, the flag
			// stays unset and the subscription is tried again on the next call.
			BreakingPush.getInstance().subscribe("DEF");

			// Do this only once
			SettingsHelper.set(getApplicationContext(), "pref_key_first_start", true);
		}
	}

    // === DoNotTrack helper
    @Override
    public void setDoNotTrack(Context context, boolean doNotTrack) {
        // The change is posted to the main looper and applied after this method returns, so a
        // getDoNotTrack call made right after may still read the old value.
        new Handler(getApplicationContext().getMainLooper()).post(() -> AnalyticsATInternetManager.getInstance().setDoNotTrack(context, doNotTrack));
    }

    @Override
    public boolean getDoNotTrack(Context context) {
        // Reads directly on the calling thread, without going through the main looper.
        return AnalyticsATInternetManager.getInstance().getDoNotTrack(context);
    }

	// === AT Internet Module
	@Override
	public void initATInternetModule() {
		Bundle data = new Bundle();

		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle aiBundle = ai.metaData;
			// Without any manifest meta-data the method returns before posting, so no AT Internet
			// init is posted at all.
			if (aiBundle == null) {
				return;
			}

			// Only non-empty strings are copied, so the manager sees absent keys rather than empty
			// values.
			if(StringUtils.isNotEmpty(aiBundle.getString("atinternet.subdomain"))) {
				data.putString("atinternet.subdomain", aiBundle.getString("atinternet.subdomain"));
			}
			if(StringUtils.isNotEmpty(aiBundle.getString("atinternet.subdomain.secure"))) {
				data.putString("atinternet.subdomain.secure", aiBundle.getString("atinternet.subdomain.secure"));
			}
			// getInt yields 0 for a missing key and String.valueOf of an int is never empty, so
			// siteid is always put, as "0" when the manifest has none; level2 below behaves the
			// same way.
			if(StringUtils.isNotEmpty(String.valueOf(aiBundle.getInt("atinternet.siteid")))) {
				data.putString("atinternet.siteid", String.valueOf(aiBundle.getInt("atinternet.siteid")));
			}
			if(StringUtils.isNotEmpty(aiBundle.getString("atinternet.pixelpagedate"))) {
				data.putString("atinternet.pixelpagedate", aiBundle.getString("atinternet.pixelpagedate"));
			}
			if(StringUtils.isNotEmpty(String.valueOf(aiBundle.getInt("atinternet.level2")))) {
				data.putString("atinternet.level2", String.valueOf(aiBundle.getInt("atinternet.level2")));
			}
			if(StringUtils.isNotEmpty(aiBundle.getString("atinternet.chapter.prefix"))) {
				data.putString("atinternet.chapter.prefix", aiBundle.getString("atinternet.chapter.prefix"));
			}
			// containsKey is needed because getBoolean returns false both for a missing key and
			// for a stored false.
			if (aiBundle.containsKey("atinternet.subdomain.useSecureConnection")) {
				data.putBoolean("atinternet.subdomain.useSecureConnection", aiBundle.getBoolean("atinternet.subdomain.useSecureConnection"));
			}

		} catch (PackageManager.NameNotFoundException e) {
			// After this exception the bundle may be empty or partly filled, yet the init below is
			// still posted.
			e.printStackTrace();
		}

		// Initialisation runs on the main thread after this returns, so isATInternetInitialized
		// may still report the earlier state right after the call.
		new Handler(getApplicationContext().getMainLooper()).post(() -> AnalyticsATInternetManager.getInstance().initATInternetModule(data));
	}

    @Override
    public boolean isATInternetInitialized() {
        return AnalyticsATInternetManager.getInstance().isInitialized();
    }

    @Override
    public void atinternetTrackView(String strPageNbr, String strChapter1, String strChapter2, String strChapter3, HashMap<Integer, String> hmProperties) {
		// hmProperties is captured by reference, so changes made to the map before the posted task
		// runs are seen by track.
		new Handler(getApplicationContext().getMainLooper()).post(() -> AnalyticsATInternetManager.getInstance().track(strPageNbr, strChapter1, strChapter2, strChapter3, hmProperties));
    }

	@Override
	public void atinternetStartTrackAudio(String streamId, Integer plugin) {
		new Handler(getApplicationContext().getMainLooper()).post(() -> AnalyticsATInternetManager.getInstance().startTrackAudio(streamId, plugin));
	}

	@Override
	public void atinternetStartTrackVideo(String streamId, Integer plugin) {
		new Handler(getApplicationContext().getMainLooper()).post(() -> AnalyticsATInternetManager.getInstance().startTrackVideo(streamId, plugin));
	}

	@Override
	public void atinternetStopTrackAudio() {
		new Handler(getApplicationContext().getMainLooper()).post(() -> AnalyticsATInternetManager.getInstance().stopTrackAudio());
	}

	@Override
	public void atinternetStopTrackVideo() {
		new Handler(getApplicationContext().getMainLooper()).post(() -> AnalyticsATInternetManager.getInstance().stopTrackVideo());
	}


	// === DaltaLix Module
	@Override
	public void initDaltaLixModule(Context context) {
		Bundle data = new Bundle();

		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle aiBundle = ai.metaData;
			// As on the AT Internet side, missing meta-data skips initialisation entirely, while a
			// NameNotFoundException still initialises with an empty bundle.
			if (aiBundle == null) {
				return;
			}
			if (StringUtils.isNotEmpty(aiBundle.getString("iol.offer.identifier"))) {
				data.putString("iol.offer.identifier", aiBundle.getString("iol.offer.identifier"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Unlike AT Internet, DaltaLix calls run directly on the calling thread.
		AnalyticsDaltaLixManager.getInstance().initDaltaLixModule(context, data);
	}

    @Override
    public boolean isDaltaLixInitialized() {
        return AnalyticsDaltaLixManager.getInstance().isInitialized();
    }

	@Override
	public void daltalixOnActivityStart() {
		AnalyticsDaltaLixManager.getInstance().onActivityStart();
	}

	@Override
	public void daltalixOnActivityStop() {
		AnalyticsDaltaLixManager.getInstance().onActivityStop();
	}

    @Override
    public void daltalixTrackView(String category, String comment) {
        AnalyticsDaltaLixManager.getInstance().track(category, comment);
    }

	@Override
	public void daltalixStartTrackAudio(String streamId, String plugin) {
		AnalyticsDaltaLixManager.getInstance().startTrackAudio(streamId, plugin);
	}

	@Override
	public void daltalixStartTrackVideo(String streamId, String plugin) {
		AnalyticsDaltaLixManager.getInstance().startTrackVideo(streamId, plugin);
	}

	@Override
	public void daltalixStopTrackAudio() {
		AnalyticsDaltaLixManager.getInstance().stopTrackAudio();
	}

	@Override
	public void daltalixStopTrackVideo() {
		AnalyticsDaltaLixManager.getInstance().stopTrackVideo();
	}

	// === Upload Service Module
	@Override
	public void initUploadService() {
		// NAMESPACE is set to the app package
		UploadService.NAMESPACE = "de.fensalia.serbski";
	}
}
