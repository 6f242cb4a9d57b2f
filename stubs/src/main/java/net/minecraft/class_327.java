/**
 * Stand-in for Minecraft's TextRenderer (class_327): a fixed-advance font (6 GUI pixels a character,
 * 9 a line), the same metrics class_332 draws with; world text is recorded into the frame.
 */
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_327 {
    public static final int ADVANCE = 6;
    public static final int LINE_HEIGHT = 9;

    /** getWidth */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    /**
     * draw(text, x, y, color, shadow, matrix, consumers, layerType, background, light) in the world:
     * records the text, its colours and its transformed origin into the immediate provider's frame.
     */
    public void method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 consumers, class_6415 layerType, int backgroundColor, int light) {
        if (consumers instanceof class_4597.class_4598 immediate) {
            immediate.recordText(text, color, backgroundColor, matrix.transformPosition(x, y, 0, new Vector3f()));
        }
    }

    /** Stand-in for TextRenderer.TextLayerType: NORMAL. */
    public enum class_6415 { field_33995 }
}
