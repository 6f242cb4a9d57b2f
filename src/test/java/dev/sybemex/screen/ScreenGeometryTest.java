/*
 * Unit-checks the screen geometry types without a running game. It covers ScreenRegion validation
 * and sizes, and the corners and distance that SurfaceBuilder derives from a region. It also
 * covers the rotation and crop-mode helpers, relations between faces, and how
 * ScreenRegistry.update reuses handles. The helpers turn six coordinates plus a surface and a
 * facing into a region, into its first validation error, or into its four built corners as text.
 */
package dev.sybemex.screen;

import static dev.sybemex.screen.ScreenFace.DOWN;
import static dev.sybemex.screen.ScreenFace.EAST;
import static dev.sybemex.screen.ScreenFace.NORTH;
import static dev.sybemex.screen.ScreenFace.SOUTH;
import static dev.sybemex.screen.ScreenFace.UP;
import static dev.sybemex.screen.ScreenFace.WEST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class ScreenGeometryTest {
    private static ScreenRegion region(int x1, int y1, int z1, int x2, int y2, int z2, ScreenFace surface, ScreenFace facing) {
        return new ScreenRegion(new ScreenBlockPos(x1, y1, z1), new ScreenBlockPos(x2, y2, z2), surface, facing);
    }

    private static String error(int x1, int y1, int z1, int x2, int y2, int z2, ScreenFace surface, ScreenFace facing) {
        // Returns "ok" when validationError is empty, so valid and invalid cases compare as plain
        // strings.
        return region(x1, y1, z1, x2, y2, z2, surface, facing).validationError().orElse("ok");
    }

    private static String corners(ScreenRegion region) {
        ScreenSurface s = SurfaceBuilder.buildSurface(region);
        // Lists corners as bottom-left, bottom-right, top-right, top-left, each written as x,y,z.
        return Stream.of(s.bottomLeft(), s.bottomRight(), s.topRight(), s.topLeft())
            .map(v -> v.field_1352 + "," + v.field_1351 + "," + v.field_1350).reduce((a, b) -> a + " " + b).orElseThrow();
    }

    @Test
    void regionValidationAndSizePerAxis() {
        assertEquals(Optional.of("Screen geometry is incomplete."), new ScreenRegion(null, null, SOUTH, SOUTH).validationError());
        // A missing facing counts as incomplete geometry, not as a facing mismatch.
        assertEquals("Screen geometry is incomplete.", error(0, 0, 0, 1, 1, 0, SOUTH, null));
        assertEquals("Facing must be parallel to the selected surface.", error(0, 0, 0, 1, 1, 0, SOUTH, UP));
        String outside = "Screen coordinates are outside the supported world bounds.";
        // The limit is 30,000,000 on each axis. One past it, or Integer.MIN_VALUE, is refused,
        // while exactly ±30,000,000 passes.
        assertEquals(outside, error(0, 0, 0, 30_000_001, 1, 0, SOUTH, SOUTH));
        assertEquals(outside, error(Integer.MIN_VALUE, 0, 0, 1, 1, 0, SOUTH, SOUTH));
        // A south surface with north facing is valid, because opposite faces are parallel.
        assertEquals("ok", error(-30_000_000, 0, 5, 30_000_000, 1, 5, SOUTH, NORTH));
        for (ScreenFace surface : List.of(NORTH, WEST, UP)) {
            // Corners that differ on the axis a surface faces along are off its plane.
            assertEquals("Both corners must be on the same block-face plane.", error(0, 0, 0, 1, 1, 1, surface, surface));
        }
        ScreenRegion z = region(2, 10, 5, 5, 12, 5, SOUTH, SOUTH);
        ScreenRegion x = region(3, 10, 7, 3, 12, 2, EAST, EAST);
        ScreenRegion y = region(5, 7, 3, 2, 7, 8, UP, UP);
        // Sizes count blocks inclusively on the two in-plane axes, in either corner order. The
        // south region spans x 2..5 and y 10..12, so 4 by 3. The east region spans z 2..7 and y
        // 10..12, so 6 by 3. The up region spans x 2..5 and z 3..8, so 4 by 6.
        assertEquals(List.of(4, 3, 6, 3, 4, 6),
            List.of(z.widthBlocks(), z.heightBlocks(), x.widthBlocks(), x.heightBlocks(), y.widthBlocks(), y.heightBlocks()));
    }

    @Test
    void surfaceCornersPerFacingAndDistanceToTheNearestPoint() {
        // bottom-left, bottom-right, top-right, top-left as seen from the facing side
        assertEquals("2.0,10.0,6.01 6.0,10.0,6.01 6.0,13.0,6.01 2.0,13.0,6.01", corners(region(5, 12, 5, 2, 10, 5, SOUTH, SOUTH)));
        // Each surface sits 0.01 outside the block face: the south side of z 5 is at 6.01 and the
        // north side at 4.99. The blocks x 2..5 and y 10..12 span 2..6 and 10..13. Seen from the
        // north, left is the larger x, so bottom-left moves to x 6. The first case passes its
        // corners in reverse and still gets the same layout.
        assertEquals("6.0,10.0,4.99 2.0,10.0,4.99 2.0,13.0,4.99 6.0,13.0,4.99", corners(region(2, 10, 5, 5, 12, 5, SOUTH, NORTH)));
        // Facing east puts the plane at x 4.01 (block 3, plus one, plus 0.01) with left at the
        // larger z; facing west puts it at 2.99.
        assertEquals("4.01,10.0,6.0 4.01,10.0,2.0 4.01,13.0,2.0 4.01,13.0,6.0", corners(region(3, 10, 2, 3, 12, 5, EAST, EAST)));
        assertEquals("2.99,10.0,2.0 2.99,10.0,6.0 2.99,13.0,6.0 2.99,13.0,2.0", corners(region(3, 10, 2, 3, 12, 5, EAST, WEST)));
        // On a horizontal surface the top of the picture is toward the smaller z; facing down
        // swaps left and right.
        assertEquals("2.0,8.01,9.0 6.0,8.01,9.0 6.0,8.01,3.0 2.0,8.01,3.0", corners(region(2, 7, 3, 5, 7, 8, UP, UP)));
        assertEquals("6.0,6.99,9.0 2.0,6.99,9.0 2.0,6.99,3.0 6.0,6.99,3.0", corners(region(2, 7, 3, 5, 7, 8, UP, DOWN)));
        // buildSurface throws rather than returning an error, with the same message that
        // validation gives.
        assertEquals("Facing must be parallel to the selected surface.", assertThrows(IllegalArgumentException.class,
            () -> SurfaceBuilder.buildSurface(region(0, 0, 0, 1, 1, 0, SOUTH, EAST))).getMessage());

        ScreenSurface s = SurfaceBuilder.buildSurface(region(2, 10, 5, 5, 12, 5, SOUTH, SOUTH));
        // The centre is the middle of x 2..6 and y 10..13 on the face plane.
        assertEquals(0.0, s.center().method_1028(4.0, 11.5, 6.01), 1e-9);
        // distanceTo gives the squared distance to the nearest point of the rectangle. Three
        // blocks straight out gives 9, and three blocks behind gives the same.
        assertEquals(9.0, s.distanceTo(new class_243(3.0, 12.0, 9.01)), 1e-9);
        assertEquals(9.0, s.distanceTo(new class_243(3.0, 12.0, 3.01)), 1e-9);
        // Four blocks past the right edge at x 6 gives 16, and 2 and 2 off the top-left corner
        // gives 4 + 4 = 8.
        assertEquals(16.0, s.distanceTo(new class_243(10.0, 11.0, 6.01)), 1e-9);
        assertEquals(8.0, s.distanceTo(new class_243(0.0, 15.0, 6.01)), 1e-9);
    }

    @Test
    void rotationCropModeAndFaceRules() {
        // Angles wrap into 0..359 in steps of 90, and 45 comes out as 0.
        assertEquals(List.of(270, 90, 0, 0, 180), Stream.of(-90, 450, 45, 360, 180).map(Rotation::normalizeDegrees).toList());
        // nextRotation adds 90 and wraps, and puts 45 on 90.
        assertEquals(List.of(90, 180, 270, 0, 90), Stream.of(0, 90, 180, 270, 45).map(Rotation::nextRotation).toList());
        // Parsing trims and normalises, and gives 0 for non-numeric, empty or null text.
        assertEquals(List.of(180, 270, 0, 0, 0), Stream.of(" 180 ", "-90", "abc", "", null).map(Rotation::parseDegrees).toList());
        // Case and surrounding spaces are ignored, and an unknown name or null falls back to FIT.
        assertEquals(List.of(CropMode.CROP, CropMode.STRETCH, CropMode.FIT, CropMode.FIT),
            Stream.of(" crop ", "Stretch", "zoom", null).map(CropMode::parse).toList());
        // Applying next to each mode in declaration order gives three different modes, so the
        // cycle passes through all three.
        assertEquals(List.of(CropMode.CROP, CropMode.STRETCH, CropMode.FIT), Stream.of(CropMode.values()).map(CropMode::next).toList());
        assertEquals(List.of(UP, DOWN, SOUTH, NORTH, EAST, WEST), Stream.of(ScreenFace.values()).map(ScreenFace::opposite).toList());
        // Faces on the same axis are compatible, faces on different axes are not, and null is not.
        assertEquals(List.of(true, true, false, false),
            List.of(NORTH.isCompatibleWith(SOUTH), EAST.isCompatibleWith(EAST), UP.isCompatibleWith(SOUTH), EAST.isCompatibleWith(null)));
    }

    @Test
    void registryKeepsHandlesAcrossUpdatesAndDropsMissingIds() {
        ScreenRegistry registry = new ScreenRegistry();
        registry.update(List.of(definition("a", "A"), definition("b", "B")), List.of());
        ScreenHandle a = registry.find("a").orElseThrow();
        a.setState(ScreenStatus.LIVE, "Playing");
        // This update drops b, adds c and renames a.
        registry.update(List.of(definition("c", "C"), definition("a", "A2")), List.of());
        // a keeps its handle object and its LIVE state and message, and takes the new definition.
        assertSame(a, registry.find("a").orElseThrow());
        assertEquals(List.of(ScreenStatus.LIVE, "Playing", "A2"), List.of(a.getState(), a.getStatusMessage(), a.getDefinition().displayName()));
        assertEquals(Optional.empty(), registry.find("b"));
        // Screens come back in the order of the latest update.
        assertEquals(List.of("c", "a"), registry.getScreens().stream().map(h -> h.getDefinition().id()).toList());
    }

    private static ScreenDefinition definition(String id, String name) {
        // A minimal definition in which only the id and display name vary.
        return new ScreenDefinition(id, name, null, null, CropMode.FIT, 0, 1.0, true);
    }
}
