/*
 * Checks that start-up writes a default config file and registers the remote key binding and the
 * /sybemex command, and that the key opens RelayControlScreen once a player has joined.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sybemex.TestGame;
import dev.sybemex.ui.RelayControlScreen;

import java.nio.file.Files;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

import org.junit.jupiter.api.Test;

/** Job 1: the host starts the mod from fabric.mod.json. */
class StartTest {
    @Test
    void startCreatesConfigAndRegistersKeyCommandsAndHandlers() throws Exception {
        try (TestGame game = new TestGame()) {
            // Read from disk rather than from memory, so this checks what start-up actually wrote.
            JsonObject config = JsonParser.parseString(Files.readString(game.configFile())).getAsJsonObject();
            assertEquals(100, config.getAsJsonObject("playback").get("brightness").getAsInt());
            assertEquals("list", config.get("lastRemoteView").getAsString());
            assertTrue(KeyBindingHelper.bindings().stream().anyMatch(binding -> binding.getTranslationKey().equals("key.sybemex.remote") && binding.getCode() == 79));

            game.command("/sybemex brightness 40");
            // The brightness command answers with exactly one feedback line.
            assertEquals(1, game.feedback.size());

            game.join("Alice");
            game.pressKey("key.sybemex.remote");
            // step() lets the key press be handled before the open screen is checked.
            game.step();
            assertInstanceOf(RelayControlScreen.class, game.client.field_1755);
        }
    }
}
