/*
 * Runs MainActivity's first sync against a SyncServer, then checks that the synced store answers
 * the page's file, image and bridge requests, and that the stopped activity leaves later syncs to
 * a scheduled alarm. A second test starts offline, opens the camera through the bridge, and then
 * brings the device online. It checks that the sync which follows finishes without showing the web
 * view again. Both tests close their server through try-with-resources.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;


import de.fensalia.sorben.AppRun;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncServer;
import de.pelrivo.webapp.library.sync.SyncReceiver;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's first sync as MainActivity runs it (sync server stand-in started here), then the
 * page's files, images and localdata commands through MainActivity.interceptRequest; once the
 * activity is stopped, the sync alarm starts the background sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySyncTest {

    @Test
    public void firstSyncServesThePageAndStoppedActivityLeavesSyncToTheAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Reports an active Wi-Fi network and binds the player service; this test calls these two
        // directly instead of AppRun.newProcess.
        AppRun.connect(ConnectivityManager.TYPE_WIFI);
        AppRun.bindPlayerService();
        try (SyncServer server = new SyncServer()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            long end = System.currentTimeMillis() + 60_000;
            // Polls for up to 60 s of real time, sleeping 20 ms between looper passes, until no
            // sync is running and the store holds the document "|index.html"; the assertions below
            // show whether it got there.
            while ((activity.syncInProgress || DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId("|index.html") == null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            WebResourceResponse page = activity.interceptRequest("file:///index.html", null);
            assertEquals("text/html", page.getMimeType());
            assertTrue(IOUtils.toString(page.getData(), "UTF-8").contains("<h1>Serbski</h1>"));
            WebResourceResponse logo = activity.interceptRequest("file:///img/logo.png", null);
            assertEquals("image/png", logo.getMimeType());
            // Exactly 78 bytes: the logo is served whole from the store, not cut off or
            // re-encoded.
            assertEquals(78, IOUtils.toByteArray(logo.getData()).length);

            WebResourceResponse saved = activity.interceptRequest("file:///AppBridge/localdata.insertData", "{\"id\":\"fav-1\",\"data\":{\"typ\":\"fav\"}}");
            // insertData answers with just the id of the stored document.
            assertEquals("{\"id\":\"fav-1\"}", IOUtils.toString(saved.getData(), "UTF-8"));
            WebResourceResponse read = activity.interceptRequest("file:///AppBridge/data.getData", "{\"typ\":\"page\"}");
            // Asking for documents of typ page returns the synced index document.
            assertTrue(IOUtils.toString(read.getData(), "UTF-8").contains("\"id\":\"|index.html\""));

            // Once the activity is stopped, the next sync must come from the alarm it has
            // scheduled.
            controller.pause().stop();
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertNotNull(alarm);
            // Clearing earlier starts means the next started service can only be the one the alarm
            // triggers.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(SyncReceiver.SYNC_ACTION, started.getAction());
            controller.destroy();
        }
    }

    @Test
    public void aSyncEndingWhileTheCameraIsOpenLeavesThePageHidden() throws Exception {
        // No active network at start, and camera permission is granted so takePicture can open the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (SyncServer server = new SyncServer()) {
            // started offline; the camera opens, then the device goes online and syncs
            ActivityController<MainActivity> controller = AppRun.startMainActivity();
            MainActivity activity = controller.get();
            AppRun.bridge(activity, "media.takePicture", "{\"callback\":\"onShot\"}");
            // While the camera is open the web view is GONE.
            assertEquals(View.GONE, activity.binding.localWebview.getVisibility());
            AppRun.connect(ConnectivityManager.TYPE_WIFI);
            // The test sends CONNECTIVITY_ACTION itself, so the activity is told about the network
            // that has just become active.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(AppRun.idleUntil(() -> SettingsHelper.getBoolean(activity, "first_sync_status", false) && !activity.syncInProgress, 60000));
            // The sync that finished while the camera was open must not bring the web view back.
            assertEquals(View.GONE, activity.binding.localWebview.getVisibility());
            AppRun.stop(controller);
        }
    }
}
