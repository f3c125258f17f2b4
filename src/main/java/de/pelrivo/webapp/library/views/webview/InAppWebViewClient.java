package de.pelrivo.webapp.library.views.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;

import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class InAppWebViewClient extends WebViewClient {

    public static final String simpleClassName = InAppWebViewClient.class.getSimpleName();
    /**
     * Starts from the app-wide default in SystemCommands, and the no-argument constructor keeps
     * that default.
     */
    public boolean openLinksExtern = SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN;


    public InAppWebViewClient()
    {

    }

    public InAppWebViewClient(boolean openLinksExtern)
    {
        super();
        this.openLinksExtern = openLinksExtern;
    }

    public void setOpenLinksExtern(boolean openLinksExtern) {
        this.openLinksExtern = openLinksExtern;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Dropping the back/forward list once the blank page is shown means goBack cannot return
        // to the pages loaded before it.
        if (StringUtils.equalsIgnoreCase("about:blank", url)) {
            view.clearHistory();
        }

        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        if (openLinksExtern) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(request.getUrl());
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) { /* no app takes this link: nothing opens */ }
            // Returning true keeps the WebView from loading the URL itself, even when no app
            // accepted the intent.
            return true;
        } else {
            if (StringUtils.startsWithIgnoreCase(request.getUrl().toString(), "intent://")) {
                try {
                    Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Adding BROWSABLE and clearing both component and selector leaves only
                        // action, data and categories to pick the target. A page therefore cannot
                        // name a specific activity, and only activities open to browser links can
                        // match.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (view.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            view.getContext().startActivity(intent);
                        } else {
                            // Only a web fallback opens, and as a link from a browser.
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (StringUtils.startsWithIgnoreCase(fallbackUrl, "http://") || StringUtils.startsWithIgnoreCase(fallbackUrl, "https://")) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                i.addCategory(Intent.CATEGORY_BROWSABLE);
                                view.getContext().startActivity(i);
                            }
                        }
                        return true;
                    }
                } catch (URISyntaxException e) { /*ignore*/ }

                return false;
            } else {
                // The default WebViewClient returns false, so the WebView loads every other URL
                // itself.
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }

}
