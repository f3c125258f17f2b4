/*
 * Drives the local web view's client from a MainActivity started under Robolectric, calling its
 * interception directly. Each bridge call is a POST to the AppBridge URL plus a command path, with
 * an optional body recorded for that URL first; the client's JSON reply is parsed into a map. The
 * tests check the replies and error codes for commands and bad paths, that a recorded body is used
 * once, that outside URLs are not intercepted, the dispatcher's readiness after the page finishes,
 * and the callback built for empty JSON.
 */
package de.pelrivo.webapp.library.web.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import de.fensalia.sorben.AppRun;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerJSCalls;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's AppBridge requests, through the local web view's client as MainActivity sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AjaxWebViewClientTest {

    /**
     * Prefix of every intercepted request; the command path, such as "system.getinit", is appended
     * to it.
     */
    private static final String BRIDGE = "file:///cloudant_store/RadioPrototype/AppBridge/";

    private WebView webView;
    private AjaxWebViewClient client;

    @Before
    public void startApp() {
        MainActivity activity = AppRun.startMainActivity().get();
        webView = activity.binding.localWebview;
        // The client under test is the one MainActivity put on the view, read back through its
        // Robolectric shadow; the cast fails if any other client type was set.
        client = (AjaxWebViewClient) org.robolectric.Shadows.shadowOf(webView).getWebViewClient();
    }

    /**
     * Records the body before the request so the client can pair it with the URL it intercepts
     * next; a null body records nothing. A reply that is not JSON fails the mime-type assertion,
     * and a null response (URL not intercepted) throws before it.
     */
    private Map<String, Object> request(String path, String body) throws Exception {
        String url = BRIDGE + path;
        if (body != null) {
            client.recordBody(url, body);
        }
        WebResourceResponse response = client.shouldInterceptRequest(webView, AppRun.webRequest(url, "POST", false));
        assertEquals("application/json", response.getMimeType());
        return JSONUtils.JSONToMap(IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void commandsAnswerWithTheirJson() throws Exception {
        Map<String, Object> init = request("system.getinit", null);
        assertEquals("android", String.valueOf(init.get("os")).toLowerCase());

        assertTrue(request("player.getstate", "{}").containsKey("state"));

        // An unknown module still gets an intercepted JSON reply carrying an error code, not a
        // null response, so the helper can parse it.
        Map<String, Object> unknown = request("nosuchcommand.play", null);
        assertEquals("404", unknown.get("error"));
    }

    @Test
    public void failuresKeepTheirOwnErrorCode() throws Exception {
        // A recorded body that is not JSON gives 500, while paths with no dot or with two dots
        // give 404.
        assertEquals("500", request("player.getstate", "this is not json").get("error"));
        assertEquals("404", request("player", null).get("error"));
        assertEquals("404", request("a.b.c", null).get("error"));
    }

    @Test
    public void theBodyRecordedByThePageGoesWithItsRequestOnly() throws Exception {
        // a second request to the same URL carries no body
        assertTrue(request("system.openbrowser", "{\"url\":\"https://example.org/\"}").containsKey("success"));
        // The first call used up the recorded body, so openbrowser gets no url here and answers
        // 400.
        assertEquals("400", request("system.openbrowser", null).get("error"));
    }

    @Test
    public void requestsOutsideTheLocalStoreLoadNormally() {
        // Returning null lets the WebView load the URL itself.
        assertNull(client.shouldInterceptRequest(webView, AppRun.webRequest("https://example.org/page.html", "POST", false)));
    }

    @Test
    public void callsIntoThePageWaitForItsLoadToFinish() {
        JavaScriptDispatcher dispatcher = JavaScriptDispatcher.getInstance();
        // The dispatcher is a process-wide singleton, so this assertion needs it not yet marked
        // ready when the test starts.
        assertEquals(false, dispatcher.isReady());
        client.onPageFinished(webView, BRIDGE);
        assertTrue(dispatcher.isReady());
    }

    @Test
    public void aCallbackWithNoJsonIsCalledWithNoArgument() {
        // An empty JSON string yields a call with empty parentheses rather than an empty argument.
        Message msg = new PlayerJSCalls().createCallbackMessage("onClose", "");
        assertEquals("javascript:onClose()", msg.obj);
    }
}
