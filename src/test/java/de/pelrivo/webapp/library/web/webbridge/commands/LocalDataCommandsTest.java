/*
 * Drives the localdata.* bridge commands end to end through WebBridgeManager against the document
 * store that DocumentStoreManager sets up, and checks the answers as maps. Every test goes through
 * call, which builds the command URL and passes the raw JSON text, and through data, which pulls
 * out the list under "data". setUp and tearDown bracket every test with init and cleanUp. The
 * tests cover the insert, read, query, update and delete cycle, config documents keyed by k,
 * parameter errors, and unknown documents.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.web.webbridge.WebBridgeManager;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppBridge localdata.* on the local store, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataCommandsTest {

    @Before
    public void setUp() {
        // Runs before each test, so the store is initialised before any command reaches it.
        DocumentStoreManager.init(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() {
        DocumentStoreManager.cleanUp();
    }

    static Map<String, Object> call(String command, String json) {
        return new WebBridgeManager().handleWebBridgeCommand("file:///AppBridge/" + command, json);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> data(Map<String, Object> answer) {
        return (List<Map<String, Object>>) answer.get("data");
    }

    @Test
    public void insertReadQueryUpdateAndDelete() {
        assertEquals("fav-1", call("localdata.insertData", "{\"id\":\"fav-1\",\"data\":{\"typ\":\"fav\",\"title\":\"B\",\"n\":2}}").get("id"));
        assertEquals("fav-2", call("localdata.insertData", "{\"id\":\"fav-2\",\"data\":{\"typ\":\"fav\",\"title\":\"A\",\"n\":1}}").get("id"));
        // This one is inserted without an id and has typ note, so the typ filters below must leave
        // it out.
        call("localdata.insertData", "{\"data\":{\"typ\":\"note\",\"title\":\"C\"}}");

        assertEquals("B", call("localdata.getDoc", "{\"id\":\"fav-1\"}").get("title"));
        // Of three ids, one is unknown. The unknown one is dropped rather than answered, so the
        // list has 2 entries.
        assertEquals(2, data(call("localdata.getDocs", "{\"ids\":[\"fav-2\",\"fav-1\",\"none\"]}")).size());

        // The two fav documents sorted by title ascending are A (fav-2), then B (fav-1). Limit 1
        // keeps only fav-2.
        List<Map<String, Object>> page = data(call("localdata.getData", "{\"typ\":\"fav\",\"skip\":0,\"limit\":1,\"sort\":[{\"title\":\"asc\"}]}"));
        assertEquals(1, page.size());
        assertEquals("fav-2", page.get(0).get("id"));
        // Only fav-1 has n greater than 1 (2 against 1), so the descending sort yields one result,
        // with title B.
        List<Map<String, Object>> found = data(call("localdata.queryData",
                "{\"query\":{\"typ\":\"fav\",\"n\":{\"$gt\":1}},\"skip\":0,\"limit\":10,\"sort\":[{\"n\":\"desc\"}]}"));
        assertEquals(1, found.size());
        assertEquals("B", found.get(0).get("title"));

        // For updates the id sits inside data, whereas insert takes it as a sibling of data.
        assertEquals("fav-1", call("localdata.updateData", "{\"data\":{\"id\":\"fav-1\",\"typ\":\"fav\",\"title\":\"B2\"}}").get("id"));
        assertEquals("B2", call("localdata.getDoc", "{\"id\":\"fav-1\"}").get("title"));

        assertEquals(true, call("localdata.deleteData", "{\"id\":\"fav-1\"}").get("success"));
        // A deleted document answers with an empty map, not an error.
        assertTrue(call("localdata.getDoc", "{\"id\":\"fav-1\"}").isEmpty());
    }

    @Test
    public void configIsReadAndDeletedByKey() {
        call("localdata.insertData", "{\"data\":{\"k\":\"cfgVolume\",\"typ\":\"config\",\"v\":7}}");
        // The stored number 7 is read back as the double 7.0.
        assertEquals(7.0, data(call("localdata.getConfig", "{\"k\":\"cfgVolume\"}")).get(0).get("v"));

        assertEquals(true, call("localdata.delConfig", "{\"k\":\"cfgVolume\"}").get("success"));
        assertTrue(call("localdata.getConfig", "{\"k\":\"cfgVolume\"}").isEmpty());
    }

    @Test
    public void missingOrWrongParametersAreErrors() {
        // Each subcommand given "{}" must answer error 400 with msg MISSING PARAMETER.
        for (String sub : new String[]{"insertData", "updateData", "getDoc", "getDocs", "getData", "queryData", "getConfig", "delConfig", "deleteData"}) {
            Map<String, Object> answer = call("localdata." + sub, "{}");
            assertEquals(sub, "400", answer.get("error"));
            assertEquals(sub, "MISSING PARAMETER", answer.get("msg"));
        }
        // These parameters are present but have the wrong JSON type: data as a string, ids as a
        // single string, sort as a string instead of a list.
        assertEquals("WRONG PARAMETER TYPE", call("localdata.insertData", "{\"data\":\"text\"}").get("msg"));
        assertEquals("WRONG PARAMETER TYPE", call("localdata.getDocs", "{\"ids\":\"fav-1\"}").get("msg"));
        assertEquals("WRONG PARAMETER TYPE", call("localdata.queryData", "{\"query\":{},\"sort\":\"title\"}").get("msg"));
        // An unknown subcommand under localdata answers 404.
        assertEquals("404", call("localdata.nothing", "{}").get("error"));
    }

    @Test
    public void unknownDocumentsAreEmptyAnswersOrErrors() {
        assertTrue(call("localdata.getDoc", "{\"id\":\"none\"}").isEmpty());
        assertTrue(call("localdata.getData", "{\"typ\":\"none\"}").isEmpty());
        // Updating an unknown id, or data with no id at all, answers 500, and so does deleting an
        // unknown id.
        assertEquals("500", call("localdata.updateData", "{\"data\":{\"id\":\"none\",\"typ\":\"fav\"}}").get("error"));
        assertEquals("500", call("localdata.updateData", "{\"data\":{\"typ\":\"fav\"}}").get("error"));
        assertEquals("500", call("localdata.deleteData", "{\"id\":\"none\"}").get("error"));
        // An unknown config key answers with no data entry at all rather than an empty list.
        assertNull(call("localdata.getConfig", "{\"k\":\"none\"}").get("data"));
    }
}
