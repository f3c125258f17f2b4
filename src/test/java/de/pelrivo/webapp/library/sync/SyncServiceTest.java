/*
 * Tests the background sync chain. A scheduled alarm's PendingIntent reaches SyncReceiver, which
 * starts SyncService with SYNC_ACTION. The service runs in the foreground, pulls from a local
 * SyncServer and then leaves the foreground. fireAlarm() drives the first half through
 * Robolectric's alarm and looper shadows, and the tests build the service from the intent it
 * returns. While the main activity is reported as started, the alarm leads to no service start.
 */
package de.pelrivo.webapp.library.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import de.fensalia.sorben.AppRun;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Background sync: alarm → SyncReceiver → SyncService (foreground) → pull. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with the connection reported as Wi-Fi.
        AppRun.connect(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Clears the document stores the sync filled, so tests don't see each other's data.
        DocumentStoreManager.cleanUp();
    }

    /** Fires the scheduled sync alarm and returns the service start it led to (or null). */
    Intent fireAlarm() throws Exception {
        SyncManager.getInstance().startSyncAlarmService(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sends the alarm's PendingIntent as the system would when the alarm goes off.
        alarm.operation.send();
        // Runs the main looper so the broadcast reaches the receiver, which can then start the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        // Null here means the receiver started nothing.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void alarmStartsTheServiceWhichSyncsThenLeavesTheForeground() throws Exception {
        // try-with-resources closes the server when the test ends, also after a failed assertion.
        try (SyncServer server = new SyncServer()) {
            Intent start = fireAlarm();
            assertEquals(SyncReceiver.SYNC_ACTION, start.getAction());

            // startCommand(0, 1) passes no flags and start id 1, as for a first start.
            ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
            SyncService service = controller.get();
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            // The sync runs off the main thread. The loop polls its flag every 20 ms for up to 60
            // s and runs the main looper between checks, so the sync's posted work can finish.
            long end = System.currentTimeMillis() + 60_000;
            while (service.syncRunning.get() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(DocumentStoreManager.getFileDataStoreWithoutCopy().getDocumentData("/index.html").contains("<h1>Serbski</h1>"));
            assertNotNull(DocumentStoreManager.getImageDataStore().getAttachmentFromDoc("file:///img/logo.png"));
            // the podcast check ran, and its notification went with the foreground
            assertTrue(shadowOf(service).isForegroundStopped());
            assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.MAX_VALUE));
            controller.destroy();
        }
    }

    @Test
    public void nothingStartsWhileTheMainActivityRuns() throws Exception {
        de.pelrivo.webapp.library.Application.getInstance().onMainActivityStarted();
        // The alarm is still scheduled and sent, but with the main activity running no service is
        // started.
        assertNull(fireAlarm());
    }

    @Test
    public void startServiceReachesTheServiceWithTheSyncAction() {
        de.pelrivo.webapp.library.Application.getInstance().onMainActivityStarted();
        SyncManager.getInstance().startService(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SyncReceiver.SYNC_ACTION, start.getAction());

        // with the main activity running, the service only checks podcasts and leaves the foreground
        SyncService service = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
