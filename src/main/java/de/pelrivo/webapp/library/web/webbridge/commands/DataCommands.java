package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Handler;
import android.os.Looper;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;

import java.util.Locale;
import java.util.Map;

import static de.pelrivo.webapp.library.web.webbridge.commands.LocalDataCommands.*;

/**
 * AppBridge "data.<sub>": reads from the synced file data store (data_files, or its copy while a
 * sync runs) and starts a sync. Same parameters and answers as LocalDataCommands.
 */
public class DataCommands extends SubCommandInterface {

    public static final String KEY_TYPE = "type";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> response;
        switch (subCommand.toLowerCase(Locale.ROOT)) {
            case "getdoc":
                response = getDoc(DocumentStoreManager.getFileDataStore(), params);
                break;
            case "getdocs":
                response = getDocs(DocumentStoreManager.getFileDataStore(), params);
                break;
            case "getdata":
                response = getData(DocumentStoreManager.getFileDataStore(), params);
                break;
            case "querydata":
                response = queryData(DocumentStoreManager.getFileDataStore(), params);
                break;
            case "getconfig":
                response = getConfig(DocumentStoreManager.getFileDataStore(), params);
                break;
            case "sync":
                response = sync(params);
                break;
            default:
                response = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }

        return response;
    }

    /**
     * {"type": 1 (file data) or 2 (images)}: starts that store's pull; other types do nothing.
     * Posted to the main thread, where the store's state (LiveData.setValue) must be set.
     */
    public final Map<String, Object> sync(Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_TYPE)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        final int type = SubCommandInterface.convertToInteger(params.get(KEY_TYPE));
        new Handler(Looper.getMainLooper()).post(() -> DocumentStoreManager.syncDataStore(type));
        return SubCommandInterface.getResponseSuccessful();
    }
}
