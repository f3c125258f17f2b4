package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;


import de.fensalia.sorben.AppRun;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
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
        AppRun.bindPlayerService();
        // downloads need no cast
        de.pelrivo.chromecast.KonsoleCast.castFeatureEnabled = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public Map<String, Object> call(String command, String json) throws Exception {
        WebResourceResponse response = activity.interceptRequest("file:///android_asset/www/AppBridge/" + command, json);
        Map<String, Object> answer = JSONUtils.JSONToMap(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Waits up to 60 s (a busy machine) for the condition, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Assert.assertTrue(condition.getAsBoolean());
    }
}
