package de.fensalia.sorben;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.activity.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the app as its host would: the real Application and MainActivity under Robolectric, the
 * player service bound as Android would bind it, and the page's requests to the bridge.
 */
public final class AppRun {

    private AppRun() {
    }

    public static void bindPlayerService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ExoPlayerService service = Robolectric.buildService(ExoPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, ExoPlayerService.class), service.onBind(null));
    }

    /** The device is online through a network of this type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE). */
    public static void connect(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Lets MainActivity bind the player service, as Android would, in a fresh process: Robolectric
     * gives each test a new Application and framework, but androidx's media router keeps its
     * process-wide router (over the previous test's framework) in a static field.
     */
    public static void newProcess() {
        try {
            java.lang.reflect.Field router = androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal");
            router.setAccessible(true);
            router.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        bindPlayerService();
    }

    /** Creates, starts and resumes MainActivity, in a new process. */
    public static ActivityController<MainActivity> startMainActivity() {
        newProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** The page has loaded: the web view client lets calls into the page through. */
    public static void pageFinished(MainActivity activity) {
        WebView webView = activity.binding.localWebview;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        idle();
    }

    /** A request of the page to file:///AppBridge/command.sub with a JSON body; its JSON answer. */
    public static JSONObject bridge(MainActivity activity, String command, String params) throws Exception {
        WebResourceResponse response = activity.interceptRequest("file:///AppBridge/" + command, params);
        String json = IOUtils.toString(response.getData(), StandardCharsets.UTF_8);
        idle();
        return new JSONObject(json);
    }

    /** A request of a web view for this URL; a link the user follows is for the main frame, with a gesture. */
    public static WebResourceRequest webRequest(String url, String method, boolean followedLink) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return followedLink; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return followedLink; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The last URL or script the page's web view was given. */
    public static String lastLoaded(MainActivity activity) {
        return shadowOf(activity.binding.localWebview).getLastLoadedUrl();
    }
}
