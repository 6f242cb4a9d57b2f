/*
 * Edits config.json on disk with a brightness of 500 and a volume of 0.3, then runs /sybemex
 * reload. It checks the single feedback line, the in-memory values and the rewritten file.
 * Brightness comes back as 100 both in memory and in the file while 0.3 is kept, so reload clamps
 * the out-of-range value rather than resetting the config.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sybemex.TestGame;
import dev.sybemex.config.ConfigManager;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 2: /sybemex reload re-reads and normalizes config.json. */
class ReloadTest {
    @Test
    void reloadReadsEditedFileClampsBrightnessAndRewritesIt() throws Exception {
        try (TestGame game = new TestGame()) {
            ConfigManager config = game.part("configManager");
            JsonObject edited = JsonParser.parseString(Files.readString(game.configFile())).getAsJsonObject();
            edited.getAsJsonObject("playback").addProperty("brightness", 500);
            edited.getAsJsonObject("playback").addProperty("volume", 0.3);
            // The whole edited object is written back, so only the two playback values differ from
            // what the game saved.
            Files.writeString(game.configFile(), edited.toString());

            game.command("/sybemex reload");

            assertEquals(List.of("SybeMex config reloaded."), game.feedback);
            // 500 is above the allowed range and becomes 100.
            assertEquals(100, config.get().playback.brightness);
            assertEquals(0.3, config.get().playback.volume);
            JsonObject saved = JsonParser.parseString(Files.readString(game.configFile())).getAsJsonObject();
            // The file itself is rewritten with the clamped value, not just the loaded copy.
            assertEquals(100, saved.getAsJsonObject("playback").get("brightness").getAsInt());
            assertEquals(0.3, saved.getAsJsonObject("playback").get("volume").getAsDouble());
        }
    }
}
