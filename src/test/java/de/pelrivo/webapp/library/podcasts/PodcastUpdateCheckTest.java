/*
 * Checks the automatic episode downloads that follow a background sync: a SyncServer holds two
 * podcasts with episodes, the local store subscribes to one, SyncService is started with the sync
 * action and polled until it finishes, and the test reads the auto-download list and completes
 * each queued download against a SystemDownloads that serves fixed bytes. tearDown clears the
 * document store so no records carry over.
 */
package de.pelrivo.webapp.library.podcasts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import de.fensalia.sorben.AppRun;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.datasources.SyncServer;
import de.pelrivo.webapp.library.sync.SyncReceiver;
import de.pelrivo.webapp.library.sync.SyncService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** After a background sync, SyncService runs the app's podcast update check on the synced episodes. */
@RunWith(RobolectricTestRunner.class)
public class PodcastUpdateCheckTest {

    @After
    public void tearDown() {
        // Runs after each test, including a failed one.
        DocumentStoreManager.cleanUp();
    }

    @Test
    public void backgroundSyncDownloadsTheNewestEpisodesOfSubscribedPodcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi is set as the connection type before the sync starts.
        AppRun.connect(ConnectivityManager.TYPE_WIFI);
        // Four files with bodies "episode 1" to "episode 4", kept to compare with the downloaded
        // files.
        Map<String, byte[]> served = new HashMap<>();
        for (int nr = 1; nr <= 4; nr++) {
            served.put("/e" + nr + ".mp3", ("episode " + nr).getBytes(StandardCharsets.UTF_8));
        }
        // Answers the download requests with these bodies; stopped in the finally.
        SystemDownloads files = new SystemDownloads(served);
        // try-with-resources closes the sync server even when an assertion fails.
        try (SyncServer server = new SyncServer()) {
            server.put("data_files", "p1", "{\"typ\":\"podcast\",\"title\":\"Show\"}");
            server.put("data_files", "p2", "{\"typ\":\"podcast\",\"title\":\"Other\"}");
            for (int nr = 1; nr <= 4; nr++) {
                // Episodes nr 1 to 4 of p1, so the newest by nr are 4, 3 and 2.
                server.put("data_files", "e" + nr, "{\"typ\":\"episode\",\"podcastId\":\"p1\",\"nr\":" + nr
                        + ",\"title\":\"Part " + nr + "\",\"url\":\"" + files.url("/e" + nr + ".mp3") + "\"}");
            }
            // x1 belongs to the unsubscribed p2 and must not be queued.
            server.put("data_files", "x1", "{\"typ\":\"episode\",\"podcastId\":\"p2\",\"nr\":1,\"url\":\"" + files.url("/e1.mp3") + "\"}");
            // subscribed to p1 only (the record PodcastCommands keeps)
            DocumentStoreManager.init(app, null);
            DocumentStoreManager.getLocalDataStore().insertData("{\"typ\":\"podcast_subscription\",\"podcastId\":\"p1\"}", "podcast_subscription_p1");

            // Starting with SYNC_ACTION runs the sync the way SyncReceiver triggers it.
            ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class,
                    new Intent(app, SyncService.class).setAction(SyncReceiver.SYNC_ACTION)).create().startCommand(0, 1);
            SyncService service = controller.get();
            // Waits up to 60 s of real time, idling the main looper every 20 ms so work the sync
            // thread posts gets handled; a timeout falls through to the asserts.
            long end = System.currentTimeMillis() + 60_000;
            while (service.syncRunning.get() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // the newest three (getDownloadNewEpisodesCount) of p1, none of the unsubscribed p2
            LocalDocumentStore local = DocumentStoreManager.getLocalDataStore();
            // Keys join episode and podcast id, e.g. e4-p1, newest first; e1 is left out.
            assertEquals(Arrays.asList("e4-p1", "e3-p1", "e2-p1"), local.getDoc("autoDl_p1").get("autoDl"));
            assertNull(local.getDoc("autoDl_p2"));
            for (int nr = 2; nr <= 4; nr++) {
                Map<String, Object> query = new HashMap<>();
                query.put("k", "e" + nr + "-p1");
                query.put("typ", "local_downloads");
                // Each queued episode has a local_downloads record keyed like its autoDl entry.
                List<Map<String, Object>> records = local.queryDataAndReturnList(query);
                assertNotNull(records);
                long id = ((Number) records.get(0).get("downloadManagerId")).longValue();
                // The download request points at that episode's url on the file server.
                assertEquals(files.url("/e" + nr + ".mp3"), SystemDownloads.request(app, id).getUri().toString());
                assertEquals(DownloadManager.STATUS_SUCCESSFUL, SystemDownloads.complete(app, id));
                // Runs the work posted on completion before the file is read.
                shadowOf(Looper.getMainLooper()).idle();
                // The file at the record's filePath holds exactly the served bytes.
                assertArrayEquals(served.get("/e" + nr + ".mp3"), Files.readAllBytes(new File((String) records.get(0).get("filePath")).toPath()));
            }
            controller.destroy();
        } finally {
            files.stop();
        }
    }
}
