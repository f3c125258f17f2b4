package de.pelrivo.webapp.library.web.appbrowser;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class AppBrowserJSInterface {
    public Context context;
    public String url = "";

    public AppBrowserJSInterface(final Context context, String url)
    {
        this.url = url;
        this.context = context;
    }

    /**
     * Called from page JavaScript. A null result arrives as the text "null". Closing works only
     * when context is a MainActivity.
     */
    @JavascriptInterface
    public void konsoleWebviewClose(String result) {
        JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(url, String.valueOf(result));
        if (context != null) {
            ((MainActivity)context).closeAppBrowser();
        }
    }
}
