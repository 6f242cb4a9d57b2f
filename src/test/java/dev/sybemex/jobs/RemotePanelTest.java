/*
 * Opens the remote panel with its key, first with no screens and then with five: one owned, one
 * shared by a CONTROL grant and three activated by code. It checks the row order and role labels,
 * then scrolls to reveal the fifth screen. It opens that row's controls and confirms that the
 * screen id and view are saved to config, so reopening returns to the controls view. Each open is
 * followed by frame so guiTexts holds the drawn text.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sybemex.TestGame;
import dev.sybemex.sync.RelaySessionStore;
import dev.sybemex.ui.RelayControlScreen;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 6: the O key opens the remote panel listing the install's screens with their roles. */
class RemotePanelTest {
    /**
     * Top of the first list row; the clicks below step 24 px per row from here.
     */
    private static final int ROW_Y = 159 + 58;

    @Test
    void panelListsScreensWithRolesScrollsOpensControlsAndReopensTheLastView() throws Exception {
        try (TestGame game = new TestGame()) {
            RelaySessionStore store = game.part("sessionStore");
            String self = store.installId();
            game.join("Alice");
            open(game);
            game.frame();
            assertTrue(game.guiTexts.contains("No screens available"), game.guiTexts::toString);
            close(game);

            game.createScreen(self, "Alpha");
            String beta = game.createScreen("Bob", "Beta").get("screenId").getAsString();
            JsonObject grant = TestGame.json("{participant:{installId:'" + self + "',playerName:'Alice'},permissions:['CONTROL'],screenId:'" + beta + "'}");
            assertTrue(game.relayCall("Bob", "grant", grant).get("success").getAsBoolean());
            String last = "";
            for (String name : List.of("Gamma", "Delta", "Epsilon")) {
                JsonObject screen = game.createScreen("Carol", name);
                last = screen.get("screenId").getAsString();
                JsonObject activate = TestGame.json("{playerName:'Alice',code:'" + screen.get("activationCode").getAsString() + "'}");
                assertTrue(game.relayCall(self, "activate", activate).get("success").getAsBoolean());
            }

            // The panel lists only what has been polled, so the test waits until the catalog holds
            // all five screens.
            game.await("the five screens polled", () -> store.accessibleScreens(game.client).size() == 5);
            open(game);
            game.frame();
            // Each row draws its name, role and owner; only four rows fit, so Epsilon stays hidden
            // until the list is scrolled.
            assertEquals(List.of("Alpha", "owner", "Owner: Alice", "Beta", "control", "Owner: Bob", "Gamma", "view", "Owner: Carol", "Delta", "view", "Owner: Carol"),
                game.guiTexts.subList(game.guiTexts.indexOf("Alpha"), game.guiTexts.indexOf("Delta") + 3));
            assertFalse(game.guiTexts.contains("Epsilon"));

            // A scroll of -1 over the list moves it down, so Epsilon shows and Alpha leaves.
            game.client.field_1755.method_25401(480, ROW_Y + 30, 0, -1);
            game.frame();
            assertTrue(game.guiTexts.contains("Epsilon"), game.guiTexts::toString);
            assertFalse(game.guiTexts.contains("Alpha"));

            // After the scroll the fourth visible row (ROW_Y + 3 * 24 + 10) is Epsilon, the last
            // activated screen, and its id is saved as soon as it is clicked.
            game.click(400, ROW_Y + 3 * 24 + 10);
            assertEquals(last, savedConfig(game).get("lastRemoteScreenId").getAsString());
            game.step();
            assertTrue(game.guiTexts.containsAll(List.of("Epsilon", "Status:", "View only", "Owner: Carol")), game.guiTexts::toString);
            close(game);
            // Closing saves "controls" as the last view, which is why the reopen below lands on
            // Epsilon's status page.
            assertEquals("controls", savedConfig(game).get("lastRemoteView").getAsString());

            open(game);
            game.frame();
            assertTrue(game.guiTexts.containsAll(List.of("Epsilon", "Status:")), game.guiTexts::toString);
        }
    }

    /**
     * Presses the bound key and steps once so the panel becomes the open screen.
     */
    private static void open(TestGame game) throws InterruptedException {
        game.pressKey("key.sybemex.remote");
        game.step();
        assertInstanceOf(RelayControlScreen.class, game.client.field_1755);
    }

    /**
     * Sends key 256 to the open screen, which closes the panel.
     */
    private static void close(TestGame game) {
        game.client.field_1755.method_25404(256, 0, 0);
    }

    private static JsonObject savedConfig(TestGame game) throws Exception {
        return JsonParser.parseString(Files.readString(game.configFile())).getAsJsonObject();
    }
}
