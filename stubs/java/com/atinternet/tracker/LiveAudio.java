package com.atinternet.tracker;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: live audio (no duration).
 */
public class LiveAudio extends RichMedia {
    LiveAudio(MediaPlayer player, String name) {
        super(player, "liveaudio", name, null);
    }

    public LiveAudio setMediaLevel2(int level2) {
        mediaLevel2 = level2;
        return this;
    }
}
