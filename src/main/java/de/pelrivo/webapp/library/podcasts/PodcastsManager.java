/*
 * Manages podcast episode downloads through the platform DownloadManager, keeping one record of
 * typ "local_downloads" per episode in the local document store. Downloading enqueues a request
 * and writes a record with file path, manager id and pending status. Deleting removes the file,
 * the DownloadManager entry and the record. Status syncing compares pending records with
 * DownloadManager's current status and rewrites those that changed. Each method returns early when
 * the local store is null.
 */
package de.pelrivo.webapp.library.podcasts;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PodcastsManager {


    public static PodcastsManager instance = null;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static PodcastsManager getInstance()
    {
        if(PodcastsManager.instance == null)
            PodcastsManager.instance = new PodcastsManager();

        return PodcastsManager.instance;

    }


    public PodcastsManager() {

    }

    /**
     * Looks up the download record whose k equals episodeID, acts on the first match only, and
     * returns quietly when there is none.
     */
    public void deletePodcastEpisode(Context context, String episodeID) {


        LocalDocumentStore localDS = DocumentStoreManager.getLocalDataStore();
        if(localDS == null) {
            return;
        }


        Map<String, Object> query = new HashMap<String, Object>();
        query.put("k", episodeID);
        query.put("typ", "local_downloads");


        Map<String, Object> result = localDS.queryData(query);

        if (result == null || !result.containsKey("data") || !(result.get("data") instanceof List)) {
            return;
        }

        List list = (List) result.get("data");
        if (list == null || list.size() <= 0) {

            return;
        }
        Map<String, Object> eitem = (Map<String, Object>) list.get(0);

        // The code expects downloadManagerId as a Double and narrows it to long; a missing value
        // throws on unboxing, before anything is deleted.
        long downloadManagerId = ((Double) eitem.get("downloadManagerId")).longValue();

        String filePath = (String) eitem.get("filePath");



        // The local file is deleted only for a non-empty path that names an existing regular file.
        if(StringUtils.isNotEmpty(filePath)) {
            File downloadedFile = new File(filePath);
            if(downloadedFile.exists() && !downloadedFile.isDirectory()) {
                downloadedFile.delete();
            }
        }




        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        if(dm != null) {
            // Removing the id from DownloadManager also cancels the download if it is still
            // running.
            dm.remove(downloadManagerId);
        }

        // The record is deleted by its own "id" field, not by the k key used in the lookup.
        DocumentStoreManager.getLocalDataStore().deleteData((String) eitem.get("id"));




    }



    public void downloadPodcastEpisode(Context context, Map<String, Object> episodeMap) {



        LocalDocumentStore localDS = DocumentStoreManager.getLocalDataStore();
        if(localDS == null) {
            return;
        }




        // The record key joins episode id and podcast id, so id 42 with podcastId 7 gives "42-7".
        String k = (String) episodeMap.get("id") + "-" + (String) episodeMap.get("podcastId");
        String url = (String) episodeMap.get("url");

        if (StringUtils.isEmpty(k) || StringUtils.isEmpty(url)) {
            return;
        }

        // Downloads default to Wi-Fi only. A stored cfgDownloadWlanOnly value below 1, such as 0,
        // also allows mobile data; a missing config keeps Wi-Fi only.
        int networkType = DownloadManager.Request.NETWORK_WIFI;



        List<Map<String, Object>> cfgDownloadWlanOnly = localDS.getConfig("cfgDownloadWlanOnly");
        if (cfgDownloadWlanOnly != null && cfgDownloadWlanOnly.size() > 0) {
            double val = ((Number) cfgDownloadWlanOnly.get(0).get("v")).doubleValue();
            if(val < 1) {
                networkType = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
            }
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setAllowedNetworkTypes(networkType);


        // files will stored in /DownloadFolder/Android/data/<package>/files/Download/
        String fileName = Utils.generateFileNameFromUrl(url).toLowerCase();

        String folderName = Utils.getFolderNameForFile(fileName);

        // This path must use the same folder and file name as the destination set on the request
        // below, because it is what the record stores and what deletion later removes.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "/" + folderName + "/" + fileName);


        request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, folderName + "/" + fileName);

        String downloadedFilePath = file.getAbsolutePath();

        String podcastTitle = (String)episodeMap.get("pTitle");

        // The stored episode number is read as a Double and truncated, so pTitle "Show" with nr
        // 12.0 becomes "Show - 12".
        if(episodeMap.containsKey("nr")) {
            podcastTitle += " - " + ((Double)episodeMap.get("nr")).intValue();
        }

        request.setTitle(podcastTitle);

        if(episodeMap.containsKey("title")) {
            request.setDescription((String)episodeMap.get("title"));
        }


        // Stays 0 when no DownloadManager is available; the record is still written with that id.
        long managerID = 0;

        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        if(dm != null) {
            managerID = dm.enqueue(request);
        }


        Map<String, Object> mdata = new HashMap<>();
        mdata.put("downloadID", k);
        mdata.put("url", url);
        mdata.put("title", podcastTitle);

        // mode: manual = provided by user, auto = provided by auto downlaod check
        mdata.put("typ", "local_downloads");
        mdata.put("mode", "auto");
        mdata.put("k", k);
        mdata.put("filePath", downloadedFilePath);
        mdata.put("downloadManagerId", managerID);

        // STATUS_PENDING (1) is below STATUS_SUCCESSFUL (8), so the status sync picks this record
        // up.
        mdata.put("downloadStatus", DownloadManager.STATUS_PENDING);
        // status is 0 at first; the sync sets it to 1 on success and -1 when the download has
        // gone.
        mdata.put("status", 0);


        // With no custom download id for k, the record goes through checkAndInsertData matched on
        // "k"; otherwise it is inserted under the custom id as its document id.
        if(StringUtils.isEmpty(Application.getResourceHelper().getCustomDownloadID(k))) {
            localDS.checkAndInsertData(JSONUtils.docBodyMapToJSON(mdata), "k", k);
        } else {
            DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.docBodyMapToJSON(mdata), Application.getResourceHelper().getCustomDownloadID(k));
        }

    }

    /**
     * Writes one autoDl record per podcast, stored under podKey, holding the download ids and the
     * current Unix timestamp.
     */
    public void saveNewAutoDownloadsInfo(Context context, String podKey, List<String> downloadIDs) {

        LocalDocumentStore localDS = DocumentStoreManager.getLocalDataStore();
        if(localDS == null) {
            return;
        }

        Map<String, Object> enew = new HashMap<String, Object>();

        enew.put("id", podKey);
        enew.put("typ", "autoDl");
        enew.put("ts", Utils.getUnixTimestamp());
        enew.put("autoDl", downloadIDs);

        localDS.insertData(JSONUtils.mapToJSON(enew), podKey);
    }



    /**
     * Brings every unfinished download record in line with DownloadManager; does nothing when the
     * store or DownloadManager is unavailable.
     */
    public void updatePendingDownloadsStatusInLocalDB(Context context) {
        LocalDocumentStore localDS = DocumentStoreManager.getLocalDataStore();
        if(localDS == null) {
            return;
        }

        Map<String, Object> query = new HashMap<String, Object>();
        Map<String, Object> queryTyp = new HashMap<String, Object>();
        queryTyp.put("$eq", "local_downloads");

        Map<String, Object> queryItem1 = new HashMap<String, Object>();
        queryItem1.put("typ", queryTyp);
        Map<String, Object> queryItem2 = new HashMap<String, Object>();
        Map<String, Object> queryOptions = new HashMap<String, Object>();
        // Matches records whose downloadStatus is below STATUS_SUCCESSFUL (8): pending 1, running
        // 2 and paused 4 match, but failed 16 does not, so failed records are never checked again.
        queryOptions.put("$lt", DownloadManager.STATUS_SUCCESSFUL);
        queryItem2.put("downloadStatus", queryOptions);

        List<Map<String, Object>> queryParams = new ArrayList<Map<String, Object>>();
        queryParams.add(queryItem1);
        queryParams.add(queryItem2);

        query.put("$and",  queryParams);



        Map<String, Object> result = localDS.queryData(query);


        if (result == null || !result.containsKey("data") || !(result.get("data") instanceof List)) {
            return;
        }

        List list = (List) result.get("data");
        if (list == null || list.size() <= 0) {
            return;
        }


        // Maps each manager id to its stored status for comparison later, and collects all ids
        // into one array for a single DownloadManager query.
        Map<Long, Integer> managerIds = new HashMap<>();
        long[] downloadIds = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            long downloadManagerId = ((Double)((Map<String, Object>) list.get(i)).get("downloadManagerId")).longValue();
            int downloadStatus = ((Double)((Map<String, Object>) list.get(i)).get("downloadStatus")).intValue();
            managerIds.put(downloadManagerId, downloadStatus);
            downloadIds[i] = downloadManagerId;
        }

        Map<Long, Integer> managerStatusIds = new HashMap<>();


        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        if(dm != null) {

            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadIds);
            Cursor cursor = dm.query(q);
            // DownloadManager returns a row only for ids it still knows, so removed downloads are
            // absent from managerStatusIds.
            while(cursor.moveToNext()){
                int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusColumnIndex);

                long dlID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                managerStatusIds.put(dlID, status);


            }
            cursor.close();

            // Each record ends up in one of three ways: gone from DownloadManager is marked
            // failed, a changed status is written back, and an unchanged status is left alone.
            for (Map<String, Object> downloadItem : (List<Map<String, Object>>)list) {
                long downloadManagerId = ((Double)downloadItem.get("downloadManagerId")).longValue();
                int originalDownloadStatus = managerIds.get(downloadManagerId);
                int newDownloadStatus = -1;
                if(managerStatusIds.containsKey(downloadManagerId)) {
                    newDownloadStatus = managerStatusIds.get(downloadManagerId);
                }

                // download have been removed in the mean time
                if(newDownloadStatus == -1) {
                    downloadItem.put("downloadStatus", DownloadManager.STATUS_FAILED);
                    downloadItem.put("status", -1);
                    DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(downloadItem), (String)downloadItem.get("id"));
                } else {


                    if (newDownloadStatus != originalDownloadStatus) {

                        downloadItem.put("downloadStatus", newDownloadStatus);
                        // Only success sets status to 1; running or paused keep their earlier
                        // status value and stay in the pending query.
                        if(newDownloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            downloadItem.put("status", 1);
                        }
                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(downloadItem), (String)downloadItem.get("id"));

                    }
                }
            }


        }
    }
}
