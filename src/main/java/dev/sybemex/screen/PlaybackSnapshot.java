package dev.sybemex.screen;

/**
 * Plain value record; it accepts any revision or timestamp without checks.
 */
public record PlaybackSnapshot(
    long revision,
    long timestampMillis,
    boolean playing,
    boolean buffering
) {
}
