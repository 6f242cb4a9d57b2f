/*
 * Draws every registered screen within the configured render distance as a textured quad, then
 * overlays title and status text on those that need it. render first builds the shared placeholder
 * texture if needed, then walks the registry. For each screen it picks the current video frame's
 * texture or the placeholder, tinted by state and brightness, and records each screen whose quad
 * was drawn. A second pass draws slate text for those records only. Quad and text drawing each
 * switch themselves off for every instance after their first failure.
 */
package dev.sybemex.render;

import dev.sybemex.ModConstants;
import dev.sybemex.config.ConfigManager;
import dev.sybemex.compat.RenderLayerCompat;
import dev.sybemex.compat.TextureFactory;
import dev.sybemex.compat.WorldTextRenderer;
import dev.sybemex.playback.VideoFrame;
import dev.sybemex.screen.ScreenHandle;
import dev.sybemex.screen.ScreenRegistry;
import dev.sybemex.screen.ScreenStateCoordinator;
import dev.sybemex.screen.ScreenStatus;
import dev.sybemex.screen.ScreenSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

public final class ScreenRenderer {
    private final ScreenRegistry screenRegistry;
    private final ConfigManager configManager;
    private final ScreenStateCoordinator screenStateCoordinator;
    /**
     * True while placeholderTexture is registered with the client; releasePlaceholder clears it so
     * the next render builds it again.
     */
    private boolean placeholderReady;

    public ScreenRenderer(ScreenRegistry screenRegistry, ConfigManager configManager, ScreenStateCoordinator screenStateCoordinator) {
        this.screenRegistry = screenRegistry;
        this.configManager = configManager;
        this.screenStateCoordinator = screenStateCoordinator;
    }

    public void render() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        createPlaceholder(client);
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        class_243 camera = RenderLayerCompat.cameraPosition(client.field_1773.method_19418());
        // Distances are compared squared so no square root is taken per screen; e.g. a limit of 64
        // blocks gives 4096.
        double maxDistance = configManager.get().maxRenderDistanceBlocks;
        double maxDistanceSq = maxDistance * maxDistance;
        Matrix4f modelView = new Matrix4f().identity();
        List<ScreenEntry> visibleScreens = new ArrayList<>();

        for (ScreenHandle screen : screenRegistry.getScreens()) {
            ScreenSurface geometry = screen.getDefinition().geometry();
            if (geometry.center().method_1025(camera) > maxDistanceSq) {
                continue;
            }

            Optional<VideoFrame> frame = screenStateCoordinator.currentFrame(screen.getDefinition().id());
            // A present frame is drawn untinted (white, opaque), while a screen without a frame
            // gets its state's dark colour over the placeholder checkerboard.
            int[] baseColor = frame.isPresent()
                    ? new int[] { 255, 255, 255, 255 }
                    : stateColors(screen.getState());
            int[] color = applyBrightness(baseColor, configManager.get().playback.brightnessFactor());
            // The placeholder is used both when there is no frame and when the frame has no
            // texture id.
            class_2960 texture = frame.flatMap(VideoFrame::textureId).orElse(placeholderTexture);
            int rotationDegrees = screen.getDefinition().rotationDegrees();
            boolean drawn = tryDrawQuad(consumers, modelView, geometry, camera, texture, color, rotationDegrees);
            // Only screens whose quad was emitted are kept for the text pass, so once quad
            // rendering is disabled no slate text is drawn either.
            if (drawn) {
                visibleScreens.add(new ScreenEntry(screen.getDefinition().displayName(), geometry, rotationDegrees,
                        screen.getState(), screen.getStatusMessage(), frame.isPresent()));
            }
        }

        for (ScreenEntry screen : visibleScreens) {
            if (!shouldDrawSlateText(screen.state(), screen.artAvailable())) {
                continue;
            }
            drawSlateTextSafely(client.field_1772, consumers, screen, camera);
        }

        // Called only after both loops, so all quads and text are queued into the same consumers
        // before it runs.
        consumers.method_22993();
    }

    /**
     * Snapshot of a drawn screen taken during the quad pass; artAvailable records whether a video
     * frame was present.
     */
    private record ScreenEntry(String title, ScreenSurface geometry, int rotationDegrees, ScreenStatus state,
                               String subtitle, boolean artAvailable) {
    }

    /**
     * Text is skipped only for a LIVE screen that is showing a frame; every other state, and LIVE
     * without a frame, gets the text overlay.
     */
    private static boolean shouldDrawSlateText(ScreenStatus state, boolean videoFrameVisible) {
        return !videoFrameVisible || state != ScreenStatus.LIVE;
    }

    /**
     * The texture is removed through client.execute, so the removal is queued on the client rather
     * than run inline in the caller.
     */
    public void releasePlaceholder(class_310 client) {
        if (placeholderReady) {
            placeholderReady = false;
            client.execute(() -> client.method_1531().method_4615(placeholderTexture));
        }
    }

    private void createPlaceholder(class_310 client) {
        if (placeholderReady) {
            return;
        }

        // 16x16 checkerboard made of 4x4 tiles
        class_1011 image = new class_1011(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Integer division groups pixels into 4x4 tiles; e.g. pixel (5, 9) is tile (1, 2),
                // sum 3 is odd, so it takes the darker colour.
                boolean light = ((x / 4) + (y / 4)) % 2 == 0;
                image.method_61941(x, y, light ? 0xFF1A2228 : 0xFF101418);
            }
        }
        class_1043 texture = TextureFactory.createTexture("SybeMex placeholder", image);
        client.method_1531().method_4616(placeholderTexture, texture);
        texture.method_4524();
        placeholderReady = true;
    }

    private static void drawQuad(class_4588 consumer, Matrix4f modelView, ScreenSurface geometry, class_243 camera, int r, int g, int b, int a,
                                 int displayRotationDegrees) {
        class_243 normal = biasedNormal(geometry.normal());
        // Unrotated, texture v is 1 at the bottom edge and 0 at the top, with u running left to
        // right.
        float[] uv0 = rotateUv(0.0F, 1.0F, displayRotationDegrees);
        float[] uv1 = rotateUv(1.0F, 1.0F, displayRotationDegrees);
        float[] uv2 = rotateUv(1.0F, 0.0F, displayRotationDegrees);
        float[] uv3 = rotateUv(0.0F, 0.0F, displayRotationDegrees);

        // Corners go bottom-left, bottom-right, top-right, top-left, so each rotateUv result is
        // paired with a fixed corner.
        emitVertex(consumer, modelView, geometry.bottomLeft(), camera, normal, uv0[0], uv0[1], r, g, b, a);
        emitVertex(consumer, modelView, geometry.bottomRight(), camera, normal, uv1[0], uv1[1], r, g, b, a);
        emitVertex(consumer, modelView, geometry.topRight(), camera, normal, uv2[0], uv2[1], r, g, b, a);
        emitVertex(consumer, modelView, geometry.topLeft(), camera, normal, uv3[0], uv3[1], r, g, b, a);
    }

    // Tilts the surface normal upward so lighting stays readable; falls back to the plain normal if the sum degenerates
    private static class_243 biasedNormal(class_243 surfaceNormal) {
        class_243 normalized = surfaceNormal.method_1029();
        // E.g. an east-facing normal (1, 0, 0) becomes (1, 0.35, 0), which normalizes to about
        // (0.944, 0.330, 0).
        class_243 biased = normalized.method_1019(NORMAL_BIAS);
        if (biased.method_1027() < 0.0001D) {
            return normalized;
        }
        return biased.method_1029();
    }

    /**
     * Returns whether the quad was emitted; after the first Throwable of any kind it returns false
     * for every later call and every renderer, logging only once.
     */
    private static boolean tryDrawQuad(class_4597.class_4598 consumers, Matrix4f modelView, ScreenSurface geometry,
                                       class_243 camera, class_2960 texture, int[] color, int displayRotationDegrees) {
        if (quadRenderingDisabled) {
            return false;
        }

        try {
            class_4588 consumer = consumers.method_73477(RenderLayerCompat.createRenderLayer(texture));
            drawQuad(consumer, modelView, geometry, camera, color[0], color[1], color[2], color[3], displayRotationDegrees);
            return true;
        } catch (Throwable throwable) {
            quadRenderingDisabled = true;
            if (!quadWarningLogged) {
                quadWarningLogged = true;
                ModConstants.LOGGER.warn("Disabling SybeMex screen quad rendering because the active RenderLayer API is incompatible.", throwable);
            }
            return false;
        }
    }

    /**
     * floorMod wraps negative angles, so -90 is treated as 270; any angle other than 90, 180 or
     * 270 after wrapping leaves the coordinates unrotated. E.g. at 90 the bottom-left (0, 1)
     * becomes (1, 1) and the top-left (0, 0) becomes (0, 1).
     */
    private static float[] rotateUv(float u, float v, int displayRotationDegrees) {
        return switch (Math.floorMod(displayRotationDegrees, 360)) {
            case 90 -> new float[] { v, 1.0F - u };
            case 180 -> new float[] { 1.0F - u, 1.0F - v };
            case 270 -> new float[] { 1.0F - v, u };
            default -> new float[] { u, v };
        };
    }

    private static void emitVertex(class_4588 consumer, Matrix4f modelView, class_243 point, class_243 camera, class_243 normal, float u, float v, int r, int g, int b, int a) {
        // Positions are sent relative to the camera and narrowed to float, so the vertex values
        // stay small even far from the world origin.
        consumer.method_22918(modelView, (float) (point.field_1352 - camera.field_1352), (float) (point.field_1351 - camera.field_1351), (float) (point.field_1350 - camera.field_1350))
                .method_1336(r, g, b, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914((float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350);
    }

    private static void drawSlateText(class_327 textRenderer, class_4597 consumers, ScreenEntry screen, class_243 camera) {
        List<String> lines = new ArrayList<>();
        lines.add(screen.title());
        if (screen.subtitle() != null && !screen.subtitle().isBlank()) {
            lines.add(screen.subtitle());
        }

        // Widths are measured on the truncated text that is actually drawn; an empty list falls
        // back to 1 so the scale division never divides by zero.
        int maxWidthPixels = lines.stream().mapToInt(line -> textRenderer.method_1727(truncate(line, 80))).max().orElse(1);
        int textColor = stateTextColor(screen.state());
        int backgroundColor = screen.state() == ScreenStatus.LIVE ? 0xCC000000 : 0xDD000000;
        // The camera counts as in front when it lies on the side the surface normal points to;
        // from behind, the right axis, the down edge and the normal are mirrored so text still
        // reads left to right from that side.
        boolean facingFront = camera.method_1020(screen.geometry().center()).method_1026(screen.geometry().normal()) >= 0.0D;
        class_243 baseRight = facingFront
                ? screen.geometry().widthAxis().method_1029()
                : screen.geometry().widthAxis().method_1029().method_1021(-1.0D);
        class_243 baseDown = facingFront
                ? screen.geometry().bottomLeft().method_1020(screen.geometry().topLeft()).method_1029()
                : screen.geometry().bottomRight().method_1020(screen.geometry().topRight()).method_1029();
        class_243 textNormal = facingFront
                ? screen.geometry().normal().method_1029()
                : screen.geometry().normal().method_1029().method_1021(-1.0D);
        // Right, down, width and height are rotated to match the quad's texture rotation, so text
        // follows the picture's orientation.
        ScreenLayout layout = computeLayout(screen.geometry(), baseRight, baseDown, screen.rotationDegrees());

        double targetTextWidth = Math.max(0.1D, layout.width() * 0.78D);
        double targetTextHeight = Math.max(0.1D, layout.height() * 0.50D);
        double lineHeightUnits = 11.0D;
        double textBlockHeightUnits = lines.size() * lineHeightUnits;
        // The text fills at most 78% of the layout width and 50% of its height, clamped to
        // 0.006..0.075 blocks per text unit. E.g. a 2x1 layout with two lines and a widest line of
        // 100 units gives min(1.56/100, 0.5/22) = 0.0156.
        double scale = Math.max(0.006D, Math.min(0.075D, Math.min(targetTextWidth / maxWidthPixels, targetTextHeight / textBlockHeightUnits)));
        // Centres the block vertically; in the example above (1 - 22 * 0.0156) / 2 gives about
        // 0.328 blocks of top margin.
        double firstLineOffset = Math.max(0.0D, (layout.height() - textBlockHeightUnits * scale) * 0.5D);
        // Moving half the width against right and half the height against down from the centre
        // reaches the top-left corner of the rotated layout.
        class_243 origin = screen.geometry().center()
                .method_1020(layout.right().method_1021(layout.width() * 0.5D))
                .method_1020(layout.down().method_1021(layout.height() * 0.5D));

        for (int i = 0; i < lines.size(); i++) {
            String line = truncate(lines.get(i), 80);
            double lineWidth = textRenderer.method_1727(line) * scale;
            // Each line is centred on its own measured width rather than on the widest line.
            class_243 lineOffset = layout.right().method_1021((layout.width() - lineWidth) * 0.5D);
            double verticalOffset = firstLineOffset + i * lineHeightUnits * scale;
            // The small push along the normal keeps the text off the quad's plane so the two are
            // not coplanar.
            class_243 topLeft = origin
                    .method_1019(lineOffset)
                    .method_1019(layout.down().method_1021(verticalOffset))
                    .method_1019(textNormal.method_1021(0.014D));
            drawTextLine(textRenderer, consumers, camera, topLeft, layout.right(), layout.down(), textNormal, scale, line,
                    textColor, backgroundColor);
        }
    }

    private static ScreenLayout computeLayout(ScreenSurface geometry, class_243 baseRight, class_243 baseDown, int displayRotationDegrees) {
        return switch (Math.floorMod(displayRotationDegrees, 360)) {
            // At 90 degrees the text's right runs along the screen's down edge and its down runs
            // against the screen's right, and width and height swap.
            case 90 -> new ScreenLayout(baseDown, baseRight.method_1021(-1.0D), geometry.heightBlocks(), geometry.widthBlocks());
            case 180 -> new ScreenLayout(baseRight.method_1021(-1.0D), baseDown.method_1021(-1.0D), geometry.widthBlocks(), geometry.heightBlocks());
            case 270 -> new ScreenLayout(baseDown.method_1021(-1.0D), baseRight, geometry.heightBlocks(), geometry.widthBlocks());
            default -> new ScreenLayout(baseRight, baseDown, geometry.widthBlocks(), geometry.heightBlocks());
        };
    }

    private record ScreenLayout(class_243 right, class_243 down, double width, double height) {
    }

    /**
     * Any Throwable from drawing disables slate text for all renderers for the rest of the run;
     * the warning is logged once.
     */
    private static void drawSlateTextSafely(class_327 textRenderer, class_4597 consumers, ScreenEntry screen, class_243 camera) {
        if (textRenderingDisabled) {
            return;
        }

        try {
            drawSlateText(textRenderer, consumers, screen, camera);
        } catch (Throwable throwable) {
            textRenderingDisabled = true;
            if (!textWarningLogged) {
                textWarningLogged = true;
                ModConstants.LOGGER.warn("Disabling SybeMex slate text because the active TextRenderer API is incompatible.", throwable);
            }
        }
    }

    private static void drawTextLine(class_327 textRenderer, class_4597 consumers, class_243 camera,
                                     class_243 origin, class_243 textRight, class_243 textDown, class_243 textNormal,
                                     double scale, String line, int color, int backgroundColor) {
        // Each axis is normalized and then scaled, so one text unit spans scale blocks along
        // right, down and the normal.
        class_243 right = textRight.method_1029().method_1021(scale);
        class_243 down = textDown.method_1029().method_1021(scale);
        class_243 normal = textNormal.method_1029().method_1021(scale);
        Matrix4f textTransform = new Matrix4f().identity();
        // JOML mNM sets column N, row M, so columns 0 to 2 hold the right, down and normal axes
        // and column 3 the camera-relative origin; text coordinate (x, y) lands at origin + x *
        // right + y * down.
        textTransform.m00((float) right.field_1352);
        textTransform.m01((float) right.field_1351);
        textTransform.m02((float) right.field_1350);
        textTransform.m10((float) down.field_1352);
        textTransform.m11((float) down.field_1351);
        textTransform.m12((float) down.field_1350);
        textTransform.m20((float) normal.field_1352);
        textTransform.m21((float) normal.field_1351);
        textTransform.m22((float) normal.field_1350);
        textTransform.m30((float) (origin.field_1352 - camera.field_1352));
        textTransform.m31((float) (origin.field_1351 - camera.field_1351));
        textTransform.m32((float) (origin.field_1350 - camera.field_1350));
        WorldTextRenderer.drawWorldText(line, textRenderer, 0.0F, 0.0F, color, false,
                textTransform, consumers, TEXT_DISPLAY_MODE, backgroundColor, 15728880);
    }

    /**
     * Alpha is always 255, so a frameless screen stays opaque whatever its state.
     */
    private static int[] stateColors(ScreenStatus state) {
        return switch (state) {
            case OFF -> new int[] { 8, 10, 12, 255 };
            case UNAVAILABLE -> new int[] { 26, 22, 28, 255 };
            case PREPARING -> new int[] { 20, 28, 36, 255 };
            case LIVE -> new int[] { 18, 24, 28, 255 };
            case ERROR -> new int[] { 44, 18, 18, 255 };
        };
    }

    private static int[] applyBrightness(int[] color, double brightnessFactor) {
        // The factor is clamped to 0.01..1, so brightness can only dim and never fully blacks out
        // a channel above zero. E.g. 255 at 0.5 gives round(127.5) = 128; alpha is copied
        // unscaled.
        double factor = Math.max(0.01D, Math.min(1.0D, brightnessFactor));
        return new int[] {
                scaleChannel(color[0], factor),
                scaleChannel(color[1], factor),
                scaleChannel(color[2], factor),
                color[3]
        };
    }

    private static int scaleChannel(int channel, double factor) {
        return Math.max(0, Math.min(255, (int) Math.round(channel * factor)));
    }

    private static int stateTextColor(ScreenStatus state) {
        return switch (state) {
            case LIVE -> 0xFFE8FFF0;
            case PREPARING -> 0xFFDCEBFF;
            case ERROR -> 0xFFFFB4B4;
            case OFF, UNAVAILABLE -> 0xFFE6E6E6;
        };
    }

    private static String truncate(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        // The result is exactly maxLength characters; e.g. an 85-character title keeps its first
        // 77 characters plus "...". For maxLength below 3 only "..." remains.
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Static, so every renderer instance registers and releases the same texture id.
     */
    private static final class_2960 placeholderTexture = ModConstants.identifier("dynamic/placeholder_screen");
    private static final class_327.class_6415 TEXT_DISPLAY_MODE = class_327.class_6415.field_33995;
    private static final class_243 NORMAL_BIAS = new class_243(0.0D, 0.35D, 0.0D);
    /**
     * These flags are static and volatile, so a failure seen by any renderer stops drawing in all
     * of them, and the change is visible across threads.
     */
    private static volatile boolean quadRenderingDisabled;
    private static volatile boolean quadWarningLogged;
    private static volatile boolean textRenderingDisabled;
    private static volatile boolean textWarningLogged;
}
