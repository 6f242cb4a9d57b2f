/*
 * Wraps an image in a class_1043 whose first constructor argument is a supplier returning the
 * given label.
 */
package dev.sybemex.compat;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

public final class TextureFactory {

    private TextureFactory() {
    }

    public static class_1043 createTexture(String label, class_1011 image) {
        return new class_1043(() -> label, image);
    }
}
