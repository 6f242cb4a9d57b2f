/*
 * Root config object; Gson writes only lastRemoteScreenId, lastRemoteView and playback, while the
 * transient fields keep their initializer values on load.
 */
package dev.sybemex.config;

public final class SybeMexConfig {
    public transient int schemaVersion = 8;
    public transient double maxRenderDistanceBlocks = 96.0;
    public String lastRemoteScreenId = "";
    public String lastRemoteView = "list";
    public PlaybackSettings playback = new PlaybackSettings();
    public transient SyncSettings sync = new SyncSettings();

    public static SybeMexConfig defaults() {
        return new SybeMexConfig();
    }
}
