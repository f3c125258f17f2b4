package de.pelrivo.webapp.library.web.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * The local web app's client: every request of the page, with its URL and its POST body, goes
 * to MainActivity.interceptRequest, whose response (or null: load normally) is returned.
 * The WebView hands no request body to a client, so a script injected at each page start
 * records the body of each XMLHttpRequest through the "AjaxInterceptor" interface before the
 * request is sent; the body is matched to the request by its URL.
 */
public class AjaxWebViewClient extends WebViewClient {

    public static final String INTERFACE_NAME = "AjaxInterceptor";

    private static final String INTERCEPT_SCRIPT = "(function(){"
            + "if (window.ajaxInterceptorInstalled) return; window.ajaxInterceptorInstalled = true;"
            + "var open = XMLHttpRequest.prototype.open, send = XMLHttpRequest.prototype.send;"
            + "XMLHttpRequest.prototype.open = function(method, url) {"
            + " this.interceptedUrl = new URL(url, document.baseURI).href; return open.apply(this, arguments); };"
            + "XMLHttpRequest.prototype.send = function(body) {"
            + " if (body !== undefined && body !== null) { " + INTERFACE_NAME + ".recordBody(this.interceptedUrl, String(body)); }"
            + " return send.apply(this, arguments); };"
            + "})();";

    private final Map<String, Queue<String>> bodies = new HashMap<>();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public AjaxWebViewClient(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    @JavascriptInterface
    public void recordBody(String url, String body) {
        synchronized (bodies) {
            Queue<String> queue = bodies.get(url);
            if (queue == null) {
                queue = new LinkedList<>();
                bodies.put(url, queue);
            }
            queue.add(body);
        }
    }

    private String takeBody(String url) {
        synchronized (bodies) {
            Queue<String> queue = bodies.get(url);
            if (queue == null) {
                return null;
            }
            String body = queue.poll();
            if (queue.isEmpty()) {
                bodies.remove(url);
            }
            return body;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.evaluateJavascript(INTERCEPT_SCRIPT, null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // the page has loaded: calls into it can be delivered now
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().setReady(true);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        CustomWebResourceRequest customRequest = new CustomWebResourceRequest(request, takeBody(request.getUrl().toString()), null);
        return ((MainActivity) view.getContext()).interceptRequest(customRequest.getUrl().toString(), customRequest.getRequestBody());
    }
}
