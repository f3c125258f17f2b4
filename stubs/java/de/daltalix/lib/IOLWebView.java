package de.daltalix.lib;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * Stand-in for the IOL library's IOLWebView (de.daltalix.lib), not the real library: only its
 * client class {@code a}, which daltalix.core's DelegatingWebView extends; {@code a}'s field
 * {@code a} is the app's own client the calls are handed to.
 */
public class IOLWebView {
    public static class a extends WebViewClient {
        public final Context context;
        public WebViewClient a;

        public a(Context context) {
            this.context = context;
        }
    }
}
