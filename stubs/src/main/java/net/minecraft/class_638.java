/** Stand-in for Minecraft's ClientWorld (class_638): the world the client player is in. */
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_2960 dimension) {
        super(dimension);
    }
}
