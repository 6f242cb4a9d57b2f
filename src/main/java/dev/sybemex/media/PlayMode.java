package dev.sybemex.media;

/**
 * AUTO is what the panel sends; the video page switches to low-latency live playback only for
 * LIVE.
 */
public enum PlayMode {
    AUTO,
    LIVE
}
