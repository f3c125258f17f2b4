package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.podcasts.GeneralPodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastsManager;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;
import de.pelrivo.webapp.library.workers.KonsoleWorkManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * "podcast": download and delete episodes through PodcastsManager (the episode's record has k
 * "<id>-<podcastId>"), and subscribe/unsubscribe a podcast at the push server through a WorkManager
 * job with the page's {dk, pk, podcastId, as} (dk and pk are the push library's configuration, which
 * the page gets from system.getInit; the worker takes them from the push library when the page
 * leaves them out); a local "podcast_subscription" record per subscribed podcast
 * tells the update check which podcasts to look at.
 */
public class PodcastCommands extends SubCommandInterface {

    public static final String PODCAST_KEY_EPISODE_ID = "id";
    public static final String PODCAST_KEY_PODCAST_ID = "podcastId";
    public static final String PODCAST_KEY_URL = "url";
    public static final String PODCAST_KEY_DOWNLOAD_ID = "downloadID";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        switch (subCommand.toLowerCase(Locale.ROOT)) {
            case "download":
                return downloadEpisode(params);
            case "delete":
                return deleteEpisode(params);
            case "subscribe":
            case "unsubscribe":
                return changeSubscription(subCommand.equalsIgnoreCase("subscribe"), params);
            default:
                return getResponseNotFound(subCommand);
        }
    }

    public final Map<String, Object> downloadEpisode(Map<String, Object> params) {
        if (StringUtils.isEmpty(convertToString(params.get(PODCAST_KEY_EPISODE_ID))) ||
            StringUtils.isEmpty(convertToString(params.get(PODCAST_KEY_PODCAST_ID))) ||
            StringUtils.isEmpty(convertToString(params.get(PODCAST_KEY_URL)))) {
            return getResponseMissingParameter();
        }
        // {id, podcastId, url, pTitle, nr, title}: ids as strings, nr stays the page's number
        Map<String, Object> episode = new HashMap<>(params);
        episode.put(PODCAST_KEY_EPISODE_ID, convertToString(params.get(PODCAST_KEY_EPISODE_ID)));
        episode.put(PODCAST_KEY_PODCAST_ID, convertToString(params.get(PODCAST_KEY_PODCAST_ID)));
        PodcastsManager.getInstance().downloadPodcastEpisode(generalHandler.mContext, episode);

        Map<String, Object> response = getResponseSuccessful();
        response.put(PODCAST_KEY_DOWNLOAD_ID, episode.get(PODCAST_KEY_EPISODE_ID) + "-" + episode.get(PODCAST_KEY_PODCAST_ID));
        return response;
    }

    public final Map<String, Object> deleteEpisode(Map<String, Object> params) {
        String downloadId = convertToString(params.get(PODCAST_KEY_DOWNLOAD_ID));
        if (StringUtils.isEmpty(downloadId) && params.containsKey(PODCAST_KEY_EPISODE_ID) && params.containsKey(PODCAST_KEY_PODCAST_ID)) {
            downloadId = convertToString(params.get(PODCAST_KEY_EPISODE_ID)) + "-" + convertToString(params.get(PODCAST_KEY_PODCAST_ID));
        }
        if (StringUtils.isEmpty(downloadId)) {
            return getResponseMissingParameter();
        }
        PodcastsManager.getInstance().deletePodcastEpisode(generalHandler.mContext, downloadId);
        return getResponseSuccessful();
    }

    public final Map<String, Object> changeSubscription(boolean subscribe, Map<String, Object> params) {
        if (StringUtils.isEmpty(convertToString(params.get(KonsoleWorkManager.SUBSCRIBE_KEY_PODCAST_ID)))) {
            return getResponseMissingParameter();
        }
        Map<String, String> request = new HashMap<>();
        for (String key : new String[]{KonsoleWorkManager.SUBSCRIBE_KEY_DEVICE_KEY, KonsoleWorkManager.SUBSCRIBE_KEY_PUSH_KEY,
            KonsoleWorkManager.SUBSCRIBE_KEY_PODCAST_ID, KonsoleWorkManager.CONFIGURATION_KEY_APP_SECRET}) {
            if (params.containsKey(key)) {
                request.put(key, convertToString(params.get(key)));
            }
        }
        // the subscriptions GeneralPodcastUpdateChecker checks when no podcast is named
        String podcastId = request.get(KonsoleWorkManager.SUBSCRIBE_KEY_PODCAST_ID);
        String recordId = GeneralPodcastUpdateChecker.SUBSCRIPTION_TYP + "_" + podcastId;
        if (subscribe) {
            Map<String, Object> record = new HashMap<>();
            record.put("typ", GeneralPodcastUpdateChecker.SUBSCRIPTION_TYP);
            record.put(KonsoleWorkManager.SUBSCRIBE_KEY_PODCAST_ID, podcastId);
            DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(record), recordId);
            KonsoleWorkManager.getInstance().addSubscribePodcastWorker(generalHandler.mContext, request);
        } else {
            DocumentStoreManager.getLocalDataStore().deleteData(recordId);
            KonsoleWorkManager.getInstance().addUnsubscribePodcastWorker(generalHandler.mContext, request);
        }
        return getResponseSuccessful();
    }
}
