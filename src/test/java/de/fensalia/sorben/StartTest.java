/*
 * Drives MainActivity through the real Application against a SyncServer that is started once for
 * the whole class. The first test runs a full first sync, checks that the synced store serves
 * index.html, and then checks that a second start loads the page without showing the sync screen.
 * The other two tests start the activity with the sync address on a dead port, or with no active
 * network, and check that the sync screen stays up and nothing gets loaded. The dead-port test
 * must put the class server's URL back afterwards.
 */
package de.fensalia.sorben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebResourceResponse;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncServer;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start through the real Application and MainActivity, with the sync server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Shared by every test in the class; it is created before the first test and closed after the
     * last.
     */
    private static SyncServer syncServer;

    @BeforeClass
    public static void startSyncServer() throws Exception {
        syncServer = new SyncServer();
    }

    @AfterClass
    public static void stopSyncServer() throws Exception {
        syncServer.close();
    }

    private static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstStartSyncsThenLoadsTheMainUrlAndTheSecondStartLoadsItStraightAway() throws Exception {
        // Application is resolved from this test's own package, so this checks that Robolectric
        // built the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        AppRun.newProcess();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = first.get();
        // Before start() runs, a fresh process with no first sync yet shows both the sync screen
        // and its progress indicator.
        assertTrue(visible(activity.binding.syncScreen));
        assertTrue(visible(activity.binding.syncProgress));

        first.start().postCreate(null).resume().visible();
        // The first sync can take up to 20 s of real time; the flag is set once it has finished.
        assertTrue(AppRun.idleUntil(() -> SettingsHelper.getBoolean(activity, "first_sync_status", false), 20000));
        // One more pass runs any UI work that was posted after the flag was set, so the screen
        // checks below see the finished state.
        AppRun.idle();
        assertFalse(visible(activity.binding.syncScreen));
        assertTrue(visible(activity.binding.localWebview));
        assertEquals("file:///index.html", AppRun.lastLoaded(activity));
        // the page comes from the synced store
        WebResourceResponse page = activity.interceptRequest("file:///index.html", null);
        assertEquals("text/html", page.getMimeType());
        assertTrue(IOUtils.toString(page.getData(), StandardCharsets.UTF_8).contains("<html"));
        AppRun.stop(first);

        // A second activity built without newProcess sees the first sync as already done, so its
        // sync screen is hidden right at create().
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        assertFalse(visible(second.get().binding.syncScreen));
        second.start().postCreate(null).resume().visible();
        AppRun.idle();
        assertEquals("file:///index.html", AppRun.lastLoaded(second.get()));
        assertFalse(visible(second.get().binding.syncScreen));
        AppRun.stop(second);
    }

    @Test
    public void withTheSyncServerDownTheSyncScreenStays() throws Exception {
        // The free port is released when the socket closes, so the app's sync requests go to a
        // port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("sync_server_url", "http://localhost:" + socket.getLocalPort() + "/");
        }
        ActivityController<MainActivity> controller = AppRun.startMainActivity();
        MainActivity activity = controller.get();
        // The condition never holds, so this is a plain wait that idles the looper for about 2 s
        // of wall time.
        AppRun.idleUntil(() -> false, 2000);
        assertTrue(visible(activity.binding.syncScreen));
        assertFalse(SettingsHelper.getBoolean(activity, "first_sync_status", false));
        assertNull(AppRun.lastLoaded(activity));
        AppRun.stop(controller);
        // Points the sync address back at the class's server so the tests after this one can reach
        // it.
        System.setProperty(SyncServer.PROPERTY, syncServer.url);
    }

    @Test
    public void withoutNetworkTheNoInternetIconShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the app starts offline; it shows the no-internet icon
        // instead of sync progress and loads nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = AppRun.startMainActivity();
        MainActivity activity = controller.get();
        assertTrue(visible(activity.binding.syncScreen));
        assertTrue(visible(activity.binding.noInternetIcon));
        assertFalse(visible(activity.binding.syncProgress));
        assertNull(AppRun.lastLoaded(activity));
        AppRun.stop(controller);
    }
}
