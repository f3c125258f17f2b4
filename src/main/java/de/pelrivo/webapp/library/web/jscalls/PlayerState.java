/*
 * Playback states; their name() strings go into player state change messages.
 */
package de.pelrivo.webapp.library.web.jscalls;

/**
 * Stream state constants
 */
public enum PlayerState {
    UNKNOWN,
    IDLE,
    BUFFERING,
    PLAYING,
    PAUSED,
    STOPPED,
    FINISHED,
    ERROR;
}
