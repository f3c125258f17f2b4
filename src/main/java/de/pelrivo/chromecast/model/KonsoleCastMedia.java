/*
 * Holds one media item's content URL, title, subtitle, cover URL, stream type, start position and
 * MIME type pattern in public mutable fields with getters. The nested Builder checks the URL when
 * it is created and fills defaults for everything else. Its setters can be chained, and build()
 * copies the builder's current values into a new KonsoleCastMedia.
 */
package de.pelrivo.chromecast.model;

import androidx.annotation.NonNull;

public class KonsoleCastMedia {

    /**
     * Stream type codes. The Builder starts at STREAM_TYPE_UNKNOWN, and neither class checks that
     * a stream type is one of these four values.
     */
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_UNKNOWN = -1;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    public String contentUrl;
    public String title;
    public String subTitle;
    public String coverUrl;
    public int streamType;
    public long startPos;
    public String contentType;

    /**
     * Stores each argument as given without checks, so calling this constructor directly skips the
     * Builder's URL check and its defaults.
     */
    public KonsoleCastMedia(String contentUrl, String title, String subTitle, String coverUrl, int streamType, long startPos, String contentType) {
        this.contentUrl = contentUrl;
        this.title = title;
        this.subTitle = subTitle;
        this.coverUrl = coverUrl;
        this.streamType = streamType;
        this.startPos = startPos;
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getStartPos() {
        return startPos;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {

        /**
         * Final and set once by the constructor. The other builder fields are public and can be
         * assigned directly as well as through the setters.
         */
        public final String contentUrl;
        public String title = "";
        public String subTitle = "";
        public String coverUrl;
        public int streamType = STREAM_TYPE_UNKNOWN;
        /**
         * Stays -1 until setStartPos is called, and setStartPos accepts any long.
         */
        public long startPos = -1;
        public String contentType = "audio/*";

        /**
         * Rejects null, empty and whitespace-only URLs: "  " trims to "", whose length is 0, so it
         * throws. A URL that passes is stored untrimmed, with any surrounding spaces kept.
         */
        public Builder(@NonNull String contentUrl) throws IllegalArgumentException {
            if (contentUrl == null || contentUrl.trim().length() <= 0) {
                throw new IllegalArgumentException("Content URL cannot be null");
            } else {
                this.contentUrl = contentUrl;
            }
        }

        /**
         * Each call makes a new object from the builder's current values, so one builder can
         * produce several items, and later setter calls don't change items already built.
         */
        public KonsoleCastMedia build() {
            return new KonsoleCastMedia(
                    contentUrl,
                    title,
                    subTitle,
                    coverUrl,
                    streamType,
                    startPos,
                    contentType);
        }

        public enum ContentType {
            Audio,
            Video
        }

        public Builder setContentType(ContentType newContentType) {
            switch (newContentType) {
                case Audio:
                    contentType = "audio/*";
                    break;
                case Video:
                    contentType = "video/*";
                    break;
            }
            return this;
        }

        public Builder setCoverUrl(String newCoverUrl) {
            this.coverUrl = newCoverUrl;
            return this;
        }

        public Builder setStartPos(long newStartPos) {
            this.startPos = newStartPos;
            return this;
        }

        public Builder setStreamType(int newStreamType) {
            this.streamType = newStreamType;
            return this;
        }

        public Builder setSubTitle(String newSubTitle) {
            this.subTitle = newSubTitle;
            return this;
        }

        public Builder setTitle(String newTitle) {
            this.title = newTitle;
            return this;
        }
    }

}
