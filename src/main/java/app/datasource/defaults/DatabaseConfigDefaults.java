/*
 * Supplies fallback behavior for a DatabaseConfig: every method ignores the config it is given.
 * The store-name getters return DatabaseConfig's own constants, file-store copying reports false,
 * the copy database name is null, and the delete, refresh and sync-success hooks do nothing.
 */
package app.datasource.defaults;

import android.content.Context;

import de.pelrivo.webapp.library.datasources.DatabaseConfig;

/**
 * Default values for {@link de.pelrivo.webapp.library.datasources.DatabaseConfig}
 */
public final class DatabaseConfigDefaults {

    public static String getDataFilesStoreName(DatabaseConfig databaseConfig) {
        return DatabaseConfig.DATA_FILES_STORE_NAME;
    }

    public static String getImagesStoreName(DatabaseConfig databaseConfig) {
        return DatabaseConfig.IMAGES_STORE_NAME;
    }

    public static String getLocalDataStoreName(DatabaseConfig databaseConfig) {
        return DatabaseConfig.LOCAL_DATA_STORE_NAME;
    }

    public static boolean isFileStoreCopyEnabled(DatabaseConfig databaseConfig) {
        return false;
    }

    public static void deleteOldDatabases(DatabaseConfig databaseConfig, Context context) {
    }

    public static void refreshFileStoreDBCopy(DatabaseConfig databaseConfig, Context context) {
    }

    /**
     * Returns null, which agrees with isFileStoreCopyEnabled returning false above.
     */
    public static String getFileStoreCopyDBName(DatabaseConfig databaseConfig) {
        return null;
    }

    public static void onSyncSuccess(DatabaseConfig databaseConfig) {
    }
}
