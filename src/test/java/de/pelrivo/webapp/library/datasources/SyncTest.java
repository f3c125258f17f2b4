/*
 * Tests pull sync of the file and image stores against one node sync server shared by the whole
 * class, with each page notification captured as a string in jsCalls. Each test reaches the stores
 * only through syncAndWait, which inits the manager, starts a sync and runs the main looper until
 * both stores stop syncing. tearDown drops the stores and the dispatcher, so the next test's first
 * init builds them again. The server keeps its data between tests, which is why added documents
 * get ids made unique with System.nanoTime.
 */
package de.pelrivo.webapp.library.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentRevision;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pull sync from the sync server stand-in (started here on a free port): the first sync fills
 * data_files and images and tells the page; a document changed on the server arrives on the next
 * sync; an unreachable server fails the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Static so that one node process serves every test; it is started once in startServer and
     * stopped once in stopServer.
     */
    static SyncServer server;

    /**
     * A synchronized list, so additions from the dispatcher's callback and the test's contains and
     * toString reads do not interleave inside the list.
     */
    final List<String> jsCalls = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startServer() throws IOException {
        // The constructor returns only after the server prints its ready line, and it sets the
        // sync_server_url property, so every later DocumentStoreManager.init in this class syncs
        // against this server.
        server = new SyncServer();
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        // Clears the sync_server_url property and waits for the node process to end.
        server.close();
    }

    @Before
    public void setUp() {
        // Every message the dispatcher sends on the main looper is recorded through its obj
        // string, which holds the full javascript: URL the tests compare against.
        JavaScriptDispatcher.init(Looper.getMainLooper(), msg -> jsCalls.add((String) msg.obj));
        JavaScriptDispatcher.getInstance().allowJSFuncCalls(true);
        JavaScriptDispatcher.getInstance().setReady(true);
    }

    @After
    public void tearDown() {
        // Dropping the stores here keeps one test's stores, state and sync timestamp out of the
        // next test.
        DocumentStoreManager.cleanUp();
        JavaScriptDispatcher.clean();
    }

    /**
     * init + syncNow as MainActivity does (a repeat call on this thread keeps the stores), then runs
     * the main looper until neither store is synchronizing.
     */
    static void syncAndWait() throws InterruptedException {
        DocumentStoreManager.init(RuntimeEnvironment.getApplication(), null);
        DocumentStoreManager.syncNow();
        // Sixty second deadline for the whole poll; the assertion inside the loop fails the test
        // once it is passed.
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(20);
            // Runs the tasks posted to the main looper, so the store states that the loop
            // condition reads can change.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("sync did not finish", System.currentTimeMillis() < end);
        } while (DocumentStoreManager.getFileDataStore().isSyncing() || DocumentStoreManager.getImageDataStore().isSyncing());
        // the replicator's thread posts the page calls just after the state: let them arrive
        Thread.sleep(200);
        // A second idle after the short sleep delivers the page calls that were posted after the
        // stores left the syncing state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstSyncFillsTheStoresAndTellsThePage() throws Exception {
        syncAndWait();

        assertEquals(SyncDocumentStore.State.SYNCHRONIZED, DocumentStoreManager.getFileDataStore().getState().getValue());
        assertTrue(DocumentStoreManager.getFileDataStore().getDocumentData("/index.html").contains("<h1>Serbski</h1>"));
        Attachment logo = DocumentStoreManager.getImageDataStore().getAttachmentFromDoc("file:///img/logo.png");
        assertEquals("image/png", logo.type);
        byte[] png = IOUtils.toByteArray(logo.getInputStream());
        // The first four bytes of any PNG file are 0x89 followed by the ASCII letters P, N and G.
        assertEquals((byte) 0x89, png[0]);
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

        assertTrue(jsCalls.toString(), jsCalls.contains("javascript:AppEventBridge.typDataChanged({\"typ\":\"page\"})"));
        assertTrue(jsCalls.toString(), jsCalls.contains("javascript:AppEventBridge.typDataChanged({\"typ\":\"image\"})"));
        assertTrue(jsCalls.toString(), jsCalls.contains("javascript:AppEventBridge.onSyncSuccessful({})"));
        assertTrue(DocumentStoreManager.getLastSuccessfullSyncTS() > 0);
    }

    @Test
    public void documentChangedOnTheServerArrivesOnTheNextSync() throws Exception {
        // The server keeps documents across tests, so a unique id makes sure this document is new
        // on every run.
        String id = "news-" + System.nanoTime();
        // The returned revision is needed for the later PUT, which must name the current revision
        // to update the document.
        String rev = server.put("data_files", id, "{\"typ\":\"news\",\"title\":\"first\"}");
        syncAndWait();
        assertEquals("first", DocumentStoreManager.getFileDataStore().getDoc(id).get("title"));

        server.put("data_files", id, "{\"_rev\":\"" + rev + "\",\"typ\":\"news\",\"title\":\"second\"}");
        // Cleared so that the assertions below see only the calls made by the second sync.
        jsCalls.clear();
        // as MainActivity's sync runnable: the owner thread's repeat init keeps the stores
        syncAndWait();

        assertEquals("second", DocumentStoreManager.getFileDataStore().getDoc(id).get("title"));
        // only the types changed since this sync began
        assertTrue(jsCalls.toString(), jsCalls.contains("javascript:AppEventBridge.typDataChanged({\"typ\":\"news\"})"));
        assertFalse(jsCalls.toString(), jsCalls.contains("javascript:AppEventBridge.typDataChanged({\"typ\":\"page\"})"));
    }

    @Test
    public void unreachableServerFailsTheSyncWithoutTellingThePage() throws Exception {
        // Port 1 has no listener, so the sync fails. The property is read by the init inside
        // syncAndWait, and the finally block restores it so that later tests reach the server
        // again.
        System.setProperty(SyncServer.PROPERTY, "http://localhost:1/");
        try {
            syncAndWait();
        } finally {
            System.setProperty(SyncServer.PROPERTY, server.url);
        }
        assertEquals(SyncDocumentStore.State.SYNC_FAILED, DocumentStoreManager.getFileDataStore().getState().getValue());
        assertEquals(0, DocumentStoreManager.getLastSuccessfullSyncTS());
        assertFalse(jsCalls.toString(), jsCalls.contains("javascript:AppEventBridge.onSyncSuccessful({})"));
    }

    @Test
    public void deletingASyncedDocumentReportsItsType() throws Exception {
        syncAndWait();
        SyncDocumentStore images = DocumentStoreManager.getImageDataStore();
        // The local document id uses | where the URL that getAttachmentFromDoc takes has slashes.
        DocumentRevision logo = images.getDocumentStore().database().read("|img|logo.png");
        images.getDocumentStore().database().delete(logo);
        jsCalls.clear();
        // Calls the store's completion step by hand, with no replication running, so only the
        // local delete can produce the image notice.
        images.complete(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(jsCalls.toString(), jsCalls.contains("javascript:AppEventBridge.typDataChanged({\"typ\":\"image\"})"));

        // a deletion on the server arrives by replication as an update to an empty tombstone
        String id = "notice-" + System.nanoTime();
        String rev = server.put("data_files", id, "{\"typ\":\"notice\",\"title\":\"first\"}");
        syncAndWait();
        // The body carries only the revision and _deleted, the request that deletes a document on
        // the server.
        server.put("data_files", id, "{\"_rev\":\"" + rev + "\",\"_deleted\":true}");
        jsCalls.clear();
        syncAndWait();

        assertTrue(jsCalls.toString(), jsCalls.contains("javascript:AppEventBridge.typDataChanged({\"typ\":\"notice\"})"));
    }
}
