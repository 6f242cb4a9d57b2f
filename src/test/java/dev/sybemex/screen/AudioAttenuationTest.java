/*
 * Unit-checks AudioAttenuation.compute against one fixed surface with a range of 24 blocks. The
 * player is placed by feet position so the eyes sit at y 65, and only the yaw is set. Each test
 * starts from a fresh world and player, so walls built in one test do not carry over. The cases
 * cover distance falloff, listening from beside or behind, blocks in the line, and the sign and
 * size of pan.
 */
package dev.sybemex.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A south-facing screen on blocks x 0..3, y 64..65, z 0: its surface spans x 0..4, y 64..66 at z 1.01. */
class AudioAttenuationTest {
    private final class_310 client = class_310.method_1551();
    private final ScreenSurface screen = SurfaceBuilder.buildSurface(new ScreenRegion(
        new ScreenBlockPos(0, 64, 0), new ScreenBlockPos(3, 65, 0), ScreenFace.SOUTH, ScreenFace.SOUTH));

    @BeforeEach
    void enterWorld() {
        client.field_1687 = new class_638(class_2960.method_60655("minecraft", "overworld"));
        client.field_1724 = new class_746("P");
    }

    /** Volume and low-pass (rounded) heard with the eyes at (x, 65, z), looking along yaw. */
    private List<Double> hear(double x, double z, float yaw) {
        // Rounding to six decimals and to whole hertz lets exact list comparisons ignore float
        // noise.
        AudioAttenuation.AudioParams params = listen(x, z, yaw);
        return List.of(Math.round(params.volume() * 1e6) / 1e6, (double) Math.round(params.lowPassHz()));
    }

    private AudioAttenuation.AudioParams listen(double x, double z, float yaw) {
        client.field_1724.setPos(new class_243(x, 65.0 - 1.62, z));
        client.field_1724.setLook(yaw, 0.0F);
        return AudioAttenuation.compute(client, screen, 24.0);
    }

    private void wall(int z, int minX, int maxX, int minY, int maxY) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                client.field_1687.setBlock(x, y, z, true);
            }
        }
    }

    @Test
    void volumeFallsOffSmoothlyWithDistanceToTheNearestPoint() {
        // The nearest point is 3.89 blocks away, still at full volume.
        assertEquals(List.of(1.0, 20_000.0), hear(2.0, 4.9, 180.0F));
        // 19 blocks is three quarters of the way from 4 to 24, and 1 - (3·0.75² - 2·0.75³) = 1 -
        // 0.84375 = 0.15625.
        assertEquals(List.of(0.15625, 20_000.0), hear(2.0, 20.01, 180.0F));
        // 24.99 blocks is past the range, so every field is exact: zero volume and pan, cutoff
        // 900.
        assertEquals(new AudioAttenuation.AudioParams(0.0, 0.0, 900.0), listen(2.0, 26.0, 180.0F));
        // With no player, compute still returns, with zero volume.
        client.field_1724 = null;
        assertEquals(0.0, AudioAttenuation.compute(client, screen, 24.0).volume());
    }

    @Test
    void besideAndBehindTheScreenIsQuieterAndDuller() {
        // 3 blocks from the screen's edge (5 from its center), level with its face
        assertEquals(List.of(0.65, 8_000.0), hear(7.0, 1.01, 90.0F));
        // Standing 3.01 blocks behind the face gives the same result as the side position.
        assertEquals(List.of(0.65, 8_000.0), hear(2.0, -2.0, 0.0F));
    }

    @Test
    void blocksBetweenLowerVolumeAndCutHighs() {
        // The wall at z 0 lies in the screen's own block plane, behind the face, so the listener
        // in front is unaffected.
        wall(0, -2, 5, 62, 67);
        assertEquals(List.of(1.0, 20_000.0), hear(2.0, 4.9, 180.0F));
        // From behind, both effects multiply: 0.65 x 0.35 = 0.2275.
        assertEquals(List.of(0.2275, 900.0), hear(2.0, -2.0, 0.0F));
        wall(2, -2, 6, 62, 68);
        // The wall at z 2 is in front of the face: full volume times 0.35.
        assertEquals(List.of(0.35, 900.0), hear(2.0, 4.9, 180.0F));
    }

    @Test
    void panIsPositiveForAScreenOnThePlayersRight() {
        // Yaw 0 faces south (+z): the right hand points west (-x), where the screen is.
        double side = 3.0 / Math.sqrt(9.0 + 1.99 * 1.99);
        // side is the sideways share of the line from the eyes to the face centre (2, 65, 1.01),
        // which is 3 blocks across and 1.99 along z.
        assertEquals(side, listen(5.0, 3.0, 0.0F).pan(), 1e-6);
        assertEquals(-side, listen(5.0, 3.0, 180.0F).pan(), 1e-6);
        // A listener straight in front of the centre gets no pan.
        assertEquals(0.0, listen(2.0, 4.0, 180.0F).pan(), 1e-6);
        // far away the spread shrinks toward 0.35
        assertEquals(0.341, listen(14.0, 15.01, 0.0F).pan(), 1e-3);
    }
}
