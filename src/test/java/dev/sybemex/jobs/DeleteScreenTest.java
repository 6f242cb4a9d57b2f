/*
 * Checks that the owner's Delete on the settings page removes a screen from the local registry and
 * from the relay, for the owner and for an install that activated it by code. The viewer activates
 * before deletion, so its empty poll afterwards shows removal rather than a screen it never had.
 */
package dev.sybemex.jobs;

import static dev.sybemex.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import dev.sybemex.TestGame;
import dev.sybemex.screen.ScreenRegistry;
import dev.sybemex.sync.RelaySessionStore;

import org.junit.jupiter.api.Test;

/** Job 15: the owner deletes a screen from its settings page. */
class DeleteScreenTest {
    @Test
    void deleteRemovesTheScreenForEveryInstall() throws Exception {
        try (TestGame game = new TestGame()) {
            RelaySessionStore store = game.part("sessionStore");
            ScreenRegistry registry = game.part("screenRegistry");
            String me = store.installId();
            game.join("Alice");
            JsonObject screen = game.createScreen(me, "Cinema");
            String id = screen.get("screenId").getAsString();
            // "viewer-b" activates with the screen's code so it holds the screen before deletion;
            // without this, its null poll below would prove nothing.
            game.relayCall("viewer-b", "activate", json("{code:'" + screen.get("activationCode").getAsString() + "'}"));
            game.openControls(1, 0);
            // Settings acts on a screen the registry already holds, so the test waits for it
            // first.
            game.await("in the world", () -> registry.find(id).isPresent());

            game.press("Settings");
            game.press("Delete");
            game.await("deleted", () -> registry.getScreens().isEmpty());
            // Both installs get null for the screen id, so the deletion spread beyond the owner.
            assertNull(game.polled("viewer-b", "screens", id));
            assertNull(game.polled(me, "screens", id));
        }
    }
}
