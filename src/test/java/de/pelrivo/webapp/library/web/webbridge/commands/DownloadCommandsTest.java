/*
 * Tests the page's download.* commands, run through BridgeClient's MainActivity. SystemDownloads
 * serves two files and finishes the requests in place of the system. setUp swaps
 * JavaScriptDispatcher's handler for one that records each JavaScript call the page would receive,
 * so tests can wait for onDownload callbacks with a given state. record() and managerId() read the
 * local_downloads record to find a download's DownloadManager id. The tests cover progress,
 * completion, reading back, playing and deleting a file, then 404 failures and parameter errors.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Looper;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.podcasts.SystemDownloads;
import de.pelrivo.webapp.library.web.jscalls.JSCallsHandler;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's downloads through the bridge (MainActivity.interceptRequest): DownloadManager is
 * Robolectric's shadow, SystemDownloads plays the system's downloader.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCommandsTest {

    /**
     * The two contents differ, so a mix-up between the files shows in the byte comparisons.
     */
    private static final byte[] ONE = "first file".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TWO = "second file, longer".getBytes(StandardCharsets.UTF_8);

    private SystemDownloads files;
    private BridgeClient bridge;
    private MainActivity activity;
    /**
     * Callbacks append to the list while called() iterates over it; a copy-on-write list allows
     * both.
     */
    private final List<String> pageCalls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Map<String, byte[]> served = new HashMap<>();
        served.put("/one.mp3", ONE);
        served.put("/two.mp3", TWO);
        files = new SystemDownloads(served);
        bridge = new BridgeClient();
        activity = bridge.activity;
        // the page: records the calls of its callbacks
        JavaScriptDispatcher.getInstance().handler = new JSCallsHandler(Looper.getMainLooper(), message -> {
            pageCalls.add((String) message.obj);
            return true;
        });
        // Marks the page ready and lets JavaScript calls through, so callbacks reach the handler
        // above.
        JavaScriptDispatcher.getInstance().setReady(true);
        JavaScriptDispatcher.getInstance().allowJSFuncCalls(true);
    }

    @After
    public void tearDown() {
        // ends the progress tasks' polling
        JavaScriptDispatcher.getInstance().allowJSFuncCalls(false);
        // Frees the server's port.
        files.stop();
    }

    private boolean called(String downloadId, String state) {
        for (String call : pageCalls) {
            // A call matches when it invokes onDownload and its JSON has the given downloadID and
            // state.
            if (call.startsWith("javascript:onDownload(") && call.contains("\"downloadID\":\"" + downloadId + "\"") && call.contains("\"state\":\"" + state + "\"")) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> record(String downloadId) {
        Map<String, Object> query = new HashMap<>();
        query.put("k", downloadId);
        query.put("typ", "local_downloads");
        Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(query);
        // Null when the query found nothing; otherwise the first record of its data list.
        return result == null ? null : ((List<Map<String, Object>>) result.get("data")).get(0);
    }

    private long managerId(String downloadId) {
        return ((Number) record(downloadId).get("downloadManagerId")).longValue();
    }

    @Test
    public void downloadsTwoFilesPlaysOneAndDeletesIt() throws Exception {
        // The name "Episode: One.mp3" gives the destination file "episode_ one.mp3" in an audio
        // folder: it is lower-cased, with ':' turned into '_'.
        assertEquals(true, bridge.call("download.start", "{\"url\":\"" + files.url("/one.mp3") + "\",\"downloadID\":\"one\","
                + "\"name\":\"Episode: One.mp3\",\"title\":\"One\",\"callback\":\"onDownload\"}").get("success"));
        // startList takes a fileList of downloads, here one for two.mp3.
        assertEquals(true, bridge.call("download.startList", "{\"fileList\":[{\"url\":\"" + files.url("/two.mp3") + "\","
                + "\"downloadID\":\"two\",\"callback\":\"onDownload\"}]}").get("success"));

        long one = managerId("one");
        long two = managerId("two");
        assertEquals("One", SystemDownloads.request(activity, one).getTitle().toString());
        assertTrue(SystemDownloads.request(activity, one).getDestination().getPath().endsWith("/audio/episode_ one.mp3"));

        // halfway: the page hears of the progress
        SystemDownloads.request(activity, one).setStatus(DownloadManager.STATUS_RUNNING);
        SystemDownloads.request(activity, one).setTotalSize(ONE.length);
        // ONE is 10 bytes, so 5 bytes done gives progress "50".
        SystemDownloads.request(activity, one).setBytesSoFar(ONE.length / 2);
        BridgeClient.waitFor(() -> pageCalls.contains("javascript:onDownload({\"downloadID\":\"one\",\"state\":\"PROGRESS\",\"p\":\"50\"})"));
        // The second download reports progress too, though its request was not moved on.
        BridgeClient.waitFor(() -> called("two", "PROGRESS"));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, SystemDownloads.complete(activity, one));
        // Each completion writes the file and broadcasts ACTION_DOWNLOAD_COMPLETE, which leads to
        // the READY callbacks awaited below.
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, SystemDownloads.complete(activity, two));
        BridgeClient.waitFor(() -> called("one", "READY") && called("two", "READY"));
        assertFalse(called("one", "ERROR") || called("two", "ERROR"));

        // The record's filePath points at the written file, whose bytes must match what was
        // served.
        File fileOne = new File((String) record("one").get("filePath"));
        assertArrayEquals(ONE, Files.readAllBytes(fileOne.toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(new File((String) record("two").get("filePath")).toPath()));

        assertEquals(true, bridge.call("download.isDownloaded", "{\"downloadID\":\"one\"}").get("isDownloaded"));
        assertEquals(true, bridge.call("download.isDownloaded", "{\"downloadID\":\"two\"}").get("isDownloaded"));
        // An id that was never started counts as not downloaded.
        assertEquals(false, bridge.call("download.isDownloaded", "{\"downloadID\":\"three\"}").get("isDownloaded"));

        // the player plays the downloaded file, not the URL
        bridge.call("player.play", "{\"downloadID\":\"one\",\"url\":\"" + files.url("/one.mp3") + "\"}");
        // The stream is the local file's path, not the URL passed in.
        assertEquals(fileOne.getAbsolutePath(), Player.getInstance().getCurrentStreamURL());
        // one record per download, also after the player's lookup rewrote it
        Map<String, Object> byK = new HashMap<>();
        byK.put("k", "one");
        assertEquals(1, ((List) DocumentStoreManager.getLocalDataStore().queryData(byK).get("data")).size());

        // Delete removes the file, the record and the DownloadManager request.
        assertEquals(true, bridge.call("download.delete", "{\"downloadID\":\"one\"}").get("success"));
        assertFalse(fileOne.exists());
        assertNull(record("one"));
        // The shadow holds no request under the old id any more.
        assertNull(SystemDownloads.request(activity, one));
        assertEquals(false, bridge.call("download.isDownloaded", "{\"downloadID\":\"one\"}").get("isDownloaded"));
        // Deleting one leaves two downloaded.
        assertEquals(true, bridge.call("download.isDownloaded", "{\"downloadID\":\"two\"}").get("isDownloaded"));
    }

    @Test
    public void failedAndUnknownDownloads() throws Exception {
        // a URL that answers 404
        bridge.call("download.start", "{\"url\":\"" + files.url("/missing.mp3") + "\",\"downloadID\":\"gone\",\"callback\":\"onDownload\"}");
        // the size stays unknown (0) until the end: progress 0, no failure of the progress task
        BridgeClient.waitFor(() -> pageCalls.contains("javascript:onDownload({\"downloadID\":\"gone\",\"state\":\"PROGRESS\",\"p\":\"0\"})"));
        // The server's 404 makes complete() report FAILED.
        assertEquals(DownloadManager.STATUS_FAILED, SystemDownloads.complete(activity, managerId("gone")));
        // A failed download ends in ERROR and never in READY.
        BridgeClient.waitFor(() -> called("gone", "ERROR"));
        assertFalse(called("gone", "READY"));
        assertEquals(false, bridge.call("download.isDownloaded", "{\"downloadID\":\"gone\"}").get("isDownloaded"));

        // Without a downloadID, start answers "400".
        assertEquals("400", bridge.call("download.start", "{\"url\":\"" + files.url("/one.mp3") + "\"}").get("error"));
        // startList without a fileList also answers "400".
        assertEquals("400", bridge.call("download.startList", "{}").get("error"));
        assertEquals("400", bridge.call("download.isDownloaded", "{}").get("error"));
        // Deleting an unknown id answers "404", and so does pause here.
        assertEquals("404", bridge.call("download.delete", "{\"downloadID\":\"never\"}").get("error"));
        assertEquals("404", bridge.call("download.pause", "{}").get("error"));
    }
}
