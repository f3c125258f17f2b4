package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.pelrivo.webapp.library.R;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Tells the push server (breaking_push_server_url) that this device subscribes to a podcast: POSTs
 * the values of the input's "request_keys" ({dk, pk, podcastId, as}) as JSON to podcast/subscribe.
 * An unreachable server gives a retry (KonsoleWorkManager's linear backoff), any other non-2xx
 * answer a failure.
 */
public class SubscribingPodcastWorker extends Worker {

    public static final String TAG = "SubscribingPodcastWorker";

    public SubscribingPodcastWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public String getEndpoint() {
        return "podcast/subscribe";
    }

    @NonNull
    @Override
    public Result doWork() {
        String[] keys = getInputData().getStringArray("request_keys");
        JSONObject body = new JSONObject();
        try {
            if (keys != null) {
                for (String key : keys) {
                    body.put(key, getInputData().getString(key));
                }
            }
        } catch (Exception e) {
            return Result.failure();
        }

        String url = getApplicationContext().getString(R.string.breaking_push_server_url) + getEndpoint();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString()))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() ? Result.success() : Result.failure();
        } catch (IOException e) {
            return Result.retry();
        }
    }
}
