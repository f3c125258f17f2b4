/*
 * Singleton that drives two overlays inside an ActivityMainBinding: an in-layout "konsole" dialog
 * and an in-app browser panel. init must run before getInstance returns an object, and clean drops
 * that object again. showKonsoleDialog fills the dialog from a Bundle keyed by the
 * KONSOLE_DIALOG_* constants and wires three click listeners, each defaulting to hiding the
 * dialog. showTrackingDialogOnFirstStart records the shown flag, builds that Bundle from string
 * resources, and routes the link to showPrivacyPage, which loads the privacy URL into the browser
 * panel.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.views.webview.InAppWebViewClient;

public class KonsoleDialogManager {
    /**
     * Written as true by showTrackingDialogOnFirstStart before the dialog appears.
     */
    public static final String SETTINGS_KEY_TRACKING_DIALOG_SHOWN = "tracking_dialog_shown";
    public static final String KONSOLE_DIALOG_TITLE = "title";
    public static final String KONSOLE_DIALOG_TEXT = "text";
    public static final String KONSOLE_DIALOG_MAIN_BUTTON = "button";
    public static final String KONSOLE_DIALOG_LINK = "link";

    /**
     * Being static, it keeps the context and binding passed to init until clean or the next init
     * replaces it.
     */
    public static KonsoleDialogManager instance;
    public Context context;
    public ActivityMainBinding binding;

    public static void clean() {
        if (instance != null) {
            instance = null;
        }
    }

    public static KonsoleDialogManager getInstance() {
        return instance;
    }

    /**
     * Each call replaces any previous instance. Instance methods dereference binding without a
     * null check, so init must run before any of them.
     */
    public static void init(Context context, ActivityMainBinding binding) {
        instance = new KonsoleDialogManager();
        instance.context = context;
        instance.binding = binding;
    }

    /**
     * Shows a refresh button that reloads the page and hides the launch and share buttons. It then
     * clears the web view's cache and history before loading the privacy URL, so the page is
     * fetched fresh and back navigation cannot return to pages from an earlier session.
     */
    public final void showPrivacyPage() {
        binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
        binding.appBrowser.webAltRefresh.setSelected(true);
        binding.appBrowser.webAltRefresh.setOnClickListener(this::reloadAltWebview);
        binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
        binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
        binding.appBrowser.webAltShare.setVisibility(View.GONE);
        binding.appBrowser.webAltWebview.setWebViewClient(new InAppWebViewClient());
        // no page callback for its close, as openAppBrowser without one
        binding.appBrowser.webAltWebview.setTag("");
        binding.appBrowser.getRoot().setVisibility(View.VISIBLE);
        binding.appBrowser.webAltWebview.clearCache(true);
        binding.appBrowser.webAltWebview.clearHistory();
        binding.appBrowser.webAltWebview.loadUrl(context.getString(R.string.url_privacy));
    }

    private void reloadAltWebview(View v) {
        binding.appBrowser.webAltWebview.reload();
    }

    public void hideKonsoleDialog() {
        binding.konsoleDialog.getRoot().setVisibility(View.GONE);
    }

    /**
     * Makes the dialog visible and then fills in whatever the Bundle provides.
     */
    public void showKonsoleDialog(Bundle messageData, View.OnClickListener mainBtnListener, View.OnClickListener linkListener, View.OnClickListener closeBtnListener) {
        binding.konsoleDialog.getRoot().setVisibility(View.VISIBLE);

        // A key missing from messageData leaves the view's current text in place, so text from an
        // earlier call can remain.
        if (messageData.containsKey(KONSOLE_DIALOG_TITLE)) {
            binding.konsoleDialog.konsoleDialogTitle.setText(messageData.getString(KONSOLE_DIALOG_TITLE));
        }

        if (messageData.containsKey(KONSOLE_DIALOG_TEXT)) {
            binding.konsoleDialog.konsoleDialogText.setText(messageData.getString(KONSOLE_DIALOG_TEXT));
        }

        if (messageData.containsKey(KONSOLE_DIALOG_LINK)) {
            // ORing UNDERLINE_TEXT_FLAG into the existing flags adds the underline and keeps the
            // other paint flags, and repeated calls leave it set.
            binding.konsoleDialog.konsoleDialogLink.setPaintFlags(binding.konsoleDialog.konsoleDialogLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.konsoleDialog.konsoleDialogLink.setText(messageData.getString(KONSOLE_DIALOG_LINK));
        }

        if (messageData.containsKey(KONSOLE_DIALOG_MAIN_BUTTON)) {
            binding.konsoleDialog.konsoleDialogMainBtn.setText(messageData.getString(KONSOLE_DIALOG_MAIN_BUTTON));
        }

        // A null listener falls back to one that only hides the dialog root, so each of the three
        // controls still closes the dialog when the caller passes null.
        if (mainBtnListener != null) {
            binding.konsoleDialog.konsoleDialogMainBtn.setOnClickListener(mainBtnListener);
        } else {
            binding.konsoleDialog.konsoleDialogMainBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.konsoleDialog.getRoot().setVisibility(View.GONE);
                }
            });
        }

        if (linkListener != null) {
            binding.konsoleDialog.konsoleDialogLink.setOnClickListener(linkListener);
        } else {
            binding.konsoleDialog.konsoleDialogLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.konsoleDialog.getRoot().setVisibility(View.GONE);
                }
            });
        }

        if (closeBtnListener != null) {
            binding.konsoleDialog.konsoleDialogCloseBtn.setOnClickListener(closeBtnListener);
        } else {
            binding.konsoleDialog.konsoleDialogCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.konsoleDialog.getRoot().setVisibility(View.GONE);
                }
            });
        }
    }

    public void showTrackingDialogOnFirstStart() {
        // The flag is stored before the dialog is built, so it is already true even if the user
        // never taps a control.
        SettingsHelper.set(context, SETTINGS_KEY_TRACKING_DIALOG_SHOWN, true);
        Bundle messageData = new Bundle();
        messageData.putString(KONSOLE_DIALOG_TITLE, context.getString(R.string.konsole_dialog_tracking_title));
        messageData.putString(KONSOLE_DIALOG_TEXT, context.getString(R.string.konsole_dialog_tracking_text));
        messageData.putString(KONSOLE_DIALOG_LINK, context.getString(R.string.konsole_dialog_tracking_link));
        messageData.putString(KONSOLE_DIALOG_MAIN_BUTTON, context.getString(R.string.konsole_dialog_tracking_main_btn));

        // The main and close buttons only hide the dialog. The link opens the privacy page without
        // hiding the dialog, so the dialog stays visible while that page is shown.
        showKonsoleDialog(messageData,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKonsoleDialog();
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrivacyPage();
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKonsoleDialog();
                }
            });
    }

}
