/*
 * Tests the web bridge's analytics.* commands end to end. The assertions read the hits recorded by
 * the ATInternet tracker and the payloads recorded by IOLSession. setUp resets both managers, sets
 * the bridge up again on the main looper and empties the session's payloads, so each test counts
 * from a known state. call() then sends one bridge command and runs the looper so that posted work
 * completes. Other tests call the Application's tracking interfaces directly, as the player would.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Tracker;

import daltalix.core.StatsCounter;
import de.daltalix.lib.IOLSession;
import de.pelrivo.analytics_atinternet.AnalyticsATInternetManager;
import de.pelrivo.analytics_daltalix.AnalyticsDaltaLixManager;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.DaltaLixModuleInterface;
import de.pelrivo.webapp.library.web.webbridge.WebBridgeManager;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * analytics.* through the web bridge, with the real Application and its manifest settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCommandsTest {

	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// the managers are process-wide: each test starts with fresh ones, as a fresh process would
		AnalyticsATInternetManager.instance = null;
		AnalyticsDaltaLixManager.instance = null;
		// Runs work still queued on the main looper before the bridge is set up again.
		shadowOf(Looper.getMainLooper()).idle();
		// Re-creates the bridge with a GeneralHandler on the main looper, so commands from call()
		// are answered by a fresh handler.
		WebBridgeManager.init(new Handler(Looper.getMainLooper()), new GeneralHandler(ctx, Looper.getMainLooper(), null));
		// Drops payloads left by earlier tests, so tests can index payloads from 0 and count them.
		IOLSession.u().payloads.clear();
		IOLSession.u().syncedPayloads = 0;
	}

	Map<String, Object> call(String sub, String params) {
		Map<String, Object> result = WebBridgeManager.getInstance()
				.handleWebBridgeCommand("file:///android_asset/www/AppBridge/analytics." + sub, params);
		// Lets the work that the command posted to the main looper reach the tracker before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	List<Map<String, String>> hits() {
		// The hits the tracker has recorded, oldest first; tests compare sizes before and after a
		// call.
		return AnalyticsATInternetManager.getInstance().helper.tracker.hits;
	}

	@Test
	public void screenViewsReachTheTrackerWithChaptersAndCustomVars() {
		// An empty answer means the command succeeded.
		assertTrue(call("atinternetviewappeared", "{\"page\":\"Startseite\",\"chapter1\":\"radio\",\"chapter2\":\"live\",\"chapter3\":\"morgen\",\"customVars\":{\"1\":\"hoerer\",\"4\":\"de\"}}").isEmpty());
		// keys that are no number and empty values are left out
		assertTrue(call("AtInternetViewAppeared", "{\"page\":\"Podcast 7\",\"chapter1\":\"podcasts\",\"customVars\":{\"2\":\"folge\",\"x\":\"y\",\"3\":\"\"}}").isEmpty());

		List<Map<String, String>> hits = hits();
		// The two calls above produced the last two hits.
		Map<String, String> first = hits.get(hits.size() - 2);
		assertEquals("screen", first.get("type"));
		assertEquals("600000", first.get("s"));
		assertEquals("5", first.get("s2"));
		// Chapters 1 to 3 and the page are joined with "::": radio, live, morgen and Startseite
		// give "radio::live::morgen::Startseite".
		assertEquals("radio::live::morgen::Startseite", first.get("p"));
		// Each numbered custom var becomes x plus its number: "1" gives x1.
		assertEquals("hoerer", first.get("x1"));
		assertEquals("de", first.get("x4"));
		Map<String, String> second = hits.get(hits.size() - 1);
		assertEquals("podcasts::Podcast 7", second.get("p"));
		assertEquals("folge", second.get("x2"));
		assertFalse(second.containsKey("x3"));
		// Only type, s, s2, p and x2 are left: there is no chapter2 or 3, "x" is no number and "3"
		// is empty.
		assertEquals(5, second.size());
	}

	@Test
	public void ivwViewReachesTheSessionAsViewAppeared() throws Exception {
		// A fixed android id keeps the hashed id asserted below stable.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "8e1f4c2b9a7d3e60");
		assertTrue(call("ivwviewappeared", "{\"category\":\"radio_live\",\"comment\":\"Startseite\"}").isEmpty());

		List<JSONObject> payloads = IOLSession.u().payloads;
		JSONObject payload = payloads.get(payloads.size() - 1);
		// The view event is the first event in the last payload sent.
		JSONObject event = payload.getJSONArray("events").getJSONObject(0);
		assertEquals("view", event.getString("identifier"));
		assertEquals("appeared", event.getString("state"));
		assertEquals("radio_live", event.getString("category"));
		assertEquals("Startseite", event.getString("comment"));
		assertEquals("serbskitest", payload.getJSONObject("library").getString("offerIdentifier"));
		assertEquals("de.fensalia.serbski", payload.getJSONObject("application").getString("package"));
		// the android id goes as its MD5 hex, two digits a byte (its digest has a byte 0x05)
		assertEquals("af552c7ad3778df5055a8d3a566498db", payload.getJSONObject("client").getJSONObject("uuids").getString("androidId"));
	}

	@Test
	public void doNotTrackStopsHitsAndFalseBringsThemBack() {
		assertTrue(call("setdonottrack", "{\"v\":true}").isEmpty());
		// getdonottrack reports the flag back under "result".
		assertEquals(true, call("getdonottrack", "{}").get("result"));
		// The setting reaches the ATInternet library's own opt-out flag as well as the
		// Application.
		assertTrue(ATInternet.optOutEnabled(ctx));
		assertTrue(((ATInternetModuleInterface) Application.getInstance()).getDoNotTrack(ctx));
		int before = hits().size();
		call("atinternetviewappeared", "{\"page\":\"Geheim\",\"chapter1\":\"radio\"}");
		// With do-not-track on, the screen view adds no hit.
		assertEquals(before, hits().size());

		assertTrue(call("setdonottrack", "{\"v\":false}").isEmpty());
		assertEquals(false, call("getdonottrack", "{}").get("result"));
		assertFalse(((ATInternetModuleInterface) Application.getInstance()).getDoNotTrack(ctx));
		call("atinternetviewappeared", "{\"page\":\"Offen\",\"chapter1\":\"radio\"}");
		assertEquals(before + 1, hits().size());
		// The new hit sits at index before, the first one after the earlier count.
		assertEquals("radio::Offen", hits().get(before).get("p"));
	}

	/**
	 * As Player.onStreamStart and onStreamStop call the Application: a live stream with length 0,
	 * an episode and a clip with their duration in seconds.
	 */
	@Test
	public void playAndStopStartAndStopMeasurementInBoth() throws Exception {
		ATInternetModuleInterface at = (ATInternetModuleInterface) Application.getInstance();
		DaltaLixModuleInterface iol = (DaltaLixModuleInterface) Application.getInstance();
		// Each module is initialised only if it isn't already, since setUp dropped the managers.
		if (!at.isATInternetInitialized()) {
			at.initATInternetModule();
		}
		if (!iol.isDaltaLixInitialized()) {
			iol.initDaltaLixModule(ctx);
		}
		// Lets the initialisation finish before hits are counted.
		shadowOf(Looper.getMainLooper()).idle();
		int before = hits().size();
		// Length 0 marks a live stream: its hits have type liveaudio and no m1.
		at.atinternetStartTrackAudio("Livestream", 0);
		iol.daltalixStartTrackAudio("Livestream", "");
		at.atinternetStopTrackAudio();
		iol.daltalixStopTrackAudio();
		// An episode of 1800 s goes as m1 "1800" with type audio.
		at.atinternetStartTrackAudio("Folge 12", 1800);
		iol.daltalixStartTrackAudio("Folge 12", "");
		at.atinternetStopTrackAudio();
		iol.daltalixStopTrackAudio();
		at.atinternetStartTrackVideo("Clip", 90);
		at.atinternetStopTrackVideo();
		shadowOf(Looper.getMainLooper()).idle();

		// Only the hits these calls added.
		List<Map<String, String>> hits = hits().subList(before, hits().size());
		String[][] expected = {{"liveaudio", "play", "Livestream", null}, {"liveaudio", "stop", "Livestream", null},
				{"audio", "play", "Folge 12", "1800"}, {"audio", "stop", "Folge 12", "1800"},
				{"video", "play", "Clip", "90"}, {"video", "stop", "Clip", "90"}};
		assertEquals(expected.length, hits.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], hits.get(i).get("type"));
			assertEquals(expected[i][1], hits.get(i).get("a"));
			assertEquals(expected[i][2], hits.get(i).get("p"));
			assertEquals(expected[i][3], hits.get(i).get("m1"));
			assertEquals("5", hits.get(i).get("s2"));
		}
		List<JSONObject> payloads = IOLSession.u().payloads;
		// Two plays and two stops of audio make 4 payloads; the video calls go only to ATInternet.
		assertEquals(4, payloads.size());
		String[][] events = {{"play", "Livestream"}, {"stop", null}, {"play", "Folge 12"}, {"stop", null}};
		for (int i = 0; i < events.length; i++) {
			JSONObject event = payloads.get(i).getJSONArray("events").getJSONObject(0);
			assertEquals("audio", event.getString("identifier"));
			assertEquals(events[i][0], event.getString("state"));
			// Stop events carry no category, so optString falls back to null.
			assertEquals(events[i][1], event.optString("category", null));
		}
	}

	@Test
	public void quantyooWithoutTrackerAnswersErrorAndEmptyCredentials() {
		Map<String, Object> auth = call("quantyooauthentication", "{\"user\":\"anna\",\"token\":\"t-123\"}");
		// With no tracker, authentication answers error "400".
		assertEquals("400", auth.get("error"));
		Map<String, Object> credentials = call("getquantyoocredentials", "{}");
		// Credentials come back as an empty map.
		assertTrue(credentials.isEmpty());
	}

	@Test
	public void missingParametersAnswerTheMissingParameterError() {
		Map<String, Object> expected = SubCommandInterface.getResponseMissingParameter();
		assertEquals(expected, call("atinternetviewappeared", "{\"chapter1\":\"radio\"}"));
		// chapter1 must be a string
		assertEquals(expected, call("atinternetviewappeared", "{\"page\":\"Start\",\"chapter1\":3}"));
		// ivwviewappeared without a category lacks a required parameter.
		assertEquals(expected, call("ivwviewappeared", "{\"comment\":\"x\"}"));
		// setdonottrack needs v.
		assertEquals(expected, call("setdonottrack", "{}"));
	}

	@Test
	public void missingOfferIdentifierDropsEventsInsteadOfSendingNull() {
		// The count is read first, so the test checks only the change.
		int dropped = StatsCounter.getInstance(ctx).getOverallDroppedEvents();
		// An empty Bundle gives the module no offer identifier.
		AnalyticsDaltaLixManager.getInstance().initDaltaLixModule(ctx, new Bundle());
		assertNull(AnalyticsDaltaLixManager.getInstance().helper.offerIdentifier);
		AnalyticsDaltaLixManager.getInstance().track("radio", "x");
		assertTrue(IOLSession.u().payloads.isEmpty());
		// The event is counted as dropped once instead of being sent.
		assertEquals(dropped + 1, StatsCounter.getInstance(ctx).getOverallDroppedEvents());
	}
}
