package com.pelrivo.breakingpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's receiving side: the push provider hands it a push message (ACTION_RECEIVE, the
 * data map as string extras) or this device's push key (ACTION_PUSH_KEY, extra "pk").
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.pelrivo.breakingpush.intent.RECEIVE";
    public static final String ACTION_PUSH_KEY = "com.pelrivo.breakingpush.intent.PUSH_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_KEY.equals(intent.getAction())) {
            BreakingPush.getInstance().onPushKeyReceived(intent.getStringExtra(ConfigurationManager.KEY_PUSH_KEY));
        } else if (ACTION_RECEIVE.equals(intent.getAction()) && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                data.put(key, extras.getString(key));
            }
            BreakingPush.getInstance().onMessageReceived(context, data);
        }
    }
}
