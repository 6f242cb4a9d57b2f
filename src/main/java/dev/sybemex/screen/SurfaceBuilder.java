/*
 * Converts a validated ScreenRegion into a ScreenSurface in world coordinates. buildSurface turns
 * the inclusive corner blocks into a box of block faces, and the facing picks the face plane. One
 * of three quad helpers then orders the four corners on that plane. quadFromCorners lifts them
 * slightly along the facing normal and derives the width axis, taking the block counts from the
 * region.
 */
package dev.sybemex.screen;

import net.minecraft.class_243;

public final class SurfaceBuilder {
    /**
     * Distance in blocks that the quad sits off the block face, along the normal.
     */
    private static final double SURFACE_OFFSET = 0.01D;

    private SurfaceBuilder() {
    }

    public static ScreenSurface buildSurface(ScreenRegion region) {
        // An invalid region throws IllegalArgumentException carrying the validation message, which
        // ScreenCatalogSync records as a warning.
        String error = region.validationError().orElse(null);
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        ScreenBlockPos first = region.firstCorner();
        ScreenBlockPos second = region.secondCorner();
        int minX = Math.min(first.x(), second.x());
        int minY = Math.min(first.y(), second.y());
        int minZ = Math.min(first.z(), second.z());
        // Adding 1 moves from the last block's coordinate to its far face, so a single block spans
        // one full unit.
        int maxX = Math.max(first.x(), second.x()) + 1;
        int maxY = Math.max(first.y(), second.y()) + 1;
        int maxZ = Math.max(first.z(), second.z()) + 1;

        // SOUTH, EAST and UP use the max plane, and the others use the min plane. For corners
        // (0,64,5) and (3,66,5) facing SOUTH, the plane is z = 6, bottomLeft is (0,64,6.01) and
        // topRight is (4,67,6.01).
        return switch (region.facing()) {
            case SOUTH -> northSouthQuad(region, minX, minY, maxX, maxY, maxZ, true);
            case NORTH -> northSouthQuad(region, minX, minY, maxX, maxY, minZ, false);
            case EAST -> eastWestQuad(region, minZ, minY, maxZ, maxY, maxX, true);
            case WEST -> eastWestQuad(region, minZ, minY, maxZ, maxY, minX, false);
            case UP -> upDownQuad(region, minX, minZ, maxX, maxZ, maxY, true);
            case DOWN -> upDownQuad(region, minX, minZ, maxX, maxZ, minY, false);
        };
    }

    /**
     * South starts at minX and runs toward maxX; north mirrors it, starting at maxX.
     */
    private static ScreenSurface northSouthQuad(
        ScreenRegion region,
        int minX,
        int minY,
        int maxX,
        int maxY,
        int z,
        boolean south
    ) {
        return quadFromCorners(
            region,
            south ? vector(minX, minY, z) : vector(maxX, minY, z),
            south ? vector(maxX, minY, z) : vector(minX, minY, z),
            south ? vector(maxX, maxY, z) : vector(minX, maxY, z),
            south ? vector(minX, maxY, z) : vector(maxX, maxY, z)
        );
    }

    /**
     * East runs width from maxZ toward minZ; west runs from minZ toward maxZ.
     */
    private static ScreenSurface eastWestQuad(
        ScreenRegion region,
        int minZ,
        int minY,
        int maxZ,
        int maxY,
        int x,
        boolean east
    ) {
        return quadFromCorners(
            region,
            east ? vector(x, minY, maxZ) : vector(x, minY, minZ),
            east ? vector(x, minY, minZ) : vector(x, minY, maxZ),
            east ? vector(x, maxY, minZ) : vector(x, maxY, maxZ),
            east ? vector(x, maxY, maxZ) : vector(x, maxY, minZ)
        );
    }

    /**
     * The top edge lies at minZ for both; DOWN mirrors the x order, starting at maxX.
     */
    private static ScreenSurface upDownQuad(
        ScreenRegion region,
        int minX,
        int minZ,
        int maxX,
        int maxZ,
        int y,
        boolean up
    ) {
        return quadFromCorners(
            region,
            up ? vector(minX, y, maxZ) : vector(maxX, y, maxZ),
            up ? vector(maxX, y, maxZ) : vector(minX, y, maxZ),
            up ? vector(maxX, y, minZ) : vector(minX, y, minZ),
            up ? vector(minX, y, minZ) : vector(maxX, y, minZ)
        );
    }

    /**
     * Offset and normal come from the same facing vector; widthAxis is the unit bottom-left to
     * bottom-right direction that ScreenSurface.distanceTo projects onto.
     */
    private static ScreenSurface quadFromCorners(
        ScreenRegion region,
        class_243 bottomLeft,
        class_243 bottomRight,
        class_243 topRight,
        class_243 topLeft
    ) {
        class_243 offset = new class_243(region.facing().normalX(), region.facing().normalY(), region.facing().normalZ())
            .method_1021(SURFACE_OFFSET);
        bottomLeft = bottomLeft.method_1019(offset);
        bottomRight = bottomRight.method_1019(offset);
        topRight = topRight.method_1019(offset);
        topLeft = topLeft.method_1019(offset);
        class_243 normal = new class_243(region.facing().normalX(), region.facing().normalY(), region.facing().normalZ());
        class_243 widthAxis = bottomRight.method_1020(bottomLeft).method_1029();
        // widthBlocks and heightBlocks come from the region's surface axis, not from the corner
        // spacing.
        return new ScreenSurface(
            bottomLeft,
            bottomRight,
            topRight,
            topLeft,
            normal,
            widthAxis,
            region.widthBlocks(),
            region.heightBlocks()
        );
    }

    private static class_243 vector(double x, double y, double z) {
        return new class_243(x, y, z);
    }
}
