/*
 * Holds one playlist entry: the media and subtitle URLs, metadata, the playback position and
 * speed, and tracking fields. @Expose marks the fields Gson writes when its builder leaves out
 * unexposed ones. playBundle has no @Expose and is transient, so neither Gson nor Java
 * serialization carries it.
 */
package de.pelrivo.webapp.library.utils;

import android.os.Bundle;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PlaylistMediaItem implements Serializable {

    @Expose
    public boolean rememberLastPos;

    @Expose
    public int rememberTimeout;

    @Expose
    public String url;

    @Expose
    public long pos;

    @Expose
    public double playbackSpeed;

    @Expose
    public String subtitleUrl;

    @Expose
    public String metaArtist;

    @Expose
    public String metaTitle;

    @Expose
    public String metaUrl;

    @Expose
    public String metaCover;

    @Expose
    public String tag;

    @Expose
    public String downloadID;

    // A Bundle is not Serializable: the play bundle stays in this process and out of an intent.
    public transient Bundle playBundle;

    @Expose
    public String trackingIVWCategory;

    @Expose
    public String trackingTitle;

    public PlaylistMediaItem() {
        // Speed starts at a factor of 1. The other fields keep Java defaults: 0, false or null.
        this.playbackSpeed = 1;
    }
}
