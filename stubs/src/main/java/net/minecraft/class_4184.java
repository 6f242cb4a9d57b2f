/** Stand-in for Minecraft's Camera (class_4184): where the world is seen from (the player's eyes). */
package net.minecraft;

public final class class_4184 {
    private volatile class_243 pos = new class_243(0, 0, 0);

    /** Host: moves the camera before a frame. */
    public void update(class_243 eyePos) {
        this.pos = eyePos;
    }

    /** getPos (the only no-argument method returning a position) */
    public class_243 method_19326() {
        return pos;
    }
}
