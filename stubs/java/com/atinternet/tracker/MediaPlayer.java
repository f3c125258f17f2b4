/*
 * Each add creates a medium tied to this player and keeps it in that kind's list until removeAll
 * clears it; a player's id comes from its tracker's counter.
 */
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: a media player of a tracker, holding its audio and video media by kind.
 */
public class MediaPlayer {
    public final Tracker tracker;
    public final int id;
    public final Audios audios = new Audios();
    public final Videos videos = new Videos();
    public final LiveAudios liveAudios = new LiveAudios();
    public final LiveVideos liveVideos = new LiveVideos();

    MediaPlayer(Tracker tracker, int id) {
        this.tracker = tracker;
        this.id = id;
    }

    public Audios Audios() {
        return audios;
    }

    public Videos Videos() {
        return videos;
    }

    public LiveAudios LiveAudios() {
        return liveAudios;
    }

    public LiveVideos LiveVideos() {
        return liveVideos;
    }

    public static class Medias<T extends RichMedia> {
        public final List<T> list = new ArrayList<>();

        T keep(T media) {
            list.add(media);
            return media;
        }

        public void removeAll() {
            list.clear();
        }
    }

    public class Audios extends Medias<Audio> {
        public Audio add(String name, int duration) {
            return keep(new Audio(MediaPlayer.this, name, duration));
        }
    }

    public class Videos extends Medias<Video> {
        public Video add(String name, int duration) {
            return keep(new Video(MediaPlayer.this, name, duration));
        }
    }

    public class LiveAudios extends Medias<LiveAudio> {
        public LiveAudio add(String name) {
            return keep(new LiveAudio(MediaPlayer.this, name));
        }
    }

    public class LiveVideos extends Medias<LiveVideo> {
        public LiveVideo add(String name) {
            return keep(new LiveVideo(MediaPlayer.this, name));
        }
    }
}
