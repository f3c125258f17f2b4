package com.pelrivo.media.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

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
		controller = Robolectric.buildService(ExoPlayerService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
	}

	private ExoPlayerService.MediaInfos item(String path) {
		return new ExoPlayerService.MediaInfos.Builder(server.url(path)).needsSeek(true).tag(path).build();
	}

	/** Runs the main looper on Robolectric's clock while the player's threads work. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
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
		waitFor(() -> service.isPlaying() && service.getCurrentPosition() > 500);
		assertTrue(service.canSeek());
		assertFalse(service.isLiveStream());
		assertEquals(20000, service.getDuration());

		// index == size appends, it does not replace the queue
		service.addToPlaylistQueue(2, item("/episode/20/c.wav"));
		assertEquals(3, service.getPlaylistCount());
		assertEquals("/episode/20/c.wav", service.getPlaylistItemAt(2).getTag());
		assertEquals("/episode/20/a.wav", service.getCurrentPlaylistItem().getTag());
		// past the end the queue is replaced by the item
		service.addToPlaylistQueue(4, item("/episode/20/d.wav"));
		assertEquals(1, service.getPlaylistCount());
	}

	@Test
	public void playsALiveStreamThatCannotSeek() throws Exception {
		service.setCurrentMediaInfos(item("/live"));
		service.play();
		waitFor(() -> service.isPlaying());
		assertTrue(service.isLiveStream());
		assertFalse(service.canSeek());
	}
}
