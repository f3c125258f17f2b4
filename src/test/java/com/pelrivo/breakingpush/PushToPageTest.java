package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.pelrivo.breakingpush.server.PushServer;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.activity.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push under the real Application and MainActivity: the start subscribes "DEF" once the provider
 * hands the push key, getinit and the push commands answer through the bridge, and pushes and
 * configuration changes reach the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushToPageTest {
    private static PushServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new PushServer("http://localhost:0/").start();
        System.setProperty(BreakingPush.SERVER_URL_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(BreakingPush.SERVER_URL_PROPERTY);
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** MainActivity binds the player service on start; push needs neither the player nor cast here */
    private static MainActivity startMainActivity(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        de.pelrivo.chromecast.KonsoleCast.castFeatureEnabled = false;
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ExoPlayerService.class));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static List<String> topicsOf(String pk) {
        return server.received("subscribe").stream().filter(b -> pk.equals(b.optString("pk")))
                .map(b -> b.optString("topic")).collect(Collectors.toList());
    }

    private static JSONObject bridge(MainActivity activity, String command, String body) throws Exception {
        WebResourceResponse response = activity.interceptRequest("file:///android_asset/AppBridge/" + command, body);
        return new JSONObject(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** the page has loaded: what AjaxWebViewClient does then */
    private static WebView pageLoaded(MainActivity activity) {
        WebView web = activity.binding.localWebview;
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    @Test
    public void startSubscribesDefWithThePushKeyAndGetinitAndPushCommandsAnswerThroughTheBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pk = server.handPushKey(app);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> topicsOf(pk).contains("DEF") && BreakingPush.getInstance().getConfiguration("uc") != null);
        MainActivity activity = startMainActivity(null);

        JSONObject init = bridge(activity, "system.getinit", "{}");
        assertEquals(pk, init.getString("pushKey"));
        assertEquals(BreakingPush.getInstance().getConfiguration("dk"), init.getString("devKey"));
        assertEquals(BreakingPush.getInstance().getConfiguration("uc"), init.getString("userCode"));

        assertEquals(true, bridge(activity, "push.subscribe", "{\"topic\":\"sport\"}").getBoolean("success"));
        await(() -> topicsOf(pk).contains("sport"));
        assertEquals(pk, bridge(activity, "push.getConfiguration", "{\"key\":\"pk\"}").getString("pk"));
        assertEquals("400", bridge(activity, "push.subscribe", "{}").getString("error"));
    }

    @Test
    public void aPushAndAPushKeyChangeReachThePageAndOpeningThePushHandsThePageItsPayload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = startMainActivity(null);
        WebView web = pageLoaded(activity);

        Map<String, String> push = new HashMap<>();
        push.put("typ", "image");
        push.put("title", "Nowy wusyłanje");
        push.put("payload", "{\"article\":\"42\"}");
        server.deliver(app, push);
        shadowOf(Looper.getMainLooper()).idle();
        String call = shadowOf(web).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:AppEventBridge.pushNotification("));
        JSONObject args = new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
        assertEquals("{\"article\":\"42\"}", args.getString("payload"));
        assertEquals(false, args.getBoolean("opened"));

        String pk = server.handPushKey(app);
        shadowOf(Looper.getMainLooper()).idle();
        call = shadowOf(web).getLastLoadedUrl();
        assertEquals("javascript:AppEventBridge.onConfigChanged({\"pk\":\"" + pk + "\"})", call);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        Intent open = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        MainActivity opened = startMainActivity(open);
        call = shadowOf(pageLoaded(opened)).getLastLoadedUrl();
        args = new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
        assertTrue(call, call.startsWith("javascript:AppEventBridge.pushNotification("));
        assertEquals("{\"article\":\"42\"}", args.getString("payload"));
        assertEquals(true, args.getBoolean("opened"));
    }
}
