/** Stand-in for Minecraft's HitResult (class_239): what a ray or the crosshair hit, and where. */
package net.minecraft;

public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    /** getType */
    public abstract class_240 method_17783();

    /** getPos: the hit position */
    public class_243 method_17784() {
        return pos;
    }

    /** Stand-in for HitResult.Type: MISS and BLOCK. */
    public enum class_240 {
        field_1333, // MISS
        field_1332  // BLOCK
    }
}
