/*
 * Sends AT Internet screen views and audio and video play and stop hits through one tracker that
 * is built from a Bundle of settings. The constructor reads the keys. It builds the tracker and
 * one media player only when the subdomain and the site id are non-empty, and then marks the
 * helper initialized. Every tracking method first checks isReady, which also needs the pixel page
 * date. Audio (on-demand or live) and video (on-demand or live) each hold at most one current item
 * in fields, and starting a new item first stops the old one.
 */
package de.pelrivo.analytics_atinternet;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Audio;
import com.atinternet.tracker.CustomVar;
import com.atinternet.tracker.LiveAudio;
import com.atinternet.tracker.LiveVideo;
import com.atinternet.tracker.MediaPlayer;
import com.atinternet.tracker.RichMedia;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.Tracker;
import com.atinternet.tracker.Video;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ATInternetHelper {

	public static final String SHARED_PREF_KEY_ATI_DO_NOT_TRACK_DEFAULT_SET = "ati_donottrack_set";

	/**
	 * These are Bundle keys read by the constructor. The level2 entry must be a string holding an
	 * integer, and useSecureConnection is read as a boolean that defaults to false.
	 */
	public static final String ATI_SUBDOMAIN = "atinternet.subdomain";
	public static final String ATI_SUBDOMAIN_SECURE = "atinternet.subdomain.secure";
	public static final String ATI_SIDE_ID = "atinternet.siteid";
	public static final String ATI_USE_SECURE_CONNECTION = "atinternet.subdomain.useSecureConnection";
	public static final String ATI_PIXEL_PAGE_DATE = "atinternet.pixelpagedate";

	public static final String ATI_LEVEL_2 = "atinternet.level2";
	public static final String ATI_DO_NOT_TRACK_DEFAULT = "atinternet.donottrack.default";
	public static final String ATI_CHAPTER_PREFIX  = "atinternet.chapter.prefix";

	public Tracker tracker;
	public MediaPlayer mediaPlayer;

	/**
	 * This is set only after the tracker and media player exist. It stays false when the subdomain
	 * or site id is empty, or when any step in the constructor throws.
	 */
	public boolean initialized = false;

	public String pixelPageDate = null;
	public Integer level2 = null;

	public Video video;
	public Audio audio;
	public LiveAudio liveAudio;
	public LiveVideo liveVideo;

	public ATInternetHelper(Bundle bundle)  {
		try {
			String subdomain = bundle.getString(ATI_SUBDOMAIN);
			String subdomainSecure = bundle.getString(ATI_SUBDOMAIN_SECURE);
			String siteId = bundle.getString(ATI_SIDE_ID);

			pixelPageDate = bundle.getString(ATI_PIXEL_PAGE_DATE);

			// A missing or non-numeric entry throws here. The empty catch below swallows it, so no
			// tracker is built and initialized stays false.
			level2 = Integer.valueOf(bundle.getString(ATI_LEVEL_2));

			final boolean useSecureConnection = bundle.getBoolean(ATI_USE_SECURE_CONNECTION, false);

			// Only the plain subdomain and the site id are required, so logSSL may be put into the
			// map as null.
			if (StringUtils.isNotEmpty(subdomain) && StringUtils.isNotEmpty(siteId)) {
				HashMap<String, Object> trackerMap = new HashMap<String, Object>() {
                {
                    put("log", subdomain);
                    put("logSSL", subdomainSecure);
                    put("site", siteId);
                    put("secure", useSecureConnection);
                }
            };

            tracker = ATInternet.getInstance().getTracker("defaultTracker", trackerMap);
            mediaPlayer = tracker.Players().add();

            initialized = true;
			}
		} catch (Exception e) {

		}
	}


	public boolean isTrackingAllowed(Context context) {
		return !ATInternet.optOutEnabled(context);
	}


	/**
	 * This is stricter than isInitalized. A helper built without the pixel page date has a tracker
	 * but reports not ready, so every track and start call does nothing.
	 */
	public final boolean isReady() {
		if (tracker == null) {
			return false;
		}
		return pixelPageDate != null;
	}

	/**
	 * A null or empty chapter2 or chapter3 is left unset. The screen's level2 always comes from
	 * the Bundle value.
	 */
	public void trackScreen(String title, String name, String chapter2, String chapter3, HashMap<Integer, String> customVars) {
		if (isReady()) {
			Screen screen = tracker.Screens().add(title, name).setLevel2(level2);

			if (StringUtils.isNotEmpty(chapter2)) {
				screen.setChapter2(chapter2);
			}
			if (StringUtils.isNotEmpty(chapter3)) {
				screen.setChapter3(chapter3);
			}

			// Entries with empty values are skipped. For example, {1: "news", 2: ""} adds only
			// custom variable 1.
			for (Integer customVarIndex : customVars.keySet()) {
				if (StringUtils.isNotEmpty(customVars.get(customVarIndex))) {
					screen.CustomVars().add(customVarIndex, customVars.get(customVarIndex), CustomVar.CustomVarType.App);
				}
			}
			screen.sendView();
		}
	}

	// isActive is the tracker's opt-out flag: true stops all hits.
	public void setOptOut(Context context, boolean isActive) {
		ATInternet.optOut(context, isActive);
	}

	public void startAudio(String name, Integer duration) {
		if (isReady()) {
			// Audio and live audio share one slot, so a new audio start first sends stop for
			// whichever one is current.
			if (liveAudio != null || audio != null) {
				stopAudio();
			}
			audio = mediaPlayer
		        .Audios()
		        .add(name, duration)
		        .setMediaLevel2(level2);


				SparseIntArray events = new SparseIntArray();
				events.append(0, 15);
				audio.sendPlay(events);

			tracker.dispatch();
		}
	}

	public void startLiveAudio(String name) {
		if (isReady()) {
			if (liveAudio != null || audio != null) {
				stopAudio();
			}
			liveAudio = mediaPlayer
		        .LiveAudios()
		        .add(name)
		        .setMediaLevel2(level2);


				SparseIntArray events = new SparseIntArray();
				events.append(0, 15);
				liveAudio.sendPlay(events);
		}
	}


	public void startLiveVideo(String name) {
		if (isReady()) {
			if (liveVideo != null || video != null) {
				stopVideo();
			}
			liveVideo = mediaPlayer
		        .LiveVideos()
		        .add(name)
		        .setMediaLevel2(level2);


				SparseIntArray events = new SparseIntArray();
				events.append(0, 15);
				liveVideo.sendPlay(events);
		}
	}

	public void startVideo(String name, Integer duration) {
		if (isReady()) {
			if (liveVideo != null || video != null) {
				stopVideo();
			}
			video = mediaPlayer
		        .Videos()
		        .add(name, duration)
		        .setMediaLevel2(level2);


			SparseIntArray events = new SparseIntArray();
			events.append(0, 15);
			video.sendPlay(events);

			tracker.dispatch();
		}
	}

	/**
	 * This clears every audio and live audio entry from the player, sends stop for the held items,
	 * and nulls both fields. This lets the next start begin from an empty slot.
	 */
	public void stopAudio() {

		if(mediaPlayer.Audios() != null){
			mediaPlayer.Audios().removeAll();
		}
		if(mediaPlayer.LiveAudios() != null){
			mediaPlayer.LiveAudios().removeAll();
		}
		if(liveAudio != null){
			liveAudio.sendStop();
		}
		liveAudio = null;
		if(audio != null){
			audio.sendStop();
		}
		audio = null;
	}

	/**
	 * This reports only whether the tracker was built. It does not check the pixel page date,
	 * which isReady also requires.
	 */
	public boolean isInitalized(){
		return initialized;
	}

	/**
	 * This mirrors stopAudio for the video and live video slot. It is called by both video start
	 * methods before they replace the current item.
	 */
	public void stopVideo() {
		if(mediaPlayer.Videos() != null){
			mediaPlayer.Videos().removeAll();
		}
		if(mediaPlayer.LiveVideos() != null){
			mediaPlayer.LiveVideos().removeAll();
		}
		if(video != null){
			video.sendStop();
		}
		video = null;
		if(liveVideo != null){
			liveVideo.sendStop();
		}
		liveVideo = null;
	}



}
