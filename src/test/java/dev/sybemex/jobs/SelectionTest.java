/*
 * Drives one player through a two-corner region selection with the selection item held while
 * sneaking. After each corner click it checks the last chat overlay line, and after each step the
 * outline drawn for the region. A refused second corner leaves the first corner chosen, so every
 * later extent is measured from (-2, 64, -4). A valid second corner opens CreateSybeMexScreen and
 * switches the outline to a second colour. Using the item at air then clears both the outline and
 * the selection.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.sybemex.TestGame;
import dev.sybemex.ui.CreateSybeMexScreen;

import java.util.List;

import net.minecraft.class_2350;
import net.minecraft.class_4597.class_4598.Quad;

import org.junit.jupiter.api.Test;

/** Job 4: sneak + use with the selection item picks two corners of a screen region. */
class SelectionTest {
    @Test
    void twoCornersOnOnePlaneOpenTheCreateDialogAndBadCornersAreRefused() throws Exception {
        try (TestGame game = new TestGame()) {
            game.join("Alice");
            game.hold(true);
            game.client.field_1724.setSneaking(true);

            game.useBlock(-2, 64, -4, class_2350.SOUTH);
            assertEquals("[overlay] First screen corner selected. Shift-right-click the opposite corner on the same surface.", lastMessage(game));
            // Aiming alone only moves the preview, and step() is needed before the outline
            // reflects it; from the first corner to (1, 66) the region covers x -2..1 and y
            // 64..66, so 4 by 3 blocks.
            game.aim(1, 66, -4, class_2350.SOUTH);
            game.step();
            assertOutline(game, 0xFFFFD34D, 4.0, 3.0);
            // Aiming lower and further right gives x -2..3 and a single row, so 6 by 1.
            game.aim(3, 64, -4, class_2350.SOUTH);
            game.step();
            assertOutline(game, 0xFFFFD34D, 6.0, 1.0);

            // z -5 is one block off the first corner's plane, so this corner is refused.
            game.useBlock(1, 66, -5, class_2350.SOUTH);
            assertEquals("[overlay] Second corner must be on the same block-face plane.", lastMessage(game));
            // x -2..62 is 65 blocks, one over the width limit.
            game.useBlock(62, 66, -4, class_2350.SOUTH);
            assertEquals("[overlay] Screen is too large. Maximum size is 64x36 blocks.", lastMessage(game));
            // x -2..61 and y 64..99 are exactly 64 by 36, the largest size accepted.
            game.useBlock(61, 99, -4, class_2350.SOUTH);
            assertInstanceOf(CreateSybeMexScreen.class, game.client.field_1755);
            game.step();
            assertOutline(game, 0xFF4CFF88, 64.0, 36.0);

            game.client.method_1507(null);
            // Using the item at air after a complete pair still counts as a cancel, and the
            // outline disappears on the next step.
            game.useAir();
            assertEquals("[overlay] Screen selection cancelled.", lastMessage(game));
            game.step();
            assertEquals(List.of(), outline(game));
            assertNull(game.client.field_1755);
        }
    }

    /**
     * Throws when the chat is empty, since the index becomes -1.
     */
    private static String lastMessage(TestGame game) {
        return game.chat().get(game.chat().size() - 1);
    }

    /**
     * Keeps only quads with the selection outline texture, so other drawing in the same buffer
     * does not affect the counts.
     */
    private static List<Quad> outline(TestGame game) {
        return game.client.method_22940().method_23000().quads().stream()
            .filter(quad -> quad.texture().toString().equals("sybemex:dynamic/screen_selection")).toList();
    }

    /** Four bands of one colour whose extent is the region's width (x) and height (y) in blocks. */
    private static void assertOutline(TestGame game, int argb, double width, double height) {
        List<Quad> bands = outline(game);
        assertEquals(4, bands.size());
        var vertices = bands.stream().flatMap(quad -> quad.vertices().stream()).toList();
        vertices.forEach(vertex -> assertEquals(argb, vertex.color));
        // Extents are max minus min over all vertices, so the region's position does not matter; z
        // is not checked because these regions lie in one z plane.
        var xs = vertices.stream().mapToDouble(vertex -> vertex.x).summaryStatistics();
        var ys = vertices.stream().mapToDouble(vertex -> vertex.y).summaryStatistics();
        assertEquals(width, xs.getMax() - xs.getMin(), 1e-3);
        assertEquals(height, ys.getMax() - ys.getMin(), 1e-3);
    }
}
