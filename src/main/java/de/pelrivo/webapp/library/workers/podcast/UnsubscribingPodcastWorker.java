package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

/**
 * Tells the push server that this device no longer subscribes to a podcast: POSTs {dk, pk,
 * podcastId} to podcast/unsubscribe, with the same results as SubscribingPodcastWorker.
 */
public class UnsubscribingPodcastWorker extends SubscribingPodcastWorker {

    public static final String TAG = "UnsubscribingPodcastWorker";

    public UnsubscribingPodcastWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public String getEndpoint() {
        return "podcast/unsubscribe";
    }
}
