/*
 * Describes a screen by two opposite corner blocks, the surface face it lies on and the direction
 * it faces. validationError runs its checks in order and returns the first problem found.
 * widthBlocks and heightBlocks give the inclusive size in blocks along the two axes of that
 * surface, and SurfaceBuilder checks validity before using them.
 */
package dev.sybemex.screen;

import java.util.Optional;

public record ScreenRegion(
    ScreenBlockPos firstCorner,
    ScreenBlockPos secondCorner,
    ScreenFace surfaceFace,
    ScreenFace facing
) {

    /**
     * Nulls are caught first because the later checks call methods on the faces; the bounds check
     * runs before the same-plane check.
     */
    public Optional<String> validationError() {
        if (firstCorner == null || secondCorner == null || surfaceFace == null || facing == null) {
            return Optional.of("Screen geometry is incomplete.");
        }
        if (!surfaceFace.isCompatibleWith(facing)) {
            return Optional.of("Facing must be parallel to the selected surface.");
        }
        if (!withinCoordinateBounds(firstCorner) || !withinCoordinateBounds(secondCorner)) {
            return Optional.of("Screen coordinates are outside the supported world bounds.");
        }
        // Both corners must share the coordinate on the surface face's axis; the other two
        // coordinates may differ freely.
        return switch (surfaceFace.axis()) {
            case X -> firstCorner.x() == secondCorner.x()
                ? Optional.empty()
                : Optional.of("Both corners must be on the same block-face plane.");
            case Y -> firstCorner.y() == secondCorner.y()
                ? Optional.empty()
                : Optional.of("Both corners must be on the same block-face plane.");
            case Z -> firstCorner.z() == secondCorner.z()
                ? Optional.empty()
                : Optional.of("Both corners must be on the same block-face plane.");
        };
    }

    /**
     * Counts are inclusive, so corners at x 3 and x 7 give 5. An X-axis surface measures width
     * along z, and Y and Z surfaces measure it along x. A null surfaceFace throws here.
     */
    public int widthBlocks() {
        return switch (surfaceFace.axis()) {
            case X -> difference(firstCorner.z(), secondCorner.z());
            case Y, Z -> difference(firstCorner.x(), secondCorner.x());
        };
    }

    /**
     * Height runs along y, except on a Y-axis surface, where it runs along z.
     */
    public int heightBlocks() {
        return switch (surfaceFace.axis()) {
            case X, Z -> difference(firstCorner.y(), secondCorner.y());
            case Y -> difference(firstCorner.z(), secondCorner.z());
        };
    }

    /**
     * No revalidation is done; call validationError on the result if the new facing might not suit
     * the surface.
     */
    public ScreenRegion withFacing(ScreenFace nextFacing) {
        return new ScreenRegion(firstCorner, secondCorner, surfaceFace, nextFacing);
    }

    private static int difference(int a, int b) {
        // Long arithmetic avoids overflow: corners at Integer.MIN_VALUE and Integer.MAX_VALUE
        // exceed int, so the count is capped at Integer.MAX_VALUE.
        long delta = Math.abs((long) a - b) + 1L;
        return delta > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) delta;
    }

    private static boolean withinCoordinateBounds(ScreenBlockPos position) {
        // Widening to long before Math.abs keeps Integer.MIN_VALUE positive, so it fails the
        // bound.
        return Math.abs((long) position.x()) <= ScreenLimits.MAX_COORDINATE
            && Math.abs((long) position.y()) <= ScreenLimits.MAX_COORDINATE
            && Math.abs((long) position.z()) <= ScreenLimits.MAX_COORDINATE;
    }
}
