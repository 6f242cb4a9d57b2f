/*
 * Tests the brightness command. After a screen is created, the command sets a percent, and that
 * percent is written to the config file and scales the RGB channels of the screen's placeholder
 * quad in the next frame while alpha stays the same. Values of 0 and 101 are refused with an
 * error, and the previous feedback and saved value stay in place.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import dev.sybemex.TestGame;
import dev.sybemex.sync.RelaySessionStore;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 3: /sybemex brightness saves the value and tints the screens in the world. */
class BrightnessTest {
    @Test
    void brightnessIsSavedTintsTheScreenAndRefusesOutOfRange() throws Exception {
        try (TestGame game = new TestGame()) {
            game.join("Alice");
            game.createScreen(game.<RelaySessionStore>part("sessionStore").installId(), "Wall");
            // Waits for a frame in which the placeholder quad is drawn, since a colour of 0 means
            // none was found.
            game.await("the screen's placeholder quad", () -> placeholderColor(game) != 0);
            // The full-brightness colour, used as the base for the dimmed check.
            int full = placeholderColor(game);

            game.command("/sybemex brightness 40");
            // One step draws a new frame, so the quad's colour reflects the new brightness.
            game.step();

            assertEquals(List.of("SybeMex screen brightness set to 40%."), game.feedback);
            assertEquals(40, brightnessInFile(game));
            int dimmed = placeholderColor(game);
            // Shifts 0, 8 and 16 cover the three low bytes. Each must equal the full value × 0.4,
            // rounded.
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals(Math.round((full >> shift & 0xFF) * 0.4), dimmed >> shift & 0xFF);
            }
            // The top byte, compared with an unsigned shift, stays the same, so only the colour
            // channels are dimmed.
            assertEquals(full >>> 24, dimmed >>> 24);

            // 0 and 101 are out of range. Each adds one error, and neither adds feedback or
            // changes the saved 40.
            game.command("/sybemex brightness 0");
            game.command("/sybemex brightness 101");
            assertEquals(2, game.errors.size());
            assertEquals(1, game.feedback.size());
            assertEquals(40, brightnessInFile(game));
        }
    }

    private static int brightnessInFile(TestGame game) throws Exception {
        return JsonParser.parseString(Files.readString(game.configFile())).getAsJsonObject().getAsJsonObject("playback").get("brightness").getAsInt();
    }

    /** The colour of the placeholder screen quad drawn in the last frame, 0 when none. */
    private static int placeholderColor(TestGame game) {
        // Reads the colour of the first vertex of the first quad that uses the placeholder
        // texture, or 0 if there is none.
        return game.client.method_22940().method_23000().quads().stream()
            .filter(quad -> quad.texture().toString().equals("sybemex:dynamic/placeholder_screen"))
            .mapToInt(quad -> quad.vertices().get(0).color).findFirst().orElse(0);
    }
}
