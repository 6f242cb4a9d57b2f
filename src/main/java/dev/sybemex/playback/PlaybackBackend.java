/*
 * Contract for a media playback engine: asynchronous initialize, load and reload, transport
 * controls, and state and frame queries. The default setAudioProfile forwards only the volume and
 * treats null as 0, so pan and low-pass are dropped unless an implementation overrides it. close
 * calls dispose, which allows try-with-resources.
 */
package dev.sybemex.playback;

import dev.sybemex.media.MediaSource;

import java.time.Duration;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;

public interface PlaybackBackend extends AutoCloseable {
	CompletableFuture<Void> initialize();

	CompletableFuture<Void> load(MediaSource source, Duration startOffset);

	void play();

	void pause();

	void stop();

	void setVolume(double volume);

	default void setAudioProfile(final AudioProfile profile) {
		this.setVolume(profile == null ? 0.0D : profile.volume());
	}

	void setMuted(boolean muted);

	PlaybackState currentState();

	Optional<VideoFrame> currentFrame();

	CompletableFuture<Void> reload();

	Optional<Duration> duration();

	/**
	 * Backends that cannot report a duration return empty.
	 */
	default OptionalLong currentDurationMillis() {
		return OptionalLong.empty();
	}

	void dispose();

	@Override
	default void close() {
		this.dispose();
	}
}
