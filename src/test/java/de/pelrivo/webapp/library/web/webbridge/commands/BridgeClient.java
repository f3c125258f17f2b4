package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * For tests: starts MainActivity (the player service it binds is the real one: Robolectric hands
 * bindService a null binder unless told) and sends the page's bridge requests through
 * MainActivity.interceptRequest.
 */
public class BridgeClient {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public BridgeClient() {
        Application app = RuntimeEnvironment.getApplication();
        ExoPlayerService service = Robolectric.buildService(ExoPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class),
                service.onBind(new Intent(app, ExoPlayerService.class)));
        de.pelrivo.chromecast.KonsoleCast.castFeatureEnabled = false; // TMPCAST
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public Map<String, Object> call(String command, String json) throws Exception {
        WebResourceResponse response = activity.interceptRequest("file:///android_asset/www/AppBridge/" + command, json);
        Map<String, Object> answer = JSONUtils.JSONToMap(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Waits up to 15 s for the condition, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Assert.assertTrue(condition.getAsBoolean());
    }
}
