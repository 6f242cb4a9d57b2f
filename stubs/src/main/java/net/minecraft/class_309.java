/** Stand-in for Minecraft's Keyboard (class_309): the clipboard. */
package net.minecraft;

public final class class_309 {
    private volatile String clipboard = "";

    /** setClipboard */
    public void method_1455(String text) {
        clipboard = text == null ? "" : text;
    }

    /** getClipboard */
    public String method_1460() {
        return clipboard;
    }
}
