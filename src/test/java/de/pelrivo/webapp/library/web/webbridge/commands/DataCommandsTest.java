/*
 * Tests the bridge's data.* commands against the file data store after a sync from a local
 * SyncServer. The first test seeds one config document on the server and initialises the stores
 * with a latch. It triggers data.sync and waits for the latch, then reads the synced documents
 * through getDoc, getDocs, getData, queryData and getConfig. The second test checks the error
 * answers for missing or wrong parameters.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static de.pelrivo.webapp.library.web.webbridge.commands.LocalDataCommandsTest.call;
import static de.pelrivo.webapp.library.web.webbridge.commands.LocalDataCommandsTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.datasources.SyncServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppBridge data.* on the synced file data store; starts the sync server stand-in itself. */
@RunWith(RobolectricTestRunner.class)
public class DataCommandsTest {

    @After
    public void tearDown() {
        // Clears the stores after each test, since init sets them up for the whole process.
        DocumentStoreManager.cleanUp();
    }

    @Test
    public void syncThenReadAndQueryTheSyncedData() throws Exception {
        try (SyncServer server = new SyncServer()) {
            // One config document, id cfg-home, in the server's data_files database, found later
            // by queryData and getConfig.
            server.put("data_files", "cfg-home", "{\"k\":\"home\",\"typ\":\"config\",\"v\":\"index\"}");
            CountDownLatch latch = new CountDownLatch(1);
            // The loop below waits until this latch, handed to the stores, is counted down.
            DocumentStoreManager.init(RuntimeEnvironment.getApplication(), latch);

            assertEquals(true, call("data.sync", "{\"type\":1}").get("success"));
            long end = System.currentTimeMillis() + 60_000;
            // Waits in 20 ms slices for up to 60 s and runs the main looper between waits.
            while (!latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more pass delivers work posted just before the latch opened.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SyncDocumentStore.State.SYNCHRONIZED, DocumentStoreManager.getFileDataStore().getState().getValue());
            // type 1 pulls the file data only
            assertEquals(SyncDocumentStore.State.IDLE, DocumentStoreManager.getImageDataStore().getState().getValue());

            assertTrue(((String) call("data.getDoc", "{\"id\":\"|index.html\"}").get("data")).contains("<h1>Serbski</h1>"));
            assertEquals("|index.html", data(call("data.getDocs", "{\"ids\":[\"|index.html\"]}")).get(0).get("id"));
            // typ page with skip 0 and limit 5 returns the synced page first.
            assertEquals("|index.html", data(call("data.getData", "{\"typ\":\"page\",\"skip\":0,\"limit\":5}")).get(0).get("id"));
            // The query object filters on typ; sort takes a list of objects that map a field to
            // its direction.
            assertEquals("cfg-home", data(call("data.queryData", "{\"query\":{\"typ\":\"config\"},\"sort\":[{\"k\":\"asc\"}]}")).get(0).get("id"));
            assertEquals("index", data(call("data.getConfig", "{\"k\":\"home\"}")).get(0).get("v"));
        }
    }

    @Test
    public void missingOrWrongParametersAreErrors() {
        DocumentStoreManager.init(RuntimeEnvironment.getApplication(), null);
        for (String sub : new String[]{"getDoc", "getDocs", "getData", "queryData", "getConfig", "sync"}) {
            // Each sub-command without parameters answers MISSING PARAMETER; the sub-command's
            // name is the assertion message.
            assertEquals(sub, "MISSING PARAMETER", call("data." + sub, "{}").get("msg"));
        }
        // query must be an object; an array is the wrong type.
        assertEquals("WRONG PARAMETER TYPE", call("data.queryData", "{\"query\":[]}").get("msg"));
        // An unknown id answers an empty map, not an error.
        assertTrue(call("data.getDoc", "{\"id\":\"none\"}").isEmpty());
        // insertData answers error "404" through data.*.
        assertEquals("404", call("data.insertData", "{}").get("error"));
    }
}
