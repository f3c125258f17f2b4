/*
 * Overrides shouldInterceptRequest so that each request goes to the inherited field a when it is
 * non-null, and that call's response is returned. When a is null, the superclass implementation
 * produces the response.
 */
package daltalix.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import de.daltalix.lib.IOLWebView;

public class DelegatingWebView extends IOLWebView.a {
    public DelegatingWebView(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (a != null) return a.shouldInterceptRequest(view, url);
        return super.shouldInterceptRequest(view, url);
    }
}
