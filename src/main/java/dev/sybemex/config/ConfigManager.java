/*
 * Keeps one in-memory SybeMexConfig and mirrors its serializable part to a pretty-printed JSON
 * file under the Fabric config directory. loadOrCreate writes defaults when the file is absent.
 * Otherwise it parses the file with Gson, repairs nulls and clamps values in normalize, and
 * rewrites the file if the repaired form differs. get returns the live object, so callers edit it
 * in place and then call save to persist it. I/O and JSON syntax failures are logged rather than
 * thrown.
 */
package dev.sybemex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import dev.sybemex.ModConstants;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds the current config in memory and mirrors it to a JSON file. Only the non-transient fields
 * of SybeMexConfig reach the file.
 */
public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path configPath;
    /**
     * Starts as defaults so get returns a usable object before loadOrCreate runs or after it
     * fails.
     */
    private SybeMexConfig config = SybeMexConfig.defaults();

    public ConfigManager() {
        this(FabricLoader.getInstance().getConfigDir().resolve("sybemex").resolve("config.json"));
    }

    ConfigManager(Path configPath) {
        this.configPath = configPath;
    }

    public SybeMexConfig get() {
        return this.config;
    }

    public Path configPath() {
        return this.configPath;
    }

    public void loadOrCreate() {
        try {
            Files.createDirectories(this.configPath.getParent());
            if (Files.notExists(this.configPath)) {
                this.config = SybeMexConfig.defaults();
                this.save();
                return;
            }

            String json = Files.readString(this.configPath);
            // fromJson returns null for an empty or whitespace-only file, which falls back to
            // defaults below.
            SybeMexConfig loaded = GSON.fromJson(json, SybeMexConfig.class);
            this.config = loaded == null ? SybeMexConfig.defaults() : normalize(loaded);
            // Rewrite the file when normalization changed its content.
            if (!json.trim().equals(GSON.toJson(this.config).trim())) {
                this.save();
            }
        } catch (IOException | JsonSyntaxException exception) {
            ModConstants.LOGGER.warn("Failed to load SybeMex config at {}. Using defaults.", this.configPath, exception);
            // A malformed or unreadable file is left untouched on disk; only the in-memory config
            // reverts to defaults.
            this.config = SybeMexConfig.defaults();
        }
    }

    public void save() {
        try {
            Files.createDirectories(this.configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(this.configPath)) {
                GSON.toJson(this.config, writer);
            }
        } catch (IOException exception) {
            ModConstants.LOGGER.warn("Failed to save SybeMex config at {}.", this.configPath, exception);
        }
    }

    /**
     * Repairs the parsed object in place and returns the same instance. Gson builds it through the
     * no-arg constructor, so transient fields such as sync keep their initializer values. The null
     * checks cover serialized fields that the file set to null.
     */
    private static SybeMexConfig normalize(SybeMexConfig loaded) {
        PlaybackSettings defaultPlayback = new PlaybackSettings();
        SyncSettings defaultSync = new SyncSettings();
        if (loaded.playback == null) {
            loaded.playback = defaultPlayback;
        }
        if (loaded.sync == null) {
            loaded.sync = defaultSync;
        }
        if (loaded.sync.relayBaseUrl == null) {
            loaded.sync.relayBaseUrl = defaultSync.relayBaseUrl;
        }
        if (loaded.lastRemoteScreenId == null) {
            loaded.lastRemoteScreenId = "";
        }
        if (loaded.lastRemoteView == null || loaded.lastRemoteView.isBlank()) {
            loaded.lastRemoteView = "list";
        }
        loaded.maxRenderDistanceBlocks = Math.max(8.0, loaded.maxRenderDistanceBlocks);
        // Each clamp has the form max(low, min(high, v)): a width of 4000 becomes 1920 and a
        // height of 50 becomes 90.
        loaded.playback.videoTextureWidth = Math.max(160, Math.min(1920, loaded.playback.videoTextureWidth));
        loaded.playback.videoTextureHeight = Math.max(90, Math.min(1080, loaded.playback.videoTextureHeight));
        loaded.playback.volume = Math.max(0.0, Math.min(1.0, loaded.playback.volume));
        loaded.playback.brightness = PlaybackSettings.clampBrightness(loaded.playback.brightness);
        loaded.playback.screenVolumes = normalizeScreenVolumes(loaded.playback.screenVolumes);
        loaded.sync.relayPollIntervalMillis = Math.max(250, Math.min(5000, loaded.sync.relayPollIntervalMillis));
        loaded.sync.relayRequestTimeoutMillis = Math.max(1000, Math.min(15000, loaded.sync.relayRequestTimeoutMillis));
        loaded.sync.relaySessionStartLeadMillis = Math.max(500, Math.min(10000, loaded.sync.relaySessionStartLeadMillis));
        loaded.sync.relayHeartbeatIntervalMillis = Math.max(1000, Math.min(10000, loaded.sync.relayHeartbeatIntervalMillis));
        loaded.schemaVersion = SybeMexConfig.defaults().schemaVersion;
        return loaded;
    }

    /**
     * Returns a new insertion-ordered map, never null, keeping at most 512 entries that have a
     * trimmed non-blank key and a finite value clamped to 0..1. Keys that differ only by
     * surrounding spaces collapse, and the later one wins.
     */
    private static Map<String, Double> normalizeScreenVolumes(Map<String, Double> loadedVolumes) {
        Map<String, Double> volumes = new LinkedHashMap<>();
        if (loadedVolumes == null) {
            return volumes;
        }
        for (var entry : loadedVolumes.entrySet()) {
            if (volumes.size() >= 512) {
                break;
            }
            String key = entry.getKey() == null ? "" : entry.getKey().trim();
            Double value = entry.getValue();
            if (key.isBlank() || value == null || !Double.isFinite(value)) {
                continue;
            }
            double clamped = Math.max(0.0, Math.min(1.0, value));
            // Volumes at the default of 1.0 are not stored.
            if (Math.abs(clamped - 1.0) >= 0.0001) {
                volumes.put(key, clamped);
            }
        }
        return volumes;
    }
}
