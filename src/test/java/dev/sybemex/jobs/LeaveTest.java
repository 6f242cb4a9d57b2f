/*
 * Plays a screen and makes a selection, then leaves the world and checks that every per-world part
 * is emptied and the dynamic textures are released. Three rejoin rounds then leave as soon as a
 * playback snapshot appears. Each round checks that no browser survives and, after the last round,
 * that the shared MCEF client's handler lists are back at their size from before the rounds.
 * Finally, stopping the client must make further relay requests fail.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFClient;

import dev.sybemex.ModConstants;
import dev.sybemex.TestGame;
import dev.sybemex.screen.ScreenRegistry;
import dev.sybemex.screen.ScreenStateCoordinator;
import dev.sybemex.selection.SelectionController;
import dev.sybemex.sync.RelaySessionStore;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2350;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

/** Job 20: leaving the world clears every per-world part; stopping the client shuts the relay client down. */
class LeaveTest {
    @Test
    void leaveClearsWorldStateAndStopShutsTheRelayClientDown() throws Exception {
        try (TestGame game = new TestGame()) {
            ScreenRegistry registry = game.part("screenRegistry");
            SelectionController selection = game.part("selectionController");
            RelaySessionStore store = game.part("sessionStore");
            ScreenStateCoordinator coordinator = game.part("screenStateCoordinator");
            // Both dynamic textures must be registered while the screen plays and be gone after
            // leaving.
            List<class_2960> textures = List.of(ModConstants.identifier("dynamic/placeholder_screen"), ModConstants.identifier("dynamic/screen_selection"));
            game.join("Alice");
            String id = game.createScreenAt("Cinema", "minecraft:overworld", 1, 64, 5, "SOUTH", 0);
            game.ownCall("play", "{screenId:'%s',source:'https://cdn.example/movie.mp4',leadMillis:0}".formatted(id));
            game.hold(true);
            game.client.field_1724.setSneaking(true);
            // With hold(true) and sneaking set, this single block use starts a selection, so
            // currentRegion is present before leaving.
            game.useBlock(1, 64, 10, class_2350.SOUTH);
            // The test waits for a snapshot, exactly one browser and its texture, so the emptiness
            // checks after leaving test real content.
            game.await("a playing screen", () -> coordinator.playbackSnapshot(id).isPresent() && MCEF.browsers().size() == 1 && MCEF.browsers().get(0).isTextureReady());
            assertTrue(game.client.method_1531().textures().keySet().containsAll(textures));
            assertTrue(selection.currentRegion().isPresent());

            game.leave();
            // The checks below run after a single tick without awaiting, so cleanup must be
            // complete by then.
            game.tick();
            assertTrue(MCEF.browsers().isEmpty(), "browsers closed");
            assertTrue(registry.getScreens().isEmpty(), "registry cleared");
            assertTrue(selection.currentRegion().isEmpty(), "selection reset");
            assertTrue(coordinator.playbackSnapshot(id).isEmpty(), "coordinator cleared");
            assertTrue(store.session(game.client, id).isEmpty(), "sessions cleared");
            assertTrue(store.accessibleScreens(game.client).isEmpty(), "catalog cleared");
            assertFalse(game.client.method_1531().textures().keySet().stream().anyMatch(textures::contains), "textures released");

            // Leaving in the very tick the screen starts loading must not leave its browser behind either,
            // nor the handlers of the disposed backends on the shared MCEF client.
            int loadHandlers = clientHandlers("loadHandlers");
            int displayHandlers = clientHandlers("displayHandlers");
            // Each round ticks only until the snapshot exists, so the leave lands while the
            // browser may still be loading. It then runs on before listing the open browsers.
            for (int round = 0; round < 3; round++) {
                game.join("Alice");
                while (coordinator.playbackSnapshot(id).isEmpty()) {
                    game.tick();
                }
                game.leave();
                game.run(500);
                // Mapping browsers to their URLs makes a failed assertion show which page stayed
                // open.
                assertEquals(List.of(), MCEF.browsers().stream().map(browser -> browser.getURL()).toList(), "browser left open after leaving, round " + round);
            }
            // The counts are compared with the baseline taken after the first leave, so any growth
            // comes from the quick rejoin rounds.
            assertEquals(loadHandlers, clientHandlers("loadHandlers"), "load handlers kept for disposed backends");
            assertEquals(displayHandlers, clientHandlers("displayHandlers"), "display handlers kept for disposed backends");

            game.stopClient();
            // After stopClient the future must fail or time out within 5 seconds; get throws in
            // both cases, which satisfies assertThrows.
            assertThrows(Exception.class, () -> store.activateScreenAsync(game.client, "ABC123").get(5, TimeUnit.SECONDS), "no requests after stop");
        }
    }

    /**
     * Returns the size of a private list field on the MCEF client, looked up by name through
     * reflection; an unknown name throws NoSuchFieldException.
     */
    private static int clientHandlers(String listName) throws ReflectiveOperationException {
        Field list = MCEFClient.class.getDeclaredField(listName);
        list.setAccessible(true);
        return ((List<?>) list.get(MCEF.getClient())).size();
    }
}
