package com.atinternet.tracker;

import android.util.SparseIntArray;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: the common part of audio and video media: name, duration (seconds, on-demand only),
 * level 2, and the play and stop hits.
 */
public abstract class RichMedia {
    public final MediaPlayer player;
    public final String type;
    public final String name;
    public final Integer duration;
    public Integer mediaLevel2;

    RichMedia(MediaPlayer player, String type, String name, Integer duration) {
        this.player = player;
        this.type = type;
        this.name = name;
        this.duration = duration;
    }

    /** refresh: the refresh period in seconds (value) from each minute on (key). */
    public void sendPlay(SparseIntArray refresh) {
        Map<String, String> hit = hit("play");
        StringBuilder rfsh = new StringBuilder();
        for (int i = 0; refresh != null && i < refresh.size(); i++) {
            rfsh.append(i > 0 ? "," : "").append(refresh.keyAt(i)).append(':').append(refresh.valueAt(i));
        }
        hit.put("rfsh", rfsh.toString());
        player.tracker.send(hit);
    }

    public void sendStop() {
        player.tracker.send(hit("stop"));
    }

    Map<String, String> hit(String action) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("type", type);
        hit.put("a", action);
        hit.put("p", name);
        hit.put("plyr", String.valueOf(player.id));
        if (mediaLevel2 != null) {
            hit.put("s2", String.valueOf(mediaLevel2));
        }
        if (duration != null) {
            hit.put("m1", String.valueOf(duration));
        }
        return hit;
    }
}
