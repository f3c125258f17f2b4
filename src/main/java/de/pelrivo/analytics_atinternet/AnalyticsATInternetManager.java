/*
 * Gives callers one shared entry point to the AT Internet helper. Every call is ignored until
 * initATInternetModule has created a helper from a non-null Bundle.
 */
package de.pelrivo.analytics_atinternet;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class AnalyticsATInternetManager {

	public static AnalyticsATInternetManager instance;
	public ATInternetHelper helper = null;

	/**
	 * The manager is created on the first call, and every later call returns that same object.
	 */
	public static AnalyticsATInternetManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsATInternetManager();
		}
		return instance;
	}

	/**
	 * Returns true when tracking is not allowed, meaning opt-out is on. Returns false when there
	 * is no helper.
	 */
	public boolean getDoNotTrack(Context context) {
		if (helper != null) {
			return !helper.isTrackingAllowed(context);
		}
		return false;
	}

	/**
	 * A null bundle leaves any helper from an earlier call in place.
	 */
	public void initATInternetModule(Bundle bundle) {
		if (bundle != null) {
			helper = new ATInternetHelper(bundle);
		}
	}

	public boolean isInitialized() {
		return helper == null ? false : helper.isInitalized();
	}

	/**
	 * Passing true sets the tracker's opt-out, so no hits are sent.
	 */
	public void setDoNotTrack(Context context, boolean doNotTrack) {
		if (helper != null) {
			helper.setOptOut(context, doNotTrack);
		}
	}


	public void startTrackAudio(String title, Integer length) {
		if (helper != null) {
			// A length greater than zero is tracked as on-demand media with that duration. A
			// length of 0 or less is tracked as live, so startTrackAudio("x", 0) calls
			// startLiveAudio.
			if (length > 0) {
				helper.startAudio(title, length);
			} else {
				helper.startLiveAudio(title);
			}
		}
	}

	public void startTrackVideo(String title, Integer length) {
		if (helper != null) {
			if (length > 0) {
				helper.startVideo(title, length);
			} else {
				helper.startLiveVideo(title);
			}
		}
	}

	public void stopTrackAudio() {
		if (helper != null) {
			helper.stopAudio();
		}
	}

	public void stopTrackVideo() {
		if (helper != null) {
			helper.stopVideo();
		}
	}

	/**
	 * chapter1 is passed as the screen's name argument, and chapter2 and chapter3 become the
	 * screen chapters.
	 */
	public void track(String screenName, String chapter1, String chapter2, String chapter3, HashMap<Integer, String> customVars) {
		if (helper != null) {
			helper.trackScreen(screenName, chapter1, chapter2, chapter3, customVars);
		}
	}
}
