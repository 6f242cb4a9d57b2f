/** Stand-in for Minecraft's Items (class_1802): only the item the mod selects regions with. */
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8894 = new class_1792("field_8894");

    private class_1802() {
    }
}
