/*
 * Checks that a cfgDownloadWlanOnly config stored as the whole number 0 lets a podcast episode
 * download over mobile networks as well as Wi-Fi. The test seeds the local data store and asks
 * PodcastsManager to download one episode. It then follows the downloadManagerId saved for that
 * episode to the DownloadManager request held by Robolectric's shadow, and reads the request's
 * allowed network types.
 */
package de.pelrivo.webapp.library.podcasts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored cfgDownloadWlanOnly switch, a whole number read back as Integer, decides the networks. */
@RunWith(RobolectricTestRunner.class)
public class PodcastsManagerWlanConfigTest {

    @After
    public void tearDown() {
        // Clears the stores that the static init set up, so one test's config does not reach the
        // next.
        DocumentStoreManager.cleanUp();
    }

    @Test
    public void wholeNumberConfigAllowsMobileDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        DocumentStoreManager.init(context, null);
        // The value is the JSON number 0, not a boolean.
        DocumentStoreManager.getLocalDataStore().insertData("{\"k\":\"cfgDownloadWlanOnly\",\"v\":0}", null);
        Map<String, Object> episode = new HashMap<>();
        episode.put("id", "42");
        episode.put("podcastId", "7");
        episode.put("url", "http://localhost/episode.mp3");
        episode.put("pTitle", "Show");

        PodcastsManager.getInstance().downloadPodcastEpisode(context, episode);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The episode's record is read under the key "42-7": its id and its podcast id joined by a
        // dash.
        long id = ((Number) DocumentStoreManager.getLocalDataStore().getConfig("42-7").get(0).get("downloadManagerId")).longValue();
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // Both flags together show that the 0 put no Wi-Fi-only limit on the request.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
                shadowOf(request).getAllowedNetworkTypes());
    }
}
