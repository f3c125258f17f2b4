package com.atinternet.tracker;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: on-demand audio with its duration in seconds.
 */
public class Audio extends RichMedia {
    Audio(MediaPlayer player, String name, int duration) {
        super(player, "audio", name, duration);
    }

    public Audio setMediaLevel2(int level2) {
        mediaLevel2 = level2;
        return this;
    }
}
