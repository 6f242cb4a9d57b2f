/** Stand-in for Minecraft's OverlayTexture (class_4608): only the "no overlay" value. */
package net.minecraft;

public final class class_4608 {
    /** DEFAULT_UV */
    public static final int field_21444 = 10 << 16;

    private class_4608() {
    }
}
