/*
 * Dispatches the page's localdata sub-commands to the local document store, checks their params,
 * and turns each store result into an answer map. Writes and deletes call
 * DocumentStoreManager.getLocalDataStore() directly, while the static reads get the store as an
 * argument. The methods test that a key is present before testing its type, so a missing key
 * answers MISSING PARAMETER and a key of the wrong shape answers WRONG PARAMETER TYPE. A null from
 * the store becomes {} on the read paths and a 500 error on the write paths.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.datasources.ReadableDocumentStore;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * AppBridge "localdata.<sub>": the page's own documents in the local store (local_data). Found
 * documents come back as the store's map ({"data":[...]} for lists, the body with "id" for one
 * document); nothing found is an empty answer.
 */
public class LocalDataCommands extends SubCommandInterface {

    /**
     * These names are the keys of the page's params object; "id" and "data" are also the keys this
     * class writes into its own answers in idResponse and listResponse.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_IDS = "ids";
    public static final String KEY_DATA = "data";
    public static final String KEY_TYP = "typ";
    public static final String KEY_CONFIG_KEY = "k";
    public static final String KEY_QUERY = "query";
    public static final String KEY_SKIP = "skip";
    public static final String KEY_LIMIT = "limit";
    public static final String KEY_SORT = "sort";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> response;
        // Sub-command names match without regard to case, so "getDoc" and "GETDOC" both reach
        // getDoc. Locale.ROOT keeps the lowering independent of the device language, where a
        // Turkish locale would turn the "I" of "INSERTDATA" into a dotless i and miss the case.
        switch (subCommand.toLowerCase(Locale.ROOT)) {
            case "insertdata":
                response = insertData(params);
                break;
            case "updatedata":
                response = updateData(params);
                break;
            case "getdoc":
                response = getDoc(DocumentStoreManager.getLocalDataStore(), params);
                break;
            case "getdocs":
                response = getDocs(DocumentStoreManager.getLocalDataStore(), params);
                break;
            case "getdata":
                response = getData(DocumentStoreManager.getLocalDataStore(), params);
                break;
            case "querydata":
                response = queryData(DocumentStoreManager.getLocalDataStore(), params);
                break;
            case "getconfig":
                response = getConfig(DocumentStoreManager.getLocalDataStore(), params);
                break;
            case "delconfig":
                response = delConfig(params);
                break;
            case "deletedata":
                response = deleteData(params);
                break;
            default:
                response = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }

        return response;
    }

    /** {"data":{...}, "id": optional} → {"id": the saved id}; an existing id is replaced. */
    public final Map<String, Object> insertData(Map<String, Object> params) {
        // A page that sends no params object gets the same MISSING PARAMETER answer as one that
        // leaves out "data", rather than a NullPointerException.
        if (params == null || !params.containsKey(KEY_DATA)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        if (!(params.get(KEY_DATA) instanceof Map)) {
            return SubCommandInterface.getResponseWrongParameterType();
        }
        // The body map is serialized to JSON before it reaches the store. The id goes through
        // convertToString, so a numeric id 12.0 is stored as "12", and a missing id passes null on
        // to the store.
        String id = DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON((Map<String, Object>) params.get(KEY_DATA)),
                SubCommandInterface.convertToString(params.get(KEY_ID)));
        return idResponse(id);
    }

    /** {"data":{"id":..., ...}} → {"id": ...}: the document's body is replaced. */
    public final Map<String, Object> updateData(Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_DATA)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        if (!(params.get(KEY_DATA) instanceof Map)) {
            return SubCommandInterface.getResponseWrongParameterType();
        }
        // Unlike insertData, there is no separate "id" param; only the data map is passed, and a
        // null id from the store becomes a 500 error through idResponse.
        return idResponse(DocumentStoreManager.getLocalDataStore().updateData(JSONUtils.mapToJSON((Map<String, Object>) params.get(KEY_DATA))));
    }

    /*
     * The reads, shared with DataCommands: each takes the store it reads.
     */

    static Map<String, Object> getDoc(ReadableDocumentStore store, Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_ID)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        // A document the store doesn't return (null) answers {} rather than an error, so the page
        // has to test for an empty object.
        return orEmpty(store.getDoc(SubCommandInterface.convertToString(params.get(KEY_ID))));
    }

    static Map<String, Object> getDocs(ReadableDocumentStore store, Map<String, Object> params) {
        List<String> ids = idsParam(params);
        if (ids == null) {
            // Tells the two failures apart: {} or null params give MISSING PARAMETER, while
            // {"ids":"a"}, which is present but not a list, gives WRONG PARAMETER TYPE.
            return params != null && params.containsKey(KEY_IDS) ? SubCommandInterface.getResponseWrongParameterType()
                    : SubCommandInterface.getResponseMissingParameter();
        }
        return orEmpty(store.getDocs(ids));
    }

    static Map<String, Object> getData(ReadableDocumentStore store, Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_TYP)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        // Sort is checked before the store call so that the cast in sortParam can rely on a list
        // of maps.
        if (!isSortValid(params)) {
            return SubCommandInterface.getResponseWrongParameterType();
        }
        // Missing or unparsable skip and limit become 0 through convertToLong, and a typ sent as
        // 3.0 is passed as "3".
        return orEmpty(store.getData(SubCommandInterface.convertToString(params.get(KEY_TYP)),
                SubCommandInterface.convertToLong(params.get(KEY_SKIP)), SubCommandInterface.convertToLong(params.get(KEY_LIMIT)), sortParam(params)));
    }

    /** {"query": a Cloudant Query selector, "skip", "limit", "sort": [{"field":"asc"|"desc"}]}. */
    static Map<String, Object> queryData(ReadableDocumentStore store, Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_QUERY)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        // Both checks run after the presence check, so params is non-null here. A query sent as a
        // string or list is rejected the same way as a malformed sort.
        if (!(params.get(KEY_QUERY) instanceof Map) || !isSortValid(params)) {
            return SubCommandInterface.getResponseWrongParameterType();
        }
        return orEmpty(store.queryData((Map<String, Object>) params.get(KEY_QUERY),
                SubCommandInterface.convertToLong(params.get(KEY_SKIP)), SubCommandInterface.convertToLong(params.get(KEY_LIMIT)), sortParam(params)));
    }

    /** {"k": key} → {"data": [the documents whose "k" is key]}. */
    static Map<String, Object> getConfig(ReadableDocumentStore store, Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_CONFIG_KEY)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        // listResponse turns a null list into {} but an empty list into {"data":[]}, so a key with
        // no documents can answer either shape, depending on what the store returns.
        return listResponse(store.getConfig(SubCommandInterface.convertToString(params.get(KEY_CONFIG_KEY))));
    }

    public final Map<String, Object> delConfig(Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_CONFIG_KEY)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        // The store's boolean alone decides the answer: true gives {"success":true}, false gives a
        // 500 error, and the page gets no reason for the failure.
        return DocumentStoreManager.getLocalDataStore().delConfig(SubCommandInterface.convertToString(params.get(KEY_CONFIG_KEY)))
                ? SubCommandInterface.getResponseSuccessful() : SubCommandInterface.getGenericErrorResponse();
    }

    public final Map<String, Object> deleteData(Map<String, Object> params) {
        if (params == null || !params.containsKey(KEY_ID)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        // As with delConfig, only true from the store counts as success. The id is converted as in
        // insertData, so 7.0 deletes "7".
        return DocumentStoreManager.getLocalDataStore().deleteData(SubCommandInterface.convertToString(params.get(KEY_ID)))
                ? SubCommandInterface.getResponseSuccessful() : SubCommandInterface.getGenericErrorResponse();
    }

    /**
     * Shared by the write paths: a null id is answered with a 500 error instead of {"id":null}.
     */
    static Map<String, Object> idResponse(String id) {
        if (id == null) {
            return SubCommandInterface.getGenericErrorResponse();
        }
        Map<String, Object> response = new HashMap<>();
        response.put(KEY_ID, id);
        return response;
    }

    static Map<String, Object> orEmpty(Map<String, Object> result) {
        return result != null ? result : SubCommandInterface.getEmptyResponse();
    }

    static Map<String, Object> listResponse(List<Map<String, Object>> list) {
        if (list == null) {
            return SubCommandInterface.getEmptyResponse();
        }
        Map<String, Object> response = new HashMap<>();
        response.put(KEY_DATA, list);
        return response;
    }

    /** "ids" as a list of strings, or null when it is missing or not a list. */
    static List<String> idsParam(Map<String, Object> params) {
        // A single string id is not wrapped into a list; anything but a List gives null, which
        // getDocs then reports.
        if (params == null || !(params.get(KEY_IDS) instanceof List)) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        // Each element is converted on its own, so ["a", 4.0] becomes ["a","4"], and a null
        // element stays null in the list.
        for (Object id : (List<?>) params.get(KEY_IDS)) {
            ids.add(SubCommandInterface.convertToString(id));
        }
        return ids;
    }

    /** "sort" may be missing; if given it must be a list of {field: direction} objects. */
    static boolean isSortValid(Map<String, Object> params) {
        // Called only with non-null params. An absent sort is valid, and sortParam then passes
        // null to the store.
        Object sort = params.get(KEY_SORT);
        if (sort == null) {
            return true;
        }
        if (!(sort instanceof List)) {
            return false;
        }
        // Only the elements' type is checked, not their contents: [{"date":"desc"}] and [{}] pass,
        // ["date"] fails, and an empty list passes.
        for (Object entry : (List<?>) sort) {
            if (!(entry instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    static ArrayList<Map<String, Object>> sortParam(Map<String, Object> params) {
        Object sort = params.get(KEY_SORT);
        // The unchecked cast holds only because isSortValid has already accepted the list. The
        // copy gives the store an ArrayList of its own.
        return sort == null ? null : new ArrayList<>((List<Map<String, Object>>) sort);
    }
}
