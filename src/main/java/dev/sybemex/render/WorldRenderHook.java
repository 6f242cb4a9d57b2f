/*
 * Holds one replaceable Runnable that runHook invokes; passing null to setHook installs a no-op,
 * so runHook never runs null.
 */
package dev.sybemex.render;

public final class WorldRenderHook {
    private static Runnable hook = () -> {
    };

    private WorldRenderHook() {
    }

    public static void setHook(Runnable worldRenderer) {
        hook = worldRenderer == null ? () -> {
        } : worldRenderer;
    }

    public static void runHook() {
        hook.run();
    }

}
