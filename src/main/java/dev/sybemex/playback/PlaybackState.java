/*
 * Playback states; all() returns a fresh array copy, and fromName throws for unknown names.
 */
package dev.sybemex.playback;

public enum PlaybackState {
	UNINITIALIZED,
	IDLE,
	LOADING,
	PLAYING,
	PAUSED,
	ERROR,
	SHUTDOWN;

	public static PlaybackState[] all() {
		return values().clone();
	}

	public static PlaybackState fromName(final String name) {
		return PlaybackState.valueOf(name);
	}
}
