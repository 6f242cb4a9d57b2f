/*
 * Tests entering an activation code in the remote list view. A screen owned by Bob is created,
 * then Alice opens the view with the remote key binding and types codes. A wrong code shows the
 * refusal and adds nothing, even after 300 more ticks. The right code lists the screen as a view
 * with its owner, draws its placeholder quad in the world and puts it in the registry.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybemex.TestGame;
import dev.sybemex.screen.ScreenRegistry;

import java.util.List;

import net.minecraft.class_342;

import org.junit.jupiter.api.Test;

/** Job 7: a code typed in the list view activates another install's screen. */
class ActivateTest {
    @Test
    void activationByCodeAddsTheScreenAsViewAndAWrongCodeIsRefused() throws Exception {
        try (TestGame game = new TestGame()) {
            ScreenRegistry registry = game.part("screenRegistry");
            String code = game.createScreen("Bob", "Lobby").get("activationCode").getAsString();
            game.join("Alice");
            // The remote key opens the list view, and the extra step lets it appear before the
            // code field is clicked.
            game.pressKey("key.sybemex.remote");
            game.step();

            activate(game, "WRONG1");
            game.await("the refusal", () -> game.guiTexts.contains("Activation failed: Unknown activation code."));
            // Running 300 more ticks makes sure no screen turns up late after the refusal.
            game.run(300);
            assertTrue(registry.getScreens().isEmpty());

            activate(game, code);
            game.await("the activated screen in the list", () -> game.guiTexts.contains("Lobby"));
            // The list row shows the view role and the owner's name, and the activation message is
            // also on screen.
            assertTrue(game.guiTexts.containsAll(List.of("Activated screen 'Lobby'.", "view", "Owner: Bob")), game.guiTexts::toString);
            // The screen is confirmed in the world when a quad with the placeholder texture
            // appears among the drawn quads.
            game.await("the screen in the world", () -> game.client.method_22940().method_23000().quads().stream()
                .anyMatch(quad -> quad.texture().toString().equals("sybemex:dynamic/placeholder_screen")));
            assertEquals(List.of("Lobby"), registry.getScreens().stream().map(screen -> screen.getDefinition().displayName()).toList());
        }
    }

    /** Types the code into the list view's empty code field (top + 188) and presses Activate. */
    private static void activate(TestGame game, String code) throws InterruptedException {
        // Clicks the code field, which puts it in focus before it is read back through
        // method_25399.
        game.click(330, 159 + 188 + 5);
        class_342 field = (class_342) game.client.field_1755.method_25399();
        // Sends key 259 once for each character already in the field, so the code is typed into an
        // empty field even on the second call.
        for (int i = field.method_1882().length(); i > 0; i--) {
            game.client.field_1755.method_25404(259, 0, 0);
        }
        game.type(code);
        game.step();
        game.press("Activate");
    }
}
