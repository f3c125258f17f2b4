/*
 * Drives the audio and video player the way the web page does, passing AppBridge requests to
 * MainActivity.interceptRequest and reading the JSON answers, with media from MediaTestServer and
 * PacedAudioTrack so playback time advances with Robolectric's clock. setUp clears the player
 * singletons and the document store, creates ExoPlayerService and registers its binder, adds
 * analytics meta-data and turns casting off before it builds MainActivity. Playback runs on other
 * threads, so tests poll through waitFor, which advances the main looper and sleeps in turn.
 * tearDown destroys the service, stops the activity and then the server.
 */
package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import com.pelrivo.media.library.service.ExoPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import de.fensalia.sorben.AppRun;
import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.FullscreenVideoPlayerActivity;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.podcasts.SystemDownloads;
import de.pelrivo.webapp.library.utils.OrientationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class PlayerBridgeTest {
	/**
	 * Rebuilt in setUp for each test, so no test shares a server, service or activity with
	 * another.
	 */
	private MediaTestServer server;
	private ServiceController<ExoPlayerService> serviceController;
	private ExoPlayerService service;
	private ActivityController<MainActivity> activityController;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new MediaTestServer();
		// a fresh process: no player or notification left from an earlier test
		Player.instance = null;
		MediaNotification.instance = null;
		OrientationManager.instance = null;
		// Reached through reflection and cleared like the public instances above.
		Field saveState = PlayerSaveStateHelper.class.getDeclaredField("instance");
		saveState.setAccessible(true);
		saveState.set(null, null);
		// Drops the previous test's documents, so remembered positions and download records start
		// empty.
		DocumentStoreManager.cleanUp();
		Application app = RuntimeEnvironment.getApplication();
		// The service exists before the activity, so its binder is registered before MainActivity
		// is set up.
		serviceController = Robolectric.buildService(ExoPlayerService.class).create();
		service = serviceController.get();
		// the host binds the service for Player.bindService
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(new Intent()));
		// AT Internet configured (without a configuration its helper fails on the player's stop
		// tracking; reported to the analytics area)
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putString("atinternet.subdomain", "logs.localhost");
		meta.putInt("atinternet.siteid", 1);
		meta.putInt("atinternet.level2", 1);
		// no cast device here: the player plays locally
		KonsoleCast.enableCastFeature(false);
		// setup runs the activity to resumed; the idle then runs what it posted before the test
		// starts.
		activityController = Robolectric.buildActivity(MainActivity.class).setup();
		activity = activityController.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		serviceController.destroy();
		// closed, so that a sync state posted late reaches no observer of this screen in the next test
		AppRun.stop(activityController);
		// Stopped last; stop also ends a thread still writing /live.
		server.stop();
	}

	private JSONObject bridge(String command, String body) throws Exception {
		WebResourceResponse response = activity.interceptRequest("file:///android_asset/www/AppBridge/" + command, body);
		String json = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
		// Runs what the command posted to the main thread before the caller reads player state.
		shadowOf(Looper.getMainLooper()).idle();
		return new JSONObject(json);
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, () -> "");
	}

	private void waitFor(BooleanSupplier condition, Supplier<Object> state) throws InterruptedException {
		// At most 300 rounds of 50 ms looper time, 15 s of simulated time, each with a 10 ms real
		// sleep so loader and server threads can progress; the final assert fails with the state
		// supplier's text.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(String.valueOf(state.get()), condition.getAsBoolean());
	}

	private String episode(String name) {
		// Every episode is 30 seconds long, which the length check in the first test relies on.
		return server.url("/episode/30/" + name + ".wav");
	}

	private String item(String name) {
		// The tag equals the name, so list order can be checked by tag; item("b") is titled
		// Episode b.
		return "{\"url\":\"" + episode(name) + "\",\"metaTitle\":\"Episode " + name + "\",\"tag\":\"" + name + "\"}";
	}

	private Notification playerNotification() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// The player's notification is the one with action buttons; null while none is posted.
			if (n.actions != null && n.actions.length > 0) {
				return n;
			}
		}
		return null;
	}

	private List<String> buttons() {
		List<String> titles = new ArrayList<>();
		for (Notification.Action a : playerNotification().actions) {
			titles.add(a.title.toString());
		}
		return titles;
	}

	/** Presses a notification button: its broadcast reaches MediaActionReceiver, which starts the service; the host hands the start to the service and its media session. */
	private void press(String title) throws Exception {
		// Every action with a matching title is sent, not only the first.
		for (Notification.Action a : playerNotification().actions) {
			if (a.title.toString().equals(title)) {
				a.actionIntent.send();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Drains all started services; only media-button intents are handed on, first as a start
		// command, then to the media session callback, and other started intents are dropped.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(started.getAction())) {
				serviceController.withIntent(started).startCommand(0, 1);
				com.pelrivo.media.library.service.ExoPlayerServiceTest.deliverToSession(service.mediaSessionCallback, started);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsAnEpisodeWithAPlaylistAndTheCommandsAct() throws Exception {
		// Episode a plays with b as the rest of the playlist, so a is index 0 and b index 1.
		JSONObject play = bridge("player.play", "{\"url\":\"" + episode("a") + "\",\"metaTitle\":\"Episode a\",\"tag\":\"a\",\"playlist\":[" + item("b") + "]}");
		assertEquals("play", play.getString("action"));
		// Player positions are in milliseconds and bridge positions in seconds: past 1000 ms means
		// playback really advanced.
		waitFor(() -> Player.getInstance().isPlaying() && Player.getInstance().getCurrentPosition() > 1000);
		JSONObject state = bridge("player.getstate", "{}");
		assertEquals("PLAYING", state.getString("state"));
		// The 30-second episode gives a length of 30.0 seconds.
		assertEquals(30.0, state.getDouble("length"), 0.01);
		assertEquals("a", state.getString("tag"));
		// A finite WAV file can seek, so canSeek is 1.
		assertEquals(1, bridge("player.canseek", "{}").getInt("canSeek"));

		bridge("player.pause", "{}");
		waitFor(() -> !Player.getInstance().isPlaying());
		assertEquals("PAUSED", bridge("player.getstate", "{}").getString("state"));
		// toTime is in seconds; while paused the position reads 12.0 at once.
		bridge("player.seek", "{\"toTime\":12}");
		assertEquals(12.0, bridge("player.getposition", "{}").getDouble("position"), 0.1);
		bridge("player.resume", "{}");
		waitFor(() -> Player.getInstance().isPlaying());
		assertEquals("PLAYING", bridge("player.getstate", "{}").getString("state"));

		// the buffered values, not position and duration
		JSONObject buffered = bridge("player.getbufferedposition", "{}");
		// 2 seconds of tolerance, since the buffer keeps growing between the two reads.
		assertEquals(Player.getInstance().getBufferedPosition() / 1000.0, buffered.getDouble("position"), 2.0);
		assertTrue(buffered.getDouble("position") > bridge("player.getposition", "{}").getDouble("position"));
		assertEquals(service.getBufferedDuration() / 1000.0, buffered.getDouble("bufferLength"), 2.0);

		bridge("player.setplaybackspeed", "{\"playbackSpeed\":1.5}");
		// The speed is read back through the bridge to check it was stored, within 0.001.
		assertEquals(1.5, bridge("player.getplaybackspeed", "{}").getDouble("playbackSpeed"), 0.001);

		bridge("player.playnext", "{}");
		// playnext moves to index 1, tag b.
		waitFor(() -> Player.getInstance().getCurrentPlaylistItemPosition() == 1);
		assertEquals("b", bridge("player.getcurrentplaylistitem", "{}").getJSONObject("item").getString("tag"));
		// a command name with a capital I, on a device with a Turkish locale
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals("b", bridge("player.getCurrentPlaylistItem", "{}").getJSONObject("item").getString("tag"));
		} finally {
			Locale.setDefault(locale);
		}
		bridge("player.playprevious", "{}");
		waitFor(() -> Player.getInstance().getCurrentPlaylistItemPosition() == 0);

		// appending at position == size
		bridge("player.addtoplaylist", "{\"position\":2,\"item\":" + item("c") + "}");
		JSONArray list = bridge("player.getplaylist", "{}").getJSONArray("playlist");
		assertEquals(3, list.length());
		assertEquals("c", list.getJSONObject(2).getString("tag"));
		// After the append the list is a, b, c; moving index 2 to 0 gives c, a, b, and removing
		// index 0 leaves a, b.
		bridge("player.moveplaylistitem", "{\"itemPosition\":2,\"targetPosition\":0}");
		assertEquals("c", bridge("player.getplaylist", "{}").getJSONArray("playlist").getJSONObject(0).getString("tag"));
		bridge("player.removefromplaylist", "{\"position\":0}");
		list = bridge("player.getplaylist", "{}").getJSONArray("playlist");
		assertEquals(2, list.length());
		assertEquals("a", list.getJSONObject(0).getString("tag"));
		bridge("player.clearplaylist", "{}");
		assertEquals(0, bridge("player.getplaylist", "{}").getJSONArray("playlist").length());
	}

	@Test
	public void notificationButtonsFollowLiveAndSeekableItemsAndAct() throws Exception {
		// The live stream has no length, so canSeek is 0 and the notification shows only Stop.
		bridge("player.play", "{\"url\":\"" + server.url("/live") + "\",\"metaTitle\":\"Live\"}");
		waitFor(() -> Player.getInstance().isPlaying());
		assertEquals(0, bridge("player.canseek", "{}").getInt("canSeek"));
		// buttons serves as the state, so a failed wait prints the titles last seen.
		waitFor(() -> buttons().equals(Arrays.asList("Stop")), this::buttons);

		// A second play replaces the live stream; the buttons must change once the episode can
		// seek.
		bridge("player.play", "{\"url\":\"" + episode("a") + "\",\"metaTitle\":\"Episode a\"}");
		waitFor(() -> Player.getInstance().isPlaying() && Player.getInstance().canSeek());
		waitFor(() -> buttons().equals(Arrays.asList("back", "Pause", "Forward")), this::buttons);
		long before = Player.getInstance().getCurrentPosition();
		// press returns after the looper ran, so the 15-second jump already shows in the position.
		press("Forward");
		assertTrue(Player.getInstance().getCurrentPosition() >= before + 15000);
		press("Pause");
		waitFor(() -> !Player.getInstance().isPlaying());
		waitFor(() -> buttons().equals(Arrays.asList("back", "Play", "Forward")), this::buttons);
		assertEquals("PAUSED", bridge("player.getstate", "{}").getString("state"));
	}

	@Test
	public void progressIsSavedAndRemembered() throws Exception {
		String url = episode("r");
		// length() counts keys: a url never played has no remembered state.
		assertEquals(0, bridge("player.getrememberedstate", "{\"url\":\"" + url + "\"}").length());
		bridge("player.play", "{\"url\":\"" + url + "\",\"metaTitle\":\"Remember me\",\"rememberLastPos\":true}");
		// Past 3 s, so the saved position is clearly above 0.
		waitFor(() -> Player.getInstance().getCurrentPosition() > 3000);
		bridge("player.pause", "{}");
		waitFor(() -> !Player.getInstance().isPlaying());
		long paused = Player.getInstance().getCurrentPosition();
		// Saving happens apart from the pause, so the test polls until a positive pos appears;
		// exceptions are wrapped because BooleanSupplier cannot throw checked ones.
		waitFor(() -> {
			try {
				return bridge("player.getrememberedstate", "{\"url\":\"" + url + "\"}").optDouble("pos", 0) > 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		JSONObject remembered = bridge("player.getrememberedstate", "{\"url\":\"" + url + "\"}");
		// pos is in seconds, with 1 second of tolerance.
		assertEquals(paused / 1000.0, remembered.getDouble("pos"), 1.0);
		assertEquals("Remember me", remembered.getString("metaTitle"));
	}

	@Test
	public void aPlayRequestStartsItsStreamWhileADownloadedEpisodeIsRemembered() throws Exception {
		// played by its download id, the episode's play data have no url
		bridge("download.start", "{\"url\":\"" + episode("d") + "\",\"downloadID\":\"d\"}");
		// The local record keyed d holds the download manager id that download.start created.
		Map<String, Object> query = new HashMap<>();
		query.put("k", "d");
		Map<String, Object> record = ((List<Map<String, Object>>) DocumentStoreManager.getLocalDataStore().queryData(query).get("data")).get(0);
		// Completes that download, so the episode can be played by its downloadID.
		SystemDownloads.complete(activity, ((Number) record.get("downloadManagerId")).longValue());
		bridge("player.play", "{\"downloadID\":\"d\",\"metaTitle\":\"Episode d\",\"rememberLastPos\":true}");
		// Waits until the remembered episode's state saving runs; the next play must still switch
		// to episode a's stream.
		waitFor(() -> Player.getInstance().isPlaying() && PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning());

		bridge("player.play", item("a"));
		// The state supplier reports the URL actually playing if the switch does not happen.
		waitFor(() -> episode("a").equals(Player.getInstance().getCurrentStreamURL()) && Player.getInstance().isPlaying(),
				() -> Player.getInstance().getCurrentStreamURL());
	}

	private String radio() {
		// Returns the radio play without its closing brace, so each test appends } or more fields;
		// /radio.png and /song.png match none of MediaTestServer's contexts.
		return "{\"url\":\"" + server.url("/live") + "\",\"metaTitle\":\"Radio\",\"metaCover\":\"" + server.url("/radio.png")
				+ "\",\"metaUrl\":\"" + server.url("/nowplaying.json") + "\"";
	}

	@Test
	public void nowPlayingPollUpdatesTitleAndCover() throws Exception {
		server.nowPlaying = "{\"title\":\"Song\",\"artist\":\"Band\",\"cover\":\"" + server.url("/song.png") + "\"}";
		bridge("player.play", radio() + "}");
		// The poll count in the failure message tells a missing poll from an answer that was not
		// applied.
		waitFor(() -> "Song".equals(Player.getInstance().getMetaData().metaTitle), () -> Player.getInstance().getMetaData().metaTitle + " polls " + server.nowPlayingRequests);
		assertEquals("Band", Player.getInstance().getMetaData().metaArtist);
		assertEquals(server.url("/song.png"), Player.getInstance().getMetaData().metaCover);
		// The notification title follows the metadata later, so it is polled too.
		waitFor(() -> "Song".equals(playerNotification().extras.getString(Notification.EXTRA_TITLE)));

		// a response without a cover brings back the play's own cover
		server.nowPlaying = "{\"title\":\"Next song\",\"artist\":\"Band\"}";
		// the next poll comes 21 s later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// idleFor moved 20 s; the 50 ms steps of waitFor cover the last second up to the 21 s
		// poll.
		waitFor(() -> "Next song".equals(Player.getInstance().getMetaData().metaTitle));
		// Without a cover in the answer, metaCover falls back to the play's metaCover.
		assertEquals(server.url("/radio.png"), Player.getInstance().getMetaData().metaCover);
		// the server has no such covers: the media session gets the songs without them
		waitFor(() -> "Next song".equals(service.getCurrentMediaInfos().getMediaMetadata().title));

		// a cover from the local image store
		server.nowPlaying = "{\"title\":\"Local song\",\"artist\":\"Band\",\"cover\":\"/img/song.png\"}";
		// Another 20 s step brings the next poll, as above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor(() -> "Local song".equals(service.getCurrentMediaInfos().getMediaMetadata().title));
	}

	@Test
	public void metadataFromAPlaylistItemKeepsItsCoverForThePoll() throws Exception {
		// The radio is item 0 and episode b is item 1.
		bridge("player.play", radio() + ",\"playlist\":[" + item("b") + "]}");
		waitFor(() -> Player.getInstance().isPlaying());
		// The answer has no cover, so after the restart the poll must keep the item's own cover.
		server.nowPlaying = "{\"title\":\"Song\",\"artist\":\"Band\"}";
		// rebuilds the current item's metadata from its play bundle (the 7-argument MetaData)
		bridge("player.startspecificplaylistitem", "{\"position\":0}");
		waitFor(() -> "Song".equals(Player.getInstance().getMetaData().metaTitle));
		assertEquals(server.url("/radio.png"), Player.getInstance().getMetaData().metaCover);
	}

	@Test
	public void sleepTimerPausesWhenItFiresAndRefusesSixtySeconds() throws Exception {
		bridge("player.play", "{\"url\":\"" + episode("a") + "\"}");
		waitFor(() -> Player.getInstance().isPlaying());
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		// 60 seconds is refused: the answer has an error key, no alarm is set and the timer reads
		// -1.
		assertTrue(bridge("player.setsleeptimer", "{\"length\":60}").has("error"));
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertEquals(-1, bridge("player.getsleeptimer", "{}").getDouble("sec"), 0);

		// 61 seconds is accepted with an empty object.
		assertEquals(0, bridge("player.setsleeptimer", "{\"length\":61}").length());
		assertEquals(61, bridge("player.getsleeptimer", "{}").getDouble("sec"), 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm is due 61000 ms after now in elapsed realtime, within a second.
		assertEquals(SystemClock.elapsedRealtime() + 61000, alarm.getTriggerAtMs(), 1000);

		// Sending the alarm's PendingIntent acts as it firing; the idle delivers it.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !Player.getInstance().isPlaying());
		assertEquals("PAUSED", bridge("player.getstate", "{}").getString("state"));
		// After firing, the timer reads -1 again.
		assertEquals(-1, bridge("player.getsleeptimer", "{}").getDouble("sec"), 0);
	}

	@Test
	public void videoPlayerOpensTheFullscreenActivityWithItsTitle() throws Exception {
		String url = episode("v");
		// The video command answers play and starts FullscreenVideoPlayerActivity with the url and
		// tracking title as extras.
		assertEquals("play", bridge("videoplayer.play", "{\"url\":\"" + url + "\",\"trackingTitle\":\"video-track\"}").getString("action"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullscreenVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("streamURL"));
		// The extra key is trackingtitle in lower case, while the bridge field is trackingTitle.
		assertEquals("video-track", started.getStringExtra("trackingtitle"));
		FullscreenVideoPlayerActivity fullscreen = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, started).setup().get();
		// The action bar shows the app name, not the tracking title.
		assertEquals(activity.getString(R.string.app_name), fullscreen.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void videoPlayerHandsItsPlaylistAndSubtitleToTheVideoScreen() throws Exception {
		bridge("videoplayer.play", "{\"url\":\"" + episode("v") + "\",\"subtitle\":\"" + server.url("/v.vtt") + "\",\"playlist\":[" + item("a") + "," + item("b") + "]}");
		// a device parcels the intent that startActivity gets
		Parcel parcel = Parcel.obtain();
		// Writing the intent to a Parcel and reading it back checks that the playlist and subtitle
		// extras survive parceling.
		shadowOf(activity).getNextStartedActivity().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent started = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, started).setup();
		waitFor(() -> Player.getInstance().isPlaying());
		List<ExoPlayerService.MediaInfos> queue = service.getCurrentMediaInfosList();
		// The queue is the started url followed by the playlist in its order.
		assertEquals(Arrays.asList(episode("v"), episode("a"), episode("b")), Arrays.asList(queue.get(0).getUrl(), queue.get(1).getUrl(), queue.get(2).getUrl()));
		assertEquals(server.url("/v.vtt"), queue.get(0).getSubtitleUrl());
		assertEquals("b", queue.get(2).getTag());
	}

	@Test
	public void afterTheVideoScreenClosesThePagesPlayerCommandsWork() throws Exception {
		bridge("videoplayer.play", "{\"url\":\"" + episode("v") + "\"}");
		// the device's order: MainActivity pauses, the video screen comes up, MainActivity stops
		activityController.pause();
		ActivityController<FullscreenVideoPlayerActivity> video = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		activityController.stop();
		waitFor(() -> Player.getInstance().isPlaying());
		// back: the video screen pauses, MainActivity comes up again, the video screen stops
		video.get().onBackPressed();
		video.pause();
		activityController.restart().resume();
		video.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		// Commands still act after the round trip through the video screen.
		assertEquals("pause", bridge("player.pause", "{}").getString("action"));
		assertEquals("stop", bridge("player.stop", "{}").getString("action"));
		// The player's context is MainActivity again, not the closed video screen.
		assertEquals(activity, Player.getInstance().context);
	}

	@Test
	public void theVideoScreenFollowsTheSensorUntilClosedAndItsButtonLeavesLandscape() throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		bridge("videoplayer.play", "{\"url\":\"" + episode("v") + "\"}");
		ActivityController<FullscreenVideoPlayerActivity> video = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		// held upright, then turned on its side
		for (float[] gravity : new float[][]{{0, 9.81f, 0}, {-9.81f, 0, 0}}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
		}
		// After the side-on reading the video screen asks for landscape that follows the sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, video.get().getRequestedOrientation());
		video.get().fullscreenButton.performClick();
		// The fullscreen button leaves landscape for portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, video.get().getRequestedOrientation());

		video.pause().stop().destroy();
		// Destroying the video screen must leave no sensor listener registered.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void playWithoutUrlOrDownloadIdAnswersTheError() throws Exception {
		// Both answers carry the error code as the string "400".
		assertEquals("400", bridge("player.play", "{\"metaTitle\":\"nothing\"}").getString("error"));
		assertEquals("400", bridge("videoplayer.play", "{}").getString("error"));
	}
}
