/*
 * World-space rectangle of a screen: four corners, a facing normal, a width direction and the size
 * in blocks, with center at the midpoint of the bottom-left to top-right diagonal.
 */
package dev.sybemex.screen;

import net.minecraft.class_243;

public record ScreenSurface(
    class_243 bottomLeft,
    class_243 bottomRight,
    class_243 topRight,
    class_243 topLeft,
    class_243 normal,
    class_243 widthAxis,
    double widthBlocks,
    double heightBlocks
) {
    public class_243 center() {
        return bottomLeft.method_1019(topRight).method_1021(0.5);
    }

    // Squared distance from the point to the nearest point on the surface.
    public double distanceTo(class_243 point) {
        // Projects the point onto the width and height directions from bottomLeft and clamps each
        // to the surface size to find the closest point. A point 2 blocks straight in front of the
        // middle gives 4, and a point beyond an edge measures to that edge.
        class_243 width = widthAxis.method_1029();
        class_243 height = topLeft.method_1020(bottomLeft).method_1029();
        class_243 delta = point.method_1020(bottomLeft);
        double along = clamp(delta.method_1026(width), 0.0, widthBlocks);
        double up = clamp(delta.method_1026(height), 0.0, heightBlocks);
        class_243 nearest = bottomLeft.method_1019(width.method_1021(along)).method_1019(height.method_1021(up));
        return nearest.method_1025(point);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
