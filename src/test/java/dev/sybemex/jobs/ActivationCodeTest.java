/*
 * Tests rotating and copying an activation code from the owner's settings page. After Rotate Code,
 * the selected screen's code must change and match what the relay reports for that screen. The old
 * code must be refused when another install tries it, and Copy must put the current code where
 * field_1774.method_1460 reads it.
 */
package dev.sybemex.jobs;

import static dev.sybemex.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.sybemex.TestGame;
import dev.sybemex.sync.RelayScreenDescriptor;
import dev.sybemex.sync.RelaySessionStore;

import org.junit.jupiter.api.Test;

/** Job 14: rotating and copying a screen's activation code. */
class ActivationCodeTest {
    @Test
    void rotateCodeShowsANewCodeRetiresTheOldOneAndCopyPutsItOnTheClipboard() throws Exception {
        try (TestGame game = new TestGame()) {
            RelaySessionStore store = game.part("sessionStore");
            String me = store.installId();
            game.join("Alice");
            String id = game.createScreen(me, "Cinema").get("screenId").getAsString();
            game.openControls(1, 0);
            game.press("Settings");
            // Reads the code held by the settings page's selected screen before rotating.
            String old = game.<RelayScreenDescriptor>screenField("selectedScreen").activationCode();

            game.press("Rotate Code");
            game.await("rotated", () -> "Activation code rotated.".equals(game.screenField("feedbackMessage")));
            // The new code arrives asynchronously, so the test waits for the selected screen's
            // code to differ from the old one.
            game.await("new code shown", () -> !old.equals(game.<RelayScreenDescriptor>screenField("selectedScreen").activationCode()));
            String shown = game.<RelayScreenDescriptor>screenField("selectedScreen").activationCode();
            // The relay's view of the screen must agree with the code the page shows.
            assertEquals(shown, game.polled(me, "screens", id).get("activationCode").getAsString());
            // Another install using the old code gets the unknown-code error, so rotation retires
            // it.
            assertEquals("Unknown activation code.", game.relayCall("other", "activate", json("{code:'" + old + "'}")).get("message").getAsString());
            game.press("Copy");
            // The copied value is read back through field_1774.method_1460 and must equal the
            // shown code.
            assertEquals(shown, game.client.field_1774.method_1460());
        }
    }
}
