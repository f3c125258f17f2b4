package com.atinternet.tracker;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: a tracker with its configuration (log, logSSL, site, secure). Each hit is built from the
 * values it was given and kept, in the order sent, in {@link #hits}, and logged with the URL it
 * would go to; the collection server is not rebuilt. No hit is kept while the user is opted out.
 */
public class Tracker {
    public final String name;
    public final HashMap<String, Object> configuration;
    public final List<Map<String, String>> hits = new ArrayList<>();
    public final Screens screens = new Screens();
    public final MediaPlayers players = new MediaPlayers();
    public int dispatched = 0;

    Tracker(String name, HashMap<String, Object> configuration) {
        this.name = name;
        this.configuration = configuration;
    }

    public Screens Screens() {
        return screens;
    }

    public MediaPlayers Players() {
        return players;
    }

    /** Logs the hits sent since the last dispatch. */
    public void dispatch() {
        Log.d("ATInternet", "dispatch: " + (hits.size() - dispatched) + " hits");
        dispatched = hits.size();
    }

    synchronized void send(Map<String, String> params) {
        if (ATInternet.optedOut()) {
            Log.d("ATInternet", "opted out, hit not sent: " + params);
            return;
        }
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("s", String.valueOf(configuration.get("site")));
        hit.putAll(params);
        hits.add(hit);
        boolean secure = Boolean.TRUE.equals(configuration.get("secure"));
        Uri.Builder url = new Uri.Builder().scheme(secure ? "https" : "http")
                .authority(configuration.get(secure ? "logSSL" : "log") + ".xiti.com").path("hit.xiti");
        for (Map.Entry<String, String> e : hit.entrySet()) {
            url.appendQueryParameter(e.getKey(), e.getValue());
        }
        Log.d("ATInternet", "hit " + hits.size() + ": " + url.build());
    }

    public class Screens {
        public Screen add(String name, String chapter1) {
            return new Screen(Tracker.this, name, chapter1);
        }
    }

    public class MediaPlayers {
        public int count = 0;

        public MediaPlayer add() {
            return new MediaPlayer(Tracker.this, ++count);
        }
    }
}
