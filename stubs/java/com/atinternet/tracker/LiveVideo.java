package com.atinternet.tracker;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: live video (no duration).
 */
public class LiveVideo extends RichMedia {
    LiveVideo(MediaPlayer player, String name) {
        super(player, "livevideo", name, null);
    }

    public LiveVideo setMediaLevel2(int level2) {
        mediaLevel2 = level2;
        return this;
    }
}
