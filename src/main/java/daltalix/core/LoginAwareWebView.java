/*
 * Extends DelegatingWebView so that login requests also go to the inherited field a when it is
 * non-null; when a is null, nothing is called, not even the superclass.
 */
package daltalix.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

public class LoginAwareWebView extends DelegatingWebView {
    public LoginAwareWebView(Context ctx) {
        super(ctx);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedLoginRequest(WebView webView, String domain, String account, String args) {
        if (a != null) a.onReceivedLoginRequest(webView, domain, account, args);
    }
}
