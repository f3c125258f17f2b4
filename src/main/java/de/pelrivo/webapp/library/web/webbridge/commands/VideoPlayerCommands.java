/*
 * Serves the "play" and "getstate" subcommands of the video player bridge. play checks the params,
 * fills a Bundle and queues it on the inherited playerHandler, answering before playback starts.
 * getstate reads the Player singleton on the spot and reports its state, length and position.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import com.google.android.exoplayer2.ExoPlayer;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VideoPlayerCommands extends SubCommandInterface {

    /**
     * These keys name both the request params and the Bundle entries passed to the player handler.
     */
    public static final String VIDEOPLAYER_PLAY_URL = "url";
    public static final String VIDEOPLAYER_PLAY_TAG = "tag";
    public static final String VIDEOPLAYER_PLAY_PLAYLIST = "playlist";
    public static final String VIDEOPLAYER_PLAY_TRACKING_TITLE = "trackingTitle";
    public static final String VIDEOPLAYER_PLAY_SUBTITLE = "subtitle";
    public static final String VIDEOPLAYER_PLAY_META_TITLE = "metaTitle";
    public static final String VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY = "trackingIVWCategory";
    public static final String VIDEOPLAYER_PLAY_POS = "pos";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> response;
        // Matching with Locale.ROOT makes "GetState" and "getstate" behave the same on every
        // device locale.
        switch (subCommand.toLowerCase(Locale.ROOT)) {
            case "play":
                response = play(params);
                break;
            case "getstate":
                response = getPlayerStatus(params);
                break;
            default:
                response = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }
        return response;
    }

    /**
     * Needs a "url" that converts to a non-empty string; otherwise nothing is queued and the reply
     * is error "400". On success the reply is {"action": "play"}, sent before the player acts on
     * the message.
     */
    public final Map<String, Object> play(Map<String, Object> params) {
        Map<String, Object> response = new HashMap<>();
        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get(VIDEOPLAYER_PLAY_URL)))) {
            response.put("action", "play");
            Message message = Message.obtain(playerHandler);
            message.what = Constants.ACTION_VIDEO_PLAYER_PLAY;

            Bundle data = new Bundle();
            data.putString(VIDEOPLAYER_PLAY_URL, SubCommandInterface.convertToString(params.get(VIDEOPLAYER_PLAY_URL)));

            // The tracking title is first stored in converted form. The instanceof check below
            // stores it again as is when it is a String, so a non-String title keeps its converted
            // value.
            if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get(VIDEOPLAYER_PLAY_TRACKING_TITLE)))) {
                data.putString(VIDEOPLAYER_PLAY_TRACKING_TITLE, SubCommandInterface.convertToString(params.get(VIDEOPLAYER_PLAY_TRACKING_TITLE)));
            }
            if (params.containsKey(VIDEOPLAYER_PLAY_TAG) && params.get(VIDEOPLAYER_PLAY_TAG) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_TAG, (String) params.get(VIDEOPLAYER_PLAY_TAG));
            }
            if (params.containsKey(VIDEOPLAYER_PLAY_TRACKING_TITLE) && params.get(VIDEOPLAYER_PLAY_TRACKING_TITLE) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_TRACKING_TITLE, (String) params.get(VIDEOPLAYER_PLAY_TRACKING_TITLE));
            }
            if (params.containsKey(VIDEOPLAYER_PLAY_META_TITLE) && params.get(VIDEOPLAYER_PLAY_META_TITLE) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_META_TITLE, (String) params.get(VIDEOPLAYER_PLAY_META_TITLE));
            }
            if (params.containsKey(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) && params.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY, (String) params.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY));
            }
            if (params.containsKey(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) && params.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY, (String) params.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY));
            }
            // isVideo is always true for this path, which lets the player handler tell video
            // requests apart.
            data.putBoolean("isVideo", true);

            boolean isPlaylist = params.containsKey(VIDEOPLAYER_PLAY_PLAYLIST);
            // A playlist is forwarded only when it is a List, built through
            // PlayerCommands.buildPlaylist; a playlist key holding another type is dropped.
            if (isPlaylist && params.get(VIDEOPLAYER_PLAY_PLAYLIST) instanceof List) {
                data.putSerializable(VIDEOPLAYER_PLAY_PLAYLIST, PlayerCommands.buildPlaylist((List<Object>) params.get(VIDEOPLAYER_PLAY_PLAYLIST)));
            }
            if (params.get(VIDEOPLAYER_PLAY_SUBTITLE) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_SUBTITLE, (String) params.get(VIDEOPLAYER_PLAY_SUBTITLE));
            }

            message.setData(data);
            playerHandler.sendMessage(message);
        } else {
            response.put("error", String.valueOf(400));
        }
        return response;
    }

    /**
     * Reports state, length and position only while the player is in video mode, and otherwise
     * gives error "400". Both times are divided by 1_000d, so 90500 ms becomes 90.5 seconds.
     */
    public final Map<String, Object> getPlayerStatus(Map<String, Object> params) {
        Player player = Player.getInstance();
        Map<String, Object> response = new HashMap<>();
        if (player.isVideo()) {
            PlayerState state = resolvePlayerState(player);
            response.put("state", state);
            response.put("length", player.getDuration() / 1_000d);
            response.put("pos", player.getCurrentPosition() / 1_000d);
        } else {
            response.put("error", String.valueOf(400));
        }
        return response;
    }

    /**
     * Maps the ExoPlayer state (1 to 4) together with the player flags to a PlayerState, and
     * returns UNKNOWN for any state of 0 or less.
     */
    public final PlayerState resolvePlayerState(Player player) {
        int state = player.getPlayerState();
        PlayerState playerState = PlayerState.UNKNOWN;
        if (state > 0) {
            // Idle is checked first, then buffering, then playing. So a READY player with
            // playWhenReady false that is not playing gives PAUSED, while ENDED matches none of
            // the branches and stays UNKNOWN.
            if (state == ExoPlayer.STATE_IDLE) {
                playerState = PlayerState.IDLE;
            } else if (player.isBuffering()) {
                playerState = PlayerState.BUFFERING;
            } else if (player.isPlaying()) {
                playerState = PlayerState.PLAYING;
            } else if (state == ExoPlayer.STATE_READY && !player.getPlayWhenReady()) {
                playerState = PlayerState.PAUSED;
            }
        }
        return playerState;
    }
}
