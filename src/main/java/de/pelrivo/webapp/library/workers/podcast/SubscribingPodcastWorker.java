package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.workers.KonsoleWorkManager;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the push server (the push library's server URL) that this device subscribes to a podcast:
 * POSTs the values of the input's "request_keys" ({dk, pk, podcastId, as}) as JSON to
 * podcast/subscribe; dk and pk the page left out come from the push library's configuration. No
 * push key yet or an unreachable server gives a retry (KonsoleWorkManager's linear backoff), a
 * non-2xx answer a failure.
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
            // dk and pk are the push library's configuration: the page's values, else the current ones
            for (String key : new String[]{KonsoleWorkManager.SUBSCRIBE_KEY_DEVICE_KEY, KonsoleWorkManager.SUBSCRIBE_KEY_PUSH_KEY}) {
                if (StringUtils.isEmpty(body.optString(key))) {
                    body.put(key, BreakingPush.getInstance().getConfiguration(key));
                }
            }
        } catch (JSONException e) {
            return Result.failure();
        }
        // no push key yet (the provider hands it later): try again later
        if (StringUtils.isEmpty(body.optString(KonsoleWorkManager.SUBSCRIBE_KEY_PUSH_KEY))) {
            return Result.retry();
        }

        String url = System.getProperty(BreakingPush.SERVER_URL_PROPERTY, getApplicationContext().getString(R.string.breaking_push_server_url)) + getEndpoint();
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
