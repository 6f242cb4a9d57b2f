/*
 * Plays an owned screen, opens its settings page and checks that an empty name is refused. It then
 * saves a new name with Facing, Mode, Rotation and Spatial each pressed once. The relay copy, the
 * registry's definition, the first drawn vertex and the audio script are all checked. The script
 * moves to volume 0.8 and pan 0 once spatial audio is off.
 */
package dev.sybemex.jobs;

import static dev.sybemex.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cinemamod.mcef.MCEF;
import com.google.gson.JsonObject;

import dev.sybemex.TestGame;
import dev.sybemex.screen.CropMode;
import dev.sybemex.screen.ScreenDefinition;
import dev.sybemex.screen.ScreenFace;
import dev.sybemex.screen.ScreenRegistry;
import dev.sybemex.sync.RelaySessionStore;

import net.minecraft.class_4597;

import org.junit.jupiter.api.Test;

/** Job 13: the owner's settings page. */
class ScreenSettingsTest {
    @Test
    void savedSettingsReachTheRelayAndTheScreensGeometryRotationAndAudio() throws Exception {
        try (TestGame game = new TestGame()) {
            RelaySessionStore store = game.part("sessionStore");
            ScreenRegistry registry = game.part("screenRegistry");
            String me = store.installId();
            game.join("Alice");
            String id = game.createScreen(me, "Cinema").get("screenId").getAsString();
            game.relayCall(me, "play", json("{screenId:'" + id + "',source:'https://media.example/clip.mp4'}"));
            game.openControls(1, 0);
            game.await("audio", () -> MCEF.browsers().size() == 1 && MCEF.browsers().get(0).lastScript().contains("const volume"));
            // Before saving, the script's volume is not 0.8000, so the later match shows the
            // setting change took effect.
            assertFalse(MCEF.browsers().get(0).lastScript().contains("const volume = 0.8000;"));
            game.press("Settings");

            // The click focuses the name field; one key 259 press per letter of "Cinema" then
            // empties it.
            game.click(330, 159 + 56 + 5);
            for (int i = 0; i < "Cinema".length(); i++) {
                game.client.field_1755.method_25404(259, 0, 0);
            }
            game.press("Save Settings");
            // An empty name is rejected without an await, so the message is set right on the
            // press.
            assertEquals("Screen name is required.", game.screenField("feedbackMessage"));
            game.click(330, 159 + 56 + 5);
            game.type("Lobby");
            game.step();
            // Each press moves its setting one step; the relayed values below show NORTH, CROP, 90
            // degrees and spatial audio off.
            game.press("Facing");
            game.press("Mode");
            game.press("Rotation");
            game.press("Spatial");
            game.press("Save Settings");
            game.await("saved", () -> "Saved settings for 'Lobby'.".equals(game.screenField("feedbackMessage")));
            JsonObject relayed = game.polled(me, "screens", id);
            assertEquals("Lobby", relayed.get("displayName").getAsString());
            assertEquals("NORTH", relayed.getAsJsonObject("region").get("facing").getAsString());
            assertEquals("CROP", relayed.get("cropMode").getAsString());
            assertEquals(90, relayed.get("displayRotationDegrees").getAsInt());
            assertFalse(relayed.get("spatialAudioEnabled").getAsBoolean());

            // The relay save happens first, so the test waits for the local definition to pick up
            // the new facing.
            game.await("geometry", () -> registry.find(id).orElseThrow().getDefinition().region().facing() == ScreenFace.NORTH);
            ScreenDefinition definition = registry.find(id).orElseThrow().getDefinition();
            assertEquals(CropMode.CROP, definition.cropMode());
            assertEquals(-1.0, definition.geometry().normal().field_1350);
            game.frame();
            // The first vertex of the first drawn quad is the bottom-left corner checked below.
            class_4597.class_4598.Vertex bottomLeft = game.client.method_22940().method_23000().quads().get(0).vertices().get(0);
            // Facing north the bottom-left corner is the east end (x = 3; the camera is at x = 0.5); turned 90 degrees its UV is (1, 1).
            assertEquals(2.5F, bottomLeft.x, 1e-4F);
            assertEquals(1.0F, bottomLeft.u);
            assertEquals(1.0F, bottomLeft.v);
            // Turning spatial audio off makes the page play at the plain 0.8 volume with a centred
            // pan.
            game.await("plain audio", () -> MCEF.browsers().get(0).lastScript().contains("const volume = 0.8000;")
                && MCEF.browsers().get(0).lastScript().contains("const pan = 0.0000;"));
        }
    }
}
