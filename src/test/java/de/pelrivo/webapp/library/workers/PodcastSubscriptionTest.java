/*
 * Runs the podcast subscription workers through a real WorkManager against a local push server.
 * setUp starts the server, points BreakingPush at it through a system property, fakes a validated
 * internet connection and makes sure WorkManager is initialised; tearDown clears the property and
 * stops the server. Each test enqueues work through KonsoleWorkManager, then polls with waitFor
 * until the server has received the request or the unique work reaches the expected state.
 */
package de.pelrivo.webapp.library.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.server.PushServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PodcastSubscriptionTest {

    private PushServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The property is set from getUrl rather than the literal address, because the literal
        // names port 0.
        server = new PushServer("http://localhost:0/").start();
        System.setProperty(BreakingPush.SERVER_URL_PROPERTY, server.getUrl());
        context = RuntimeEnvironment.getApplication();
        // WorkManager runs work only in the app's own process
        ShadowApplication.setProcessName(context.getApplicationInfo().processName);
        // a validated internet connection (the workers need one: NetworkType.CONNECTED)
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // Robolectric doesn't install the manifest's providers: start androidx.startup's provider
        // (which reads the manifest's WorkManagerInitializer entry) as the system would
        try {
            // Succeeds when WorkManager is already initialised in this process; the
            // IllegalStateException means it is not, and the provider is started instead.
            WorkManager.getInstance(context);
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(InitializationProvider.class, "de.fensalia.serbski.androidx-startup");
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(BreakingPush.SERVER_URL_PROPERTY);
        server.stop();
    }

    /**
     * Builds the worker's input: fixed dk and pk values and the given podcastId, with "as" added
     * only when withSecret is true. The first test checks that all four values reach the server
     * unchanged.
     */
    private static Map<String, String> request(String podcastId, boolean withSecret) {
        Map<String, String> map = new HashMap<>();
        map.put("dk", "device-1");
        map.put("pk", "push-1");
        map.put("podcastId", podcastId);
        if (withSecret) {
            map.put("as", "secret");
        }
        return map;
    }

    /**
     * Polls at most 200 times, 50 ms apart (about 10 seconds), running pending main-looper tasks
     * each round. The condition is tested before every sleep, so a condition that already holds
     * returns at once; the final assert fails the test if it never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Work is enqueued as unique work named SUBSCRIPTION_ plus the podcast id. get() blocks on the
     * future, and infos.get(0) throws while nothing is enqueued yet, which the callers' catch
     * treats as not ready.
     */
    private WorkInfo workOf(String podcastId) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("SUBSCRIPTION_" + podcastId).get();
        return infos.get(0);
    }

    @Test
    public void subscribeAndUnsubscribeReachThePushServer() throws Exception {
        KonsoleWorkManager.getInstance().addSubscribePodcastWorker(context, request("42", true));
        // Waits until exactly one subscribe body has arrived, then compares its fields with the
        // request map.
        waitFor(() -> server.received("podcast/subscribe").size() == 1);
        JSONObject body = server.received("podcast/subscribe").get(0);
        assertEquals("42", body.getString("podcastId"));
        assertEquals("device-1", body.getString("dk"));
        assertEquals("push-1", body.getString("pk"));
        assertEquals("secret", body.getString("as"));

        KonsoleWorkManager.getInstance().addUnsubscribePodcastWorker(context, request("42", false));
        waitFor(() -> server.received("podcast/unsubscribe").size() == 1);
        assertEquals("42", server.received("podcast/unsubscribe").get(0).getString("podcastId"));
    }

    @Test
    public void unreachableServerRetriesAndRefusedRequestFails() throws Exception {
        // With the server stopped the worker cannot connect. The test expects the work back in
        // ENQUEUED after one run attempt, which is how WorkManager shows a retry.
        server.stop();
        KonsoleWorkManager.getInstance().addSubscribePodcastWorker(context, request("7", true));
        waitFor(() -> {
            try {
                WorkInfo info = workOf("7");
                return info.getRunAttemptCount() == 1 && info.getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                return false;
            }
        });

        // The fresh server may listen elsewhere, so the property is pointed at its URL again
        // before the next work is enqueued.
        server = new PushServer("http://localhost:0/").start();
        System.setProperty(BreakingPush.SERVER_URL_PROPERTY, server.getUrl());
        // the push server refuses a subscription without the app secret
        KonsoleWorkManager.getInstance().addSubscribePodcastWorker(context, request("8", false));
        waitFor(() -> {
            try {
                // FAILED rather than ENQUEUED shows the worker gave up instead of retrying once
                // the server refused the request.
                return workOf("8").getState() == WorkInfo.State.FAILED;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(0, server.received("podcast/subscribe").size());
    }
}
