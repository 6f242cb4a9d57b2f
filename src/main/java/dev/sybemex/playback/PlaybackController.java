/*
 * Forwards playback calls to a single PlaybackBackend, by default a BrowserEmbedBackend. Only load
 * triggers backend initialization, through ensureInitialized, and then chains the backend load
 * onto that future. Every other call goes straight to the backend whether or not it has been
 * initialized.
 */
package dev.sybemex.playback;

import dev.sybemex.config.ConfigManager;
import dev.sybemex.media.MediaSource;
import dev.sybemex.browser.BrowserEmbedBackend;

import java.time.Duration;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;

public final class PlaybackController {
	private final PlaybackBackend backend;
	private CompletableFuture<Void> initialization;

	/**
	 * The supplier reads configManager.get().playback each time it is called, not once here.
	 */
	public PlaybackController(final ConfigManager configManager) {
		this(new BrowserEmbedBackend(() -> configManager.get().playback));
	}

	PlaybackController(final PlaybackBackend backend) {
		this.backend = backend;
	}

	// The backend is initialized lazily on the first load.
	public CompletableFuture<Void> initialize() {
		return CompletableFuture.completedFuture(null);
	}

	public PlaybackState state() {
		return this.backend.currentState();
	}

	public CompletableFuture<Void> load(final MediaSource source, final Duration startOffset) {
		return this.ensureInitialized().thenCompose(ignored -> this.backend.load(source, startOffset));
	}

	public void play() {
		this.backend.play();
	}

	public void pause() {
		this.backend.pause();
	}

	public void stop() {
		this.backend.stop();
	}

	public void setVolume(final double volume) {
		this.backend.setVolume(volume);
	}

	public void setAudioProfile(final AudioProfile profile) {
		this.backend.setAudioProfile(profile);
	}

	public OptionalLong durationMillis() {
		return this.backend.currentDurationMillis();
	}

	public Optional<VideoFrame> currentFrame() {
		return this.backend.currentFrame();
	}

	public void dispose() {
		this.backend.dispose();
	}

	/**
	 * The first call stores the backend's future and later calls reuse it, so initialize runs once
	 * per controller; if that future fails, every later load fails with it.
	 */
	private CompletableFuture<Void> ensureInitialized() {
		if (this.initialization == null) {
			this.initialization = this.backend.initialize();
		}

		return this.initialization;
	}
}
