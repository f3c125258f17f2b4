package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.server.PushServer;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.podcasts.SystemDownloads;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Podcast episodes and subscriptions through the bridge (MainActivity.interceptRequest).
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastCommandsTest {

    private static final byte[] EPISODE = "episode audio".getBytes(StandardCharsets.UTF_8);

    private SystemDownloads files;
    private PushServer push;
    private BridgeClient bridge;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Map<String, byte[]> served = new HashMap<>();
        served.put("/e1.mp3", EPISODE);
        files = new SystemDownloads(served);
        push = new PushServer("http://localhost:0/").start();
        System.setProperty(BreakingPush.SERVER_URL_PROPERTY, push.getUrl());

        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // a validated internet connection (the subscription work needs one)
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // Robolectric doesn't install the manifest's providers: start WorkManager's as the system would
        try {
            WorkManager.getInstance(context);
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(InitializationProvider.class, "de.fensalia.serbski.androidx-startup");
        }

        bridge = new BridgeClient();
        activity = bridge.activity;
    }

    @After
    public void tearDown() {
        System.clearProperty(BreakingPush.SERVER_URL_PROPERTY);
        push.stop();
        files.stop();
    }

    private static Map<String, Object> record(String k) {
        Map<String, Object> query = new HashMap<>();
        query.put("k", k);
        query.put("typ", "local_downloads");
        Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(query);
        return result == null ? null : ((List<Map<String, Object>>) result.get("data")).get(0);
    }

    @Test
    public void downloadsAndDeletesAnEpisode() throws Exception {
        Map<String, Object> answer = bridge.call("podcast.download", "{\"id\":17,\"podcastId\":\"p1\",\"url\":\"" + files.url("/e1.mp3")
                + "\",\"pTitle\":\"Show\",\"nr\":12,\"title\":\"Pilot\"}");
        assertEquals("17-p1", answer.get("downloadID"));
        Map<String, Object> episode = record("17-p1");
        assertEquals("auto", episode.get("mode"));
        long managerId = ((Number) episode.get("downloadManagerId")).longValue();
        assertEquals("Show - 12", SystemDownloads.request(activity, managerId).getTitle().toString());
        assertEquals("Pilot", SystemDownloads.request(activity, managerId).getDescription().toString());

        assertEquals(DownloadManager.STATUS_SUCCESSFUL, SystemDownloads.complete(activity, managerId));
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File((String) episode.get("filePath"));
        assertArrayEquals(EPISODE, Files.readAllBytes(file.toPath()));
        assertEquals(true, bridge.call("download.isDownloaded", "{\"downloadID\":\"17-p1\"}").get("isDownloaded"));

        assertEquals(true, bridge.call("podcast.delete", "{\"id\":17,\"podcastId\":\"p1\"}").get("success"));
        assertFalse(file.exists());
        assertNull(record("17-p1"));
        assertNull(SystemDownloads.request(activity, managerId));
    }

    @Test
    public void subscribeAndUnsubscribeReachThePushServer() throws Exception {
        String pushKey = push.handPushKey(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(true, bridge.call("podcast.subscribe", "{\"podcastId\":\"p1\",\"as\":\"secret\"}").get("success"));
        BridgeClient.waitFor(() -> push.received("podcast/subscribe").size() == 1);
        org.json.JSONObject subscribe = push.received("podcast/subscribe").get(0);
        assertEquals("p1", subscribe.getString("podcastId"));
        assertEquals(pushKey, subscribe.getString("pk"));
        assertEquals(BreakingPush.getInstance().getConfiguration("dk"), subscribe.getString("dk"));
        assertEquals("secret", subscribe.getString("as"));
        assertNotNull(DocumentStoreManager.getLocalDataStore().getDoc("podcast_subscription_p1"));

        assertEquals(true, bridge.call("podcast.unsubscribe", "{\"podcastId\":\"p1\"}").get("success"));
        BridgeClient.waitFor(() -> push.received("podcast/unsubscribe").size() == 1);
        assertEquals("p1", push.received("podcast/unsubscribe").get(0).getString("podcastId"));
        assertNull(DocumentStoreManager.getLocalDataStore().getDoc("podcast_subscription_p1"));
    }

    @Test
    public void missingParameters() throws Exception {
        assertEquals("400", bridge.call("podcast.download", "{\"id\":\"1\",\"podcastId\":\"p1\"}").get("error"));
        assertEquals("400", bridge.call("podcast.delete", "{}").get("error"));
        assertEquals("400", bridge.call("podcast.subscribe", "{\"as\":\"secret\"}").get("error"));
        assertEquals("404", bridge.call("podcast.list", "{}").get("error"));
    }
}
