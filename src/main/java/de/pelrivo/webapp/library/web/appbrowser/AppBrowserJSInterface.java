/*
 * Bridge object for the in-app browser page. When its script calls konsoleWebviewClose, the result
 * goes back to the main page's callback through the dispatcher, and then the browser is closed.
 */
package de.pelrivo.webapp.library.web.appbrowser;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class AppBrowserJSInterface {
    public Context context;
    public String callback = "";

    public AppBrowserJSInterface(final Context context, String callback)
    {
        this.callback = callback;
        this.context = context;
    }

    @JavascriptInterface
    public void konsoleWebviewClose(String result) {
        JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(callback, String.valueOf(result));
        // The context must be a MainActivity, or the cast fails.
        if (context != null) {
            ((MainActivity)context).closeAppBrowser();
        }
    }
}
