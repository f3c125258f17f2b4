/*
 * Schedules podcast subscribe and unsubscribe requests as one-time WorkManager jobs that wait for
 * a network and retry with linear backoff. Each method copies the request map into the work's
 * input Data, adds the list of its keys and enqueues the job under a unique name built from the
 * podcast id. Both methods use the same name, so the latest request for a podcast replaces any
 * pending one of either kind. getInstance creates the single instance lazily; init does nothing.
 */
package de.pelrivo.webapp.library.workers;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.pelrivo.webapp.library.workers.podcast.SubscribingPodcastWorker;
import de.pelrivo.webapp.library.workers.podcast.UnsubscribingPodcastWorker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class KonsoleWorkManager {
    public static final String SUBSCRIPTION_CONSTANT = "SUBSCRIPTION_";

    public static final String SUBSCRIBE_KEY_DEVICE_KEY = "dk";
    public static final String SUBSCRIBE_KEY_PUSH_KEY = "pk";
    public static final String SUBSCRIBE_KEY_PODCAST_ID = "podcastId";
    public static final String CONFIGURATION_KEY_APP_SECRET = "as";

	// Instance
	public static KonsoleWorkManager instance;

	/**
	 * The instance is created on the first call; the field is public, so it can also be set from
	 * outside.
	 */
	public static KonsoleWorkManager getInstance() {
		if (instance == null) {
			instance = new KonsoleWorkManager();
		}
		return instance;
	}

	public void init() {
	}

    public void addSubscribePodcastWorker(Context context, Map<String, String> subscribeRequestMap) {
        Set<String> keys = subscribeRequestMap.keySet();
        // Prepare input data
        Data.Builder builder = new Data.Builder();
        for (String key : keys) {
            builder.putString(key, subscribeRequestMap.get(key));
        }
        // request_keys records which keys were copied, so a reader of the input can enumerate them
        // without knowing them in advance; for example, a map with dk, pk and podcastId gives a
        // three-element array.
        builder.putStringArray("request_keys", keys.toArray(new String[0]));

        // Only a connected network is required; battery level and charging are explicitly not.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .build();

        // With LINEAR backoff and 300 s, each retry waits 300 s times the attempt count: about 300
        // s, then 600 s, then 900 s.
        OneTimeWorkRequest subscribeWorkRequest =
            new OneTimeWorkRequest.Builder(SubscribingPodcastWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 300L, TimeUnit.SECONDS)
                .addTag(SubscribingPodcastWorker.TAG)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        // Example: podcastId "42" gives SUBSCRIPTION_42, while a map without podcastId gives
        // SUBSCRIPTION_null, so all such requests share one name.
        String uniqueName = SUBSCRIPTION_CONSTANT + subscribeRequestMap.get(SUBSCRIBE_KEY_PODCAST_ID);

        // REPLACE cancels any unfinished work with the same name, so the newest request for a
        // podcast wins over an earlier pending one.
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueName,
                ExistingWorkPolicy.REPLACE,
                subscribeWorkRequest);
    }

    public void addUnsubscribePodcastWorker(Context context, Map<String, String> unsubscribeRequestMap) {
        Set<String> keys = unsubscribeRequestMap.keySet();
        // Prepare input data
        Data.Builder builder = new Data.Builder();
        for (String key : keys) {
            builder.putString(key, unsubscribeRequestMap.get(key));
        }
        builder.putStringArray("request_keys", keys.toArray(new String[0]));

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .build();

        OneTimeWorkRequest unsubscribeWorkRequest =
            new OneTimeWorkRequest.Builder(UnsubscribingPodcastWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 300L, TimeUnit.SECONDS)
                .addTag(UnsubscribingPodcastWorker.TAG)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        // This is the same name the subscribe path builds, so an unsubscribe replaces a
        // still-pending subscribe for that podcast, and the reverse.
        String uniqueName = SUBSCRIPTION_CONSTANT + unsubscribeRequestMap.get(SUBSCRIBE_KEY_PODCAST_ID);

        WorkManager.getInstance(context).enqueueUniqueWork(uniqueName,
                ExistingWorkPolicy.REPLACE,
                unsubscribeWorkRequest);
    }
}
