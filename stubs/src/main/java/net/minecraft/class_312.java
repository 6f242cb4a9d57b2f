/** Stand-in for Minecraft's Mouse (class_312): whether the cursor is locked to the game view. */
package net.minecraft;

public final class class_312 {
    private volatile boolean locked;

    /** isCursorLocked */
    public boolean method_1613() { return locked; }

    /** lockCursor */
    public void method_1612() { locked = true; }

    /** unlockCursor */
    public void method_1610() { locked = false; }
}
