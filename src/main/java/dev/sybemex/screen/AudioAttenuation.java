/*
 * Turns where the listener stands relative to a screen surface into a volume, a stereo pan and a
 * low-pass cutoff for that screen's audio. compute measures the distance to the nearest point of
 * the surface and shapes it with falloff. It scores how squarely the listener is in front of the
 * surface, casts five rays in occlusionRatio, and takes a pan from panFor using the yaw of
 * field_1724. The results go into an AudioParams record. AudioParams.silent() is returned when
 * field_1724 or field_1687 is null, or when the listener is out of range.
 */
package dev.sybemex.screen;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;

final class AudioAttenuation {
    /**
     * Within this many blocks of the surface, falloff gives full volume; it also sets the smallest
     * allowed range maximum, 5 blocks.
     */
    private static final double FULL_VOLUME_DISTANCE = 4.0D;
    /**
     * VIEW_WEIGHT and ANGLE_WEIGHT sum to 1, so facingScore spans 0.65 (edge-on or behind) to 1.0
     * (straight in front); VIEW_WEIGHT also caps the occlusion penalty.
     */
    private static final double VIEW_WEIGHT = 0.65D;
    private static final double ANGLE_WEIGHT = 0.35D;
    /**
     * Cutoffs in hertz: MAX is fully open, OPEN is the cap for an edge-on or rear listener, and
     * OCCLUDED is reached when all five rays are blocked.
     */
    private static final double MAX_CUTOFF_HZ = 20_000.0D;
    private static final double OPEN_CUTOFF_HZ = 8_000.0D;
    private static final double OCCLUDED_CUTOFF_HZ = 900.0D;

    private AudioAttenuation() {
    }

    static AudioParams compute(class_310 client, ScreenSurface geometry, double maxDistance) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return AudioParams.silent();
        }
        class_243 listener = client.field_1724.method_33571();
        class_243 source = geometry.center();
        // distanceTo returns a squared distance to the nearest surface point, hence the square
        // root; standing close in front of a large screen counts as near even when far from its
        // center.
        double distance = Math.sqrt(geometry.distanceTo(listener));
        double distanceFactor = falloff(distance, maxDistance);
        if (distanceFactor <= 0.0D) {
            return AudioParams.silent();
        }

        // Despite its name, this vector runs from the screen center to the listener, so its dot
        // product with the normal is positive only in front of the surface. clamp01 turns any rear
        // position into 0, and a listener within 0.01 blocks of the center gets 1.
        class_243 listenerToSource = listener.method_1020(source);
        double angleScore = listenerToSource.method_1027() <= 0.0001D
            ? 1.0D
            : clamp01(geometry.normal().method_1029().method_1026(listenerToSource.method_1029()));
        double facingScore = VIEW_WEIGHT + ANGLE_WEIGHT * angleScore;
        double occlusionPercent = occlusionRatio(client, listener, geometry);
        // With all five rays blocked this gives 1 − 0.65 = 0.35, and with none it gives 1; the
        // 0.75 power makes the first blocked rays weigh more than a linear share.
        double occlusionScore = 1.0D - VIEW_WEIGHT * Math.pow(occlusionPercent, 0.75D);
        double volume = clamp01(distanceFactor * facingScore * occlusionScore);
        double pan = panFor(client, listener, source, distanceFactor);
        // The lower cutoff wins: head-on and unblocked gives 20000 Hz, and edge-on gives 8000 Hz.
        // With 2 of 5 rays blocked, the occlusion term is 20000 − 19100 × 0.4 = 12360 Hz.
        double lowPass = Math.min(
            lerp(OPEN_CUTOFF_HZ, MAX_CUTOFF_HZ, angleScore),
            lerp(MAX_CUTOFF_HZ, OCCLUDED_CUTOFF_HZ, occlusionPercent)
        );
        return new AudioParams(volume, pan, lowPass);
    }

    /**
     * Smoothstep fade from 1 at 4 blocks to 0 at maximum, which is never below 5, so the divisor
     * stays positive. With maxDistance 24 and distance 14, progress is 0.5 and the result is 1 −
     * 0.25 × 2 = 0.5.
     */
    private static double falloff(double distance, double maxDistance) {
        double maximum = Math.max(FULL_VOLUME_DISTANCE + 1.0D, maxDistance);
        if (distance <= FULL_VOLUME_DISTANCE) {
            return 1.0D;
        }
        if (distance >= maximum) {
            return 0.0D;
        }
        double progress = (distance - FULL_VOLUME_DISTANCE) / (maximum - FULL_VOLUME_DISTANCE);
        return 1.0D - progress * progress * (3.0D - 2.0D * progress);
    }

    /**
     * Rays go to the center and to each corner pulled a quarter of the way toward the center, so
     * the ratio is one of 0, 0.2, 0.4, 0.6, 0.8 or 1.
     */
    private static double occlusionRatio(class_310 client, class_243 listener, ScreenSurface geometry) {
        class_243[] samples = {
            geometry.center(),
            geometry.bottomLeft().method_35590(geometry.center(), 0.25D),
            geometry.bottomRight().method_35590(geometry.center(), 0.25D),
            geometry.topRight().method_35590(geometry.center(), 0.25D),
            geometry.topLeft().method_35590(geometry.center(), 0.25D)
        };
        int occluded = 0;
        for (class_243 sample : samples) {
            if (isOccluded(client, listener, sample)) {
                occluded++;
            }
        }
        return (double) occluded / samples.length;
    }

    /**
     * A ray counts as occluded only when it hits a block more than squared distance 0.35 from the
     * sample point; misses and hits right at the sample count as clear.
     */
    private static boolean isOccluded(class_310 client, class_243 listener, class_243 source) {
        class_3959 context = new class_3959(
            listener,
            source,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            client.field_1724
        );
        class_239 result = client.field_1687.method_17742(context);
        return result.method_17783() == class_239.class_240.field_1332
            && result.method_17784().method_1025(source) > 0.35D;
    }

    /**
     * Returns −1 to 1 by projecting the horizontal direction to the source onto a right-hand axis
     * built from the yaw; a source at the listener or straight above or below gets 0.
     */
    private static double panFor(class_310 client, class_243 listener, class_243 source, double distanceFactor) {
        class_243 listenerToSource = source.method_1020(listener);
        if (listenerToSource.method_1027() <= 0.0001D) {
            return 0.0D;
        }
        double yaw = Math.toRadians(client.field_1724.method_36454());
        class_243 right = new class_243(-Math.cos(yaw), 0.0D, -Math.sin(yaw)).method_1029();
        if (listenerToSource.field_1352 * listenerToSource.field_1352
            + listenerToSource.field_1350 * listenerToSource.field_1350 <= 0.0001D) {
            return 0.0D;
        }
        class_243 toSourceFlat = new class_243(listenerToSource.field_1352, 0.0D, listenerToSource.field_1350);
        // side is a cosine from -1 (left) to 1 (right) between the flat direction and the
        // player's right-hand axis.
        double side = toSourceFlat.method_1029().method_1026(right);
        // Nearby sources pan fully (distanceFactor 1 gives spread 1.0), while faint ones stay
        // nearer the middle (distanceFactor 0.2 gives 0.48).
        double spread = 0.35D + 0.65D * clamp01(distanceFactor);
        return Math.max(-1.0D, Math.min(1.0D, side * spread));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * clamp01(t);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * silent() pairs zero volume with a centered pan and the occluded cutoff.
     */
    record AudioParams(double volume, double pan, double lowPassHz) {
        static AudioParams silent() {
            return new AudioParams(0.0D, 0.0D, OCCLUDED_CUTOFF_HZ);
        }
    }
}
