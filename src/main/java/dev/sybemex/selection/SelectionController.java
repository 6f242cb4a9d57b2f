/*
 * Lets the local player mark a screen rectangle by using one specific item on a block face, first
 * on one corner and then on the opposite corner of the same face. Between the clicks,
 * updatePreview grows previewRegion toward the block under the crosshair. A valid second click
 * stores selectedRegion and opens CreateSybeMexScreen with it. The item-use callback clears
 * everything, and a click after a finished selection starts a new one. currentRegion exposes this
 * state to ScreenOutlineRenderer.
 */
package dev.sybemex.selection;

import dev.sybemex.screen.ScreenBlockPos;
import dev.sybemex.screen.ScreenFace;
import dev.sybemex.screen.ScreenLimits;
import dev.sybemex.screen.ScreenRegion;
import dev.sybemex.sync.RelaySessionStore;
import dev.sybemex.ui.CreateSybeMexScreen;

import java.util.Optional;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;

public final class SelectionController {
    private final RelaySessionStore relaySessionStore;
    /**
     * Set by the first click; null means no selection has started.
     */
    private CornerSelection corner;
    /**
     * What the outline shows while picking; once a corner exists it is at least that single corner
     * block.
     */
    private ScreenRegion previewRegion;
    /**
     * Non-null only after a validated second click; while it is set, updatePreview leaves the
     * preview alone.
     */
    private ScreenRegion selectedRegion;

    public SelectionController(RelaySessionStore relaySessionStore) {
        this.relaySessionStore = relaySessionStore;
    }

    public void registerCallbacks() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            var minecraft = class_310.method_1551();
            // Only the local player's uses count, and only when the method_5715 check passes;
            // every other use gets field_5811 and is left alone.
            if (player != minecraft.field_1724 || !player.method_5715()) {
                return class_1269.field_5811;
            }
            var stack = player.method_5998(hand);
            if (!stack.method_31574(class_1802.field_8894)) {
                return class_1269.field_5811;
            }
            handleUse(hitResult);
            return class_1269.field_5814;
        });

        UseItemCallback.EVENT.register((player, world, hand) -> {
            var minecraft = class_310.method_1551();
            if (player != minecraft.field_1724 || !player.method_5715()) {
                return class_1269.field_5811;
            }
            var stack = player.method_5998(hand);
            if (!stack.method_31574(class_1802.field_8894)) {
                return class_1269.field_5811;
            }
            reset();
            sendMessage("Screen selection cancelled.");
            return class_1269.field_5814;
        });
    }

    public void updatePreview(class_310 client) {
        // No work before the first corner or after the selection is complete.
        if (this.corner == null || this.selectedRegion != null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        if (!client.field_1724.method_5715()
                || (!client.field_1724.method_6047().method_31574(class_1802.field_8894)
                        && !client.field_1724.method_6079().method_31574(class_1802.field_8894))) {
            // When the method_5715 check fails or neither hand holds the item, the preview shrinks
            // back to the lone corner block.
            this.previewRegion = this.corner.toRegion();
            return;
        }
        if (client.field_1765 instanceof class_3965 hitResult) {
            ScreenFace secondFace = toFace(hitResult.method_17780());
            ScreenRegion candidate = new ScreenRegion(
                    this.corner.getPos(),
                    toBlockPos(hitResult.method_17777()),
                    this.corner.getFace(),
                    secondFace
            );
            // The candidate is shown only if both hits share a face and it validates; unlike
            // handleUse, this path does not apply the size limit.
            this.previewRegion = this.corner.getFace() == secondFace && candidate.validationError().isEmpty()
                    ? candidate
                    : this.corner.toRegion();
        } else {
            this.previewRegion = this.corner.toRegion();
        }
    }

    public Optional<ScreenRegion> currentRegion() {
        return Optional.ofNullable(this.selectedRegion != null ? this.selectedRegion : this.previewRegion);
    }

    public boolean isSelectionComplete() {
        return this.selectedRegion != null;
    }

    public void reset() {
        this.corner = null;
        this.previewRegion = null;
        this.selectedRegion = null;
    }

    /**
     * Either starts a new selection from the clicked corner or, if a corner is pending, tries to
     * complete it with the clicked block.
     */
    private void handleUse(class_3965 hitResult) {
        ScreenBlockPos clickedPos = toBlockPos(hitResult.method_17777());
        ScreenFace clickedFace = toFace(hitResult.method_17780());

        // A click after a finished selection discards it and starts over from this block.
        if (this.corner == null || this.selectedRegion != null) {
            this.corner = new CornerSelection(clickedPos, clickedFace);
            this.previewRegion = this.corner.toRegion();
            this.selectedRegion = null;
            sendMessage("First screen corner selected. Shift-right-click the opposite corner on the same surface.");
            return;
        }

        ScreenRegion candidate = new ScreenRegion(this.corner.getPos(), clickedPos, this.corner.getFace(), clickedFace);
        String validationError = candidate.validationError().orElse(null);
        if (validationError != null || this.corner.getFace() != clickedFace) {
            sendMessage("Second corner must be on the same block-face plane.");
            return;
        }
        if (candidate.widthBlocks() > ScreenLimits.MAX_WIDTH_BLOCKS || candidate.heightBlocks() > ScreenLimits.MAX_HEIGHT_BLOCKS) {
            sendMessage("Screen is too large. Maximum size is 64x36 blocks.");
            return;
        }

        this.selectedRegion = candidate;
        this.previewRegion = candidate;
        // The state stays set after the screen opens, so the outline keeps drawing the finished
        // region until reset or the next click.
        class_310.method_1551().method_1507(new CreateSybeMexScreen(this, this.relaySessionStore, candidate));
    }

    private static ScreenBlockPos toBlockPos(class_2338 value) {
        return new ScreenBlockPos(value.method_10263(), value.method_10264(), value.method_10260());
    }

    private static ScreenFace toFace(class_2350 direction) {
        // Relies on ScreenFace having a constant for each direction name; valueOf throws
        // IllegalArgumentException otherwise.
        return ScreenFace.valueOf(direction.name());
    }

    private static void sendMessage(String message) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    private record CornerSelection(ScreenBlockPos pos, ScreenFace face) {
        /**
         * A region whose two corners are the same block and face, used as the preview before a
         * second corner is chosen.
         */
        ScreenRegion toRegion() {
            return new ScreenRegion(this.pos, this.pos, this.face, this.face);
        }

        public ScreenBlockPos getPos() {
            return this.pos;
        }

        public ScreenFace getFace() {
            return this.face;
        }
    }
}
