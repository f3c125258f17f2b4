/*
 * Gives callers one shared entry point to the session helper. Setup and session start happen in
 * initDaltaLixModule. After that, activity lifecycle calls and media and view events are forwarded
 * to the helper whenever one exists.
 */
package de.pelrivo.analytics_daltalix;

import android.content.Context;
import android.os.Bundle;

public class AnalyticsDaltaLixManager {

	public static AnalyticsDaltaLixManager instance;
	public DaltaLixHelper helper = null;


	public static AnalyticsDaltaLixManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsDaltaLixManager();
		}
		return instance;
	}

	/**
	 * A new helper is built only for a non-null bundle. The session is then started on the current
	 * helper, which may come from an earlier call.
	 */
	public void initDaltaLixModule(Context context, Bundle bundle) {
		if (bundle != null) {
            helper = new DaltaLixHelper(bundle);
		}
        helper.startSession(context);
	}

	public boolean isInitialized() {
		return helper == null ? false : helper.isInitalized();
	}

	public void onActivityStart() {
        if (helper != null) {
            helper.notifyActivityStart();
        }
	}

	public void onActivityStop() {
        if (helper != null) {
            helper.notifyActivityStop();
        }
	}


	public void startTrackAudio(String title, String genre) {
		if (helper != null) {
            helper.trackAudioPlay(title, genre);
		}
	}

	public void startTrackVideo(String title, String genre) {
        if (helper != null) {
            helper.trackVideoPlay(title, genre);
        }
	}

	public void stopTrackAudio() {
        if (helper != null) {
            helper.trackAudioStop();
        }
	}

	public void stopTrackVideo() {
        if (helper != null) {
            helper.trackVideoStop();
        }
	}

	/**
	 * title and name are passed unchanged as the two details of a view event.
	 */
	public void track(String title, String name) {
        if (helper != null) {
            helper.trackView(title, name);
        }
	}
	
}
