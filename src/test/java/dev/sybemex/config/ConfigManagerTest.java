/*
 * Tests loading, cleaning and saving of the JSON config file, plus the per-screen volume and
 * brightness rules in the playback settings. Loading clamps numbers into range, fills in missing
 * sections, normalises screen-volume keys and values, and rewrites the file only when cleaning
 * changed something. Files with in-range values, and files that cannot be parsed, are left
 * untouched on disk. The file's modified time shows whether a rewrite happened.
 */
package dev.sybemex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    /**
     * A fixed old timestamp. If a rewrite happens, the file's modified time moves away from this
     * value.
     */
    private static final FileTime OLD = FileTime.fromMillis(1_000_000L);

    @TempDir
    Path dir;

    /**
     * The config sits in a sybemex subfolder of the temp directory, and load creates that folder
     * first.
     */
    private Path file() {
        return dir.resolve("sybemex").resolve("config.json");
    }

    /** Writes the file with an old timestamp, so a rewrite shows in the timestamp. */
    private SybeMexConfig load(String json) throws Exception {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), json);
        Files.setLastModifiedTime(file(), OLD);
        ConfigManager manager = new ConfigManager(file());
        manager.loadOrCreate();
        return manager.get();
    }

    /**
     * The playback fields in one list, so a single assertEquals checks them all.
     */
    private static List<Object> playback(SybeMexConfig config) {
        PlaybackSettings p = config.playback;
        return List.of(p.videoTextureWidth, p.videoTextureHeight, p.volume, p.brightness, p.screenVolumes);
    }

    @Test
    void loadClampsValuesFillsSectionsAndCleansScreenVolumes() throws Exception {
        // Every playback value is out of range, the screen-volume keys have spaces, are blank or
        // collide after trimming, and the values include 1.0 and above, negatives, NaN and
        // Infinity.
        SybeMexConfig config = load("""
            {"lastRemoteScreenId": null, "lastRemoteView": "  ",
             "playback": {"videoTextureWidth": 4000, "videoTextureHeight": 10, "volume": -0.5, "brightness": 500,
               "screenVolumes": {" s1 ": 0.4, "": 0.3, " ": 0.2, "full": 1.0, "loud": 1.5, "neg": -2,
                 "nan": NaN, "inf": Infinity, "s2": 0.1, "s2 ": 0.6}},
             "sync": {"relayPollIntervalMillis": 10}}""");
        // Keys are trimmed and blank keys dropped. Values of 1.0 or more are dropped, negatives
        // clamp to 0, and NaN and Infinity are dropped. s2 and "s2 " trim to the same key, and the
        // later value, 0.6, wins.
        Map<String, Double> volumes = Map.of("s1", 0.4, "neg", 0.0, "s2", 0.6);
        // 4000 clamps down to 1920, 10 clamps up to 90, -0.5 to 0.0 and 500 to 100.
        assertEquals(List.of(1920, 90, 0.0, 100, volumes), playback(config));
        // A null screen id becomes "", and a blank view becomes "list".
        assertEquals(List.of("", "list"), List.of(config.lastRemoteScreenId, config.lastRemoteView));
        // The cleaned values must also have been written back to disk.
        JsonObject written = JsonParser.parseString(Files.readString(file())).getAsJsonObject().getAsJsonObject("playback");
        assertEquals(100, written.get("brightness").getAsInt());
        assertEquals(volumes.keySet(), written.getAsJsonObject("screenVolumes").keySet());

        // Low width 0 rises to 160, height 5000 falls to 1080, volume 3 to 1.0 and brightness 0 to
        // 1. A null screenVolumes becomes an empty map.
        assertEquals(List.of(160, 1080, 1.0, 1, Map.of()), playback(load("""
            {"playback": {"videoTextureWidth": 0, "videoTextureHeight": 5000, "volume": 3, "brightness": 0, "screenVolumes": null}}""")));
        // A null playback section gets the defaults: 1280×720, volume 0.8, brightness 100.
        assertEquals(List.of(1280, 720, 0.8, 100, Map.of()), playback(load("{\"playback\": null}")));
    }

    @Test
    void fileIsWrittenWhenMissingOrChangedButNotWhenNormalOrUnparsable() throws Exception {
        // With no file, loadOrCreate writes a new one with the defaults.
        ConfigManager created = new ConfigManager(file());
        created.loadOrCreate();
        assertTrue(Files.readString(file()).contains("\"brightness\": 100"));
        created.get().playback.volume = 0.5;
        created.get().playback.setScreenVolume("s", 0.25);
        created.save();
        String normal = Files.readString(file());
        // Volume 0.5 with brightness 50 is in range, so the loaded values match and the file keeps
        // its old timestamp.
        assertEquals(List.of(1280, 720, 0.5, 50, Map.of("s", 0.25)), playback(load(normal.replace("\"brightness\": 100", "\"brightness\": 50"))));
        assertEquals(OLD, Files.getLastModifiedTime(file()), "a normal file must not be rewritten");
        // Brightness 500 has to be clamped, so the file is rewritten. The result equals save's
        // output exactly, which shows both produce the same text.
        load(normal.replace("\"brightness\": 100", "\"brightness\": 500"));
        assertEquals(normal, Files.readString(file()));

        String broken = "{\"playback\": {\"brightness\": 50,";
        // Unparsable JSON loads the defaults in memory, but the file keeps its content and
        // timestamp, so a hand-edited file is not overwritten.
        assertEquals(List.of(1280, 720, 0.8, 100, Map.of()), playback(load(broken)));
        assertEquals(broken, Files.readString(file()));
        assertEquals(OLD, Files.getLastModifiedTime(file()));
    }

    @Test
    void screenVolumesDefaultToFullAndFullVolumesAreNotStored() {
        PlaybackSettings settings = new PlaybackSettings();
        // An unknown screen, or a null id, reads as full volume, 1.0.
        assertEquals(List.of(1.0, 1.0), List.of(settings.screenVolume("a"), settings.screenVolume(null)));
        settings.setScreenVolume("a", 0.4);
        settings.setScreenVolume("b", -3.0);
        assertEquals(Map.of("a", 0.4, "b", 0.0), settings.screenVolumes);
        // 0.99995 counts as full and removes a, 7.0 clamps to full and removes b, NaN stores
        // nothing, and a blank key is ignored.
        settings.setScreenVolume("a", 0.99995);
        settings.setScreenVolume("b", 7.0);
        settings.setScreenVolume("c", Double.NaN);
        settings.setScreenVolume(" ", 0.5);
        assertEquals(Map.of(), settings.screenVolumes);
        // Values put straight into the map are still clamped on read: 4.0 reads as 1.0 and -1.0 as
        // 0.0.
        settings.screenVolumes.put("x", 4.0);
        settings.screenVolumes.put("y", -1.0);
        assertEquals(List.of(1.0, 0.0), List.of(settings.screenVolume("x"), settings.screenVolume("y")));
        // With the map set to null, setScreenVolume makes a new one rather than failing.
        settings.screenVolumes = null;
        settings.setScreenVolume("y", 0.5);
        assertEquals(Map.of("y", 0.5), settings.screenVolumes);
    }

    @Test
    void brightnessFactorMapsTheClampedPercent() {
        PlaybackSettings settings = new PlaybackSettings();
        settings.brightness = 50;
        // Brightness percent over 100: 50 → 0.5. 0 clamps to 1% → 0.01, and 250 clamps to 100% →
        // 1.0.
        assertEquals(0.5, settings.brightnessFactor());
        settings.brightness = 0;
        assertEquals(0.01, settings.brightnessFactor());
        settings.brightness = 250;
        assertEquals(1.0, settings.brightnessFactor());
    }
}
