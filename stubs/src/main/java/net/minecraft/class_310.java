/**
 * Stand-in for Minecraft's MinecraftClient (class_310): the one client with its world, player,
 * screen, crosshair target, renderers, textures, window and a queue of tasks that the host runs on
 * its main thread.
 */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class class_310 {
    private static class_310 instance;

    /** world */
    public class_638 field_1687;
    /** player */
    public class_746 field_1724;
    /** mouse */
    public final class_312 field_1729 = new class_312();
    /** currentScreen */
    public class_437 field_1755;
    /** crosshairTarget */
    public class_239 field_1765;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** gameRenderer */
    public final class_757 field_1773 = new class_757();
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    /** worldRenderer */
    public final class_761 field_1769 = new class_761();
    private final class_1060 textureManager = new class_1060();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_1041 window = new class_1041();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private class_310() {
    }

    /** getInstance */
    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** setScreen: inits the new screen with the GUI size; null closes (and locks the cursor in a world) */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            field_1729.method_1610();
            screen.method_25423(this, window.width(), window.height());
        } else if (field_1687 != null) {
            field_1729.method_1612();
        }
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getBufferBuilders */
    public class_4599 method_22940() {
        return bufferBuilders;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** execute: queued for the main thread */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host: runs the queued tasks (on the main thread). */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
    }
}
