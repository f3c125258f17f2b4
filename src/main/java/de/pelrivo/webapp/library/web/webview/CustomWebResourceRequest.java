/*
 * Wraps a WebView resource request so it can carry a request body and, optionally, a replacement
 * URL; the method, headers, gesture and main-frame queries are passed through to the wrapped
 * request.
 */
package de.pelrivo.webapp.library.web.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

public class CustomWebResourceRequest implements WebResourceRequest {
    public final WebResourceRequest wrappedRequest;
    public final String requestBody;
    public final Uri url;

    /**
     * A null url falls back to the wrapped request's URL; wrappedRequest has to be non-null for
     * that fallback and for every delegating getter.
     */
    public CustomWebResourceRequest(WebResourceRequest wrappedRequest, String requestBody, Uri url) {
        this.wrappedRequest = wrappedRequest;
        this.requestBody = requestBody;
        if (url != null) {
            this.url = url;
        } else {
            this.url = wrappedRequest.getUrl();
        }
    }

    public String getMethod() {
        return wrappedRequest.getMethod();
    }

    public String getRequestBody() {
        return requestBody;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return wrappedRequest.getRequestHeaders();
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean hasGesture() {
        return wrappedRequest.hasGesture();
    }

    @Override
    public boolean isForMainFrame() {
        return wrappedRequest.isForMainFrame();
    }

    @Override
    public boolean isRedirect() {
        // Redirect status cannot be read from this wrapper; callers must not ask for it, because
        // it always throws.
        throw new UnsupportedOperationException("Redirection not possible");
    }

    /**
     * Only null means no body; an empty string still counts as a body.
     */
    public boolean hasRequestBody() {
        return this.requestBody != null;
    }
}
