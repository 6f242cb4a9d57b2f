/** Stand-in for Minecraft's TextureManager (class_1060): textures registered by id. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1060 {
    private final Map<class_2960, class_1043> textures = new LinkedHashMap<>();

    /** registerTexture: replaces (and closes) a texture already under that id */
    public synchronized void method_4616(class_2960 id, class_1043 texture) {
        class_1043 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** destroyTexture */
    public synchronized void method_4615(class_2960 id) {
        class_1043 old = textures.remove(id);
        if (old != null) old.close();
    }

    /** Host: the registered textures. */
    public synchronized Map<class_2960, class_1043> textures() {
        return new LinkedHashMap<>(textures);
    }
}
