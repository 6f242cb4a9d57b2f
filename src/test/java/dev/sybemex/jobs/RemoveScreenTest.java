/*
 * Activates a screen owned by another install, opens its controls and presses Remove. The screen
 * must leave the registry, this install's catalog, the drawn quads and this install's relay poll.
 * Its owner must still poll it, so Remove drops only this install's access.
 */
package dev.sybemex.jobs;

import static dev.sybemex.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.sybemex.TestGame;
import dev.sybemex.screen.ScreenRegistry;
import dev.sybemex.sync.RelaySessionStore;

import org.junit.jupiter.api.Test;

/** Job 12: removing an activated screen this install does not own. */
class RemoveScreenTest {
    @Test
    void removeTakesAnActivatedScreenOutOfTheListAndTheWorld() throws Exception {
        try (TestGame game = new TestGame()) {
            RelaySessionStore store = game.part("sessionStore");
            ScreenRegistry registry = game.part("screenRegistry");
            String me = store.installId();
            game.join("Alice");
            JsonObject screen = game.createScreen("owner-b", "Guest");
            String id = screen.get("screenId").getAsString();
            game.relayCall(me, "activate", json("{playerName:'Alice',code:'" + screen.get("activationCode").getAsString() + "'}"));
            game.openControls(1, 0);
            game.await("in the world", () -> registry.find(id).isPresent());

            game.press("Remove");
            // The test waits for the world copy and the catalog entry to go before checking the
            // rendered output.
            game.await("removed", () -> registry.getScreens().isEmpty() && store.accessibleScreens(game.client).isEmpty());
            game.frame();
            // No other screen exists, so a frame after removal draws no quads at all.
            assertTrue(game.client.method_22940().method_23000().quads().isEmpty());
            assertNull(game.polled(me, "screens", id));
            // The owner still sees the screen, so nothing was deleted on the relay side.
            assertNotNull(game.polled("owner-b", "screens", id));
        }
    }
}
