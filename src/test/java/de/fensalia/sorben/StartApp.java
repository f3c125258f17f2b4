/*
 * Runs the app's start the way a person would watch it, rather than asserting anything: it starts
 * a SyncServer, or with -Dsync=down points the app at a port where nothing listens. It then runs
 * MainActivity through two starts in the same Application and prints, for each start, whether the
 * sync screen showed, whether the first sync finished, and what the web view loaded. The one
 * idleUntil wait per run ends early once the first sync is done and the sync screen is gone.
 */
package de.fensalia.sorben;

import android.view.View;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncServer;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command (not one of the tests): starts the sync server stand-in, then the
 * real Application and MainActivity under Robolectric twice (first start, second start), and
 * prints what the app did. With -Dsync=down the app is pointed at a port where no server runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean down = "down".equals(System.getProperty("sync"));
        SyncServer server = null;
        if (down) {
            // Port 0 asks for any free loopback port, and the try block closes the socket straight
            // away, so the URL names a port that nothing listens on any more.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("sync_server_url", "http://localhost:" + socket.getLocalPort() + "/");
            }
        } else {
            server = new SyncServer();
        }
        System.out.println("START sync server: " + (down ? "down" : "running") + " at " + System.getProperty("sync_server_url"));
        try {
            // Called once, before both runs, so the second run starts in the same Application as
            // the first and sees whatever the first run stored.
            AppRun.newProcess();
            for (int run = 1; run <= 2; run++) {
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
                MainActivity activity = controller.get();
                // Read after create() but before start and resume, so this is the screen as the
                // activity is first built, before any sync could have run.
                boolean syncScreen = activity.binding.syncScreen.getVisibility() == View.VISIBLE;
                controller.start().postCreate(null).resume().visible();
                // Waits until the first sync is recorded and the sync screen is hidden; the result
                // is ignored, so when the server is down the wait simply runs out after 5 s and
                // the printed lines show the state at that point.
                AppRun.idleUntil(() -> SettingsHelper.getBoolean(activity, "first_sync_status", false)
                    && activity.binding.syncScreen.getVisibility() != View.VISIBLE, down ? 5000 : 20000);
                System.out.println("START run " + run + ": sync screen shown at start: " + syncScreen);
                System.out.println("START run " + run + ": first sync done: " + SettingsHelper.getBoolean(activity, "first_sync_status", false));
                System.out.println("START run " + run + ": sync screen now: " + (activity.binding.syncScreen.getVisibility() == View.VISIBLE)
                    + ", no-internet icon: " + (activity.binding.noInternetIcon.getVisibility() == View.VISIBLE));
                System.out.println("START run " + run + ": local_webview loaded: " + AppRun.lastLoaded(activity)
                    + " (visible: " + (activity.binding.localWebview.getVisibility() == View.VISIBLE) + ")");
                System.out.println("START run " + run + ": onboarding shown: " + (activity.binding.onboarding.getRoot().getVisibility() == View.VISIBLE)
                    + ", tracking dialog shown: " + (activity.binding.konsoleDialog.getRoot().getVisibility() == View.VISIBLE));
                // Pauses, stops and destroys the activity before the next run builds a new one.
                AppRun.stop(controller);
            }
        } finally {
            // server stays null in the down case, where only a URL was set and there is no server
            // to close.
            if (server != null) {
                server.close();
            }
            // Clears the property named by SyncServer.PROPERTY in every case, after any server is
            // closed, so later runs in the same JVM do not pick up this run's address.
            System.clearProperty(SyncServer.PROPERTY);
        }
    }
}
