/*
 * Checks MainActivity's casting: two devices, Kitchen and Living room, are published on the
 * network, and the shadow Page records every URL or script handed to the web view. Each test
 * begins from @Before, which resets the process-wide router and player, binds the player service
 * and starts the activity. Tests then select routes through MediaRouter, send player commands as
 * Messages to activity.playerHandler, and advance the looper's virtual clock. They check what the
 * page was told by parsing the latest AppEventBridge call, and what a device was told by reading
 * its received requests. All of this runs on the main looper through run(), so assertions come
 * only after the time has been advanced.
 */
package de.pelrivo.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import androidx.mediarouter.media.MediaRouter;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.chromecast.standin.CastReceiverStandIn;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.player.MediaTestServer;
import de.pelrivo.webapp.library.player.PacedAudioTrack;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.web.webview.AjaxWebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Chromecast as the app joins it: MainActivity (real Application) with two stand-in devices on
 * the network; what the page gets is what MainActivity loads into its web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CastTest.Page.class)
public class CastTest {

    /** Records every script MainActivity hands to the page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // The superclass call comes first so the normal ShadowWebView record of the last
            // loaded URL is kept as well.
            super.loadUrl(url);
            calls.add(url);
        }
    }

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CastReceiverStandIn kitchen;
    private CastReceiverStandIn livingRoom;

    @Before
    public void startAppWithTwoDevices() throws Exception {
        // androidx MediaRouter keeps its global router across tests, over the framework router of
        // an earlier test: each test starts with a new one
        java.lang.reflect.Field global = MediaRouter.class.getDeclaredField("sGlobal");
        // Setting sGlobal to null makes the next MediaRouter.getInstance build a router over this
        // test's framework.
        global.setAccessible(true);
        global.set(null, null);
        // the player is one per process: each test starts with a new one
        Player.instance = null;
        app = RuntimeEnvironment.getApplication();
        Page.calls.clear();
        kitchen = new CastReceiverStandIn("dev-a", "Kitchen", 600_000);
        livingRoom = new CastReceiverStandIn("dev-b", "Living room", 600_000);
        // After this, MediaRouter lists routes named Kitchen and Living room, and select and the
        // deep-link test look them up by those names.
        CastReceiverStandIn.publish(app, kitchen, livingRoom);
        // the player service, bound as the system would bind it
        ExoPlayerService service = Robolectric.buildService(ExoPlayerService.class).create().get();
        // Every bindService for ExoPlayerService from here on receives this service's binder, as
        // the system would hand it over.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class),
                service.onBind(new Intent(app, ExoPlayerService.class)));
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Calling onPageFinished on the activity's own client, with the app's page URL, lets calls
        // into the page through; run(1500) then gives route discovery time to reach the page.
        WebView webView = activity.binding.localWebview;
        ((AjaxWebViewClient) shadowOf(webView).getWebViewClient())
                .onPageFinished(webView, "file:///cloudant_store/RadioPrototype/index.html");
        run(1500);
    }

    private static void run(long ms) {
        // idleFor moves the main looper's virtual clock forward and runs everything that falls
        // due, so run(10_000) stands for ten seconds of playback with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void select(String name) {
        // Selects every route with this name; names are unique here, so exactly one device
        // connects.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (route.getName().equals(name)) route.select();
        }
        run(100);
    }

    /** The argument of the page's last call of this function, or null. */
    private static String lastCall(String function) {
        // Searches from the newest call back. For the call
        // javascript:AppEventBridge.castDeviceConnected({...}) this returns {...}, dropping the
        // prefix and the closing parenthesis.
        String prefix = "javascript:AppEventBridge." + function + "(";
        for (int i = Page.calls.size() - 1; i >= 0; i--) {
            String c = Page.calls.get(i);
            if (c.startsWith(prefix)) return c.substring(prefix.length(), c.length() - 1);
        }
        return null;
    }

    /**
     * pos is in milliseconds: 30_000 reaches the device as a LOAD whose currentTime is 30.0
     * seconds.
     */
    private void play(String url, long pos) {
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("metaTitle", "News");
        b.putString("metaArtist", "Radio Serbski");
        b.putLong("pos", pos);
        sendPlayer(1, b);
    }

    private void sendPlayer(int what, Bundle data) {
        // The message targets the activity's playerHandler, the same entry point the page's player
        // commands use; run(100) then lets it be handled.
        Message m = Message.obtain(activity.playerHandler, what);
        if (data != null) m.setData(data);
        activity.playerHandler.sendMessage(m);
        run(100);
    }

    /** The device's last request of this type (LOAD, PAUSE, ...), or null. */
    private static JSONObject lastRequest(CastReceiverStandIn device, String type) throws Exception {
        // Each received entry is a JSON request string; the loop returns the newest one whose type
        // matches.
        for (int i = device.received.size() - 1; i >= 0; i--) {
            JSONObject r = new JSONObject(device.received.get(i));
            if (r.getString("type").equals(type)) return r;
        }
        return null;
    }

    @Test
    public void thePageGetsBothDevicesDiscoveryFinds() throws Exception {
        // The page gets a single JSON array listing both devices, each with a deviceId and a name.
        JSONArray devices = new JSONArray(lastCall("castDevicesAvailable"));
        assertEquals(2, devices.length());
        List<String> found = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            found.add(devices.getJSONObject(i).getString("deviceId") + "/" + devices.getJSONObject(i).getString("name"));
        }
        assertTrue(found.contains("dev-a/Kitchen"));
        assertTrue(found.contains("dev-b/Living room"));
    }

    @Test
    public void aConnectedDevicePlaysAndIsControlledFromThePage() throws Exception {
        select("Kitchen");
        JSONObject connected = new JSONObject(lastCall("castDeviceConnected"));
        assertEquals("dev-a", connected.getString("deviceId"));
        assertEquals("Kitchen", connected.getString("name"));

        // play: the stream goes to the device, at its position, title as title
        play("http://localhost/live.mp3", 30_000);
        JSONObject load = lastRequest(kitchen, "LOAD");
        assertEquals(30.0, load.getDouble("currentTime"), 0.001);
        JSONObject meta = load.getJSONObject("media").getJSONObject("metadata");
        assertEquals("News", meta.getString("title"));
        assertEquals("Radio Serbski", meta.getString("subtitle"));
        JSONObject state = new JSONObject(lastCall("playerChangedState"));
        assertEquals("PLAYING", state.getString("state"));
        assertEquals(30.0, state.getDouble("position"), 0.001);
        assertEquals(600.0, state.getDouble("length"), 0.001);
        assertTrue(livingRoom.received.isEmpty());

        // progress every 10 s while it plays
        run(10_000);
        JSONObject progress = new JSONObject(lastCall("playerPosition"));
        assertEquals(40.0, progress.getDouble("position"), 0.001);

        // pause, seek, resume act on the device; the page gets state and position
        sendPlayer(3, null);
        assertEquals("PAUSED", kitchen.playerState);
        assertEquals("PAUSED", new JSONObject(lastCall("playerChangedState")).getString("state"));
        Bundle seek = new Bundle();
        seek.putInt("toTime", 100);
        // toTime is in seconds here: 100 puts the device at 100_000 ms, and the page is told 100.0
        // while playback stays paused.
        sendPlayer(5, seek);
        assertEquals(100_000, kitchen.position());
        state = new JSONObject(lastCall("playerChangedState"));
        assertEquals("PAUSED", state.getString("state"));
        assertEquals(100.0, state.getDouble("position"), 0.001);
        sendPlayer(4, null);
        assertEquals("PLAYING", kitchen.playerState);
        assertEquals("PLAYING", new JSONObject(lastCall("playerChangedState")).getString("state"));
        // Even after resuming, the phone's own player stays idle, because playback is on the
        // device.
        assertFalse(Player.getInstance().isPlaying());
    }

    @Test
    public void disconnectingHandsPlaybackBackAtTheDevicePosition() throws Exception {
        select("Kitchen");
        play("http://localhost/podcast.mp3", 0);
        run(20_000);
        long devicePosition = kitchen.position();
        // Twenty seconds of virtual time starting from 0 puts the device at 20_000 ms or more.
        assertTrue(devicePosition >= 20_000);

        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        run(100);
        assertEquals("dev-a", new JSONObject(lastCall("castDeviceDisconnected")).getString("deviceId"));
        assertNotNull(lastRequest(kitchen, "STOP"));
        // the phone takes over where the device was (less half a second), without starting at once
        Bundle local = Player.getInstance().getCurrentBundleData();
        assertEquals("http://localhost/podcast.mp3", local.getString("url"));
        // The phone takes over half a second behind the device, within 50 ms: a device at 20_000
        // ms gives a pos of about 19_500.
        assertEquals(devicePosition - 500, local.getLong("pos"), 50);
        // Passing true as the default means a bundle with no startNow key would fail this check;
        // the key has to be present and false.
        assertFalse(local.getBoolean("startNow", true));
        assertFalse(KonsoleCast.getInstance().isConnected());
    }

    @Test
    public void aCastDeepLinkConnectsToTheDeviceItNames() throws Exception {
        String routeId = null;
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (route.getName().equals("Living room")) routeId = route.getId();
        }
        assertNotNull(routeId);
        // The route id travels as an intent extra; the pause, newIntent, resume order matches how
        // Android delivers onNewIntent to a paused activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("serbskicast://open/cast/session"));
        link.putExtra("CAST_INTENT_TO_CAST_ROUTE_ID_KEY", routeId);
        controller.pause();
        controller.newIntent(link);
        controller.resume();
        run(100);
        assertEquals("dev-b", new JSONObject(lastCall("castDeviceConnected")).getString("deviceId"));
        assertTrue(KonsoleCast.getInstance().isConnected());
    }

    @Test
    public void relativeSeeksStopAtTheEndOfTheStream() throws Exception {
        select("Kitchen");
        // Starting at 590_000 ms, a relative seek of +60 s would land at 650 s, but the SEEK sent
        // is 600 s, the end of the stream; -30 s from there gives 570_000 ms.
        play("http://localhost/podcast.mp3", 590_000);
        sendPlayer(3, null);
        Bundle seek = new Bundle();
        seek.putInt("relative", 60);
        sendPlayer(5, seek);
        assertEquals(600.0, lastRequest(kitchen, "SEEK").getDouble("currentTime"), 0.001);
        // The same Bundle is reused, and putInt replaces the previous relative value.
        seek.putInt("relative", -30);
        sendPlayer(5, seek);
        assertEquals(570_000, kitchen.position());
    }

    @Test
    public void onlyPlaybackOnTheDeviceIsHandedBack() throws Exception {
        // connected and disconnected with nothing cast: the phone is not told to play
        select("Living room");
        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        run(100);
        // Selecting a device and disconnecting with nothing cast leaves the phone's player without
        // any stream data.
        assertEquals(null, Player.getInstance().getCurrentBundleData());

        // handed back once; a later session that plays nothing hands nothing back again
        select("Kitchen");
        play("http://localhost/podcast.mp3", 0);
        run(5_000);
        long devicePosition = kitchen.position();
        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        run(100);
        Bundle handedBack = Player.getInstance().getCurrentBundleData();
        // the phone's estimate of the device's position may trail it by a few ms
        assertEquals(devicePosition - 500, handedBack.getLong("pos"), 50);
        select("Living room");
        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        run(100);
        // Compared by identity: the second session played nothing, so no new bundle replaced the
        // one handed back earlier.
        assertTrue(handedBack == Player.getInstance().getCurrentBundleData());
        // The device's received list is printed in the failure message, so an unexpected LOAD can
        // be seen.
        assertTrue(livingRoom.received.toString(), lastRequest(livingRoom, "LOAD") == null);
    }

    @Test
    public void withTheFeatureOffPlaybackStaysOnThePhone() throws Exception {
        // The activity from @Before is destroyed so that a new one can start with the feature off.
        controller.pause().stop().destroy();
        // The switch is static, so the finally block turns it back on; otherwise later tests would
        // run without casting.
        KonsoleCast.enableCastFeature(false);
        try {
            Page.calls.clear();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            run(1500);
            select("Kitchen");
            play("http://localhost/podcast.mp3", 0);
            assertEquals(null, lastCall("castDeviceConnected"));
            assertEquals(null, lastRequest(kitchen, "LOAD"));
            // With casting off, selecting a route sends nothing, and the stream is played by the
            // phone's own player.
            assertEquals("http://localhost/podcast.mp3", Player.getInstance().getCurrentStreamURL());
        } finally {
            KonsoleCast.enableCastFeature(true);
        }
    }

    @Test
    public void aHandedBackStreamIsNotHandedBackAgainWhenTheAppResumes() throws Exception {
        select("Kitchen");
        play("http://localhost/podcast.mp3", 0);
        run(20_000);
        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        run(100);
        Bundle handedBack = Player.getInstance().getCurrentBundleData();
        // the app goes to the background and comes back: the route refresh finds no session
        controller.pause();
        controller.resume();
        run(1500);
        // A route refresh on resume finds no session, so the bundle handed back earlier is still
        // the exact same object.
        assertTrue(handedBack == Player.getInstance().getCurrentBundleData());
    }

    @Test
    @Config(shadows = PacedAudioTrack.class)
    public void connectingWhileThePhonePlaysHandsTheStreamOverAtItsPosition() throws Exception {
        MediaTestServer server = new MediaTestServer();
        try {
            String url = server.url("/episode/30/a.wav");
            play(url, 0);
            // At most 300 passes, each advancing the looper 50 ms and sleeping 10 ms of real time,
            // until the phone has played at least 3000 ms.
            for (int i = 0; i < 300 && Player.getInstance().getCurrentPosition() < 3000; i++) {
                run(50);
                Thread.sleep(10);
            }
            long localPosition = Player.getInstance().getCurrentPosition();
            assertTrue(Player.getInstance().isPlaying() && localPosition >= 3000);

            select("Kitchen");
            assertEquals("dev-a", new JSONObject(lastCall("castDeviceConnected")).getString("deviceId"));
            JSONObject load = lastRequest(kitchen, "LOAD");
            assertEquals(url, load.getJSONObject("media").getString("contentId"));
            // The device is loaded at the phone's position within one second: a local 3200 ms
            // gives a currentTime near 3.2.
            assertEquals(localPosition / 1000.0, load.getDouble("currentTime"), 1.0);
            assertFalse(Player.getInstance().isPlaying());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the media server running.
            server.stop();
        }
    }
}
