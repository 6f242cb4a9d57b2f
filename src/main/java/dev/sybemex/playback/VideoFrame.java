/*
 * One video frame with its size and optional program date-time. Each factory fills exactly one of
 * textureId or glTextureId and leaves the other empty; fromIdentifier uses Optional.of, so a null
 * id throws.
 */
package dev.sybemex.playback;

import java.time.Instant;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.class_2960;

public record VideoFrame(Optional<class_2960> textureId, OptionalInt glTextureId, int width, int height, Optional<Instant> programDateTime) {
	public static VideoFrame fromIdentifier(final class_2960 textureId, final int width, final int height, final Optional<Instant> programDateTime) {
		return new VideoFrame(Optional.of(textureId), OptionalInt.empty(), width, height, programDateTime);
	}

	public static VideoFrame fromGlTexture(final int textureId, final int width, final int height, final Optional<Instant> programDateTime) {
		return new VideoFrame(Optional.empty(), OptionalInt.of(textureId), width, height, programDateTime);
	}
}
