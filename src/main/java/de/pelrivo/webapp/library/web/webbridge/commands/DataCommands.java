package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Handler;
import android.os.Looper;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;

import java.util.List;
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
        switch (subCommand.toLowerCase()) {
            case "getdoc":
                response = getDoc(params);
                break;
            case "getdocs":
                response = getDocs(params);
                break;
            case "getdata":
                response = getData(params);
                break;
            case "querydata":
                response = queryData(params);
                break;
            case "getconfig":
                response = getConfig(params);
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

    public final Map<String, Object> getDoc(Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_ID)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return orEmpty(DocumentStoreManager.getFileDataStore().getDoc(SubCommandInterface.convertToString(params.get(KEY_ID))));
    }

    public final Map<String, Object> getDocs(Map<String, Object> params) {
        List<String> ids = idsParam(params);
        if (ids == null) {
            return params != null && params.containsKey(KEY_IDS) ? SubCommandInterface.getResponseWrongParameterType()
                    : SubCommandInterface.getResponseMissingParameter();
        }
        return orEmpty(DocumentStoreManager.getFileDataStore().getDocs(ids));
    }

    public final Map<String, Object> getData(Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_TYP)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        if (!isSortValid(params)) {
            return SubCommandInterface.getResponseWrongParameterType();
        }
        return orEmpty(DocumentStoreManager.getFileDataStore().getData(SubCommandInterface.convertToString(params.get(KEY_TYP)),
                SubCommandInterface.convertToLong(params.get(KEY_SKIP)), SubCommandInterface.convertToLong(params.get(KEY_LIMIT)), sortParam(params)));
    }

    public final Map<String, Object> queryData(Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_QUERY)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        if (!(params.get(KEY_QUERY) instanceof Map) || !isSortValid(params)) {
            return SubCommandInterface.getResponseWrongParameterType();
        }
        return orEmpty(DocumentStoreManager.getFileDataStore().queryData((Map<String, Object>) params.get(KEY_QUERY),
                SubCommandInterface.convertToLong(params.get(KEY_SKIP)), SubCommandInterface.convertToLong(params.get(KEY_LIMIT)), sortParam(params)));
    }

    public final Map<String, Object> getConfig(Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_CONFIG_KEY)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return listResponse(DocumentStoreManager.getFileDataStore().getConfig(SubCommandInterface.convertToString(params.get(KEY_CONFIG_KEY))));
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
