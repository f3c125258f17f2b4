/*
 * Exercises ExoPlayerService under Robolectric against a local MediaTestServer, with
 * PacedAudioTrack standing in for AudioTrack so that playback advances on the looper clock. Each
 * test gets a fresh server and a created service. Items are built by item(), queued and played,
 * and then waitFor polls until the player's threads report the expected state. Media keys reach
 * the service's session callback through deliverToSession.
 */
package com.pelrivo.media.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.pelrivo.webapp.library.player.MediaTestServer;
import de.pelrivo.webapp.library.player.PacedAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = PacedAudioTrack.class)
public class ExoPlayerServiceTest {
	private MediaTestServer server;
	private ServiceController<ExoPlayerService> controller;
	private ExoPlayerService service;

	@Before
	public void setUp() throws Exception {
		server = new MediaTestServer();
		// create() runs onCreate only; no start command is sent, so the tests call the service's
		// methods directly.
		controller = Robolectric.buildService(ExoPlayerService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// The service is destroyed while the server still runs, and only then is the server
		// stopped.
		controller.destroy();
		server.stop();
	}

	private ExoPlayerService.MediaInfos item(String path) {
		// The tag is the path itself, so the tests identify queue items by comparing getTag() with
		// the path string.
		return new ExoPlayerService.MediaInfos.Builder(server.url(path)).needsSeek(true).tag(path).build();
	}

	/** Runs the main looper on Robolectric's clock while the player's threads work. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds, each advancing the looper clock by 50 ms and sleeping 10 ms of real
		// time: up to 15 s of looper time and about 3 s of sleep before the final assert fails the
		// test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void playsAQueueOfEpisodesAndAppendsAtTheEnd() throws Exception {
		List<ExoPlayerService.MediaInfos> queue = new ArrayList<>(Arrays.asList(item("/episode/20/a.wav"), item("/episode/20/b.wav")));
		service.setCurrentMediaInfos(queue.get(0), queue);
		service.play();
		// A position above 500 ms shows that the paced track is actually consuming frames, not
		// merely that the player is ready.
		waitFor(() -> service.isPlaying() && service.getCurrentPosition() > 500);
		assertTrue(service.canSeek());
		assertFalse(service.isLiveStream());
		assertEquals(20000, service.getDuration());

		// index == size appends, it does not replace the queue
		service.addToPlaylistQueue(2, item("/episode/20/c.wav"));
		// The queue held two items, so index 2 equals its size and c lands third while a stays
		// current.
		assertEquals(3, service.getPlaylistCount());
		assertEquals("/episode/20/c.wav", service.getPlaylistItemAt(2).getTag());
		assertEquals("/episode/20/a.wav", service.getCurrentPlaylistItem().getTag());
		// past the end the queue is replaced by the item
		service.addToPlaylistQueue(4, item("/episode/20/d.wav"));
		// Index 4 is past the size of 3, so the whole queue collapses to d alone.
		assertEquals(1, service.getPlaylistCount());
	}

	/**
	 * A media button as the system hands it to the service's media session: Robolectric has no
	 * media session service to route it there from MediaButtonReceiver.handleIntent.
	 */
	public static boolean deliverToSession(MediaSessionCompat.Callback callback, Intent mediaButtonIntent) throws Exception {
		// Uses reflection on the private mCallbackFwk field that MediaSessionCompat.Callback
		// wraps, so the test depends on that field name.
		Field framework = MediaSessionCompat.Callback.class.getDeclaredField("mCallbackFwk");
		framework.setAccessible(true);
		return ((MediaSession.Callback) framework.get(callback)).onMediaButtonEvent(mediaButtonIntent);
	}

	private void mediaButton(int keyCode) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// The session must report the key as handled; the idle then runs the work it posted before
		// the position is read.
		assertTrue(deliverToSession(service.mediaSessionCallback, intent));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mediaButtonsSkipByTheDefaultStepAndPause() throws Exception {
		service.setCurrentMediaInfos(item("/episode/60/a.wav"));
		service.play();
		waitFor(() -> service.isPlaying() && service.getCurrentPosition() > 500);
		long before = service.getCurrentPosition();
		mediaButton(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		long skipped = service.getCurrentPosition() - before;
		// The window allows up to a second of playback between the two reads, e.g. before 600
		// gives an after of 15600 to 16599.
		assertTrue("skipped " + skipped, skipped >= 15000 && skipped < 16000);
		mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
		waitFor(() -> !service.getPlayWhenReady());
		assertFalse(service.isPlaying());
	}

	@Test
	public void aCoverArrivingAfterTheNextItemStartedStaysWithItsItem() throws Exception {
		Bitmap art = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ExoPlayerService.MediaInfos a = new ExoPlayerService.MediaInfos.Builder(server.url("/episode/20/a.wav"))
				.setMediaMetadata(new ExoPlayerService.MediaMetadata("A", "", server.url("/cover/a.png"), art, true)).build();
		ExoPlayerService.MediaInfos b = new ExoPlayerService.MediaInfos.Builder(server.url("/episode/20/b.wav"))
				.setMediaMetadata(new ExoPlayerService.MediaMetadata("B", "", null, art, true)).build();
		// a's cover download starts with a, and the next item is current before it is in
		service.setCurrentMediaInfos(a, Arrays.asList(a, b));
		// b becomes current while a's cover may still be downloading.
		service.playNext();
		waitFor(() -> server.coversServed > 0);
		// After the server has served the cover, 200 ms of real time lets the download finish, and
		// the idle delivers its result.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B", service.getCurrentMediaInfos().getMediaMetadata().title);
		// Identity check: b still holds its own bitmap, not one produced from a's cover.
		assertSame(art, service.getCurrentMediaInfos().getMediaMetadata().albumArt);
	}

	@Test
	public void nextAndPreviousKeysWithoutSessionOrPlayerDoNothing() throws Exception {
		// the task is swiped away while the service stays bound: its media session goes
		service.onTaskRemoved(new Intent());
		for (int keyCode : new int[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS}) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			// Each key goes through onStartCommand after the session is gone; the test passes if
			// nothing throws and the queue stays empty.
			controller.withIntent(intent).startCommand(0, 1);
		}
		assertEquals(0, service.getPlaylistCount());
	}

	@Test
	public void playsALiveStreamThatCannotSeek() throws Exception {
		service.setCurrentMediaInfos(item("/live"));
		service.play();
		waitFor(() -> service.isPlaying());
		assertTrue(service.isLiveStream());
		// item() set needsSeek(true), yet the service still reports this item as not seekable.
		assertFalse(service.canSeek());
	}
}
