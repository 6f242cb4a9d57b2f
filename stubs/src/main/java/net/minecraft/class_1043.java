/** Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture made from an image. */
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    private final Supplier<String> label;
    private final class_1011 image;
    private boolean uploaded, closed;

    public class_1043(Supplier<String> label, class_1011 image) {
        this.label = label;
        this.image = image;
    }

    /** upload */
    public void method_4524() {
        if (!closed) uploaded = true;
    }

    /** Host: release (done by the texture manager on destroy). */
    public void close() {
        closed = true;
        uploaded = false;
    }

    public String label() { return label.get(); }

    public class_1011 image() { return image; }

    public boolean isUploaded() { return uploaded; }
}
