/*
 * Wraps a local Cloudant Sync document store opened from a directory and, when a remote URL is
 * given, a pull replicator that copies remote documents into it. synchronizeData starts
 * replication on a background thread. The replicator's completion or error events, delivered to
 * the @Subscribe methods, move the LiveData state to SYNCHRONIZED or SYNC_FAILED and count down
 * the optional latch. On completion, the JavaScript dispatcher is also told about each document
 * type, the "typ" body field, that document events recorded during the run. Reads fetch documents
 * by id or by query selector and return their bodies with an "id" field added, as {"data": [...]}
 * maps or plain lists, and null when nothing usable is found.
 */
package de.pelrivo.webapp.library.datasources;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.event.Subscribe;
import com.cloudant.sync.event.notifications.DocumentCreated;
import com.cloudant.sync.event.notifications.DocumentDeleted;
import com.cloudant.sync.event.notifications.DocumentUpdated;
import com.cloudant.sync.event.notifications.ReplicationCompleted;
import com.cloudant.sync.event.notifications.ReplicationErrored;
import com.cloudant.sync.internal.documentstore.DatabaseImpl;
import com.cloudant.sync.internal.documentstore.InternalDocumentRevision;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;
import com.cloudant.sync.replication.Replicator;
import com.cloudant.sync.replication.ReplicatorBuilder;

import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDocumentStore implements ReadableDocumentStore {
    public static final String TAG = "DocumentStoreSource";

    /**
     * Null in local-only mode, and also when the URL does not parse, since the URISyntaxException
     * is only printed.
     */
    private final URI remoteUri;

    /**
     * Stays null if the store cannot be opened or after clear; isAvailable reports the first case.
     */
    private DocumentStore documentStore = null;
    private Replicator pullReplicator;

    /**
     * Seconds since the epoch of the last completed replication; 0 until one completes.
     */
    private long lastSyncTimestamp;
    /**
     * Distinct "typ" values seen in document events since the current sync began; the
     * copy-on-write list lets complete iterate while event handlers add entries.
     */
    private List<String> changedDocTypes = new CopyOnWriteArrayList<>();

    /**
     * Only the URL constructor sets an initial value, so in local-only mode getValue() is null
     * until another method sets it.
     */
    private final MutableLiveData<State> syncState = new MutableLiveData<>();

    /**
     * Optional; counted down once per sync attempt that ends in completion or failure, or that is
     * skipped because one is already running.
     */
    private final CountDownLatch syncLatch;

    public enum State {IDLE, SYNCHRONIZING, SYNCHRONIZED, SYNC_FAILED}

    public SyncDocumentStore(String dbName, File baseDirectory) {
        this(null, dbName, baseDirectory, null);
    }

    public SyncDocumentStore(String url, String dbName, File baseDirectory, CountDownLatch syncLatch) {
        try {
            documentStore = DocumentStore.getInstance(new File(baseDirectory, dbName));
        } catch (DocumentStoreNotOpenedException e) {
        }

        this.syncLatch = syncLatch;

        if (StringUtils.isNotEmpty(url)) {
            syncState.setValue(State.IDLE);

            URI uri = null;
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            remoteUri = uri;

            pullReplicator = ReplicatorBuilder.pull().to(documentStore).from(remoteUri).build();
            pullReplicator.getEventBus().register(this);
            documentStore.database().getEventBus().register(this);
        } else {
            remoteUri = null;
        }
    }

    /**
     * True only when the store opened and both its database and query interfaces are present.
     */
    public boolean isAvailable() {
        return !(documentStore == null || documentStore.database() == null || documentStore.query() == null);

    }

    public void resetState() {
        syncState.setValue(State.IDLE);
    }

    public LiveData<State> getState() {
        return syncState;
    }

    public Replicator getPullReplicator() {
        return pullReplicator;
    }

    /**
     * Builds a new replicator for the same store and remote and registers on its bus; the database
     * bus registration from the constructor is kept.
     */
    public void resetPullReplicator() {
        pullReplicator = ReplicatorBuilder.pull().to(documentStore).from(remoteUri).build();
        pullReplicator.getEventBus().register(this);

        syncState.setValue(State.IDLE);
    }

    public long getLastSyncTS() {
        return lastSyncTimestamp;
    }

    /**
     * ERROR stands in for "no replicator", as in local-only mode or after clear.
     */
    public Replicator.State getPullReplicatorState() {
        if (pullReplicator != null) {
            return pullReplicator.getState();
        }

        return Replicator.State.ERROR;
    }

    public boolean isSyncing() {
        return syncState.getValue() == State.SYNCHRONIZING;
    }

    public DocumentStore getDocumentStore() {
        return documentStore;
    }

    /**
     * Only one sync runs at a time: a second call while SYNCHRONIZING starts nothing and counts
     * the latch down at once, so a caller waiting on it is not blocked by the skipped call.
     */
    public void synchronizeData() {
        if (syncState.getValue() != State.SYNCHRONIZING) {
            // Set before the thread starts, so a call arriving before the thread runs already sees
            // SYNCHRONIZING.
            syncState.setValue(State.SYNCHRONIZING);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same lock as clear, so the replicator cannot be stopped and nulled between
                    // this null check and start.
                    synchronized (SyncDocumentStore.this) {
                        // A fresh list, so types from an earlier run are not reported again.
                        changedDocTypes = new CopyOnWriteArrayList<>();

                        if (pullReplicator != null) {
                            pullReplicator.start();
                        } else {
                            // No replicator (local-only or cleared): the sync fails as an errored
                            // replication does, so the state and the latch do not wait for ever.
                            error(null);
                        }
                    }
                }
            }).start();
        } else {
            if (syncLatch != null) {
                syncLatch.countDown();
            }
        }
    }

    /**
     * Sets IDLE at once so synchronizeData can start again; the latch is not counted down here.
     */
    public void cancelSynchronize() {
        syncState.setValue(State.IDLE);
        if (pullReplicator != null) {
            pullReplicator.stop();
        }
    }

    public void clear() {
        // Stopping and nulling the replicator holds the lock that the sync thread takes; closing
        // the store happens after it is released.
        synchronized (this) {
            if (pullReplicator != null) {
                pullReplicator.stop();
                pullReplicator = null;
            }
        }
        if (documentStore != null) {
            documentStore.close();
            documentStore = null;
        }
    }

    /**
     * False when there is no replicator, even if an earlier sync finished.
     */
    public boolean isSyncCompleted() {
        return pullReplicator != null && pullReplicator.getState() == Replicator.State.COMPLETE;

    }

    @Subscribe
    public void complete(ReplicationCompleted event) {
        // postValue, unlike setValue, may be called from a thread other than the main one.
        syncState.postValue(State.SYNCHRONIZED);
        // Milliseconds to whole seconds, e.g. 12345678 ms becomes 12345.
        lastSyncTimestamp = System.currentTimeMillis() / 1000L;

        // Each recorded type gets its own data-changed call before the single success call.
        if (changedDocTypes != null && changedDocTypes.size() != 0) {
            for (String typ : changedDocTypes) {
                if (JavaScriptDispatcher.getInstance() != null) {
                    JavaScriptDispatcher.getInstance().dispatchDataChangedFunction(typ);
                }
            }
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchOnSyncSuccessfulFunction();
        }

        // Cleared so types recorded after this completion belong to the next report.
        changedDocTypes = new CopyOnWriteArrayList<>();

        // The latch is released before the index refresh below runs.
        if (syncLatch != null) {
            syncLatch.countDown();
        }

        // Refresh failures are only printed; the state and notifications above are already done.
        try {
            documentStore.query().refreshAllIndexes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void error(ReplicationErrored event) {
        syncState.postValue(State.SYNC_FAILED);
        if (syncLatch != null) {
            syncLatch.countDown();
        }
    }

    /**
     * Reads each id in turn, skipping ids that are missing, unreadable or whose body is not valid
     * JSON. For ids [a, b] with b missing, the result is {"data": [{..., "id": "a"}]}; a null or
     * empty list, or no readable document, gives null.
     */
    public Map<String, Object> getDocs(List<String> docIds) {
        if (docIds != null && docIds.size() > 0) {
            JSONArray dataArray = new JSONArray();

            for (String docId : docIds) {

                DocumentRevision revision = null;
                try {
                    revision = documentStore.database().read(docId);
                } catch (DocumentNotFoundException exception) {
                    exception.getMessage();
                } catch (DocumentStoreException exception) {
                    exception.getMessage();
                }

                if (revision != null && revision.getBody() != null) {
                    JSONObject docData = null;
                    try {
                        docData = new JSONObject(new String(revision.getBody().asBytes(), StandardCharsets.UTF_8));
                        if (docData != null && docData.length() > 0) {
                            // The document id overwrites any "id" field already in the body; an
                            // empty body gets no id but is still added.
                            docData.put("id", revision.getId());
                        }
                        dataArray.put(docData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (dataArray != null && dataArray.length() > 0) {
                JSONObject result = new JSONObject();
                try {
                    result.put("data", dataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The JSON is turned back into a string so JSONUtils can build a Map from it.
                return JSONUtils.JSONToMap(result.toString());
            }
        }

        return null;
    }

    /**
     * Unlike getDocs, the requested docId is used as "id", and a missing document or empty body
     * gives null.
     */
    public Map<String, Object> getDoc(String docId) {

        DocumentRevision revision = null;
        try {
            revision = documentStore.database().read(docId);
        } catch (DocumentNotFoundException exception) {
            exception.getMessage();
        } catch (DocumentStoreException exception) {
            exception.getMessage();
        }

        JSONObject docData = new JSONObject();
        if (revision != null) {

            try {
                docData = new JSONObject(new String(revision.getBody().asBytes(), StandardCharsets.UTF_8));
                if (docData != null && docData.length() > 0) {
                    docData.put("id", docId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (docData != null && docData.length() > 0) {
                return JSONUtils.JSONToMap(docData.toString());
            }
        }

        return null;
    }

    /**
     * The document id is derived from the asset URL by Utils, and the attachment name is the URL's
     * last path segment. Null results when there is no segment, no document, or no attachment of
     * that name.
     */
    public Attachment getAttachmentFromDoc(String assetFileUrl) {
        String docId = Utils.getDocIdFromAssetsUrl(assetFileUrl);

        DocumentRevision revision = null;
        try {
            revision = documentStore.database().read(docId);
        } catch (DocumentNotFoundException exception) {
            exception.getMessage();
        } catch (DocumentStoreException exception) {
            exception.getMessage();
        }

        String attachmentFileName = Uri.parse(assetFileUrl).getLastPathSegment();
        if (StringUtils.isEmpty(attachmentFileName)) {
            return null;
        }

        if (revision == null) {
            return null;
        }

        return revision.getAttachments().get(attachmentFileName);
    }

    /**
     * Selects documents whose "typ" equals the given type; an empty type returns null without
     * querying.
     */
    public Map<String, Object> getData(String typ, long skip, long limit, ArrayList<Map<String, Object>> sort) {
        Map<String, Object> selector = new HashMap<>();

        if (StringUtils.isNotEmpty(typ)) {
            selector.put("typ", typ);
            return queryData(selector, skip, limit, sort);
        }

        return null;
    }

    /**
     * Selects on the "k" field, with no paging or sort, returning the bodies as a list.
     */
    public List<Map<String, Object>> getConfig(String typ) {
        Map<String, Object> selector = new HashMap<>();
        selector.put("k", typ);

        return queryDataAndReturnList(selector);
    }


    public Map<String, Object> queryData(Map<String, Object> query) {
        // Zero skip and limit with no sort.
        return queryData(query, 0, 0, null);
    }


    /**
     * Each sort map is {field: direction}; only "DESC" in any case sorts descending, any other
     * value ascending. A JSON index on the same fields, all ascending, is created first, named by
     * joining the fields with "_". For example, [{"date":"DESC"},{"title":"ASC"}] gives index
     * "date_title" and sorts date descending, then title ascending.
     */
    public Map<String, Object> queryData(Map<String, Object> query, long skip, long limit, List<Map<String, Object>> sort) {
        List<FieldSort> sortArray = null;
        List<FieldSort> indexArray = null;
        if (sort != null && sort.size() > 0) {
            sortArray = new ArrayList<>();
            indexArray = new ArrayList<>();

            for (Map<String, Object> sortObject : sort) {

                for (String key : sortObject.keySet()) {

                    if (StringUtils.equalsIgnoreCase("DESC", (String) sortObject.get(key))) {
                        sortArray.add(new FieldSort(key, FieldSort.Direction.DESCENDING));
                    } else {
                        sortArray.add(new FieldSort(key, FieldSort.Direction.ASCENDING));
                    }

                    indexArray.add(new FieldSort(key, FieldSort.Direction.ASCENDING));
                }
            }
        }

        if (indexArray != null && indexArray.size() > 0) {
            try {
                StringBuilder indexName = new StringBuilder();
                for(FieldSort f : indexArray) {
                    indexName.append(f.field).append("_");
                }
                // Drops the trailing "_"; the builder is never empty here, because indexArray has
                // at least one field.
                indexName.delete(indexName.length()-1,indexName.length());
                documentStore.query().createJsonIndex(indexArray,indexName.toString());
            } catch (QueryException e) {
                e.printStackTrace();
            }
        }

        QueryResult myQueryResult = null;
        try {
            // A null fields argument asks for whole bodies; a failed query returns null.
            myQueryResult = documentStore.query().find(query, skip, limit, null, sortArray);
        } catch (QueryException e) {
            e.printStackTrace();
        }

        if (myQueryResult == null) {
            return null;
        }

        JSONArray dataArray = new JSONArray();
        for (DocumentRevision documentRevision : myQueryResult) {
            Map<String, Object> body = documentRevision.getBody().asMap();

            // Empty bodies are skipped here, unlike in getDocs, and no matches gives null rather
            // than an empty "data" array.
            if (body != null && body.size() > 0) {
                body.put("id", documentRevision.getId());

                try {
                    JSONObject docData = new JSONObject(JSONUtils.docBodyMapToJSON(body));
                    dataArray.put(docData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (dataArray != null && dataArray.length() > 0) {
            JSONObject result = new JSONObject();
            try {
                result.put("data", dataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return JSONUtils.JSONToMap(result.toString());
        }

        return null;
    }

    /**
     * Returns the body maps directly, each with "id" added, not wrapped in "data"; a failed query
     * or no non-empty bodies gives null.
     */
    public List<Map<String, Object>> queryDataAndReturnList(Map<String, Object> query) {
        QueryResult myQueryResult = null;
        try {
            myQueryResult = documentStore.query().find(query);
        } catch (QueryException e) {
            e.printStackTrace();
        }

        if (myQueryResult == null) {
            return null;
        }

        List<Map<String, Object>> data = new ArrayList();
        for (DocumentRevision documentRevision : myQueryResult) {
            Map<String, Object> body = documentRevision.getBody().asMap();

            if (body != null && body.size() > 0) {
                body.put("id", documentRevision.getId());
                data.add(body);
            }
        }

        if (data.size() > 0) {
            return data;
        }

        return null;
    }

    /**
     * Converts the URL to a document id through Utils, then returns that document's "data" field.
     */
    public String getDocumentData(String url) {
        String docId = Utils.convertUrlToDocId(url);
        return getDocumentDataFromDocId(docId);
    }

    public String getDocumentDataFromDocId(String docId) {
        DocumentRevision revision = null;
        try {
            revision = documentStore.database().read(docId);
        } catch (DocumentNotFoundException exception) {
            exception.getMessage();
        } catch (DocumentStoreException exception) {
            exception.getMessage();
        }

        if (revision != null) {
            // The "data" field is expected to hold a string; a missing, null or empty value gives
            // null.
            String data = (String) revision.getBody().asMap().get("data");
            if (StringUtils.isNotEmpty(data)) {
                return data;
            }
        }

        return null;
    }

    @Subscribe
    public void onDocumentCreated(DocumentCreated event) {
        // Only string "typ" values are recorded, and each only once per sync.
        Object typ = event.newDocument.getBody().asMap().get("typ");
        if (typ instanceof String) {
            if (!changedDocTypes.contains(typ)) {
                changedDocTypes.add(String.valueOf(typ));
            }
        }
    }

    @Subscribe
    public void onDocumentUpdated(DocumentUpdated event) {
        Object typ = event.newDocument.getBody().asMap().get("typ");
        // A deletion pulled by replication comes as an update to the tombstone (empty body, no
        // previous revision): the type is read from the nearest earlier revision that has one.
        if (event.newDocument.isDeleted()) {
            // The tombstone's own body has no "typ", so the loop walks the revisions on its path
            // in the revision tree and keeps the first "typ" found. The casts require the store's
            // implementation classes.
            for (InternalDocumentRevision revision : ((DatabaseImpl) documentStore.database()).getAllRevisionsOfDocument(event.newDocument.getId())
                    .getPathForNode(((InternalDocumentRevision) event.newDocument).getSequence())) {
                if (typ == null) {
                    typ = revision.getBody().asMap().get("typ");
                }
            }
        }
        if (typ instanceof String) {
            if (!changedDocTypes.contains(typ)) {
                changedDocTypes.add(String.valueOf(typ));
            }
        }
    }

    /**
     * Same rule as onDocumentCreated, read from the event's previous revision (the deleted one's
     * body is empty).
     */
    @Subscribe
    public void onDocumentDeleted(DocumentDeleted event) {
        Object typ = event.prevDocument.getBody().asMap().get("typ");
        if (typ instanceof String) {
            if (!changedDocTypes.contains(typ)) {
                changedDocTypes.add(String.valueOf(typ));
            }
        }
    }
}
