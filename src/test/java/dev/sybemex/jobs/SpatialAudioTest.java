/*
 * Checks end to end that the audio values written into the playing page's sync script follow the
 * listener's position and the blocks in the way. It sets global and per-screen volume to 0.5 and
 * the relay volume to 0.8, starts a session on one screen and waits for its browser. It then moves
 * the player and reads volume, pan and low-pass from the browser's last script. Finally it turns
 * spatial audio off through the relay and expects the plain product of the three volumes.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;

import dev.sybemex.TestGame;
import dev.sybemex.config.ConfigManager;
import dev.sybemex.screen.ScreenRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** Job 18: the page's volume, pan and low-pass follow the listener, times global, screen and relay volume. */
class SpatialAudioTest {
    /**
     * Matched with find(), so the three statements may sit anywhere in the script but must come in
     * this order with only whitespace between them; the number classes allow a minus sign for
     * negative pan.
     */
    private static final Pattern AUDIO = Pattern.compile("const volume = ([-0-9.]+);\\s+const pan = ([-0-9.]+);\\s+const lowPassHertz = ([-0-9.]+);");

    @Test
    void syncScriptFollowsDistanceFacingAndBlocksInBetween() throws Exception {
        try (TestGame game = new TestGame()) {
            ConfigManager config = game.part("configManager");
            config.get().playback.volume = 0.5;
            game.join("Alice");
            String id = game.createScreenAt("Cinema", "minecraft:overworld", 1, 64, 5, "SOUTH", 0);
            config.get().playback.setScreenVolume(id, 0.5);
            game.ownCall("update", "{screenId:'%s',displayName:'Cinema',volume:0.8}".formatted(id));
            game.ownCall("play", "{screenId:'%s',source:'https://cdn.example/movie.mp4',leadMillis:0}".formatted(id));
            game.await("a loaded browser", () -> MCEF.browsers().size() == 1 && MCEF.browsers().get(0).isTextureReady());

            // Screen face centre (3, 65.5, 6.01), facing south; the player looks south, away from it.
            double[] near = audioAt(game, 3, 8.5);
            // 0.5 x 0.5 x 0.8 = 0.2, with no pan and the low-pass fully open at 20000.
            assertArrayEquals(new double[] {0.5 * 0.5 * 0.8, 0, 20_000}, near, 1e-4, "full volume within 4 blocks, head-on");
            double[] far = audioAt(game, 3, 40);
            assertTrue(far[0] < near[0] - 0.02, "farther is quieter: " + far[0]);
            double[] side = audioAt(game, 14, 8.5);
            assertTrue(side[1] > 0.3 && side[2] < 15_000, "off to the side: panned, and the angle lowers the cutoff: " + side[1] + " " + side[2]);
            // The wall at z 7, spanning x -3..8 and y 62..69, stands between the face at z 6.01
            // and a listener at z 8.5.
            for (int x = -3; x <= 8; x++) {
                for (int y = 62; y <= 69; y++) {
                    game.client.field_1687.setBlock(x, y, 7, true);
                }
            }
            double[] walled = audioAt(game, 3, 8.5);
            // 0.2 x 0.35 = 0.07, and the cutoff drops to 900.
            assertArrayEquals(new double[] {0.2 * 0.35, 0, 900}, walled, 1e-4, "blocks in between muffle and lower the volume");

            game.ownCall("update", "{screenId:'%s',displayName:'Cinema',volume:0.8,spatialAudioEnabled:false}".formatted(id));
            ScreenRegistry registry = game.part("screenRegistry");
            // The update reaches the registry asynchronously, so the test waits for the flag
            // before sampling.
            game.await("spatial audio off", () -> !registry.find(id).orElseThrow().getDefinition().spatialAudioEnabled());
            // Far off and to the side, yet still 0.2 with no pan and an open cutoff, because
            // distance, angle and blocks no longer apply.
            assertArrayEquals(new double[] {0.2, 0, 20_000}, audioAt(game, 14, 40), 1e-4, "plain volume");
        }
    }

    /** Moves the eyes to (x, 65.5, z), runs past one audio update and reads the page's volume, pan and low-pass. */
    private static double[] audioAt(TestGame game, double x, double z) {
        // setPos takes the feet position; subtracting 1.62 puts the eyes at 65.5, level with the
        // face centre.
        game.client.field_1724.setPos(new class_243(x, 65.5 - 1.62, z));
        for (int i = 0; i < 11; i++) {
            game.tick();
        }
        // Reads only the first browser, so the test relies on exactly one being open.
        Matcher audio = AUDIO.matcher(MCEF.browsers().get(0).lastScript());
        assertTrue(audio.find(), "sync script");
        return new double[] {Double.parseDouble(audio.group(1)), Double.parseDouble(audio.group(2)), Double.parseDouble(audio.group(3))};
    }
}
