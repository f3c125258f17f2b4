/*
 * Periodically saves the playback position of the media in ExoPlayerService into a local Cloudant
 * document store, and deletes saved positions whose timeout has passed. One shared instance holds
 * the current play info map. startPlayerStateUpdate or updatePlayerStateForThisStream load that
 * map and post saveRunnable on a Handler. saveRunnable binds the service when needed, then writes
 * position, length and a completion flag under the map's id. It reposts itself every 59 s, or 180
 * s for live streams, until the player is ended or idle or a stop was requested. Each save unbinds
 * the service, so every cycle binds again.
 */
package de.pelrivo.webapp.library.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.query.QueryResult;
import com.google.android.exoplayer2.ExoPlayer;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * getInstance must first be called on a thread with a Looper, normally the main thread, because
 * the Handler is created with the instance and runs saveRunnable there.
 */
public class PlayerSaveStateHelper {

    private static final String TAG = PlayerSaveStateHelper.class.getSimpleName();

    private static PlayerSaveStateHelper instance = null;

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ExoPlayerService playerService = null;

    private Handler handler = new Handler();

    private Map<String,Object> playInfo = new HashMap<>();

    private LocalDocumentStore documentStore = null;

    /**
     * True while saveRunnable is scheduled or waiting for a bind; the public entry points check it
     * to decide whether a loop exists.
     */
    private boolean updateRunning = false;

    private File storeFile = null;

    private Context context = null;

    /**
     * Set by stopPlayerStateUpdate when the service must first be bound. The save run that follows
     * the bind then writes a final state and ends the loop.
     */
    private boolean stopRequested = false;

    /**
     * Set only by updatePlayerStateForThisStream and consumed by the next
     * saveRecentPlayedMediaProgress.
     */
    private String streamUrl = null;

    public static PlayerSaveStateHelper getInstance(){
        if(instance == null){
            instance = new PlayerSaveStateHelper();
        }
        return instance;
    }

    public boolean isPlayerStateUpdateRunning(){
        return updateRunning;
    }

    public Map<String,Object> getCurrentPlayInfo(){
        // Shallow copy, so callers cannot change the keys of the live map.
        return new HashMap<>(playInfo);
    }

    /**
     * Does nothing unless the loop is running. Otherwise it replaces any delayed run with an
     * immediate one, which binds the service first if needed.
     */
    public void forceUpdateCurrentPlayInfoNow(final Context context){
        this.context = context;

        if(updateRunning == false){
            return;
        }

        handler.removeCallbacks(saveRunnable);
        handler.post(saveRunnable);
    }

    /**
     * Remove all play state progress info documents where the timeout
     * has passed.
     */
    public static void deleteExpiredPlayInfoStates(final Context context,
                                                   final LocalDocumentStore localDocumentStore){
        // Looks up every document of type player.state.progress.info. Documents without a numeric
        // ts and timeout are skipped. The rest are deleted once now - ts > timeout, in the units
        // of Utils.getUnixTimestamp. Example: ts 1000, timeout 3600, now 5000 gives 4000 > 3600,
        // so the document is deleted.
        final Map<String,Object> query = new HashMap<>();
        query.put("typ", "player.state.progress.info");

        LocalDocumentStore documentStore = localDocumentStore;

        if(documentStore == null){
            final File storeFile = Utils.getCloudantStoreFile(context);
            documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        }

        if(documentStore == null){
            return;
        }

        try{
            final QueryResult queryResult = documentStore.getDocumentStore().query().find(query);

            if(queryResult == null) return;

            if(queryResult.size() > 0){
                Log.d(TAG, "Query Result Size :: " + queryResult.size());
            } else {
                return;
            }

            for (DocumentRevision revision : queryResult) {
                final Map<String,Object> docMap = revision.getBody().asMap();

                // === Only delete state records especially those which has a timeout and started some time ago
                if(docMap.containsKey("timeout") == false){
                    continue;
                }

                // === Only handle entries with a timestamp specified
                if(docMap.get("ts") instanceof Double == false){
                    continue;
                }

                // === If there is no timeout specified then it cant get deleted
                if(docMap.get("timeout") instanceof Double == false){
                    continue;
                }

                final Integer timestampData = (int) (double) (Double) docMap.get("ts");
                final Integer timeoutData = (int) (double) (Double) docMap.get("timeout");

                // === Check whether this record has timed out
                final long loopts = Utils.getUnixTimestamp() - timestampData;
                if(loopts > timeoutData){
                    // === Remove the record as we dont need it anymore
                    try {
                        // A failed delete is only printed, and the loop continues with the next
                        // document.
                        documentStore.getDocumentStore().database().delete(revision);
                    } catch (ConflictException e) {
                        e.printStackTrace();
                    } catch (DocumentNotFoundException e) {
                        e.printStackTrace();
                    } catch (DocumentStoreException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ExoPlayerService.LocalBinder binder = (ExoPlayerService.LocalBinder) service;
            playerService = binder.getService();

            serviceBound = true;

            serviceBindRequested = false;

            handler.removeCallbacks(saveRunnable);
            handler.postDelayed(saveRunnable, 50);

            updateRunning = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            serviceBindRequested = false;
            playerService = null;
        }
    };

    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty map means nothing was loaded or a stop cleared it, so the loop ends without
            // binding.
            if(playInfo.size() <= 0){
                return;
            }

            if(serviceBound == true && playerService != null) {
                updateRunning = true;

                // === Save the current player state now
                final int playbackState = playerService.getPlaybackState();
                final boolean isLiveStream = playerService.isLiveStream();

                saveLatestPlayInfoToDb();

                // Ended or idle playback, or a pending stop, ends the loop and empties playInfo.
                // Any other state schedules the next save.
                if(playbackState == ExoPlayer.STATE_ENDED ||
                        playbackState == ExoPlayer.STATE_IDLE ||
                        stopRequested == true
                        ){
                    // === Stop the observer when the player has stopped playing
                    handler.removeCallbacks(saveRunnable);

                    updateRunning = false;

                    stopRequested = false;

                    playInfo.clear();

                } else {
                    if(isLiveStream == false) {
                        handler.postDelayed(saveRunnable, 59000);
                    } else {
                        handler.postDelayed(saveRunnable, 180000);
                    }
                }
                return;
            }

            // Reached when unbound, which is normal after each save. onServiceConnected re-posts
            // this runnable. context is the one last passed to a public entry point.
            bindPlayerService(context.getApplicationContext());
        }
    };

    private void bindPlayerService(final Context context){
        if(serviceBound == true) return;

        Intent intent = new Intent(context, ExoPlayerService.class);
        context.bindService(intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Marks a pending bind so unbindPlayerService can release it even before
        // onServiceConnected arrives.
        serviceBindRequested = true;
    }

    private void unbindPlayerService(final Context context){
        if(serviceBound == false &&
                serviceBindRequested == false){
            return;
        }

        context.unbindService(serviceConnection);
        serviceBound = false;
        serviceBindRequested = false;
        playerService = null;
    }

    public void startPlayerStateUpdate(final Context context,
                                       final String currentMediaUrl){

        // The saved document is keyed by the media URL. The loop starts only if a non-empty
        // document exists for it.
        if(StringUtils.isEmpty(currentMediaUrl) == true){
            return;
        }

        this.context = context;

        storeFile = Utils.getCloudantStoreFile(context);

        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        final Map<String,Object> playInfoData = documentStore.getDoc(currentMediaUrl);
        // The store is opened just for this read; the field is reset so only
        // saveLatestPlayInfoToDb uses it.
        documentStore = null;

        if(playInfoData != null && playInfoData.size() > 0){
            updatePlayerStateForThisStream(context, playInfoData, null);
        }
    }

    private boolean isServiceConnected(){
        return serviceBound;
    }

    private void saveLatestPlayInfoToDb(){
        Log.i(TAG, "saveLatestPlayInfoToDB :: " + playInfo.get("metaTitle"));

        if(isServiceConnected() == false && playerService == null) {
            return;
        }

        playInfo.put("ts", Utils.getUnixTimestamp());

        final long position;
        final long length;

        // While playing, the live player position is used; otherwise the stored progress of the
        // current media is used. Without media infos both values are -1, which are stored as
        // -0.001.
        if(playerService.isPlaying()) {
            position = playerService.getCurrentPosition();
            length = playerService.getDuration();
        } else {
            final ExoPlayerService.MediaInfos mediaInfos = playerService.getCurrentMediaInfos();
            if(mediaInfos != null){
                position = mediaInfos.getPlayProgressPosition();
                length = mediaInfos.getTrackDuration();
            } else {
                position = -1;
                length = -1;
            }
        }

        // === Check if we have reached the end of the current Track
        if(length > 0 && position > 0 && (length - position) <= 1000){
            playInfo.put("complete", 1);
        } else {
            playInfo.put("complete", 0);
        }

        // === Calculate the seconds from the milliseconds
        playInfo.put("pos", (double) position / 1000);
        playInfo.put("length", (double) length / 1000);

        // The id value is the document key and is dropped from the stored body. playInfo itself
        // keeps it for the next save.
        final String documentKey = (String) playInfo.get("id");

        final HashMap playInfoData = new HashMap(playInfo);
        // === Remove the document id as this is no longer needed
        playInfoData.remove("id");

        final String jsonData = JSONUtils.mapToJSON(playInfoData);

        // === Save the updated state now
        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        documentStore.insertData(jsonData, documentKey);

        saveRecentPlayedMediaProgress(documentStore, playerService);

        // Unbinds after every save, so the next cycle runs through bindPlayerService and
        // onServiceConnected again.
        unbindPlayerService(context.getApplicationContext());

        // Clears pending posts; saveRunnable reposts after this call when playback continues.
        handler.removeCallbacks(saveRunnable);

        documentStore = null;
    }

    /**
     * Writes an extra progress document, keyed by the MD5 of the play bundle's url, only when a
     * URL was handed to updatePlayerStateForThisStream and the bundle has rememberLastPos set.
     * rememberTimeout is stored as timeout, the field deleteExpiredPlayInfoStates reads to expire
     * it.
     */
    private void saveRecentPlayedMediaProgress(final LocalDocumentStore documentStore,
                                               final ExoPlayerService playerService){
        if(StringUtils.isEmpty(streamUrl) == true){
            return;
        }

        Log.i(TAG, "saveRecentPlayedMediaProgress :: " + streamUrl);

        final ExoPlayerService.MediaInfos mediaInfos = playerService.getMediaInfos(streamUrl);
        // Cleared at once, so this extra document is written at most once per
        // updatePlayerStateForThisStream call.
        streamUrl = null;

        if(mediaInfos == null || mediaInfos.getPlayBundle() == null){
            return;
        }

        final Bundle playBundle = mediaInfos.getPlayBundle();

        if(playBundle.getBoolean("rememberLastPos", false) == false){
            return;
        }

        // The key comes from the bundle's url, not from the URL that was passed in.
        final String streamUrl = playBundle.getString("url", null);

        if(StringUtils.isEmpty(streamUrl)){
            return;
        }

        final String documentKey = Utils.convertUrlToMD5(streamUrl);
        final Map<String,Object> jsonData = Utils.bundleToMap(playBundle);

        jsonData.put("typ",
                "player.state.progress.info");
        jsonData.put("ts", Utils.getUnixTimestamp() - 1);

        final long position = mediaInfos.getPlayProgressPosition();
        final long length = mediaInfos.getTrackDuration();

        // === Check if we have reached the end of the current Track
        if(length > 0 && position > 0 && (length - position) <= 1000){
            jsonData.put("complete", 1);
        } else {
            jsonData.put("complete", 0);
        }

        // === Calculate the seconds from the milliseconds
        jsonData.put("pos", (double) position / 1000);
        jsonData.put("length", (double) length / 1000);

        // === Remove the flag as this should not be stored
        jsonData.remove("rememberLastPos");

        if(jsonData.containsKey("rememberTimeout")){
            jsonData.put("timeout", jsonData.get("rememberTimeout"));
            jsonData.remove("rememberTimeout");
        }

        Log.i(TAG, "Saving recently played MediaInfos :: (Is Complete ?) = " +
                jsonData.get("complete"));

        final String jsonTextData = JSONUtils.mapToJSON(jsonData);

        documentStore.insertData(jsonTextData, documentKey);
    }

    /**
     * Keeps the caller's map itself as playInfo, so later saves write ts, pos, length and complete
     * into it. The map needs an id string to serve as the document key. The save is posted
     * immediately and binds the service on its first run.
     */
    public void updatePlayerStateForThisStream(final Context context,
                                               final Map<String,Object> stateData,
                                               final String recentPlayedMediaUrl){
        Log.i(TAG, "updatePlayerStateForThisStream :: " + stateData.get("metaTitle"));

        this.context = context;

        storeFile = Utils.getCloudantStoreFile(context);

        this.playInfo = stateData;

        // === Post an update via the handler now
        handler.removeCallbacks(saveRunnable);
        handler.post(saveRunnable);

        updateRunning = true;

        stopRequested = false;

        streamUrl = recentPlayedMediaUrl;
    }

    /**
     * Updates ts, pos and length of an existing document straight from the caller's values,
     * already in seconds, without the service or the save loop. A missing or empty document is
     * left untouched.
     */
    public void updatePlayerStateWithoutServiceConnection(final Context context,
                                                          final String currentMediaUrl,
                                                          final double position,
                                                          final double length){
        this.context = context;

        storeFile = Utils.getCloudantStoreFile(context);

        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        final Map<String,Object> playInfoData = documentStore.getDoc(currentMediaUrl);

        if(playInfoData == null || playInfoData.isEmpty()){
            return;
        }

        playInfoData.put("ts", Utils.getUnixTimestamp());
        playInfoData.put("pos", position);
        playInfoData.put("length", length);

        // === Save the updated state now
        documentStore.insertData(JSONUtils.mapToJSON(playInfoData), currentMediaUrl);

        documentStore = null;
    }

    /**
     * If the service is not bound, it binds and sets stopRequested, so the save run triggered by
     * the bind writes a last state and ends the loop. When bound, it saves at once, and clearing
     * playInfo makes any later saveRunnable return early.
     */
    public void stopPlayerStateUpdate(final Context context){
        if(updateRunning == false){
            return;
        }

        if(serviceBound == false || playerService == null){
            bindPlayerService(context.getApplicationContext());
            stopRequested = true;
            return;
        }

        if(isServiceConnected() == false){
            return;
        }

        updateRunning = false;

        saveLatestPlayInfoToDb();

        playInfo.clear();
    }

}
