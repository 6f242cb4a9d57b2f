/** Stand-in for Minecraft's Window (class_1041): the GLFW window handle and its size (GUI scale 1). */
package net.minecraft;

public final class class_1041 {
    private long handle;
    private int width = 960, height = 600;

    /** getHandle */
    public long method_4490() {
        return handle;
    }

    /** Host: the created window and its size. */
    public void set(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    public int width() { return width; }

    public int height() { return height; }
}
