package dev.sybemex.screen;

/**
 * Plain value record; it accepts any position or duration without checks.
 */
public record PlaybackSnapshot(
    long positionMillis,
    long durationMillis,
    boolean playing,
    boolean paused
) {
}
