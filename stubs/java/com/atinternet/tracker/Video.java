package com.atinternet.tracker;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: on-demand video with its duration in seconds.
 */
public class Video extends RichMedia {
    Video(MediaPlayer player, String name, int duration) {
        super(player, "video", name, duration);
    }

    public Video setMediaLevel2(int level2) {
        mediaLevel2 = level2;
        return this;
    }
}
