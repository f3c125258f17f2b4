/*
 * Turns web-page player commands into player actions. Each command arrives as a method name plus a
 * parameter map. handleSubCommand lower-cases the name and routes it to one handler. Query
 * handlers read the Player singleton, AudioManager, TimerManager or the local document store
 * directly and return millisecond values as seconds in doubles. Control handlers pack their
 * parameters into a Message (often with a Bundle built by buildPlayBundle) and post it to
 * playerHandler. Failures come back as an "error" entry or an inherited error response, not as
 * exceptions.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Bridges web calls to the player. Most commands only post a message to the player handler and return at
 * once, so an empty or "action" response means the message was queued, not that the player has
 * acted.
 */
public class PlayerCommands extends SubCommandInterface {

    /**
     * Page keys for play requests, which buildPlayBundle copies under the same names into the play
     * Bundle, so the player side reads exactly the keys the page sends.
     */
    public static final String PLAYER_PLAY_TRACKING_TITLE = "trackingTitle";
    public static final String PLAYER_PLAY_META_COVER = "metaCover";
    public static final String PLAYER_PLAY_META_ARTIST = "metaArtist";
    public static final String PLAYER_PLAY_META_TITLE = "metaTitle";
    public static final String PLAYER_PLAY_URL = "url";
    /**
     * The page sends this position in seconds, but buildPlayBundle stores it in milliseconds;
     * getState reuses the same "pos" string for a position in seconds.
     */
    public static final String PLAYER_PLAY_POSITION = "pos";
    public static final String PLAYER_PLAY_PLAYBACK_SPEED = "playbackSpeed";
    public static final String PLAYER_PLAY_META_URL = "metaUrl";
    public static final String PLAYER_PLAY_LENGTH = "length";
    /**
     * Boolean flag read by convertToBoolean and stored as-is in the play Bundle;
     * getRememberedStateItem later reads state stored under the hash of the URL.
     */
    public static final String PLAYER_REMEMBER_LAS_POS = "rememberLastPos";
    public static final String PLAYER_REMEMBER_TIMEOUT = "rememberTimeout";
    public static final String PLAYER_PLAY_DOWNLOAD_ID = "downloadID";
    /**
     * Same string as PLAYER_PLAYLIST_PARAM, so the play Bundle, the add-to-playlist Bundle and the
     * getPlaylist response all use the key "playlist".
     */
    public static final String PLAYER_PLAY_PLAYLIST = "playlist";
    public static final String PLAYER_PLAY_TRACKING_TAG = "tag";
    public static final String PLAYER_PLAY_TRACKING_IVW_CATEGORY = "trackingIVWCategory";
    public static final String PLAYER_PLAY_WITH_ADSWIZZ = "withAdswizz";
    /**
     * Also the response key for getPosition, getBufferedPosition and seek results, which carry
     * seconds rather than a playlist index.
     */
    public static final String PLAYER_PLAYLIST_POSITION = "position";
    public static final String PLAYER_PLAYLIST_MOVE_ITEM_POSITION = "itemPosition";
    public static final String PLAYER_PLAYLIST_MOVE_TARGET_POSITION = "targetPosition";
    public static final String PLAYER_PLAYLIST_PARAM = "playlist";
    public static final String PLAYER_PLAYLIST_ITEM = "item";
    public static final String PLAYER_PLAYLIST_ITEM_LIST = "itemList";
    /**
     * Same string as PLAYER_PLAYLIST_ITEM_LIST; getRememberedStateList and addToPlaylist both read
     * "itemList", but from different commands.
     */
    public static final String PLAYER_KEY_REMEMBER_STATE_LIST = "itemList";
    /**
     * The value under this key must be a Map; buildPlayBundle stores it in the Bundle as a JSON
     * string.
     */
    public static final String PLAYER_PLAY_QUANTYOO_PARAMS = "quantyooParameter";
    public static final String PLAYER_PLAY_QUANTYOO_TYPE = "type";
    public static final String PLAYER_PLAY_QUANTYOO_GENRE = "genre";
    public static final String PLAYER_PLAY_QUANTYOO_MEDIA_SERIES_NAME = "media-series-name";
    public static final String PLAYER_PLAY_QUANTYOO_MEDIA_SERIES_EPISODE = "media-series-episode";
    public static final String PLAYER_PLAY_QUANTYOO_EVENT = "event";
    /**
     * Shares the string "length" with PLAYER_PLAY_LENGTH; setSleepTimer reads it as an integer,
     * while the status responses write a duration in seconds under it.
     */
    public static final String PLAYER_TIMER_KEY_LENGTH = "length";
    public static final String PLAYER_VOLUME_KEY_VOLUME = "volume";

    @Override
    public Map<String, Object> handleSubCommand(String method, Map<String, Object> paramsMap) {
        // Locale.ROOT keeps the lower-casing independent of the device language, so
        // "isPlayerConnected" always matches "isplayerconnected".
        String action = method.toLowerCase(Locale.ROOT);
        Map<String, Object> responseMap;
        switch (action) {
            case "play":
                responseMap = play(paramsMap);
                break;
            case "stop":
                responseMap = stopPlayback(paramsMap);
                break;
            case "pause":
                responseMap = pausePlayback(paramsMap);
                break;
            case "resume":
                responseMap = resumePlayback(paramsMap);
                break;
            case "isplayerconnected":
                responseMap = isPlayerConnected(paramsMap);
                break;
            case "getstate":
                responseMap = getState(paramsMap);
                break;
            case "getstatus":
                responseMap = getStatus(paramsMap);
                break;
            case "getposition":
                responseMap = getPosition(paramsMap);
                break;
            case "getlength":
                responseMap = getLength(paramsMap);
                break;
            case "seek":
                responseMap = seekPosition(paramsMap);
                break;
            case "seektolive":
                responseMap = seekToLive(paramsMap);
                break;
            case "getplaybackspeed":
                responseMap = getPlaybackSpeed(paramsMap);
                break;
            case "setplaybackspeed":
                responseMap = setPlaybackSpeed(paramsMap);
                break;
            case "addtoplaylist":
                responseMap = addToPlaylist(paramsMap);
                break;
            case "getplaylist":
                responseMap = getPlaylist(paramsMap);
                break;
            case "removefromplaylist":
                responseMap = removeFromPlaylist(paramsMap);
                break;
            case "moveplaylistitem":
                responseMap = movePlaylistItem(paramsMap);
                break;
            case "clearplaylist":
                responseMap = clearPlaylist(paramsMap);
                break;
            case "getcurrentplaylistitem":
                responseMap = getCurrentPlaylistItem(paramsMap);
                break;
            case "playnext":
                responseMap = playNext(paramsMap);
                break;
            case "playprevious":
                responseMap = playPrevious(paramsMap);
                break;
            case "startspecificplaylistitem":
                responseMap = startSpecificPlaylistItem(paramsMap);
                break;
            case "getbufferedposition":
                responseMap = getBufferedPosition(paramsMap);
                break;
            case "showcastdialog":
                responseMap = showCastDialog();
                break;
            case "getrememberedstate":
                responseMap = getRememberedState(paramsMap);
                break;
            case "getrememberedstatelist":
                responseMap = getRememberedStateList(paramsMap);
                break;
            case "setvolume":
                responseMap = setVolume(paramsMap);
                break;
            case "getvolume":
                responseMap = getVolume(paramsMap);
                break;
            case "setsleeptimer":
                responseMap = setSleepTimer(paramsMap);
                break;
            case "getsleeptimer":
                responseMap = getSleepTimer(paramsMap);
                break;
            case "removesleeptimer":
                responseMap = removeSleepTimer(paramsMap);
                break;
            case "canseek":
                responseMap = canSeek(paramsMap);
                break;
            default:
                // Receives the method name as the caller sent it, not the lower-cased form.
                responseMap = getResponseNotFound(method);
                break;
        }
        return responseMap;
    }

    /**
     * Only STATE_IDLE maps to IDLE. Buffering is checked before playing, so a buffering player
     * reports BUFFERING even while isPlaying() is true. PAUSED needs STATE_READY with playWhenReady
     * off. Zero, negative and all other combinations stay UNKNOWN.
     */
    public final PlayerState mapPlayerState(Player player) {
        PlayerState state = PlayerState.UNKNOWN;
        int status = player.getPlayerState();

        // ExoPlayer numbers its states from 1, so zero or negative values stay UNKNOWN here.
        if (status > 0) {
            if (status == ExoPlayer.STATE_IDLE) {
                state = PlayerState.IDLE;
            } else if (player.isBuffering()) {
                state = PlayerState.BUFFERING;
            } else if (player.isPlaying()) {
                state = PlayerState.PLAYING;
            } else if (status == ExoPlayer.STATE_READY && !player.getPlayWhenReady()) {
                state = PlayerState.PAUSED;
            }
        }

        return state;
    }

    /**
     * Only posts the removal request; the empty map is returned before the timer is actually
     * removed.
     */
    public final Map<String, Object> removeSleepTimer(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_REMOVE_SLEEP_TIMER);
        return resultMap;
    }

    /**
     * Reports 1 or 0 rather than a boolean. It also returns the duration in seconds, e.g. 90500 ms
     * becomes 90.5.
     */
    public final Map<String, Object> canSeek(Map<String, Object> paramsMap) {
        Player player = Player.getInstance();
        Map<String, Object> responseMap = new HashMap<>();
        if (player.canSeek()) {
            responseMap.put("canSeek", 1);
        } else {
            responseMap.put("canSeek", 0);
        }
        responseMap.put(PLAYER_PLAY_LENGTH, (double) player.getDuration() / 1000);
        return responseMap;
    }

    public final Map<String, Object> setSleepTimer(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        // The -1 second argument fails the check below, so an unparsable length is rejected like a
        // too-small one.
        int length = convertToInteger(paramsMap.get(PLAYER_TIMER_KEY_LENGTH), -1);
        // A length must be strictly greater than 60: 61 is accepted, 60 returns the generic error.
        // The value goes unchanged into arg1 of the message.
        if (length > 60) {
            Message setSleepTimerMessage = Message.obtain(playerHandler);
            setSleepTimerMessage.what = Constants.ACTION_PLAYER_SET_SLEEP_TIMER;
            setSleepTimerMessage.arg1 = length;
            playerHandler.sendMessage(setSleepTimerMessage);
        } else {
            return getGenericErrorResponse();
        }
        return resultMap;
    }

    public final Map<String, Object> getSleepTimer(Map<String, Object> paramsMap) {
        Map<String, Object> resultMap = new HashMap<>();
        // Without a TimerManager instance there is nothing to ask, so the generic error response
        // is returned instead of a time.
        if (TimerManager.getInstance() != null) {
            if (TimerManager.getInstance().isSleepTimerActive(generalHandler.mContext)) {
                double duration = (TimerManager.getInstance().getTimerFromSharedPrefs(generalHandler.mContext) - SystemClock.elapsedRealtime()) / 1000D; // timestamp in msec - now(in msec)
                // A timer whose end already lies in the past is clamped to -1. For example, an end
                // at 5000 ms of elapsed time with now at 9000 gives -4.0, reported as -1.0, the
                // same as no timer.
                double time = Math.max(-1D, duration);
                resultMap.put("sec", time);
            } else {
                // The inactive case puts an Integer -1, while the active case puts a Double, so
                // the page sees -1 or a fractional number of seconds.
                resultMap.put("sec", -1);
            }
        } else {
            return getGenericErrorResponse();
        }
        return resultMap;
    }

    public final Map<String, Object> setVolume(Map<String, Object> paramsMap) {
        // Without a "volume" key nothing changes, yet the success response below is still
        // returned.
        if (paramsMap.containsKey(PLAYER_VOLUME_KEY_VOLUME)) {
            AudioManager audioManager = (AudioManager) generalHandler.mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return getGenericErrorResponse();
            }
            // The page sends a fraction of full volume, which is scaled to device steps, truncated
            // and capped at the maximum. For example, 0.5 with 15 steps gives 7.5, then 7. Flags 0
            // means no system volume UI is shown.
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    Math.min((int) (convertToDouble(paramsMap.get(PLAYER_VOLUME_KEY_VOLUME)) * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                    0
            );
        }
        return getResponseSuccessful();
    }

    public final Map<String, Object> getVolume(Map<String, Object> paramsMap) {
        AudioManager audioManager = (AudioManager) generalHandler.mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Inverse of setVolume, but stepped: after setting 0.5 on a 15-step stream, this reads
        // back 7/15 ≈ 0.467.
        double volume = (double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(PLAYER_VOLUME_KEY_VOLUME, volume);
        return resultMap;
    }

    /**
     * Unlike getState, this reports only length and state, not position or tag.
     */
    public final Map<String, Object> getStatus(Map<String, Object> paramsMap) {
        Player player = Player.getInstance();
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put(PLAYER_PLAY_LENGTH, (double) player.getDuration() / 1000);
        responseMap.put("state", mapPlayerState(player));
        return responseMap;
    }

    public final Map<String, Object> getState(Map<String, Object> paramsMap) {
        Player player = Player.getInstance();
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("state", mapPlayerState(player));
        responseMap.put(PLAYER_PLAY_LENGTH, (double) player.getDuration() / 1000);
        // The position in seconds as a double, e.g. 12345 ms becomes 12.345.
        responseMap.put("pos", (double) player.getCurrentPosition() / 1000);

        ExoPlayerService.MediaInfos mediaInfos = player.getCurrentMediaInfos();
        // The tag appears only while the player has current media infos; otherwise the response
        // lacks the key.
        if (mediaInfos != null) {
            responseMap.put("tag", mediaInfos.getTag());
        }
        return responseMap;
    }

    public final Map<String, Object> showCastDialog() {
        Map<String, Object> responseMap = new HashMap<>();
        // The dialog request is only posted when casting is enabled; otherwise the page gets error
        // "400" and no message is sent.
        if (KonsoleCast.getInstance().isCastFeatureEnabled()) {
            playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_SHOW_CAST_DIALOG);
        } else {
            responseMap.put("error", String.valueOf(400));
        }

        return responseMap;
    }

    public final Map<String, Object> play(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        // A request counts as a new play only if it has a non-empty URL or a non-empty download
        // ID; otherwise it is treated as a resume.
        if (!StringUtils.isNotEmpty(convertToString(paramsMap.get(PLAYER_PLAY_URL))) && !StringUtils.isNotEmpty(convertToString(paramsMap.get(PLAYER_PLAY_DOWNLOAD_ID)))) {
            // no play url => try resume
            boolean isCasting = KonsoleCast.getInstance().isCastDeviceConnected();
            // Resuming needs either local media infos or a connected cast device; with neither,
            // there is nothing to resume, so error "400" is returned.
            if (Player.getInstance().getCurrentMediaInfos() == null && !isCasting) {
                responseMap.put("error", String.valueOf(400));
            } else {
                // The response map is replaced, so a resume answers with action "resume" rather
                // than "play".
                responseMap = resumePlayback(paramsMap);
            }
        } else {
            // "play" is reported as soon as the message is queued, before the handler has started
            // playback.
            responseMap.put("action", "play");
            Message playMessage = Message.obtain(playerHandler);
            playMessage.what = Constants.ACTION_PLAYER_PLAY;

            Bundle playBundle = buildPlayBundle(paramsMap);
            // The playlist is attached only when it is a List with at least one entry;
            // buildPlaylist casts each entry to a Map.
            if (paramsMap.containsKey(PLAYER_PLAY_PLAYLIST) && paramsMap.get(PLAYER_PLAY_PLAYLIST) instanceof List) {
                List<Object> playlist = (List<Object>) paramsMap.get(PLAYER_PLAY_PLAYLIST);
                if (playlist != null && playlist.size() >= 1) {
                    playBundle.putSerializable("playlist", buildPlaylist(playlist));
                }
            }
            playMessage.setData(playBundle);
            playerHandler.sendMessage(playMessage);
        }
        return responseMap;
    }

    /** The page's playlist (a map per item) as play items; videoplayer.play converts its playlist here too. */
    public static ArrayList<PlaylistMediaItem> buildPlaylist(List<Object> playlist) {
        ArrayList<PlaylistMediaItem> playlistItems = new ArrayList<>();
        for (Object listItem : playlist) {
            // Each entry goes through buildPlaylistItem, so playlist items get the same key
            // mapping, seconds-to-milliseconds conversion and defaults as a direct play.
            playlistItems.add(buildPlaylistItem((Map<String, Object>) listItem));
        }
        return playlistItems;
    }

    /** One playlist entry of the page as a play item; play, videoplayer.play and addtoplaylist convert here. */
    public static PlaylistMediaItem buildPlaylistItem(Map<String, Object> playListItemMap) {
        // The Bundle is serialised to JSON so Gson can fill PlaylistMediaItem fields whose names
        // match the Bundle keys.
        Bundle bundle = buildPlayBundle(playListItemMap);
        JSONObject bundleJson = Utils.bundleToJSON(bundle);
        // Only fields marked with @Expose are read from the JSON; all others stay at their
        // defaults.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        PlaylistMediaItem playItemObject = gson.fromJson(bundleJson.toString(), PlaylistMediaItem.class);
        // The full Bundle is attached as well, so keys with no exposed field still reach the
        // player with the item.
        playItemObject.playBundle = bundle;
        return playItemObject;
    }

    /**
     * Only keys present in the page map are copied, each converted to the type the player side
     * reads. The Adswizz flag and isVideo are always set, so those keys are never missing from a
     * play Bundle.
     */
    public static Bundle buildPlayBundle(Map<String, Object> paramsMap) {
        Bundle bundle = new Bundle();
        if (paramsMap.containsKey(PLAYER_PLAY_URL)) {
            bundle.putString(PLAYER_PLAY_URL, convertToString(paramsMap.get(PLAYER_PLAY_URL)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_DOWNLOAD_ID)) {
            bundle.putString(PLAYER_PLAY_DOWNLOAD_ID, convertToString(paramsMap.get(PLAYER_PLAY_DOWNLOAD_ID)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_POSITION)) {
            // For example, a position of 90 from the page is stored as 90000.
            bundle.putLong(PLAYER_PLAY_POSITION, convertToLong(paramsMap.get(PLAYER_PLAY_POSITION)) * 1000L); // we expect seconds
        }
        if (paramsMap.containsKey(PLAYER_PLAY_META_TITLE)) {
            bundle.putString(PLAYER_PLAY_META_TITLE, convertToString(paramsMap.get(PLAYER_PLAY_META_TITLE)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_META_ARTIST)) {
            bundle.putString(PLAYER_PLAY_META_ARTIST, convertToString(paramsMap.get(PLAYER_PLAY_META_ARTIST)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_META_COVER)) {
            bundle.putString(PLAYER_PLAY_META_COVER, convertToString(paramsMap.get(PLAYER_PLAY_META_COVER)));
        }
        // A non-Map value under the Quantyoo key is skipped without error.
        if (paramsMap.containsKey(PLAYER_PLAY_QUANTYOO_PARAMS) && paramsMap.get(PLAYER_PLAY_QUANTYOO_PARAMS) instanceof Map) {
            Map<String, Object> quantyooParameters = (Map<String, Object>) paramsMap.get(PLAYER_PLAY_QUANTYOO_PARAMS);
            bundle.putString(PLAYER_PLAY_QUANTYOO_PARAMS, JSONUtils.mapToJSON(quantyooParameters));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_META_URL)) {
            bundle.putString(PLAYER_PLAY_META_URL, convertToString(paramsMap.get(PLAYER_PLAY_META_URL)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_TRACKING_TITLE)) {
            bundle.putString(PLAYER_PLAY_TRACKING_TITLE, convertToString(paramsMap.get(PLAYER_PLAY_TRACKING_TITLE)));
        }
        if (paramsMap.containsKey(PLAYER_REMEMBER_LAS_POS)) {
            bundle.putBoolean(PLAYER_REMEMBER_LAS_POS, convertToBoolean(paramsMap.get(PLAYER_REMEMBER_LAS_POS)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_PLAYBACK_SPEED)) {
            bundle.putFloat(PLAYER_PLAY_PLAYBACK_SPEED, convertToFloat(paramsMap.get(PLAYER_PLAY_PLAYBACK_SPEED)));
        }
        if (paramsMap.containsKey(PLAYER_REMEMBER_TIMEOUT)) {
            bundle.putInt(PLAYER_REMEMBER_TIMEOUT, convertToInteger(paramsMap.get(PLAYER_REMEMBER_TIMEOUT)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_TRACKING_TAG)) {
            bundle.putString(PLAYER_PLAY_TRACKING_TAG, convertToString(paramsMap.get(PLAYER_PLAY_TRACKING_TAG)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_TRACKING_IVW_CATEGORY)) {
            bundle.putString(PLAYER_PLAY_TRACKING_IVW_CATEGORY, convertToString(paramsMap.get(PLAYER_PLAY_TRACKING_IVW_CATEGORY)));
        }
        if (paramsMap.containsKey(PLAYER_PLAY_WITH_ADSWIZZ)) {
            bundle.putBoolean(PLAYER_PLAY_WITH_ADSWIZZ, convertToBoolean(paramsMap.get(PLAYER_PLAY_WITH_ADSWIZZ)));
        } else {
            bundle.putBoolean(PLAYER_PLAY_WITH_ADSWIZZ, false);
        }
        // Every bundle built here is marked as non-video.
        bundle.putBoolean("isVideo", false);
        return bundle;
    }

    public final Map<String, Object> stopPlayback(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("action", "stop");
        // Stop, pause and resume each post one empty message and report the action at once; none
        // checks the player state first.
        playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_STOP);
        return responseMap;
    }

    public final Map<String, Object> pausePlayback(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("action", "pause");
        playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_PAUSE);
        return responseMap;
    }

    public final Map<String, Object> resumePlayback(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("action", "resume");
        playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_RESUME);
        return responseMap;
    }

    public final Map<String, Object> isPlayerConnected(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        boolean isPlayerBound = Player.getInstance().isServiceBound();
        // A bound service gives an empty map; only the unbound case adds error "404".
        if (!isPlayerBound) {
            responseMap.put("error", String.valueOf(404));
        }
        return responseMap;
    }

    /**
     * Duration from milliseconds to seconds, e.g. 240000 ms gives 240.0.
     */
    public final Map<String, Object> getLength(Map<String, Object> paramsMap) {
        Player player = Player.getInstance();
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put(PLAYER_PLAY_LENGTH, (double) player.getDuration() / 1000);
        return responseMap;
    }

    public final Map<String, Object> getPosition(Map<String, Object> paramsMap) {
        Player player = Player.getInstance();
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("position", (double) player.getCurrentPosition() / 1000);
        return responseMap;
    }

    public final Map<String, Object> seekPosition(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("action", "seek");
        Message seekMessage = Message.obtain(playerHandler);
        seekMessage.what = Constants.ACTION_PLAYER_SEEK;
        Bundle bundle = new Bundle();
        // "toTime" and "relative" can both be sent; both go into the same Bundle, and the handler
        // decides how to use them.
        if (paramsMap.containsKey("toTime")) {
            int seekTime = convertToInteger(paramsMap.get("toTime"));
            bundle.putInt("toTime", seekTime);
            // Reports the target as the integer that was stored, read back from the Bundle.
            responseMap.put("position", bundle.get("toTime"));
        }
        if (paramsMap.containsKey("relative")) {
            int relativeSec = convertToInteger(paramsMap.get("relative"));
            bundle.putInt("relative", relativeSec);
            int relative = bundle.getInt("relative");
            // Overwrites any "toTime" position in the response with an estimate computed now. For
            // example, at 30500 ms with relative -10 this gives 20.5, before the seek has run.
            responseMap.put("position", Player.getInstance().getCurrentPosition() / 1000d + relative);
        }

        seekMessage.setData(bundle);
        playerHandler.sendMessage(seekMessage);
        return responseMap;
    }

    public final Map<String, Object> seekToLive(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        // The action name "goLive" differs from the command name "seektolive".
        responseMap.put("action", "goLive");
        playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_GO_LIVE);
        return responseMap;
    }

    public final Map<String, Object> getPlaybackSpeed(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        if (Player.getInstance() != null) {
            responseMap.put(PLAYER_PLAY_PLAYBACK_SPEED, Player.getInstance().getPlaybackSpeed());
        }
        return responseMap;
    }

    public final Map<String, Object> setPlaybackSpeed(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        // The new speed travels as a boxed Float in obj, not in a Bundle; without the key the page
        // gets error "400" and nothing is sent.
        if (Player.getInstance() != null && paramsMap.containsKey(PLAYER_PLAY_PLAYBACK_SPEED)) {
            Message setPlaybackMessage = Message.obtain(playerHandler);
            setPlaybackMessage.what = Constants.ACTION_PLAYER_SET_PLAYBACK_SPEED;
            setPlaybackMessage.obj = convertToFloat(paramsMap.get(PLAYER_PLAY_PLAYBACK_SPEED));
            playerHandler.sendMessage(setPlaybackMessage);
        } else {
            responseMap.put("error", String.valueOf(400));
        }

        return responseMap;
    }

    public final Map<String, Object> getPlaylist(Map<String, Object> paramsMap) {
        Map<String, Object> responseMap = new HashMap<>();
        // A missing position, or one that converts to -1, selects the whole-playlist branch below.
        int playlistPosition = -1;
        if (paramsMap.get(PLAYER_PLAYLIST_POSITION) != null) {
            playlistPosition = convertToInteger(paramsMap.get(PLAYER_PLAYLIST_POSITION), -1);
        }
        List<Map<String, Object>> playlistItems = new ArrayList<>();
        // Position 0 or more returns one item and its index; a position with no item gives the
        // generic error instead of an empty result.
        if (playlistPosition >= 0) {
            ExoPlayerService.MediaInfos item = Player.getInstance().getPlaylistItemForPosition(playlistPosition);
            if (item != null) {
                // Items are returned as the play Bundle converted to a map, so the page sees the
                // same keys it sent to play or addtoplaylist.
                Map<String, Object> playlistItemAsMap = Utils.bundleToMap(item.getPlayBundle());
                responseMap.put(PLAYER_PLAYLIST_ITEM, playlistItemAsMap);
                responseMap.put(PLAYER_PLAYLIST_POSITION, playlistPosition);
            } else {
                return getGenericErrorResponse();
            }
        } else {
            List<ExoPlayerService.MediaInfos> playlist = Player.getInstance().getPlaylist();
            Map<String, Object> currentItem;
            // A null playlist still yields an empty list under "playlist", never a missing key.
            if (playlist != null) {
                for (ExoPlayerService.MediaInfos item : playlist) {
                    currentItem = Utils.bundleToMap(item.getPlayBundle());
                    playlistItems.add(currentItem);
                }
            }
            responseMap.put(PLAYER_PLAYLIST_PARAM, playlistItems);
        }

        return responseMap;
    }

    public final Map<String, Object> addToPlaylist(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        Message addToPlaylistMessage = Message.obtain(playerHandler);
        addToPlaylistMessage.what = Constants.ACTION_PLAYER_ADD_PLAYLIST_ITEM;
        Bundle bundle = new Bundle();
        ArrayList<PlaylistMediaItem> playlistItems = new ArrayList<>();
        Map<String, Object> playListItemMap;
        // Without a position the message carries -1; the handler interprets that value.
        int position = -1;

        if (paramsMap.get(PLAYER_PLAYLIST_POSITION) != null) {
            position = convertToInteger(paramsMap.get(PLAYER_PLAYLIST_POSITION));
        }
        bundle.putInt(PLAYER_PLAYLIST_POSITION, position);

        // A single "item" takes precedence; "itemList" is only read when "item" is not a Map.
        if (paramsMap.get(PLAYER_PLAYLIST_ITEM) instanceof Map<?, ?>) {
            playListItemMap = (Map<String, Object>) paramsMap.get(PLAYER_PLAYLIST_ITEM);
            // An item without a URL rejects the whole command before any message is sent; a
            // download ID alone is not enough here, unlike play.
            if (StringUtils.isNotEmpty(convertToString(playListItemMap.get(PLAYER_PLAY_URL)))) {
                playlistItems.add(buildPlaylistItem(playListItemMap));
            } else {
                return getGenericErrorResponse();
            }
        } else if (paramsMap.get(PLAYER_PLAYLIST_ITEM_LIST) instanceof List) {
            List<Object> playlist = (List<Object>) paramsMap.get(PLAYER_PLAYLIST_ITEM_LIST);
            for (Object listItem : playlist) {
                // Non-Map entries are skipped silently, but one Map without a URL aborts the whole
                // batch, so no partial list is sent.
                if (listItem instanceof Map) {
                    playListItemMap = (Map<String, Object>) listItem;
                    if (StringUtils.isNotEmpty(convertToString(playListItemMap.get(PLAYER_PLAY_URL)))) {
                        playlistItems.add(buildPlaylistItem(playListItemMap));
                    } else {
                        return getGenericErrorResponse();
                    }
                }
            }
        }
        // If neither key is usable, an empty list is still sent to the handler.
        bundle.putSerializable(PLAYER_PLAYLIST_PARAM, playlistItems);
        addToPlaylistMessage.setData(bundle);
        playerHandler.sendMessage(addToPlaylistMessage);
        return resultMap;
    }

    public final Map<String, Object> removeFromPlaylist(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        Message removeFromPlaylistMessage = Message.obtain(playerHandler);
        removeFromPlaylistMessage.what = Constants.ACTION_PLAYER_REMOVE_PLAYLIST_ITEM;
        Bundle bundle = new Bundle();
        // A position is required; without it the missing-parameter response is returned and no
        // message is sent.
        if (paramsMap.get(PLAYER_PLAYLIST_POSITION) != null) {
            bundle.putInt(PLAYER_PLAYLIST_POSITION, convertToInteger(paramsMap.get(PLAYER_PLAYLIST_POSITION)));
        } else {
            return getResponseMissingParameter();
        }

        removeFromPlaylistMessage.setData(bundle);
        playerHandler.sendMessage(removeFromPlaylistMessage);
        return resultMap;
    }

    public final Map<String, Object> movePlaylistItem(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        Message moveInPlaylistMessage = Message.obtain(playerHandler);
        moveInPlaylistMessage.what = Constants.ACTION_PLAYER_MOVE_PLAYLIST_ITEM;
        Bundle bundle = new Bundle();
        // Both indices must be present before the playlist is consulted.
        if (paramsMap.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION) == null || paramsMap.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION) == null) {
            return getResponseMissingParameter();
        }
        // The source index must lie inside the list, but the target may equal the size. For
        // example, with 3 items the source may be 0 to 2 and the target 0 to 3. An empty playlist
        // always fails.
        if (Player.getInstance().getPlaylist().size() <= 0
                || convertToInteger(paramsMap.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION)) >= Player.getInstance().getPlaylist().size()
                || convertToInteger(paramsMap.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION)) > Player.getInstance().getPlaylist().size()) {
            return getGenericErrorResponse();
        }

        bundle.putInt(PLAYER_PLAYLIST_MOVE_ITEM_POSITION, convertToInteger(paramsMap.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION)));
        bundle.putInt(PLAYER_PLAYLIST_MOVE_TARGET_POSITION, convertToInteger(paramsMap.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION)));

        moveInPlaylistMessage.setData(bundle);
        playerHandler.sendMessage(moveInPlaylistMessage);
        return resultMap;
    }

    public final Map<String, Object> clearPlaylist(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_CLEAR_PLAYLIST);
        return resultMap;
    }

    public final Map<String, Object> getCurrentPlaylistItem(Map<String, Object> paramsMap) {
        Map<String, Object> resultMap = new HashMap<>();
        ExoPlayerService.MediaInfos playItemObject = Player.getInstance().getCurrentPlaylistItem();

        // With no current item the map stays empty, so the page gets neither item nor position.
        if (playItemObject != null) {
            Map<String, Object> mediaInfosMap = Utils.bundleToMap(playItemObject.getPlayBundle());
            resultMap.put(PLAYER_PLAYLIST_ITEM, mediaInfosMap);
            resultMap.put(PLAYER_PLAYLIST_POSITION, Player.getInstance().getCurrentPlaylistItemPosition());
        }
        return resultMap;
    }

    /**
     * playNext and playPrevious only post a message; moving past either end of the list is left to
     * the handler.
     */
    public final Map<String, Object> playNext(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM);
        return resultMap;
    }

    public final Map<String, Object> playPrevious(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        playerHandler.sendEmptyMessage(Constants.ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM);
        return resultMap;
    }


    public final Map<String, Object> startSpecificPlaylistItem(Map<String, Object> paramsMap) {
        HashMap<String, Object> resultMap = new HashMap<>();
        Message setPlaylistPositionMessage = Message.obtain(playerHandler);
        setPlaylistPositionMessage.what = Constants.ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM;
        Bundle bundle = new Bundle();
        // A missing position gives the generic error, not the missing-parameter response that
        // removeFromPlaylist uses; an unconvertible value is sent as -1.
        if (paramsMap.get(PLAYER_PLAYLIST_POSITION) != null) {
            int playlistPosition = convertToInteger(paramsMap.get(PLAYER_PLAYLIST_POSITION), -1);
            bundle.putInt(PLAYER_PLAYLIST_POSITION, playlistPosition);
        } else {
            return getGenericErrorResponse();
        }

        setPlaylistPositionMessage.setData(bundle);
        playerHandler.sendMessage(setPlaylistPositionMessage);
        return resultMap;
    }

    public final Map<String, Object> getBufferedPosition(Map<String, Object> paramsMap) {
        Player player = Player.getInstance();
        Map<String, Object> resultMap = new HashMap<>();
        // The buffered position is converted to seconds like the play position, e.g. 45000 ms
        // gives 45.0.
        resultMap.put("position", (double) player.getBufferedPosition() / 1000);
        // A negative buffered duration (-1 without a player) is reported as 0.0.
        resultMap.put("bufferLength", Math.max(0.0, (double) player.getBufferedDuration() / 1000));
        return resultMap;
    }

    public final Map<String, Object> getRememberedState(Map<String, Object> paramsMap) {
        // The same lookup as each entry of getrememberedstatelist, applied to the request map
        // itself.
        return getRememberedStateItem(paramsMap);
    }

    public final Map<String, Object> getRememberedStateList(Map<String, Object> paramsMap) {
        Map<String, Object> resultMap = new HashMap<>();
        // The list must be under "itemList"; otherwise the page gets error "400".
        if (paramsMap.containsKey(PLAYER_KEY_REMEMBER_STATE_LIST) && paramsMap.get(PLAYER_KEY_REMEMBER_STATE_LIST) instanceof List) {
            List<Object> playlist = (List<Object>) paramsMap.get(PLAYER_KEY_REMEMBER_STATE_LIST);
            if (playlist == null) {
                resultMap.put("error", String.valueOf(400));
            } else {
                List<Map<String, Object>> rememberedList = new ArrayList<>();
                // Each entry is treated as a Map with url or downloadID. Results keep the input
                // order and come back under "data", with an empty map for each entry that has no
                // remembered state.
                for (Map<String, Object> listItem : (List<Map<String, Object>>) (List<?>) playlist) {
                    rememberedList.add(getRememberedStateItem(listItem));
                }
                resultMap.put("data", rememberedList);
            }
        } else {
            resultMap.put("error", String.valueOf(400));
        }

        return resultMap;
    }

    public final Map<String, Object> getRememberedStateItem(Map<String, Object> paramsMap) {
        Map<String, Object> resultMap = new HashMap<>();
        String url = convertToString(paramsMap.get(PLAYER_PLAY_URL));
        String downloadID = convertToString(paramsMap.get(PLAYER_PLAY_DOWNLOAD_ID));
        // Without a URL or a download ID there is no key to look up, so an empty map is returned.
        if (StringUtils.isNotEmpty(url) || StringUtils.isNotEmpty(downloadID)) {
            String md5Url = null;
            if (StringUtils.isNotEmpty(url)) {
                md5Url = Utils.convertUrlToMD5(url);
            }

            // When the download is found, the hash of its stored URL replaces the hash of the
            // given URL, so a download ID wins over the URL.
            if (StringUtils.isNotEmpty(downloadID)) {
                Map<String, Object> downloadQuery = new HashMap<>();
                // The raw parameter value is used as the query key, not its string conversion;
                // only the first matching record's URL is used.
                downloadQuery.put("k", paramsMap.get(PLAYER_PLAY_DOWNLOAD_ID));
                downloadQuery.put("typ", "local_downloads");
                Map<String, Object> downloadObject = DocumentStoreManager.getLocalDataStore().queryData(downloadQuery);
                if (downloadObject != null && downloadObject.size() > 0) {
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>) downloadObject.get("data");
                    if (dataList != null && dataList.size() > 0) {
                        String downloadUrl = convertToString(dataList.get(0).get(PLAYER_PLAY_URL));
                        if (StringUtils.isNotEmpty(downloadUrl)) {
                            md5Url = Utils.convertUrlToMD5(downloadUrl);
                        }
                    }
                }
            }

            // Remembered state is stored under the MD5 of the media URL. An unknown hash, or a
            // stored document with no entries, gives an empty result.
            if (StringUtils.isNotEmpty(md5Url)) {
                Map<String, Object> remembered = DocumentStoreManager.getLocalDataStore().getDoc(md5Url);
                if (remembered == null) {
                    return resultMap;
                }
                if (remembered.size() > 0) {
                    // Entries without "timeout" never expire. With one, "ts" plus "timeout"
                    // seconds is the deadline. For example, ts 1000 with timeout 600 is still
                    // returned at 1500, but is dropped at 1700 because 700 > 600.
                    if (remembered.containsKey("timeout")) {
                        int ts = convertToInteger(remembered.get("ts"));
                        int seconds = convertToInteger(remembered.get("timeout"));
                        int currentTimestamp = Utils.getUnixTimestamp();

                        if (currentTimestamp - ts > seconds) {
                            return resultMap;
                        }
                    }
                    // The whole stored document is copied, including its ts and timeout entries.
                    resultMap.putAll(remembered);
                }
            }
        }
        return resultMap;
    }
}
