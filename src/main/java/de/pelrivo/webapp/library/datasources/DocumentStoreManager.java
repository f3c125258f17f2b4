/*
 * Holds one process-wide set of Cloudant document stores, all reached through static methods on
 * the shared instance field. The set has two synced stores for file data and images, an optional
 * copy of the file-data store and a local store. init builds the set, or reuses it for the thread
 * that built it, and adds query indexes; initLocalDocumentStore builds a set with only the local
 * store; cleanUp closes and drops everything. Apart from ensureInitialized and
 * refreshFileStoreCopy, the static methods lock on one interned string literal, so they run one at
 * a time. The store getters and sync calls need init to have run first.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.Query;
import com.cloudant.sync.query.QueryException;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;

public class DocumentStoreManager {
    /**
     * Null until init or initLocalDocumentStore runs, and null again after cleanUp.
     */
    public static DocumentStoreManager instance;

    /**
     * Type codes for syncDataStore, compared by int value.
     */
    public static int DATA_STORE_TYPE_FILE_DATA = 0x1;
    public static int DATA_STORE_TYPE_IMAGE_DATA = 0x2;
    public static int DATA_STORE_TYPE_CONFIG_DATA = 0x3;
    public static int DATA_STORE_TYPE_LOCAL_DATA = 0x4;

    public SyncDocumentStore fileDataStore;
    public SyncDocumentStore imageDataStore;
    /**
     * Secondary file-data store, opened without a sync URL or latch; getFileDataStore hands it out
     * only while the main file store is syncing.
     */
    public SyncDocumentStore fileDataStoreCopy;

    public LocalDocumentStore localDataStore;

    /**
     * Thread that built this set; init and initLocalDocumentStore reuse the instance only when
     * they are called from this same thread.
     */
    public Thread ownerThread = null;

    /**
     * Throws rather than returning false, so callers can dereference instance on the next line; it
     * reads instance without locking, and every caller in this class already holds the lock.
     */
    public static void ensureInitialized() {
        if (instance == null) {
            throw new UnsupportedOperationException(
                    "DocumentStoreManager is not initialized. " +
                            "Call DocumentStoreManager.init(Context) first");
        }
    }

    public static void addIndexes() {

        // Every string literal with this text is the same interned object, so all these blocks
        // share one monitor; the nested call from init re-enters because Java monitors are
        // reentrant.
        synchronized ("DocumentStoreManager") {

            ensureInitialized();

            Query dataStoreQuery = instance.fileDataStore.getDocumentStore().query();
            try {

                // Index on typ in the file-data store, named data_index; a failure is only
                // printed, and the local index below is still attempted.
                FieldSort val = new FieldSort("typ");
                List<FieldSort> fields = Arrays.asList(val);
                dataStoreQuery.createJsonIndex(fields, "data_index");

            } catch (QueryException qexp) {
                qexp.printStackTrace();
            }


            Query localStoreQuery = instance.localDataStore.getDocumentStore().query();
            try {

                // Compound index on k then typ, the two fields LocalDocumentStore queries by.
                FieldSort val = new FieldSort("k");
                FieldSort val_typ = new FieldSort("typ");
                List<FieldSort> fields = Arrays.asList(val, val_typ);
                localStoreQuery.createJsonIndex(fields, "local_index");

            } catch (QueryException qexp) {
                qexp.printStackTrace();
            }

        }
    }

    public static void cancelSync() {

        synchronized ("DocumentStoreManager") {
            ensureInitialized();

            // Only the two synced stores are told to cancel; the copy and the local store are
            // untouched.
            instance.fileDataStore.cancelSynchronize();
            instance.imageDataStore.cancelSynchronize();
        }
    }

    public static void cleanUp() {
        synchronized ("DocumentStoreManager") {
            // A second call, or a call before any init, returns here with no effect.
            if (instance == null) {
                return;
            }
            // Each store is closed only if present, because an instance from
            // initLocalDocumentStore has no file or image store; the copy is dropped below without
            // a clear call.
            if (instance.fileDataStore != null) {
                instance.fileDataStore.clear();
            }
            if (instance.imageDataStore != null) {
                instance.imageDataStore.clear();
            }

            if (instance.localDataStore != null) {
                instance.localDataStore.clear();
            }

            instance.fileDataStore = null;
            instance.fileDataStoreCopy = null;
            instance.imageDataStore = null;
            instance.localDataStore = null;
            instance = null;
        }
    }

    public static SyncDocumentStore getFileDataStore() {

        synchronized ("DocumentStoreManager") {

            ensureInitialized();
            // Example: the copy exists and is available, but the main store is not syncing, so the
            // main store is returned; readers get the copy only when it is set, the main store is
            // syncing and the copy is available.
            if (instance.fileDataStoreCopy == null || !instance.fileDataStore.isSyncing() || !instance.fileDataStoreCopy.isAvailable()) {
                return instance.fileDataStore;
            } else {
                return instance.fileDataStoreCopy;
            }
        }
    }

    public static SyncDocumentStore getFileDataStoreWithoutCopy() {
        synchronized ("DocumentStoreManager") {

            ensureInitialized();
            return instance.fileDataStore;
        }
    }

    public static SyncDocumentStore getImageDataStore() {

        synchronized ("DocumentStoreManager") {

            ensureInitialized();
            return instance.imageDataStore;
        }
    }

    public static DocumentStoreManager getInstance() {

        synchronized ("DocumentStoreManager") {

            return instance;
        }
    }

    /**
     * Returns -1 when the instance has no file store, as after initLocalDocumentStore; unlike the
     * store getters it does not call ensureInitialized.
     */
    public static long getLastSuccessfullSyncTS() {
        synchronized ("DocumentStoreManager") {
            if (instance.fileDataStore != null) {
                return instance.fileDataStore.getLastSyncTS();
            }
        }
        return -1;
    }

    public static LocalDocumentStore getLocalDataStore() {

        synchronized ("DocumentStoreManager") {

            ensureInitialized();
            return instance.localDataStore;
        }
    }

    public static DocumentStoreManager init(Context context, CountDownLatch latch) {

        synchronized ("DocumentStoreManager") {

            // Read before the reuse check because both paths may open the copy store.
            final DatabaseConfig dbConfig = Application.getInstance().getDatabaseConfig();

            File storeDir = Utils.getCloudantStoreFile(context);
            // Reuse needs the building thread and both synced stores; a same-thread instance from
            // initLocalDocumentStore lacks them, falls through and is rebuilt in full.
            if (instance != null && instance.ownerThread == Thread.currentThread()) {
                if (instance.fileDataStore != null && instance.imageDataStore != null) {
                    // The existing synced stores are reset, not reopened; the copy is reopened
                    // only when the config allows it, and otherwise any copy already set is kept.
                    instance.fileDataStore.resetState();
                    instance.imageDataStore.resetState();

                    if (dbConfig.isFileStoreCopyEnabled() && StringUtils.isNotEmpty(dbConfig.getFileStoreCopyDBName())) {
                        instance.fileDataStoreCopy = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME_COPY, storeDir);
                    }

                    return instance;
                }
            }

            // An instance built by another thread, or an incomplete one, is closed before it is
            // replaced.
            if (instance != null) {
                DocumentStoreManager.cleanUp();
            }

            instance = new DocumentStoreManager();
            instance.ownerThread = Thread.currentThread();
            // Both synced stores receive the same latch, passed straight to SyncDocumentStore.
            instance.fileDataStore = new SyncDocumentStore(Application.getResourceHelper().getDataSyncURL(), Constants.DATA_FILES_STORE_NAME, storeDir, latch);
            instance.imageDataStore = new SyncDocumentStore(Application.getResourceHelper().getImageSyncURL(), Constants.IMAGES_STORE_NAME, storeDir, latch);

            // The configured copy name only decides whether a copy is opened; the store itself
            // opens under Constants.DATA_FILES_STORE_NAME_COPY.
            if (dbConfig.isFileStoreCopyEnabled() && StringUtils.isNotEmpty(dbConfig.getFileStoreCopyDBName())) {
                instance.fileDataStoreCopy = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME_COPY, storeDir);
            }

            instance.localDataStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeDir);

            // Runs before the lock is released (it takes it again itself), so no other thread's
            // cleanUp or init comes between the new set and its indexes. The reuse path above
            // returns before this, so indexes are only created for a newly built set.
            addIndexes();

            return instance;
        }
    }

    /**
     * Opens only the local store. File and image stores stay null. An instance from another thread
     * is cleaned up and replaced.
     */
    public static DocumentStoreManager initLocalDocumentStore(Context context) {

        synchronized ("DocumentStoreManager") {
            // A same-thread instance is returned as it is, including a full one built by init.
            if (instance != null && instance.ownerThread == Thread.currentThread()) {
                return instance;
            }

            File storeDir = Utils.getCloudantStoreFile(context);

            if (instance != null) {
                DocumentStoreManager.cleanUp();
            }

            instance = new DocumentStoreManager();
            instance.ownerThread = Thread.currentThread();
            instance.localDataStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeDir);
        }
        return instance;
    }

    public static boolean isAvailable() {

        synchronized ("DocumentStoreManager") {
            return instance != null;
        }
    }

    /**
     * After this, getFileDataStore returns the main store until init sets a copy again.
     */
    public static void nullifyFileStoreCopy() {
        synchronized ("DocumentStoreManager") {

            ensureInitialized();
            instance.fileDataStoreCopy = null;
        }
    }

    /**
     * Holds no lock itself: the nulling step locks, and the config's refresh then runs outside the
     * lock.
     */
    public static void refreshFileStoreCopy(Context context) {
        DocumentStoreManager.nullifyFileStoreCopy();
        Application.getInstance().getDatabaseConfig().refreshFileStoreDBCopy(context);
    }

    /**
     * Only file (1) and image (2) types sync; config and local types do nothing.
     */
    public static void syncDataStore(int type) {

        synchronized ("DocumentStoreManager") {
            ensureInitialized();
            if (type == DATA_STORE_TYPE_FILE_DATA) {
                instance.fileDataStore.synchronizeData();
            } else if (type == DATA_STORE_TYPE_IMAGE_DATA) {
                instance.imageDataStore.synchronizeData();
            }
        }
    }

    public static void syncNow() {

        synchronized ("DocumentStoreManager") {

            ensureInitialized();
            instance.fileDataStore.synchronizeData();
            instance.imageDataStore.synchronizeData();
        }

    }

    /**
     * The instance getters read the fields directly, without the lock or an init check.
     */
    public SyncDocumentStore getInstanceFileDataStore() {
        return fileDataStore;
    }

    public SyncDocumentStore getInstanceImgDataStore() {
        return imageDataStore;
    }

    /**
     * Acts on the static instance rather than on this object, so it affects whichever set is
     * current.
     */
    public void resetPullReplicators() {
        instance.fileDataStore.resetPullReplicator();
        instance.imageDataStore.resetPullReplicator();
    }
}
