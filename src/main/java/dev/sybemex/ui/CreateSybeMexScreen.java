/*
 * Dialog that collects a name, facing, crop mode and display rotation for a selected region, then
 * asks sessionStore to create the screen asynchronously. method_25426 builds the field and
 * buttons, and their callbacks change selectionRegion, cropMode and displayRotationDegrees and
 * refresh the button labels. createScreen starts the request and locks the controls. method_25393
 * polls the pending future through checkCreationResult, which either shows the error and unlocks
 * or sends the activation code to the player and closes. Closing resets the selection controller.
 */
package dev.sybemex.ui;

import dev.sybemex.screen.CropMode;
import dev.sybemex.screen.Rotation;
import dev.sybemex.screen.ScreenCatalogSync;
import dev.sybemex.screen.ScreenRegion;
import dev.sybemex.selection.SelectionController;
import dev.sybemex.sync.RelayScreenMutationResult;
import dev.sybemex.sync.RelaySessionStore;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;

public final class CreateSybeMexScreen extends class_437 {

    /**
     * Fixed panel size, centred on each layout. For example, with field_22789 = 854, left = (854 -
     * 300) / 2 = 277.
     */
    private static final int SCREEN_WIDTH = 300;
    private static final int SCREEN_HEIGHT = 170;

    private final SelectionController selectionController;
    private final RelaySessionStore sessionStore;
    /**
     * Not final: the facing button replaces it with a copy whose facing is flipped.
     */
    private ScreenRegion selectionRegion;
    private CropMode cropMode = CropMode.FIT;
    /**
     * Starts at 0 and is advanced only through Rotation.nextRotation.
     */
    private int displayRotationDegrees;
    private String status = "";
    /**
     * Captured at submit time so that the success message names what was actually sent.
     */
    private String submittedScreenName = "";
    /**
     * Non-null only while a request is pending. It blocks a second submission and is cleared
     * before the result is read.
     */
    private CompletableFuture<RelayScreenMutationResult> creationFuture;

    private class_342 nameField;
    private class_4185 facingButton;
    private class_4185 modeButton;
    private class_4185 rotationButton;
    private class_4185 createButton;

    public CreateSybeMexScreen(
            SelectionController selectionController,
            RelaySessionStore sessionStore,
            ScreenRegion selectionRegion
    ) {
        super(class_2561.method_43470("Create SybeMex Screen"));
        this.selectionController = selectionController;
        this.sessionStore = sessionStore;
        this.selectionRegion = selectionRegion;
    }

    @Override
    protected void method_25426() {
        int left = (this.field_22789 - SCREEN_WIDTH) / 2;
        int top = (this.field_22790 - SCREEN_HEIGHT) / 2;

        this.nameField = this.method_37063(new class_342(
                this.field_22793,
                left + 16,
                top + 34,
                SCREEN_WIDTH - 32,
                20,
                class_2561.method_43470("Screen name")
        ));
        // Caps the name input at 64 characters.
        this.nameField.method_1880(64);
        class_746 player = class_310.method_1551().field_1724;
        assert player != null;
        // Pre-fills the field with the player's name followed by "'s Screen".
        this.nameField.method_1852(player.method_5477().method_54160() + "'s Screen");

        this.facingButton = this.method_37063(class_4185.method_46430(this.facingLabel(), button -> {
            // Replaces the facing with its opposite on each press, so repeated presses alternate
            // between two values.
            this.selectionRegion = this.selectionRegion.withFacing(this.selectionRegion.facing().opposite());
            this.facingButton.method_25355(this.facingLabel());
        }).method_46434(left + 16, top + 66, 130, 20).method_46431());

        this.modeButton = this.method_37063(class_4185.method_46430(this.modeLabel(), button -> {
            this.cropMode = this.cropMode.next();
            this.modeButton.method_25355(this.modeLabel());
        }).method_46434(left + SCREEN_WIDTH - 146, top + 66, 130, 20).method_46431());

        this.rotationButton = this.method_37063(class_4185.method_46430(this.rotationLabel(), button -> {
            this.displayRotationDegrees = Rotation.nextRotation(this.displayRotationDegrees);
            this.rotationButton.method_25355(this.rotationLabel());
        }).method_46434(left + 16, top + 90, SCREEN_WIDTH - 32, 20).method_46431());

        this.createButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Create"), button -> this.createScreen())
                .method_46434(left + 16, top + 120, 130, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> this.method_25419())
                .method_46434(left + SCREEN_WIDTH - 146, top + 120, 130, 20)
                .method_46431());

        // Gives the name field the initial focus.
        this.method_48265(this.nameField);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // Colours are ARGB. A translucent full-screen fill comes first, then a border two pixels
        // larger than the panel, then the panel fill.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xA010141A);

        int left = (this.field_22789 - SCREEN_WIDTH) / 2;
        int top = (this.field_22790 - SCREEN_HEIGHT) / 2;
        context.method_25294(left - 2, top - 2, left + SCREEN_WIDTH + 2, top + SCREEN_HEIGHT + 2, 0xF00B0F14);
        context.method_25294(left, top, left + SCREEN_WIDTH, top + SCREEN_HEIGHT, 0xF0151B22);

        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top + 12, 0xFFFFFFFF);
        context.method_51439(
                this.field_22793,
                class_2561.method_43470(this.selectionRegion.widthBlocks() + " x " + this.selectionRegion.heightBlocks()
                        + " blocks on " + this.selectionRegion.surfaceFace().name()),
                left + 16,
                top + 112,
                0xFFB6C2D2,
                false
        );
        // The status line is drawn only when it is non-blank, and it is empty until an action sets
        // it.
        if (!this.status.isBlank()) {
            context.method_27534(this.field_22793, class_2561.method_43470(this.status), this.field_22789 / 2, top + 144, 0xFFFFB4B4);
        }

        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Polling after the base tick means a finished request is handled on the next tick after
        // it completes.
        this.checkCreationResult();
    }

    @Override
    public void method_25419() {
        this.selectionController.reset();
        super.method_25419();
    }

    private void createScreen() {
        if (this.creationFuture != null) {
            this.status = "Creation already in progress.";
            return;
        }

        // Trimmed first, so a name made only of spaces counts as blank and is rejected.
        String screenName = this.nameField.method_1882().trim();
        if (screenName.isBlank()) {
            this.status = "Enter a screen name.";
            return;
        }

        class_310 client = class_310.method_1551();
        this.submittedScreenName = screenName;
        this.status = "Creating screen...";
        // Locked before the request starts. The controls stay locked until a failure unlocks them
        // or success closes the screen.
        this.setControlsLocked(true);
        this.creationFuture = this.sessionStore.createScreenAsync(
                client,
                screenName,
                ScreenCatalogSync.dimensionId(client),
                this.selectionRegion,
                this.cropMode,
                this.displayRotationDegrees
        );
    }

    private void checkCreationResult() {
        CompletableFuture<RelayScreenMutationResult> future = this.creationFuture;
        if (future == null || !future.isDone()) {
            return;
        }

        // Cleared before join, so a new attempt is allowed after any failure.
        this.creationFuture = null;
        RelayScreenMutationResult result;
        try {
            // join reports failures as a RuntimeException, usually a CompletionException wrapping
            // the cause, which describeFailure unwraps one level.
            result = future.join();
        } catch (RuntimeException ex) {
            this.status = "Create failed: " + describeFailure(ex);
            this.setControlsLocked(false);
            return;
        }

        if (!result.success()) {
            this.status = result.message();
            this.setControlsLocked(false);
            return;
        }

        // Falls back to an empty code when the result carries no screen.
        String code = result.screen().map(screen -> screen.activationCode()).orElse("");
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("Created SybeMex screen '" + this.submittedScreenName + "'. Code: " + code), false);
        }
        this.method_25419();
    }

    // Passing true locks the inputs while a creation request is running.
    private void setControlsLocked(boolean locked) {
        // The null checks allow calls before method_25426 has created the widgets.
        if (this.nameField != null) {
            this.nameField.method_1888(!locked);
        }
        if (this.facingButton != null) {
            this.facingButton.field_22763 = !locked;
        }
        if (this.modeButton != null) {
            this.modeButton.field_22763 = !locked;
        }
        if (this.rotationButton != null) {
            this.rotationButton.field_22763 = !locked;
        }
        if (this.createButton != null) {
            this.createButton.field_22763 = !locked;
        }
    }

    private static String describeFailure(RuntimeException ex) {
        // Example: a CompletionException wrapping an IOException with message "timeout" gives
        // "timeout". If that cause's message were blank, the result would be "IOException".
        Throwable cause = ex.getCause() == null ? ex : ex.getCause();
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    private class_2561 facingLabel() {
        return class_2561.method_43470("Facing: " + this.selectionRegion.facing().name());
    }

    private class_2561 modeLabel() {
        return class_2561.method_43470("Mode: " + this.cropMode.name());
    }

    private class_2561 rotationLabel() {
        return class_2561.method_43470("Display rotation: " + Rotation.describe(this.displayRotationDegrees));
    }
}
