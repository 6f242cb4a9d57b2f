/*
 * Creates four screens of which only one should be drawn, then checks the single rendered quad in
 * two phases. Before any media, the quad has the placeholder texture, an OFF tint, texture
 * coordinates turned 90 degrees and a slate with name and status. After a play call and the page's
 * metadata title, it has the browser texture, untinted, with no slate. The checks read quads and
 * texts from the buffer returned by method_22940().method_23000().
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

import dev.sybemex.TestGame;
import dev.sybemex.screen.ScreenRegistry;

import java.util.List;

import net.minecraft.class_4597.class_4598;
import net.minecraft.class_4597.class_4598.Quad;
import net.minecraft.class_4597.class_4598.Vertex;

import org.junit.jupiter.api.Test;

/** Job 17: each viewable screen of this dimension within range is drawn on its block face. */
class WorldScreensTest {
    @Test
    void screensInRangeAreDrawnWithPlaceholderThenBrowserFrame() throws Exception {
        try (TestGame game = new TestGame()) {
            game.join("Alice");
            String id = game.createScreenAt("Cinema", "minecraft:overworld", 1, 64, 5, "SOUTH", 90);
            game.createScreenAt("Nether", "minecraft:the_nether", 1, 64, 5, "SOUTH", 0);
            game.createScreenAt("Far", "minecraft:overworld", 500, 64, 5, "SOUTH", 0);
            // Broken faces east on a south-facing surface, so it is refused and appears only as a
            // registry warning.
            String broken = game.createScreenAt("Broken", "minecraft:overworld", 1, 64, 9, "EAST", 0);
            ScreenRegistry registry = game.part("screenRegistry");
            // The catalog arrives asynchronously and settles at two screens, without Broken.
            game.await("the catalog", () -> registry.getScreens().size() == 2);
            assertEquals(List.of("Invalid relay screen '" + broken + "': Facing must be parallel to the selected surface."), registry.getWarnings());

            // One frame is enough to fill the render record checked below.
            game.frame();
            class_4598 record = game.client.method_22940().method_23000();
            assertEquals(1, record.quads().size(), "only Cinema: the nether screen, the far one and the broken one are not drawn");
            Quad quad = record.quads().get(0);
            assertEquals("sybemex:dynamic/placeholder_screen", quad.texture().toString());
            // Vertices run bottom-left, bottom-right, top-right and are relative to the eyes:
            // bottom-left is 1 - 0.5, 64 - 65.62, 6.01 - 0.5 and top-right is 5 - 0.5, 67 - 65.62
            // on the same face.
            Vertex bottomLeft = quad.vertices().get(0);
            Vertex bottomRight = quad.vertices().get(1);
            Vertex topRight = quad.vertices().get(2);
            // South face of blocks x 1..4, y 64..66 at z 5 (z 6.01), seen from the eyes at (0.5, 65.62, 0.5).
            assertArrayEquals(new float[] {0.5F, -1.62F, 5.51F, 4.5F, 1.38F, 5.51F},
                new float[] {bottomLeft.x, bottomLeft.y, bottomLeft.z, topRight.x, topRight.y, topRight.z}, 0.001F);
            // Tinted for OFF. Under the turn rule in the next check, an unturned bottom-left (0,
            // 1) becomes (1, 1) and bottom-right (1, 1) becomes (1, 0).
            assertEquals(0xFF080A0C, bottomLeft.color, "tinted for OFF");
            // Turned 90 degrees: (u, v) becomes (v, 1 - u).
            assertArrayEquals(new float[] {1, 1, 1, 0}, new float[] {bottomLeft.u, bottomLeft.v, bottomRight.u, bottomRight.v});
            // Before any media the screen shows its name over its status message.
            assertEquals(List.of("Cinema", "Waiting for a shared session"), record.texts().stream().map(class_4598.Text::text).toList());

            game.ownCall("play", "{screenId:'%s',source:'https://img.example/poster.png',leadMillis:0}".formatted(id));
            // Playing an image still opens a browser, and its texture must be ready before the
            // title is fired.
            game.await("a loaded browser", () -> MCEF.browsers().size() == 1 && MCEF.browsers().get(0).isTextureReady());
            MCEFBrowser browser = MCEF.browsers().get(0);
            // Firing the metadata title marks the first frame; the quad's texture changes
            // asynchronously afterwards, hence the wait.
            browser.fireTitle("sybemex-meta|0|0|0|1");
            game.await("the browser frame", () -> record.quads().get(0).texture().equals(browser.getTextureIdentifier()));
            assertEquals("mcef:browser/" + browser.getIdentifier(), record.quads().get(0).texture().toString());
            // White vertex colour: the live frame is drawn without the OFF tint.
            assertEquals(0xFFFFFFFF, record.quads().get(0).vertices().get(0).color);
            assertTrue(record.texts().isEmpty(), "no slate over a live frame");
        }
    }
}
