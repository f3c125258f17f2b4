package de.pelrivo.webapp.library.podcasts;

import android.content.Context;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's podcast update check, run after a background sync. Podcasts and their episodes come
 * with the synced file data: a podcast is a document of typ "podcast" (its id is the podcastId, its
 * title the podcast title), an episode one of typ "episode" with podcastId, url, title and nr (the
 * episode number, higher is newer). The podcasts this device subscribed to are the local records of
 * typ "podcast_subscription" (PodcastCommands keeps them). For each podcast, the newest
 * getDownloadNewEpisodesCount() episodes not downloaded before are downloaded through
 * PodcastsManager, and the podcast's "autoDl" record keeps every episode downloaded this way, so
 * an episode the user deleted is not fetched again.
 */
public class GeneralPodcastUpdateChecker extends PodcastUpdateChecker {

    public static final String SUBSCRIPTION_TYP = "podcast_subscription";
    public static final String PODCAST_TYP = "podcast";
    public static final String EPISODE_TYP = "episode";

    public GeneralPodcastUpdateChecker() {
        super();
    }

    @Override
    public boolean isPodcastUpdateCheckerEnabled() {
        return true;
    }

    public static String getAutoDownloadsKey(String podcastId) {
        return "autoDl_" + podcastId;
    }

    public static List<String> getSubscribedPodcastIds() {
        List<String> podcastIds = new ArrayList<>();
        Map<String, Object> query = new HashMap<>();
        query.put("typ", SUBSCRIPTION_TYP);
        List<Map<String, Object>> subscriptions = DocumentStoreManager.getLocalDataStore().queryDataAndReturnList(query);
        if (subscriptions != null) {
            for (Map<String, Object> subscription : subscriptions) {
                podcastIds.add(String.valueOf(subscription.get("podcastId")));
            }
        }
        return podcastIds;
    }

    @Override
    public void checkForPodcastUpdates(Context context, List<String> onlyPodcasts) {
        LocalDocumentStore localDS = DocumentStoreManager.getLocalDataStore();
        SyncDocumentStore fileDS = DocumentStoreManager.getFileDataStore();
        if (localDS == null || fileDS == null) {
            return;
        }

        List<String> podcastIds = onlyPodcasts != null ? onlyPodcasts : getSubscribedPodcastIds();
        for (String podcastId : podcastIds) {
            Map<String, Object> query = new HashMap<>();
            query.put("typ", EPISODE_TYP);
            query.put("podcastId", podcastId);
            Map<String, Object> result = fileDS.queryData(query);
            if (result == null || !(result.get("data") instanceof List)) {
                continue;
            }
            List<Map<String, Object>> episodes = (List<Map<String, Object>>) result.get("data");
            episodes.sort((a, b) -> Double.compare(getNr(b), getNr(a)));

            Map<String, Object> podcast = fileDS.getDoc(podcastId);
            String podcastTitle = podcast != null && podcast.get("title") != null ? String.valueOf(podcast.get("title")) : "";

            String podKey = getAutoDownloadsKey(podcastId);
            List<String> autoDownloads = new ArrayList<>();
            Map<String, Object> autoDl = localDS.getDoc(podKey);
            if (autoDl != null && autoDl.get("autoDl") instanceof List) {
                autoDownloads.addAll((List<String>) autoDl.get("autoDl"));
            }

            boolean downloaded = false;
            for (int i = 0; i < episodes.size() && i < getDownloadNewEpisodesCount(); i++) {
                Map<String, Object> episode = episodes.get(i);
                String k = episode.get("id") + "-" + podcastId;
                if (autoDownloads.contains(k) || isDownloaded(localDS, k)) {
                    continue;
                }
                Map<String, Object> episodeMap = new HashMap<>();
                episodeMap.put("id", String.valueOf(episode.get("id")));
                episodeMap.put("podcastId", podcastId);
                episodeMap.put("url", episode.get("url"));
                episodeMap.put("pTitle", podcastTitle);
                if (episode.get("nr") instanceof Number) {
                    episodeMap.put("nr", ((Number) episode.get("nr")).doubleValue());
                }
                if (episode.get("title") != null) {
                    episodeMap.put("title", String.valueOf(episode.get("title")));
                }
                PodcastsManager.getInstance().downloadPodcastEpisode(context, episodeMap);
                autoDownloads.add(k);
                downloaded = true;
            }

            if (downloaded) {
                PodcastsManager.getInstance().saveNewAutoDownloadsInfo(context, podKey, autoDownloads);
            }
        }
    }

    private static double getNr(Map<String, Object> episode) {
        return episode.get("nr") instanceof Number ? ((Number) episode.get("nr")).doubleValue() : Double.NEGATIVE_INFINITY;
    }

    private static boolean isDownloaded(LocalDocumentStore localDS, String k) {
        Map<String, Object> query = new HashMap<>();
        query.put("k", k);
        query.put("typ", "local_downloads");
        return localDS.queryDataAndReturnList(query) != null;
    }
}
