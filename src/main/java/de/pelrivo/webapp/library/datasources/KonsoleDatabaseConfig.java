/*
 * Database settings that pass every DatabaseConfig call to the matching static method of
 * DatabaseConfigDefaults, handing over itself and any Context, so all of its behaviour comes from
 * there.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

import app.datasource.defaults.DatabaseConfigDefaults;

public class KonsoleDatabaseConfig implements DatabaseConfig {
    @Override
    public void refreshFileStoreDBCopy(Context context) {
        DatabaseConfigDefaults.refreshFileStoreDBCopy(this, context);
    }

    @Override
    public String getDataFilesStoreName() {
        return DatabaseConfigDefaults.getDataFilesStoreName(this);
    }

    @Override
    public String getImagesStoreName() {
        return DatabaseConfigDefaults.getImagesStoreName(this);
    }

    @Override
    public String getLocalDataStoreName() {
        return DatabaseConfigDefaults.getLocalDataStoreName(this);
    }

    @Override
    public boolean isFileStoreCopyEnabled() {
        // Read together with getFileStoreCopyDBName by DocumentStoreManager.init: the copy store
        // opens only when this returns true and the name is non-empty.
        return DatabaseConfigDefaults.isFileStoreCopyEnabled(this);
    }

    @Override
    public String getFileStoreCopyDBName() {
        return DatabaseConfigDefaults.getFileStoreCopyDBName(this);
    }

    @Override
    public void deleteOldDatabases(Context context) {
        DatabaseConfigDefaults.deleteOldDatabases(this, context);
    }

    @Override
    public void onSyncSuccess() {
        DatabaseConfigDefaults.onSyncSuccess(this);
    }
}
