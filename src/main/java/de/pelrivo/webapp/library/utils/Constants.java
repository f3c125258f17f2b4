/*
 * Shared constants: integer action codes, settings and store keys, a file URL prefix, and store
 * names read from the application's database configuration. The int and String literal fields are
 * compile-time constants. The four DatabaseConfig-based names are evaluated once, when the
 * interface is initialized, which in Java happens on the first access to one of those non-constant
 * fields. Application.getInstance() must already return an instance at that moment.
 */
package de.pelrivo.webapp.library.utils;

import de.pelrivo.webapp.library.Application;

public interface Constants {
    /**
     * Action codes are grouped by prefix into separate numeric ranges: player 1 to 22, system 100
     * to 107, download 200 to 204, media 300 to 309, and 401 for fetching the advertising id.
     */
    int ACTION_PLAYER_PLAY = 1;
    int ACTION_PLAYER_STOP = 2;
    int ACTION_PLAYER_PAUSE = 3;
    int ACTION_PLAYER_RESUME = 4;
    int ACTION_PLAYER_SEEK = 5;
    int ACTION_CALL_PLAYER_POS_JS_FUNC = 6;
    int ACTION_VIDEO_PLAYER_PLAY = 7;
    int ACTION_VIDEO_PLAYER_STOP = 8;
    int ACTION_VIDEO_PLAYER_PAUSE = 9;
    int ACTION_PLAYER_SHOW_CAST_DIALOG = 10;
    int ACTION_PLAYER_ADD_PLAYLIST_ITEM = 11;
    int ACTION_PLAYER_REMOVE_PLAYLIST_ITEM = 12;
    int ACTION_PLAYER_CLEAR_PLAYLIST = 13;
    int ACTION_PLAYER_MOVE_PLAYLIST_ITEM = 14;
    int ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM = 15;
    int ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM = 16;
    int ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM = 17;
    int ACTION_PLAYER_SET_PLAYBACK_SPEED = 18;
    int ACTION_PLAYER_SET_SLEEP_TIMER = 19;
    int ACTION_PLAYER_REMOVE_SLEEP_TIMER = 20;
    int ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC = 21;
    int ACTION_PLAYER_GO_LIVE = 22;

    int ACTION_DOWNLOAD_DOWNLOAD_FILE = 200;
    int ACTION_DOWNLOAD_IS_DOWNLOADED = 201;
    int ACTION_DOWNLOAD_DELETE_FILE = 202;
    int ACTION_DOWNLOAD_UPDATE_STATUS = 203;
    int ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES = 204;

    int ACTION_SYSTEM_OPEN_BROWSER = 100;
    int ACTION_SYSTEM_OPEN_INAPP_BROWSER = 101;
    int ACTION_SYSTEM_SHARE_SHEET = 102;
    int ACTION_SYSTEM_SHOW_DIALOG = 103;
    int ACTION_SYSTEM_SHOW_NATIVE_VIEW = 104;
    int ACTION_SYSTEM_EXIT_APP = 105;
    int ACTION_SYSTEM_CLOSE_KEYBOARD = 106;
    int ACTION_SYSTEM_OPEN_USERCENTRICS = 107;

    int ACTION_MEDIA_SELECT_MEDIA = 300; /* Select Image and Video */
    int ACTION_MEDIA_SELECT_IMAGE = 301; /* Select Image */
    int ACTION_MEDIA_SELECT_VIDEO = 302; /* Select Video */
    int ACTION_MEDIA_TAKE_PICTURE = 303; /* Create Image */
    int ACTION_MEDIA_TAKE_VIDEO = 304; /* Create Video */
    int ACTION_MEDIA_UPLOAD_MEDIA = 305; /* Upload Media */
    int ACTION_MEDIA_RECORD_AUDIO_START = 306; /* Start Record Audio */
    int ACTION_MEDIA_RECORD_AUDIO_STOP = 307; /* Stop Record Audio */
    int ACTION_MEDIA_RECORD_AUDIO_PLAY = 308; /* Play Recorded Audio */
    int ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK = 309; /* Stop Recorded Audio */

    int ACTION_FETCH_ADVERTISING_ID = 401; /* Fetch Advertising Id */

    String APP_BRIDGE_INDICATOR = "AppBridge";

    String CLOUDANT_STORE_FOLDER = "cloudant_store";

    // Player
    String CURRENT_PLAYER_MEDIA_INFO = "player.state.progress.info";

    // cloudant
    String CURRENT_DATA_FILES_STORE_NAME = "current_data_files_name";
    String CURRENT_IMAGE_FILES_STORE_NAME = "current_image_files_name";
    String FIRST_SYNC_STATUS = "first_sync_status";

    String FILE_PROTOCOL = "file:///";
    /**
     * Reading any of these four fields triggers the interface initialization described above. The
     * literal constants do not trigger it, because the compiler inlines them.
     */
    String LOCAL_DATA_STORE_NAME = Application.getInstance().getDatabaseConfig().getLocalDataStoreName();
    String DATA_FILES_STORE_NAME = Application.getInstance().getDatabaseConfig().getDataFilesStoreName();
    String IMAGES_STORE_NAME = Application.getInstance().getDatabaseConfig().getImagesStoreName();
    String DATA_FILES_STORE_NAME_COPY = Application.getInstance().getDatabaseConfig().getFileStoreCopyDBName();

    int DEFAULT_MEMORY_THRESHOLD = 128;
}
