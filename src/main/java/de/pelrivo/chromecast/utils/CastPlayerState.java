/*
 * Enumerates eight player states, from UNKNOWN and IDLE to FINISHED and ERROR.
 */
package de.pelrivo.chromecast.utils;

public enum CastPlayerState {
  UNKNOWN,
  IDLE,
  BUFFERING,
  PLAYING,
  PAUSED,
  STOPPED,
  FINISHED,
  ERROR
}
