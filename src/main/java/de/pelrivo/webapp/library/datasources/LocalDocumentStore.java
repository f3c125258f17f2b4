/*
 * Wraps one Cloudant DocumentStore of JSON documents. Bodies go in as UTF-8 JSON text and come
 * back as maps with the document id added under "id": one at a time, as lists, or wrapped as
 * {"data": [...]} through JSONUtils. Config entries are found by their "k" field and data records
 * by "typ"; a data query can be paged and sorted, and sorting first creates a matching index.
 * Store and query errors are caught and become null or false results.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

import com.cloudant.sync.documentstore.AttachmentException;
import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.documentstore.InvalidDocumentException;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;

import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDocumentStore implements ReadableDocumentStore {
    /**
     * Null when opening failed or after clear(); only clear() checks for this, and every other
     * method dereferences it directly.
     */
    public DocumentStore documentStore;

    public LocalDocumentStore(String name, File rootDirectory) {
        File file = new File(rootDirectory, name);
        try {
            // Opens rootDirectory/name; on failure the stack trace is printed and the object is
            // still built, with a null store.
            documentStore = DocumentStore.getInstance(file);
        } catch (DocumentStoreNotOpenedException e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
            e.printStackTrace();
        }

    }

    /**
     * Opens a separate DocumentStore at the same local_data path that DocumentStoreManager gives
     * this class; returns null on failure and keeps no reference to it.
     */
    public static DocumentStore createDocumentStore(Context context) {
        File dataFile = new File(Utils.getCloudantStoreFile(context), Constants.LOCAL_DATA_STORE_NAME);
        DocumentStore dataStore = null;
        try {
            dataStore = DocumentStore.getInstance(dataFile);
        } catch (DocumentStoreNotOpenedException e) {
            String message = e.getMessage();
        }

        return dataStore;
    }

    /**
     * Replaces by field: every document whose field_name equals field_value is deleted, then
     * body_json is created as a new document with a null id, and its id is returned (null on
     * failure). An error while deleting ends the loop, but the insert still runs.
     */
    public String checkAndInsertData(String body_json, String field_name, String field_value) {
        Map<String, Object> mp = new HashMap<String, Object>();
        mp.put(field_name, field_value);
        QueryResult queryResult = null;
        try {
            queryResult = documentStore.query().find(mp);
            if (queryResult != null) {
                for (DocumentRevision revision : queryResult) {
                    //Delete the old record
                    documentStore.database().delete(revision);

                }
            }
        } catch (QueryException e) {
            e.getMessage();
        } catch (DocumentStoreException e) {
            e.getMessage();
        } catch (ConflictException e) {
            e.getMessage();
        } catch (DocumentNotFoundException e) {
            e.getMessage();
        }
        return insertData(body_json, null);

    }

    public void clear() {
        if (documentStore != null) {
            documentStore.close();
            documentStore = null;
        }
    }

    /**
     * True once the query returned a result and the delete loop finished, however many documents
     * it held; false on any query or delete error.
     */
    public boolean delConfig(String conf_key) {
        boolean bResult = false;
        Map<String, Object> mp = new HashMap<String, Object>();
        mp.put("k", conf_key);
        QueryResult queryResult = null;
        try {
            queryResult = documentStore.query().find(mp);
            if (queryResult != null) {
                for (DocumentRevision revision : queryResult) {
                    //Delete the old record
                    documentStore.database().delete(revision);
                }
                bResult = true;
            }
        } catch (QueryException e) {
            e.getMessage();
        } catch (DocumentStoreException e) {
            e.getMessage();
        } catch (ConflictException e) {
            e.getMessage();
        } catch (DocumentNotFoundException e) {
            e.getMessage();
        }
        return bResult;
    }

    /**
     * The current revision is read first because delete takes a revision; the result is true only
     * when the store returned the deleted revision, and false for an unknown id or any error.
     */
    public boolean deleteData(String id) {

        DocumentRevision rev = null;
        try {
            DocumentRevision currentRev = documentStore.database().read(id);
            if (currentRev != null) {
                rev = documentStore.database().delete(currentRev);

            }
        } catch (DocumentNotFoundException e) {
            e.getMessage();
        } catch (DocumentStoreException e) {
            e.getMessage();
        } catch (ConflictException e) {
            e.getMessage();
        }

        return rev != null;


    }

    /**
     * All documents whose k equals conf_key, each with its id, or null when none match or the
     * query fails.
     */
    public List<Map<String, Object>> getConfig(String conf_key) {
        Map<String, Object> mp = new HashMap<String, Object>();
        mp.put("k", conf_key);
        return queryDataAndReturnList(mp);
    }

    public Map<String, Object> getData(String typ, long pageNumber, long pageSize, ArrayList<Map<String, Object>> sort_fields) {
        Map<String, Object> data_map = null;
        Map<String, Object> mp = new HashMap<String, Object>();
        // A null or empty typ gives null without querying, so this cannot list every document.
        if (!StringUtils.isEmpty(typ)) {
            mp.put("typ", typ);
            data_map = queryData(mp, pageNumber, pageSize, sort_fields);
        }

        return data_map;
    }

    public Map<String, Object> getDoc(String id) {
        Map<String, Object> mp = null;

        DocumentRevision rev = null;

        try {
            rev = documentStore.database().read(id);
        } catch (DocumentNotFoundException e) {
            e.getMessage();
        } catch (DocumentStoreException e) {
            e.getMessage();
        }

        if (rev != null) {
            // A document whose body map is empty yields null, the same as an id that cannot be
            // read.
            mp = rev.getBody().asMap();
            if (mp != null && mp.size() > 0) {
                mp.put("id", id);
                return mp;
            }
        }

        return null;

    }

    public Map<String, Object> getDocs(List<String> document_ids) {
        Map<String, Object> mp = null;

        JSONObject jsonResp = null;
        // Ids that cannot be read are skipped, so the result can hold fewer entries than ids
        // given; it is null when the list is null or empty or nothing was read.
        if (document_ids != null && document_ids.size() > 0) {
            JSONArray dataArray = new JSONArray();
            for (String id : document_ids) {
                DocumentRevision rev = null;
                try {
                    rev = documentStore.database().read(id);
                } catch (DocumentNotFoundException e) {
                    e.getMessage();
                } catch (DocumentStoreException e) {
                    e.getMessage();
                }

                if (rev != null && rev.getBody() != null) {
                    String doc_bytes_json = new String(rev.getBody().asBytes(), StandardCharsets.UTF_8);
                    try {
                        JSONObject jsonObject = new JSONObject(doc_bytes_json);
                        // An empty body is still added to the array, but without an id.
                        if (jsonObject.length() > 0) {
                            jsonObject.put("id", rev.getId());
                        }
                        dataArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (dataArray.length() > 0) {
                jsonResp = new JSONObject();
                try {
                    jsonResp.put("data", dataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The wrapper object is turned into text and converted back to a map by JSONUtils.
                mp = JSONUtils.JSONToMap(jsonResp.toString());

            }

        }

        return mp;
    }

    public DocumentStore getDocumentStore() {
        return documentStore;
    }

    /**
     * With a non-empty id, any document of that id is deleted first so the new one takes its
     * place; a null or empty id skips the delete. Returns the saved id, or null for empty json or
     * a failed create.
     */
    public String insertData(String json, String id) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        if (StringUtils.isNotEmpty(id)) {
            //Already existing document
            deleteData(id);
        }

        DocumentRevision rev = new DocumentRevision(id);
        rev.setBody(DocumentBodyFactory.create(json.getBytes(StandardCharsets.UTF_8)));

        //Write Data in Database
        DocumentRevision savedRev = null;
        try {
            savedRev = documentStore.database().create(rev);
        } catch (AttachmentException e) {
            e.getMessage();
        } catch (ConflictException e) {
            e.getMessage();
        } catch (DocumentStoreException e) {
            e.getMessage();
        } catch (InvalidDocumentException e) {
            e.getMessage();
        }
        if (savedRev == null) {
            return null;
        }

        return savedRev.getId();
    }

    /**
     * Unpaged and unsorted: passes 0 for both paging values and no sort list, so no index is
     * created.
     */
    public Map<String, Object> queryData(Map<String, Object> mp) {
        return queryData(mp, 0, 0, null);
    }

    public List<Map<String, Object>> queryDataAndReturnList(Map<String, Object> mp) {
        QueryResult queryResult = null;
        try {
            queryResult = documentStore.query().find(mp);
        } catch (QueryException e) {
            e.getMessage();
        }
        // Null both for a failed query and for no non-empty matches, so callers cannot tell the
        // two apart.
        if (queryResult == null) {
            return null;
        }
        List<Map<String, Object>> dataArr = new ArrayList<>();
        Iterator<DocumentRevision> it = queryResult.iterator();
        while (it.hasNext()) {
            DocumentRevision rev = it.next();
            Map<String, Object> data_map = rev.getBody().asMap();
            if (data_map != null && data_map.size() > 0) {
                data_map.put("id", rev.getId());
                dataArr.add(data_map);
            }
        }
        if (dataArr.size() > 0) {
            return dataArr;
        } else {
            return null;
        }
    }

    /**
     * Replaces the body of the document whose id is the json's "id". Returns null for empty json,
     * an unknown id or any store error; otherwise returns the saved revision's id.
     */
    public String updateData(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        //Write Data in Database
        DocumentRevision savedRev = null;
        try {
            // The update needs the current revision of the document the json's "id" names.
            DocumentRevision rev = documentStore.database().read(String.valueOf(JSONUtils.JSONToMap(json).get("id")));
            // The whole json, including its id field, becomes the new body.
            rev.setBody(DocumentBodyFactory.create(json.getBytes(StandardCharsets.UTF_8)));
            savedRev = documentStore.database().update(rev);
        } catch (AttachmentException e) {
            e.getMessage();
        } catch (DocumentNotFoundException e) {
            e.getMessage();
        } catch (ConflictException e) {
            e.getMessage();
        } catch (DocumentStoreException e) {
            e.getMessage();
        }
        if (savedRev == null) {
            return null;
        }

        return savedRev.getId();
    }

    /**
     * Each sort map pairs a field name with a direction: "desc" in any case sorts descending, and
     * any other value ascending. Example: [{name: desc}, {age: asc}] sorts by name descending,
     * then by age ascending, after creating an index named name_age on both fields.
     */
    public Map<String, Object> queryData(Map<String, Object> mp, long pageNumber, long pageSize, List<Map<String, Object>> sort_fields) {

        List<FieldSort> sortFields = null;
        List<FieldSort> createIndexFields = null;
        if (sort_fields != null && sort_fields.size() > 0) {
            sortFields = new ArrayList<>();
            createIndexFields = new ArrayList<>();
            for (Map<String, Object> sort_order : sort_fields) {
                for (String fieldName : sort_order.keySet()) {
                    if (StringUtils.equalsIgnoreCase("desc", (String) sort_order.get(fieldName))) {
                        sortFields.add(new FieldSort(fieldName, FieldSort.Direction.DESCENDING));
                    } else {
                        sortFields.add(new FieldSort(fieldName, FieldSort.Direction.ASCENDING));
                    }
                    // Index fields are always ascending, whatever the sort direction.
                    createIndexFields.add(new FieldSort(fieldName, FieldSort.Direction.ASCENDING));
                }
            }
        }
        if (createIndexFields != null && createIndexFields.size() > 0) {
            try {

                //For Creating the name of Index
                StringBuilder sb = new StringBuilder();
                for (FieldSort fieldSort : createIndexFields) {
                    sb.append(fieldSort.field);
                    sb.append("_");
                }
                // Drops the trailing underscore; the list is non-empty here, so sb holds at least
                // one character.
                int pos = sb.length() - 1;
                sb.delete(pos, sb.length());
                // Index creation runs on every sorted call; a failure is ignored, and the query
                // still runs.
                documentStore.query().createJsonIndex(createIndexFields, sb.toString());

            } catch (QueryException qexp) {
                String message = qexp.getMessage();
            }
        }

        QueryResult queryResult = null;
        try {
            // pageNumber and pageSize are passed unchanged as the second and third arguments of
            // find, with no field projection.
            queryResult = documentStore.query().find(mp, pageNumber, pageSize, null, sortFields);
        } catch (QueryException e) {
            e.getMessage();
        }
        if (queryResult == null) {
            return null;
        }

        JSONArray dataArr = new JSONArray();
        Iterator<DocumentRevision> it = queryResult.iterator();
        while (it.hasNext()) {
            DocumentRevision rev = it.next();
            Map<String, Object> data_map = rev.getBody().asMap();
            if (data_map != null && data_map.size() > 0) {
                data_map.put("id", rev.getId());
                try {
                    // Each body map is passed through docBodyMapToJSON before parsing; a document
                    // that fails to parse is left out.
                    dataArr.put(new JSONObject(JSONUtils.docBodyMapToJSON(data_map)));
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }
        // No usable documents yields null rather than an empty data array.
        if (dataArr.length() > 0) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("data", dataArr);
            } catch (JSONException e) {
                e.getMessage();
            }
            return JSONUtils.JSONToMap(jo.toString());
        } else {
            return null;
        }
    }


}
