package dev.sybemex.sync;

import dev.sybemex.media.PlayMode;

/**
 * A screen's shared playback. At startAtMillis (local clock) the media is at positionMillis and,
 * unless paused, runs on from there. playing() is true while a session is active, paused or not.
 */
public record SharedScreenSession(
    String screenId,
    String rawSource,
    PlayMode mode,
    long revision,
    long startAtMillis,
    long positionMillis,
    boolean paused,
    boolean playing
) {
    public SharedScreenSession {
        screenId = screenId == null ? "" : screenId;
        rawSource = rawSource == null ? "" : rawSource;
        mode = mode == null ? PlayMode.AUTO : mode;
    }

    public static SharedScreenSession stopped(String screenId) {
        return new SharedScreenSession(screenId, "", PlayMode.AUTO, 0L, 0L, 0L, false, false);
    }

    /**
     * The media position at the given local time; before the start it stays at positionMillis.
     */
    public long positionAt(long nowMillis) {
        return paused ? positionMillis : positionMillis + Math.max(0L, nowMillis - startAtMillis);
    }

    SharedScreenSession withStartAt(long localStartAtMillis) {
        return new SharedScreenSession(screenId, rawSource, mode, revision, localStartAtMillis, positionMillis, paused, playing);
    }
}
