/*
 * Draws a rectangular outline in the world around whatever region SelectionController currently
 * reports, whether finished or preview. render turns that region into a ScreenSurface and lazily
 * registers a 1x1 white texture under TEXTURE_ID. It then emits four thin quads along the edges,
 * tinting every vertex with one color chosen from the selection state. releaseTexture undoes the
 * registration, and the textureUploaded flag makes the next render register the texture again.
 */
package dev.sybemex.selection;

import dev.sybemex.ModConstants;
import dev.sybemex.compat.RenderLayerCompat;
import dev.sybemex.compat.TextureFactory;
import dev.sybemex.screen.ScreenSurface;
import dev.sybemex.screen.SurfaceBuilder;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

public final class ScreenOutlineRenderer {
    private static final class_2960 TEXTURE_ID = ModConstants.identifier("dynamic/screen_selection");
    /**
     * Distance in blocks that the outline is lifted along the surface normal.
     */
    private static final double OUTLINE_INSET = 0.012;
    private final SelectionController selectionController;
    /**
     * True between a successful uploadTexture and releaseTexture; keeps the texture from being
     * registered again on every frame.
     */
    private boolean textureUploaded;

    public ScreenOutlineRenderer(SelectionController selectionController) {
        this.selectionController = selectionController;
    }

    public void render() {
        var minecraft = class_310.method_1551();
        if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
            return;
        }

        ScreenSurface surface = this.selectionController.currentRegion()
                .map(SurfaceBuilder::buildSurface)
                .orElse(null);
        if (surface == null) {
            return;
        }

        this.uploadTexture(minecraft);
        class_243 cameraPos = RenderLayerCompat.cameraPosition(minecraft.field_1773.method_19418());
        class_4597.class_4598 consumers = minecraft.method_22940().method_23000();
        class_4588 consumer = consumers.method_73477(RenderLayerCompat.createRenderLayer(TEXTURE_ID));
        int color = this.selectionController.isSelectionComplete() ? 0x4CFF88 : 0xFFD34D;
        // An identity pose is enough because drawVertex already subtracts the camera position from
        // every world coordinate.
        renderOutline(consumer, new Matrix4f().identity(), surface, cameraPos, color);
        consumers.method_22993();
    }

    public void releaseTexture(class_310 minecraft) {
        if (this.textureUploaded) {
            // The flag is cleared right away, while the release itself is queued on the client
            // executor.
            this.textureUploaded = false;
            minecraft.execute(() -> minecraft.method_1531().method_4615(TEXTURE_ID));
        }
    }

    private void uploadTexture(class_310 minecraft) {
        if (this.textureUploaded) {
            return;
        }
        // A single opaque white pixel, so the sampled texture leaves each vertex color unchanged
        // and the UVs in renderQuad do not affect the result.
        class_1011 image = new class_1011(1, 1, false);
        image.method_61941(0, 0, 0xFFFFFFFF);
        class_1043 texture = TextureFactory.createTexture("SybeMex screen selection", image);
        minecraft.method_1531().method_4616(TEXTURE_ID, texture);
        texture.method_4524();
        // Set only after registration and upload, so this runs once per texture lifetime.
        this.textureUploaded = true;
    }

    /**
     * Builds four strips along the bottom, top, left and right edges, each reaching stroke blocks
     * inward from its edge; adjacent strips overlap in the corner squares.
     */
    private static void renderOutline(class_4588 consumer, Matrix4f pose, ScreenSurface p, class_243 cameraPos, int color) {
        class_243 normal = p.normal().method_1029();
        // Lift the outline slightly off the surface to avoid z-fighting.
        class_243 toWorld = normal.method_1021(OUTLINE_INSET);
        // Unit edge directions, so multiplying them by stroke gives offsets measured in blocks.
        class_243 rightDir = p.bottomRight().method_1020(p.bottomLeft()).method_1029();
        class_243 upDir = p.topLeft().method_1020(p.bottomLeft()).method_1029();
        // Stroke is a fifth of the shorter side, capped at 0.075: a 0.25 by 2 block surface gets
        // 0.05, and a 3 by 2 surface gets 0.075.
        double stroke = Math.min(0.075, Math.min(p.widthBlocks(), p.heightBlocks()) * 0.2);

        class_243 bl = p.bottomLeft().method_1019(toWorld);
        class_243 br = p.bottomRight().method_1019(toWorld);
        class_243 tr = p.topRight().method_1019(toWorld);
        class_243 tl = p.topLeft().method_1019(toWorld);

        renderQuad(
                consumer, pose, cameraPos, normal,
                bl,
                br,
                br.method_1019(upDir.method_1021(stroke)),
                bl.method_1019(upDir.method_1021(stroke)),
                color
        );
        renderQuad(
                consumer, pose, cameraPos, normal,
                tl.method_1020(upDir.method_1021(stroke)),
                tr.method_1020(upDir.method_1021(stroke)),
                tr,
                tl,
                color
        );
        renderQuad(
                consumer, pose, cameraPos, normal,
                bl,
                bl.method_1019(rightDir.method_1021(stroke)),
                tl.method_1019(rightDir.method_1021(stroke)),
                tl,
                color
        );
        renderQuad(
                consumer, pose, cameraPos, normal,
                br.method_1020(rightDir.method_1021(stroke)),
                br,
                tr,
                tr.method_1020(rightDir.method_1021(stroke)),
                color
        );
    }

    /**
     * Emits the four corners in bottom-left, bottom-right, top-right, top-left order, with v
     * running from 1 at the bottom edge to 0 at the top.
     */
    private static void renderQuad(
            class_4588 consumer,
            Matrix4f pose,
            class_243 cameraPos,
            class_243 normal,
            class_243 bottomLeft,
            class_243 bottomRight,
            class_243 topRight,
            class_243 topLeft,
            int color
    ) {
        drawVertex(consumer, pose, bottomLeft, cameraPos, normal, 0.0f, 1.0f, color);
        drawVertex(consumer, pose, bottomRight, cameraPos, normal, 1.0f, 1.0f, color);
        drawVertex(consumer, pose, topRight, cameraPos, normal, 1.0f, 0.0f, color);
        drawVertex(consumer, pose, topLeft, cameraPos, normal, 0.0f, 0.0f, color);
    }

    /**
     * Coordinates are converted to float only after the camera position is subtracted, which keeps
     * small offsets precise far from the world origin. The color is split into bytes, so 0xFFD34D
     * gives red 255, green 211 and blue 77, with alpha fixed at 255.
     */
    private static void drawVertex(
            class_4588 consumer,
            Matrix4f pose,
            class_243 worldPos,
            class_243 cameraPos,
            class_243 normal,
            float u,
            float v,
            int color
    ) {
        consumer.method_22918(
                        pose,
                        (float) (worldPos.field_1352 - cameraPos.field_1352),
                        (float) (worldPos.field_1351 - cameraPos.field_1351),
                        (float) (worldPos.field_1350 - cameraPos.field_1350)
                )
                .method_1336(
                        (color >> 16) & 0xFF,
                        (color >> 8) & 0xFF,
                        color & 0xFF,
                        255
                )
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914((float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350);
    }
}
