/*
 * Contract for database settings: fixed store names, the switch and name for an optional copy of
 * the file store, and hooks to refresh that copy, delete old databases and react to a successful
 * sync.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

public interface DatabaseConfig {
    String DATA_FILES_STORE_NAME = "data_files";
    String IMAGES_STORE_NAME = "images";
    String LOCAL_DATA_STORE_NAME = "local_data";

    void refreshFileStoreDBCopy(Context context);

    String getDataFilesStoreName();

    String getImagesStoreName();

    String getLocalDataStoreName();

    boolean isFileStoreCopyEnabled();

    String getFileStoreCopyDBName();

    void deleteOldDatabases(Context context);

    void onSyncSuccess();
}
