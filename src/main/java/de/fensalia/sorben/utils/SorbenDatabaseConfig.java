package de.fensalia.sorben.utils;

import android.content.Context;

import de.pelrivo.webapp.library.datasources.KonsoleDatabaseConfig;

/**
 * This app's database configuration: the library's defaults (store names, no file-store copy).
 */
public class SorbenDatabaseConfig extends KonsoleDatabaseConfig {

    public SorbenDatabaseConfig(Context context) {
        super();
    }
}
