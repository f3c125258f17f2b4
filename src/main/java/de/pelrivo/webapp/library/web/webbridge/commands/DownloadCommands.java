/*
 * Answers the page's "download" sub-commands, matching names case-insensitively. start, startlist
 * and checkstatus check their parameters and post a Message to generalHandler. They answer success
 * before any download is queued. isdownloaded and delete use findDownload to look up the
 * local_downloads record for the page's downloadID in the local data store. The result, a status
 * check or a deletion through PodcastsManager, becomes the answer map.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.app.DownloadManager;
import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.podcasts.PodcastsManager;
import de.pelrivo.webapp.library.utils.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * "download": files the page downloads through the system DownloadManager. start (code 200),
 * startlist (204) and checkstatus (203) go to the general handler, where MainActivity enqueues the
 * downloads, keeps a "local_downloads" record per file (its k is the page's downloadID) and
 * reports PROGRESS, READY and ERROR to the page's callback. isdownloaded and delete work on those
 * records here.
 */
public class DownloadCommands extends SubCommandInterface {

    /**
     * The same key names are used in the page's params, the request Bundle and the stored record,
     * so the handler reads what the page sent.
     */
    public static final String DOWNLOAD_KEY_URL = "url";
    public static final String DOWNLOAD_KEY_ID = "downloadID";
    public static final String DOWNLOAD_KEY_NAME = "name";
    public static final String DOWNLOAD_KEY_TITLE = "title";
    public static final String DOWNLOAD_KEY_DESCRIPTION = "description";
    public static final String DOWNLOAD_KEY_CALLBACK = "callback";
    public static final String DOWNLOAD_KEY_STORAGE = "storage";
    public static final String DOWNLOAD_KEY_FILE_LIST = "fileList";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        // Locale.ROOT keeps lower-casing the same on every device locale, for example one whose
        // rules map "I" to a dotless i.
        switch (subCommand.toLowerCase(Locale.ROOT)) {
            case "start":
                return startDownload(params);
            case "startlist":
                return startDownloadList(params);
            case "checkstatus":
                // Takes no parameters; success only means the status request was posted.
                generalHandler.sendEmptyMessage(Constants.ACTION_DOWNLOAD_UPDATE_STATUS);
                return getResponseSuccessful();
            case "isdownloaded":
                return isDownloaded(params);
            case "delete":
                return deleteDownload(params);
            default:
                return getResponseNotFound(subCommand);
        }
    }

    public final Map<String, Object> startDownload(Map<String, Object> params) {
        // params must not be null here; it is read without a check.
        String url = convertToString(params.get(DOWNLOAD_KEY_URL));
        String downloadId = convertToString(params.get(DOWNLOAD_KEY_ID));
        // Both url and downloadID are required; when either is missing or empty, nothing is
        // posted.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(downloadId)) {
            return getResponseMissingParameter();
        }

        // msg.obj becomes the record MainActivity stores, the bundle carries the request
        Map<String, Object> record = new HashMap<>();
        record.put(DOWNLOAD_KEY_URL, url);
        record.put(DOWNLOAD_KEY_ID, downloadId);
        // This typ is what findDownload queries for, so later isdownloaded and delete calls can
        // find the record.
        record.put("typ", "local_downloads");
        record.put("mode", "manual");

        Bundle bundle = new Bundle();
        bundle.putString(DOWNLOAD_KEY_URL, url);
        bundle.putString(DOWNLOAD_KEY_ID, downloadId);
        // Optional keys go into the bundle only when the page sent them, so absent ones stay unset
        // rather than set to a null string.
        for (String key : new String[]{DOWNLOAD_KEY_NAME, DOWNLOAD_KEY_TITLE, DOWNLOAD_KEY_DESCRIPTION, DOWNLOAD_KEY_CALLBACK, DOWNLOAD_KEY_STORAGE}) {
            if (params.containsKey(key)) {
                bundle.putString(key, convertToString(params.get(key)));
            }
        }
        // The callback also goes into the record, not just the request bundle.
        if (params.containsKey(DOWNLOAD_KEY_CALLBACK)) {
            record.put(DOWNLOAD_KEY_CALLBACK, convertToString(params.get(DOWNLOAD_KEY_CALLBACK)));
        }

        // what selects the single-file action and obj carries the record; the handler runs it
        // later on its own thread.
        Message message = Message.obtain(generalHandler, Constants.ACTION_DOWNLOAD_DOWNLOAD_FILE, record);
        message.setData(bundle);
        generalHandler.sendMessage(message);
        return getResponseSuccessful();
    }

    public final Map<String, Object> startDownloadList(Map<String, Object> params) {
        // Only checks that fileList is a List; its entries are passed on unchecked.
        if (!(params.get(DOWNLOAD_KEY_FILE_LIST) instanceof List)) {
            return getResponseMissingParameter();
        }
        Map<String, Object> files = new HashMap<>();
        files.put(DOWNLOAD_KEY_FILE_LIST, params.get(DOWNLOAD_KEY_FILE_LIST));
        generalHandler.sendMessage(Message.obtain(generalHandler, Constants.ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES, files));
        return getResponseSuccessful();
    }

    /**
     * Downloaded means a local_downloads record with this k whose download succeeded, as the
     * record says or, while it still says pending, as DownloadManager says.
     */
    public final Map<String, Object> isDownloaded(Map<String, Object> params) {
        String downloadId = convertToString(params.get(DOWNLOAD_KEY_ID));
        if (StringUtils.isEmpty(downloadId)) {
            return getResponseMissingParameter();
        }
        Map<String, Object> record = findDownload(downloadId);
        boolean downloaded = false;
        if (record != null) {
            // The stored status is final only when it is STATUS_SUCCESSFUL (8) or STATUS_FAILED
            // (16); any other value is checked live.
            int status = convertToInteger(record.get("downloadStatus"));
            if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                status = MainActivity.getDownloadStatus(generalHandler.mContext, convertToLong(record.get("downloadManagerId")));
            }
            // A record stored as running (2) for which DownloadManager now reports 8 gives true.
            downloaded = status == DownloadManager.STATUS_SUCCESSFUL;
        }
        // The answer always carries the id and a flag, which is false when there is no record.
        Map<String, Object> response = new HashMap<>();
        response.put(DOWNLOAD_KEY_ID, downloadId);
        response.put("isDownloaded", downloaded);
        return response;
    }

    public final Map<String, Object> deleteDownload(Map<String, Object> params) {
        String downloadId = convertToString(params.get(DOWNLOAD_KEY_ID));
        if (StringUtils.isEmpty(downloadId)) {
            return getResponseMissingParameter();
        }
        // This not-found answer is built here with error "404" as a string and the id in msg.
        if (findDownload(downloadId) == null) {
            Map<String, Object> response = new HashMap<>();
            response.put("error", String.valueOf(404));
            response.put("msg", "DOWNLOAD NOT FOUND: " + downloadId);
            return response;
        }
        // removes the file, the DownloadManager entry and the record
        PodcastsManager.getInstance().deletePodcastEpisode(generalHandler.mContext, downloadId);
        return getResponseSuccessful();
    }

    public final Map<String, Object> findDownload(String downloadId) {
        Map<String, Object> query = new HashMap<>();
        query.put("k", downloadId);
        query.put("typ", "local_downloads");
        // When several records share this k, only the first in the result list is returned.
        Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(query);
        if (result == null || !(result.get("data") instanceof List) || ((List) result.get("data")).isEmpty()) {
            return null;
        }
        return (Map<String, Object>) ((List) result.get("data")).get(0);
    }
}
