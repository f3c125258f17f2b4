package de.pelrivo.webapp.library.player;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The audio output of the test host: Robolectric's AudioTrack counts every written frame as
 * played at once, so ExoPlayer would never reach READY. This one plays the written frames at the
 * track's sample rate on Robolectric's clock while started.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
	@RealObject
	AudioTrack track;
	private long playedFrames;
	private long playingSinceMs = -1;

	private long played() {
		long frames = playedFrames;
		if (playingSinceMs >= 0) {
			frames += (SystemClock.uptimeMillis() - playingSinceMs) * track.getSampleRate() / 1000;
		}
		return Math.min(frames, super.getPlaybackHeadPosition());
	}

	@Implementation
	protected void native_start() {
		if (playingSinceMs < 0) {
			playingSinceMs = SystemClock.uptimeMillis();
		}
	}

	@Implementation
	protected void native_pause() {
		playedFrames = played();
		playingSinceMs = -1;
	}

	@Implementation
	protected void native_stop() {
		native_pause();
	}

	@Override
	@Implementation
	protected void flush() {
		super.flush();
		playedFrames = 0;
		if (playingSinceMs >= 0) {
			playingSinceMs = SystemClock.uptimeMillis();
		}
	}

	@Override
	@Implementation
	protected int getPlaybackHeadPosition() {
		return (int) played();
	}
}
