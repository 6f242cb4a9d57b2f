/**
 * Stand-in for Minecraft's WorldRenderer (class_761). The stand-in world has no terrain to draw, so
 * render does nothing itself; the host runs the mods' @Inject(at = TAIL) mixin handlers after it, as
 * the Mixin runtime would.
 */
package net.minecraft;

public final class class_761 {
    /** render */
    public void method_22710() {
    }
}
