/*
 * Runs system.* bridge commands against a fully started MainActivity and checks both the answer
 * and what the command leaves behind. That includes views shown or hidden, activities started,
 * dialogs, and the last URL loaded into the page, where javascript: callbacks show what the page
 * was told. One SyncServer runs for the whole class. Before each test, start launches the activity
 * through AppRun, waits for the first sync to be recorded in settings and marks the page as
 * loaded; stop tears the activity down afterwards. The helpers visible and page read view state
 * and onboarding page bindings, and NoStorage is a content provider that makes the image share
 * fail.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.fensalia.sorben.AppRun;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncServer;
import de.pelrivo.webapp.library.databinding.FragmentOnboardingPageBinding;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.TextDrawableAdvanced;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;
import de.pelrivo.webapp.library.web.appbrowser.AppBrowserJSInterface;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * system.* through the page's bridge (MainActivity.interceptRequest), the screens they open and
 * what reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemCommandsTest {

    /**
     * Shared by all tests: created before the first one and closed after the last.
     */
    private static SyncServer syncServer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startSyncServer() throws Exception {
        syncServer = new SyncServer();
    }

    @AfterClass
    public static void stopSyncServer() throws Exception {
        syncServer.close();
    }

    @Before
    public void start() throws Exception {
        controller = AppRun.startMainActivity();
        activity = controller.get();
        // Waits, with a limit of 20000, until the first_sync_status setting turns true. The test
        // fails if it never does.
        assertTrue(AppRun.idleUntil(() -> SettingsHelper.getBoolean(activity, "first_sync_status", false), 20000));
        // Marks the page as finished loading before any bridge command is sent.
        AppRun.pageFinished(activity);
    }

    @After
    public void stop() {
        // Null if start failed before the activity was launched.
        if (controller != null) {
            AppRun.stop(controller);
        }
    }

    private static boolean visible(View view) {
        // INVISIBLE and GONE both count as not visible.
        return view.getVisibility() == View.VISIBLE;
    }

    private FragmentOnboardingPageBinding page(int index) {
        // Asks the pager's adapter for the fragment at index and reaches its binding through
        // OnBoardingPage.
        Fragment fragment = (Fragment) activity.binding.onboarding.onboardingPager.getAdapter()
            .instantiateItem(activity.binding.onboarding.onboardingPager, index);
        return ((OnBoardingPage) fragment).binding;
    }

    @Test
    public void openNativeViewOnboardingShowsThePagesAndTheCloseButtonHidesThem() throws Exception {
        // The first start already shows the onboarding, so it is closed first; that way the
        // command can be seen reopening it.
        activity.binding.onboarding.articleGalleryCloseButton.performClick();
        assertFalse(visible(activity.binding.onboarding.getRoot()));

        JSONObject answer = AppRun.bridge(activity, "system.opennativeview", "{\"name\":\"onboarding\"}");
        assertTrue(answer.getBoolean("success"));
        assertTrue(visible(activity.binding.onboarding.getRoot()));
        // The onboarding has exactly two pages.
        assertEquals(2, activity.binding.onboarding.onboardingPager.getAdapter().getCount());

        FragmentOnboardingPageBinding first = page(0);
        // the page's chosen colour, not white
        assertEquals(activity.getColor(R.color.onboarding_background),
            ((ColorDrawable) first.onboardingBackgroundImage.getBackground()).getColor());
        // The first page shows button230 with a text drawable and hides button105. Clicking
        // button390 moves the pager to index 1.
        assertTrue(visible(first.onboardingButton230));
        assertTrue(first.onboardingButton230.getDrawable() instanceof TextDrawableAdvanced);
        assertFalse(visible(first.onboardingButton105));
        first.onboardingButton390.performClick();
        assertEquals(1, activity.binding.onboarding.onboardingPager.getCurrentItem());

        FragmentOnboardingPageBinding second = page(1);
        assertTrue(visible(second.onboardingButton240));
        // On the second page, button290 closes the whole onboarding.
        second.onboardingButton290.performClick();
        assertFalse(visible(activity.binding.onboarding.getRoot()));

        AppRun.bridge(activity, "system.opennativeview", "{\"name\":\"onboarding\"}");
        // The close text closes it just as the close button does.
        activity.binding.onboarding.articleGalleryCloseText.performClick();
        assertFalse(visible(activity.binding.onboarding.getRoot()));
    }

    @Test
    public void theFirstStartShowsTheOnboardingAndTheTrackingDialogOnceAndTheSecondStartDoesNot() throws Exception {
        // On the first start the onboarding and the tracking dialog both show, with the link and
        // main button texts taken from resources.
        assertTrue(visible(activity.binding.onboarding.getRoot()));
        assertTrue(visible(activity.binding.konsoleDialog.getRoot()));
        assertEquals(activity.getString(R.string.konsole_dialog_tracking_link),
            activity.binding.konsoleDialog.konsoleDialogLink.getText().toString());
        assertEquals(activity.getString(R.string.konsole_dialog_tracking_main_btn),
            activity.binding.konsoleDialog.konsoleDialogMainBtn.getText().toString());

        // the link opens the privacy page in the in-app browser, the main button closes the dialog
        activity.binding.konsoleDialog.konsoleDialogLink.performClick();
        assertTrue(visible(activity.binding.appBrowser.getRoot()));
        assertEquals(activity.getString(R.string.url_privacy),
            shadowOf(activity.binding.appBrowser.webAltWebview).getLastLoadedUrl());
        // its close calls nothing in the page
        String before = AppRun.lastLoaded(activity);
        activity.binding.appBrowser.webAltClose.performClick();
        AppRun.idle();
        assertFalse(visible(activity.binding.appBrowser.getRoot()));
        // The last loaded URL is unchanged, which shows that closing this browser sent no
        // javascript call.
        assertEquals(before, AppRun.lastLoaded(activity));
        activity.binding.konsoleDialog.konsoleDialogMainBtn.performClick();
        assertFalse(visible(activity.binding.konsoleDialog.getRoot()));
        // The activity is stopped and started again. The second start must show neither view, so
        // what the first start recorded outlives the activity.
        AppRun.stop(controller);

        controller = AppRun.startMainActivity();
        activity = controller.get();
        assertFalse(visible(activity.binding.onboarding.getRoot()));
        assertFalse(visible(activity.binding.konsoleDialog.getRoot()));
    }

    @Test
    public void openAppBrowserLoadsTheUrlAndItsCloseCallsThePagesCallback() throws Exception {
        JSONObject answer = AppRun.bridge(activity, "system.openappbrowser",
            "{\"url\":\"https://localhost/article.html\",\"callback\":\"onBrowserClosed\"}");
        assertTrue(answer.getBoolean("success"));
        assertTrue(visible(activity.binding.appBrowser.getRoot()));
        assertEquals("https://localhost/article.html",
            shadowOf(activity.binding.appBrowser.webAltWebview).getLastLoadedUrl());
        // No title was given, so the header shows the default title.
        assertEquals(activity.getString(R.string.default_app_browser_title),
            activity.binding.appBrowser.webAltHeaderText.getText().toString());

        activity.binding.appBrowser.webAltClose.performClick();
        AppRun.idle();
        assertFalse(visible(activity.binding.appBrowser.getRoot()));
        // Closing the browser calls the named callback with no argument.
        assertEquals("javascript:onBrowserClosed()", AppRun.lastLoaded(activity));

        // the opened page closes it through its KonsoleWebview interface, with a result
        AppRun.bridge(activity, "system.openappbrowser",
            "{\"url\":\"https://localhost/form.html\",\"callback\":\"onFormDone\"}");
        AppBrowserJSInterface pageInterface = (AppBrowserJSInterface)
            shadowOf(activity.binding.appBrowser.webAltWebview).getJavascriptInterface("KonsoleWebview");
        // The JSON passed to konsoleWebviewClose becomes the callback's argument unchanged:
        // {"sent":true} gives onFormDone({"sent":true}).
        pageInterface.konsoleWebviewClose("{\"sent\":true}");
        AppRun.idle();
        assertFalse(visible(activity.binding.appBrowser.getRoot()));
        assertEquals("javascript:onFormDone({\"sent\":true})", AppRun.lastLoaded(activity));
    }

    @Test
    public void appBrowserLinksOpenOnlyAWebFallbackAndALinkNoAppTakesOpensNothing() throws Exception {
        AppRun.bridge(activity, "system.openappbrowser", "{\"url\":\"https://localhost/article.html\"}");
        WebView browser = activity.binding.appBrowser.webAltWebview;
        WebViewClient client = shadowOf(browser).getWebViewClient();
        // an intent link whose app is missing: its fallback opens only if it is a web link, as one
        String missing = "intent://scan/#Intent;scheme=zxing;package=org.example.missing;S.browser_fallback_url=";
        // Here the fallback is a percent-encoded content: URL. The link is still consumed (true),
        // but no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(browser, AppRun.webRequest(missing + "content%3A%2F%2Forg.example.files%2Fsecret;end", "GET", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An https fallback is started as a browsable intent, and its address arrives decoded.
        assertTrue(client.shouldOverrideUrlLoading(browser, AppRun.webRequest(missing + "https%3A%2F%2Flocalhost%2Fscan;end", "GET", true)));
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://localhost/scan", fallback.getDataString());
        assertTrue(fallback.hasCategory(Intent.CATEGORY_BROWSABLE));

        // links opened outside the app: one that no app takes opens nothing
        AppRun.bridge(activity, "system.openappbrowser", "{\"url\":\"https://localhost/article.html\",\"openLinksExtern\":true}");
        // With checkActivities on, Robolectric throws when no activity resolves an intent. The
        // unknown-scheme link must still be consumed without that exception escaping.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, AppRun.webRequest("unknownscheme://x", "GET", true)));
    }

    @Test
    public void showDialogAnswersTheChosenButton() throws Exception {
        AppRun.bridge(activity, "system.showdialog",
            "{\"title\":\"Hinweis\",\"text\":\"Gespeichert\",\"btn\":\"OK\",\"callback\":\"onDialog\"}");
        // A single btn string becomes the positive button, and clicking it sends index 0 to the
        // callback as {"btn":0}.
        AlertDialog one = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(one.isShowing());
        assertEquals("OK", one.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        one.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("javascript:onDialog({\"btn\":0})", AppRun.lastLoaded(activity));

        AppRun.bridge(activity, "system.showdialog",
            "{\"title\":\"Frage\",\"text\":\"Wie weiter?\",\"btn\":[\"Ja\",\"Nein\",\"Später\"],\"callback\":\"onChoice\"}");
        // With three buttons, index 0 is positive, 1 is negative and 2 is neutral. The callback
        // gets the index of the button clicked.
        AlertDialog three = (AlertDialog) ShadowDialog.getLatestDialog();
        Button neutral = three.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Später", neutral.getText().toString());
        assertEquals("Nein", three.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        neutral.performClick();
        AppRun.idle();
        assertEquals("javascript:onChoice({\"btn\":2})", AppRun.lastLoaded(activity));
        // Clicking closes the dialog, so it is shown again to click a second button on the same
        // dialog.
        three.show();
        three.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertEquals("javascript:onChoice({\"btn\":1})", AppRun.lastLoaded(activity));
    }

    @Test
    public void shareSheetStartsTheChooserWithTextAndWithAnImage() throws Exception {
        AppRun.bridge(activity, "system.sharesheet",
            "{\"title\":\"Sendung\",\"url\":\"https://localhost/sendung\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        // Title and url are joined with a blank line into the plain-text extra.
        assertEquals("Sendung\n\nhttps://localhost/sendung", text.getStringExtra(Intent.EXTRA_TEXT));

        // Granted here so that the image shares below run with read storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppRun.bridge(activity, "system.sharesheet",
            "{\"image\":\"file:///img/logo.png\",\"text\":\"Unser Logo\"}");
        chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent image = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Unser Logo", image.getStringExtra(Intent.EXTRA_TEXT));

        // an image that is not in the store: no share sheet
        AppRun.bridge(activity, "system.sharesheet", "{\"image\":\"file:///img/missing.png\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a media store that can't save the image: no share sheet either
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new NoStorage());
        AppRun.bridge(activity, "system.sharesheet", "{\"image\":\"file:///img/logo.png\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Takes a row, but has no file to write it to (its openFile throws). */
    public static class NoStorage extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        /**
         * Every insert answers the given uri with id 1 appended, so the row appears to be saved.
         */
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        public int delete(Uri uri, String selection, String[] args) { return 1; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void getInitAnswersTheAppAndPushConfigurationAndSendsNoAdvertisingIdWhereNoneCanBeHad() throws Exception {
        JSONObject init = AppRun.bridge(activity, "system.getinit", "{}");
        assertEquals("android", init.getString("os"));
        assertEquals("de.fensalia.serbski", init.getString("appBundleId"));
        assertEquals("2", init.getString("appVer"));
        // pushKey, devKey and userCode need only be present, whatever their values.
        assertTrue(init.has("pushKey"));
        assertTrue(init.has("devKey"));
        assertTrue(init.has("userCode"));
        // a command name with a capital I, on a device with a Turkish locale
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("android", AppRun.bridge(activity, "system.getInit", "{}").getString("os"));
        } finally {
            Locale.setDefault(locale);
        }

        // a second later the app asks for the advertising id: no Play services here, so the
        // page gets none
        AppRun.idleUntil(() -> false, 2000);
        Thread.sleep(200);
        AppRun.idle();
        assertFalse(AppRun.lastLoaded(activity).contains("sendAdvertisingIdOnAppStart"));
    }

    @Test
    public void getNetworkStatusFollowsTheConnection() throws Exception {
        AppRun.connect(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi answers wifi, mobile answers cellular, and no active network answers none.
        assertEquals("wifi", AppRun.bridge(activity, "system.getnetworkstatus", "{}").getString("status"));
        AppRun.connect(ConnectivityManager.TYPE_MOBILE);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals("cellular", AppRun.bridge(activity, "system.getnetworkstatus", "{}").getString("status"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", AppRun.bridge(activity, "system.getnetworkstatus", "{}").getString("status"));
    }

    @Test
    public void createJwtAnswersATokenThatVerifiesWithTheKey() throws Exception {
        // The payload parameter is itself a JSON string, escaped inside the outer JSON.
        JSONObject answer = AppRun.bridge(activity, "system.createjwt",
            "{\"payload\":\"{\\\"sub\\\":\\\"listener-7\\\",\\\"station\\\":\\\"serbski\\\"}\"}");
        // The answered token must verify as HMAC-signed with the UTF-8 bytes of the jwt_key
        // string, and must carry the payload's claims.
        Claims claims = Jwts.parserBuilder()
            .setSigningKey(Keys.hmacShaKeyFor(activity.getString(R.string.jwt_key).getBytes(StandardCharsets.UTF_8)))
            .build().parseClaimsJws(answer.getString("payload")).getBody();
        assertEquals("listener-7", claims.getSubject());
        assertEquals("serbski", claims.get("station"));
    }

    @Test
    public void missingOrWrongParametersAreAnsweredAndOpenNothing() throws Exception {
        // A missing name gives 400, and a number as name gives WRONG PARAMETER TYPE.
        assertEquals("400", AppRun.bridge(activity, "system.opennativeview", "{}").getString("error"));
        assertEquals("WRONG PARAMETER TYPE",
            AppRun.bridge(activity, "system.opennativeview", "{\"name\":5}").getString("msg"));
        // A title without a url still counts as a missing parameter.
        assertEquals("400", AppRun.bridge(activity, "system.openappbrowser", "{\"title\":\"x\"}").getString("error"));
        assertEquals("400", AppRun.bridge(activity, "system.showdialog", "{}").getString("error"));
        assertEquals("400", AppRun.bridge(activity, "system.sharesheet", "{}").getString("error"));
        assertEquals("400", AppRun.bridge(activity, "system.createjwt", "{}").getString("error"));
        assertEquals("404", AppRun.bridge(activity, "system.unknown", "{}").getString("error"));
        // None of the refused commands may open the browser or start an activity.
        assertFalse(visible(activity.binding.appBrowser.getRoot()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // an unknown native view opens nothing
        activity.binding.onboarding.articleGalleryCloseButton.performClick();
        // An unknown view name still answers success, but nothing is shown.
        assertTrue(AppRun.bridge(activity, "system.opennativeview", "{\"name\":\"settings\"}").getBoolean("success"));
        assertFalse(visible(activity.binding.onboarding.getRoot()));

        // a dialog without callback closes without telling the page
        AppRun.bridge(activity, "system.alert", "{\"text\":\"Nur zur Info\"}");
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // The button closes the dialog, and the page's last loaded URL carries no btn answer.
        assertFalse(info.isShowing());
        assertFalse(AppRun.lastLoaded(activity).contains("btn"));
    }
}
