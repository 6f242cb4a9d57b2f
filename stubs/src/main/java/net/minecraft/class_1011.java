/** Stand-in for Minecraft's NativeImage (class_1011): an ARGB pixel buffer. */
package net.minecraft;

public final class class_1011 {
    private final int width, height;
    private final int[] pixels;

    /**
     * The useStb flag is ignored here, and pixels sit in a Java array, not Minecraft's native
     * memory.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** setColorArgb */
    public void method_61941(int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        pixels[y * width + x] = argb;
    }

    /** Host/tests: a pixel's ARGB colour. */
    public int getColor(int x, int y) {
        return pixels[y * width + x];
    }

    public int width() { return width; }

    public int height() { return height; }
}
