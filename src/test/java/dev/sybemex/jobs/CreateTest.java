/*
 * Drives the create dialog through the test game. A sneaking two-corner selection opens the
 * dialog, and a blank name is refused with an on-screen message. A typed name is created on the
 * relay and read back through a poll. An unreachable relay then leaves the dialog open with a
 * failure status until Cancel closes it and the selection overlay disappears. The select helper
 * opens the dialog, so it runs before each Create press.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.sybemex.TestGame;
import dev.sybemex.config.ConfigManager;
import dev.sybemex.sync.RelaySessionStore;
import dev.sybemex.ui.CreateSybeMexScreen;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2350;
import net.minecraft.class_342;

import org.junit.jupiter.api.Test;

/** Job 5: the create dialog stores the selected region on the relay. */
class CreateTest {
    @Test
    void createStoresTheScreenRefusesBlankNamesReportsRelayFailuresAndCancelResets() throws Exception {
        try (TestGame game = new TestGame()) {
            // Screens are later polled under this install id, which is how the relay's record of
            // what this install created is checked.
            String self = game.<RelaySessionStore>part("sessionStore").installId();
            game.join("Alice");
            select(game);
            class_342 name = (class_342) game.widget("Alice's Screen");
            // The name field starts as "Alice's Screen"; one key 259 press per character empties
            // it, as the assertion after the loop confirms.
            for (int i = 0; i < "Alice's Screen".length(); i++) {
                game.client.field_1755.method_25404(259, 0, 0);
            }
            assertEquals("", name.method_1882());
            game.press("Create");
            game.frame();
            assertTrue(game.guiTexts.contains("Enter a screen name."), game.guiTexts::toString);

            // Clicking two pixels inside the field's corner focuses it, so the typed text lands in
            // the name field.
            game.click(name.method_46426() + 2, name.method_46427() + 2);
            game.type("Cinema");
            game.press("Create");
            game.await("the created message", () -> game.chat().stream().anyMatch(line -> line.startsWith("[chat] Created SybeMex screen")));
            // The code is the six upper-case letters or digits after "Code: " in the last chat
            // line; it must equal the relay's activationCode below.
            Matcher created = Pattern.compile("\\[chat] Created SybeMex screen 'Cinema'\\. Code: ([A-Z0-9]{6})").matcher(game.chat().get(game.chat().size() - 1));
            assertTrue(created.matches(), game.chat()::toString);
            assertNull(game.client.field_1755);
            JsonArray screens = screens(game, self);
            assertEquals(1, screens.size());
            JsonObject screen = screens.get(0).getAsJsonObject();
            assertEquals("Cinema", screen.get("displayName").getAsString());
            assertEquals(created.group(1), screen.get("activationCode").getAsString());
            // An x of 61 for secondCorner is the second block used in select, so the region
            // reached the relay as selected.
            assertEquals(61, screen.getAsJsonObject("region").getAsJsonObject("secondCorner").get("x").getAsInt());

            // Binding port 0 gets a free port, and closing the socket at the end of the try leaves
            // nothing listening there, so the next Create's relay request fails.
            try (ServerSocket closed = new ServerSocket(0)) {
                game.<ConfigManager>part("configManager").get().sync.relayBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
            }
            // The successful Create closed the dialog, so a fresh selection is needed to reopen
            // it.
            select(game);
            game.press("Create");
            game.await("the failure status", () -> game.guiTexts.stream().anyMatch(text -> text.startsWith("Create failed: ")));
            assertInstanceOf(CreateSybeMexScreen.class, game.client.field_1755);
            game.press("Cancel");
            game.step();
            assertNull(game.client.field_1755);
            // No drawn quad still uses the selection texture, so Cancel also reset the selection.
            assertTrue(game.client.method_22940().method_23000().quads().stream().noneMatch(quad -> quad.texture().toString().equals("sybemex:dynamic/screen_selection")));
        }
    }

    /** Selects the 64x36 region x -2..61, y 64..99 on z -4 and returns with its create dialog open. */
    private static void select(TestGame game) {
        game.hold(true);
        game.client.field_1724.setSneaking(true);
        // Both corners are used on z -4 against face SOUTH; the dialog must be open right after
        // the second.
        game.useBlock(-2, 64, -4, class_2350.SOUTH);
        game.useBlock(61, 99, -4, class_2350.SOUTH);
        assertInstanceOf(CreateSybeMexScreen.class, game.client.field_1755);
    }

    /**
     * Polls the relay as the given install and returns its screens array, which is where a newly
     * created screen shows up.
     */
    private static JsonArray screens(TestGame game, String installId) throws Exception {
        return game.relayCall(installId, "poll", new JsonObject()).getAsJsonArray("screens");
    }
}
