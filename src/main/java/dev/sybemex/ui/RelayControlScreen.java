/*
 * Runs an in-game remote panel for relay screens: a list view to pick a screen or activate one by
 * code, a controls view for play, pause, stop, seek and per-screen volume, and owner-only settings
 * and access subviews. The current view is held in page, detailOpen and accessSubPage, and is
 * stored in the config as lastRemoteView. Each view change goes through refreshWidgetStates, which
 * decides which widgets show, and refreshButtons, which decides which are usable. On each tick
 * refreshState reloads the screen list, the selection, the session and the owner's access data
 * from RelaySessionStore. User actions go through runRequest, which allows one async relay call at
 * a time and delivers its result on a later tick before a forced refresh.
 */
package dev.sybemex.ui;

import dev.sybemex.config.ConfigManager;
import dev.sybemex.media.PlayMode;
import dev.sybemex.screen.CropMode;
import dev.sybemex.screen.PlaybackSnapshot;
import dev.sybemex.screen.Rotation;
import dev.sybemex.screen.ScreenFace;
import dev.sybemex.screen.ScreenStateCoordinator;
import dev.sybemex.sync.RelayParticipant;
import dev.sybemex.sync.RelayScreenDescriptor;
import dev.sybemex.sync.RelayScreenGrant;
import dev.sybemex.sync.RelaySessionStore;
import dev.sybemex.sync.ScreenPermission;
import dev.sybemex.sync.SharedScreenSession;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The panel is one fixed-size box centered on the window. The same widgets are reused across every
 * view and are only shown or hidden, so any new widget must be placed in layoutWidgets and given
 * rules in both refreshWidgetStates and refreshButtons.
 */
public final class RelayControlScreen extends class_437 {
    /**
     * PAGE_MAIN covers both the screen list and the controls view, told apart by detailOpen.
     * PAGE_SETTINGS covers the settings overview and the access subview, told apart by
     * accessSubPage.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_SETTINGS = 1;

    private final RelaySessionStore sessionStore;
    private final ConfigManager configManager;
    private final ScreenStateCoordinator coordinator;
    /**
     * screenDescriptors and screenIds are parallel lists kept in the same order. selectedIndex
     * indexes both, and -1 means no selection.
     */
    private final List<RelayScreenDescriptor> screenDescriptors = new ArrayList<>();
    private final List<String> screenIds = new ArrayList<>();
    /**
     * Rows for the access subview, rebuilt only when an access future completes for the
     * still-selected screen. An empty list means either still loading or nothing to show;
     * isAccessLoading tells the two apart.
     */
    private List<AccessRow> accessRows = List.of();
    private RelayScreenDescriptor selectedScreen;
    /**
     * Starts as a stopped session with an empty id so rendering has a non-null session before the
     * first refreshState.
     */
    private SharedScreenSession session = SharedScreenSession.stopped("");
    private Optional<PlaybackSnapshot> progress = Optional.empty();
    private int page = PAGE_MAIN;
    /**
     * selectedIndex and selectedAccessIndex use -1 for nothing selected. selectedScreenId and
     * selectedAccessRow turn any out-of-range value into null.
     */
    private int selectedIndex = -1;
    private int selectedAccessIndex = -1;
    // 0 = settings overview, 1 = permissions subview.
    private int accessSubPage = 0;
    private int screenScroll;
    private int accessScroll;
    /**
     * Integer.MIN_VALUE marks that no access refresh has been requested yet, so the first request
     * is always due whatever the current tick is.
     */
    private int lastAccessRefreshTick = Integer.MIN_VALUE;
    /**
     * Set when the wheel scrolls the list, so the next background reselect only clamps the scroll
     * instead of snapping it back to the selected row. A real click clears it.
     */
    private boolean scrollPending;
    private boolean draggingVolume;
    /**
     * Captured at press time so a drag that began on the global slider keeps writing the global
     * volume even if the view changes mid-drag.
     */
    private boolean volumeDragGlobal;
    private boolean draggingSeek;
    private boolean mouseWasDown;
    private boolean detailOpen;
    /**
     * A negative value means no seek is pending. Any value from 0 to 1 is the fraction of the
     * duration under the mouse during a timeline drag.
     */
    private double pendingSeekRatio = -1.0D;
    /**
     * lastScreenId gates reloading the source field and lastLoadedScreenId gates reloading the
     * settings drafts. Setting either to "" forces the next sync to refill from the current
     * screen.
     */
    private String lastScreenId = "";
    private String lastLoadedScreenId = "";
    /**
     * Draft settings edited by the toggle buttons. They are copied from the selected descriptor
     * when the screen changes and are sent to the relay only by saveSettings.
     */
    private ScreenFace facing = ScreenFace.SOUTH;
    private CropMode cropMode = CropMode.FIT;
    private int rotation;
    private boolean spatialAudio = true;
    private String feedbackMessage = "";
    /**
     * At most one relay action is in flight. While this is non-null, runRequest refuses new
     * actions and refreshButtons disables the action widgets.
     */
    private PendingRequest<?> pendingRequest;
    private CompletableFuture<AccessSnapshot> accessFuture;
    /**
     * The screen the in-flight accessFuture was started for, so a future begun for a previous
     * selection can be dropped.
     */
    private String accessFutureScreenId = "";

    private class_342 sourceField;
    private class_342 codeField;
    private class_342 nameField;
    private class_342 volumeField;
    private class_4185 playButton;
    private class_4185 pauseButton;
    private class_4185 stopButton;
    private class_4185 grantButton;
    private class_4185 revokeButton;
    private class_4185 kickButton;
    private class_4185 refreshButton;
    private class_4185 backButton;
    private class_4185 settingsButton;
    private class_4185 activateButton;
    private class_4185 facingButton;
    private class_4185 modeButton;
    private class_4185 rotationButton;
    private class_4185 spatialAudioButton;
    private class_4185 saveButton;
    private class_4185 rotateCodeButton;
    private class_4185 copyButton;
    private class_4185 accessButton;
    private class_4185 removeButton;
    private class_4185 deleteButton;

    public RelayControlScreen(
        RelaySessionStore sessionStore,
        ConfigManager configManager,
        ScreenStateCoordinator coordinator
    ) {
        // The fixed title text is what the panel shows in the list view. Other views build their
        // title in the render method instead.
        super(class_2561.method_43470("SybeMex"));
        this.sessionStore = sessionStore;
        this.configManager = configManager;
        this.coordinator = coordinator;
    }

    /**
     * Builds every widget once. The restored view is applied first so the visibility rules at the
     * end see the right page. A rebuild creates fresh widgets, which is why the typed name is
     * carried over below.
     */
    @Override
    protected void method_25426() {
        applyLastRemoteView();
        int left = panelLeft();
        int top = panelTop();
        int fieldWidth = LayoutConstants.CONTENT_WIDTH;
        int buttonWidth = 150;

        // Source field — used on the detail view.
        sourceField = method_37063(new class_342(
            field_22793, left + LayoutConstants.CONTENT_X, top + 76,
            fieldWidth, 18, class_2561.method_43470("Source")));
        sourceField.method_1880(2048);

        refreshButton = method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), b -> refreshState(true))
            .method_46434(left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 70, top + 58, 70, 18)
            .method_46431());

        // The three media buttons form one centered row: 96 * 3 + 8 * 2 = 304 pixels wide. The row
        // starts at left + (PANEL_WIDTH - 304) / 2.
        int mediaButtonWidth = 96;
        int mediaButtonGap = 8;
        int mediaRowWidth = mediaButtonWidth * 3 + mediaButtonGap * 2;
        int mediaRowLeft = left + (LayoutConstants.PANEL_WIDTH - mediaRowWidth) / 2;
        playButton = method_37063(class_4185.method_46430(class_2561.method_43470("Play"), b -> playScreen())
            .method_46434(mediaRowLeft, top + 150, mediaButtonWidth, 18)
            .method_46431());
        pauseButton = method_37063(class_4185.method_46430(class_2561.method_43470("Pause"), b -> togglePause())
            .method_46434(mediaRowLeft + mediaButtonWidth + mediaButtonGap, top + 150, mediaButtonWidth, 18)
            .method_46431());
        stopButton = method_37063(class_4185.method_46430(class_2561.method_43470("Stop"), b -> stopScreen())
            .method_46434(mediaRowLeft + (mediaButtonWidth + mediaButtonGap) * 2, top + 150, mediaButtonWidth, 18)
            .method_46431());

        int gap = 8;
        // Three equal buttons share the content width with two gaps of 8. For a content width of
        // 300 that gives (300 - 16) / 3 = 94 pixels each, with integer division dropping any
        // remainder.
        int threeButtonWidth = (fieldWidth - gap * 2) / 3;
        grantButton = method_37063(class_4185.method_46430(class_2561.method_43470("Grant Control"), b -> grantControl())
            .method_46434(left + LayoutConstants.CONTENT_X, top + 174, threeButtonWidth, 18)
            .method_46431());
        kickButton = method_37063(class_4185.method_46430(class_2561.method_43470("Kick Viewer"), b -> kickViewer())
            .method_46434(left + LayoutConstants.CONTENT_X + threeButtonWidth + gap, top + 174, threeButtonWidth, 18)
            .method_46431());
        revokeButton = method_37063(class_4185.method_46430(class_2561.method_43470("Revoke Access"), b -> revokeAccess())
            .method_46434(left + LayoutConstants.CONTENT_X + (threeButtonWidth + gap) * 2, top + 174, threeButtonWidth, 18)
            .method_46431());
        // The code field leaves 80 pixels on its right for the 72-pixel Activate button and a gap.
        codeField = method_37063(new class_342(
            field_22793, left + LayoutConstants.CONTENT_X, top + 188,
            fieldWidth - 80, 18, class_2561.method_43470("Screen code")));
        codeField.method_1880(32);
        activateButton = method_37063(class_4185.method_46430(class_2561.method_43470("Activate"), b -> activateScreen())
            .method_46434(left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 72, top + 188, 72, 18)
            .method_46431());

        // Main settings page — name + display toggles. A rebuild (window resize) keeps the name
        // typed so far, since syncNameFields refills the field only when the screen changes.
        String typedName = nameField == null ? null : nameField.method_1882();
        nameField = method_37063(new class_342(
            field_22793, left + LayoutConstants.CONTENT_X, top + 56,
            fieldWidth, 18, class_2561.method_43470("Screen name")));
        nameField.method_1880(64);
        if (typedName != null) nameField.method_1852(typedName);
        int toggleGap = 6;
        // Same split as the permission row but with 6-pixel gaps. For a content width of 300 each
        // toggle is (300 - 12) / 3 = 96 pixels.
        int threeTogglesWidth = (fieldWidth - toggleGap * 2) / 3;
        facingButton = method_37063(class_4185.method_46430(class_2561.method_43470("Facing"), b -> cycleFacing())
            .method_46434(left + LayoutConstants.CONTENT_X, top + 80, threeTogglesWidth, 18)
            .method_46431());
        modeButton = method_37063(class_4185.method_46430(class_2561.method_43470("Mode"), b -> cycleMode())
            .method_46434(left + LayoutConstants.CONTENT_X + threeTogglesWidth + toggleGap, top + 80, threeTogglesWidth, 18)
            .method_46431());
        rotationButton = method_37063(class_4185.method_46430(class_2561.method_43470("Rotation"), b -> rotateScreen())
            .method_46434(left + LayoutConstants.CONTENT_X + (threeTogglesWidth + toggleGap) * 2, top + 80, threeTogglesWidth, 18)
            .method_46431());
        // Numeric screen volume entry; always hidden and disabled.
        int volumeFieldWidth = 72;
        volumeField = method_37063(new class_342(
            field_22793, left + LayoutConstants.CONTENT_X, top + 116,
            volumeFieldWidth, 18, class_2561.method_43470("Screen volume")));
        volumeField.method_1880(6);
        spatialAudioButton = method_37063(class_4185.method_46430(class_2561.method_43470("Spatial Audio"), b -> toggleSpatialAudio())
            .method_46434(left + LayoutConstants.CONTENT_X, top + 116, fieldWidth, 18)
            .method_46431());
        saveButton = method_37063(class_4185.method_46430(class_2561.method_43470("Save Settings"), b -> saveSettings())
            .method_46434(left + LayoutConstants.CONTENT_X, top + 158, buttonWidth, 18)
            .method_46431());
        rotateCodeButton = method_37063(class_4185.method_46430(class_2561.method_43470("Rotate Code"), b -> rotateCode())
            .method_46434(left + LayoutConstants.CONTENT_X + buttonWidth + 8, top + 158, buttonWidth, 18)
            .method_46431());
        copyButton = method_37063(class_4185.method_46430(class_2561.method_43470("Copy"), b -> copyActivationCode())
            .method_46434(left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 54, top + 136, 54, 18)
            .method_46431());
        accessButton = method_37063(class_4185.method_46430(class_2561.method_43470("Access"), b -> openAccess())
            .method_46434(left + LayoutConstants.CONTENT_X, top + 180, buttonWidth, 18)
            .method_46431());
        // Remove and Settings share one spot in the header. refreshButtons shows Remove only for
        // screens this install does not own and Settings only for owned ones, so only one of them
        // is ever shown.
        removeButton = method_37063(class_4185.method_46430(class_2561.method_43470("Remove"), b -> removeScreen())
            .method_46434(left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 70, top + 11, 70, 18)
            .method_46431());
        deleteButton = method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), b -> deleteScreen())
            .method_46434(left + LayoutConstants.CONTENT_X + buttonWidth + 8, top + 180, buttonWidth, 18)
            .method_46431());

        backButton = method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> goBack())
            .method_46434(left + LayoutConstants.CONTENT_X, top + 11, 24, 18)
            .method_46431());
        settingsButton = method_37063(class_4185.method_46430(class_2561.method_43470("Settings"), b -> openSettings())
            .method_46434(left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 70, top + 11, 70, 18)
            .method_46431());

        // Positions are set again, then visibility and enablement, then a forced refresh loads
        // data and applies both rule sets once more with the loaded selection.
        layoutWidgets();
        refreshWidgetStates();
        refreshState(true);
    }

    /**
     * Maps the stored view name onto the three view fields. Anything unrecognized, including a
     * missing value, falls back to the list. A restored view that needs a selection or ownership
     * is corrected later by refreshState if that no longer holds.
     */
    private void applyLastRemoteView() {
        String view = configManager.get().lastRemoteView;
        if ("controls".equals(view)) {
            page = PAGE_MAIN;
            detailOpen = true;
            accessSubPage = 0;
        } else if ("settings".equals(view)) {
            page = PAGE_SETTINGS;
            detailOpen = true;
            accessSubPage = 0;
        } else if ("access".equals(view)) {
            page = PAGE_SETTINGS;
            detailOpen = true;
            accessSubPage = 1;
        } else {
            page = PAGE_MAIN;
            detailOpen = false;
            accessSubPage = 0;
        }
    }

    /**
     * Writes the config only when the view name actually changed, so repeated calls do not save
     * the file each time.
     */
    private void saveRemoteView() {
        String view = currentRemoteView();
        if (!view.equals(configManager.get().lastRemoteView)) {
            configManager.get().lastRemoteView = view;
            configManager.save();
        }
    }

    /**
     * Inverse of applyLastRemoteView. The settings page yields "access" or "settings" from
     * accessSubPage. The main page yields "controls" only when a screen is selected and detail is
     * open.
     */
    private String currentRemoteView() {
        if (page == PAGE_SETTINGS) {
            return accessSubPage == 1 ? "access" : "settings";
        }
        return isControlsView() ? "controls" : "list";
    }

    /**
     * Saves the current view before closing so the next opening of the panel restores it.
     */
    @Override
    public void method_25419() {
        saveRemoteView();
        super.method_25419();
    }

    /**
     * Runs on every render, so these coordinates, not the ones given at construction, decide where
     * widgets end up after a window resize. They must match the hit tests and drawing offsets used
     * elsewhere.
     */
    private void layoutWidgets() {
        int left = panelLeft();
        int top = panelTop();
        int fieldWidth = LayoutConstants.CONTENT_WIDTH;
        int buttonWidth = 150;

        placeWidget(sourceField, left + LayoutConstants.CONTENT_X, top + 76, fieldWidth, 18);
        placeWidget(refreshButton, left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 70, top + 58, 70, 18);

        int mediaButtonWidth = 96;
        int mediaButtonGap = 8;
        int mediaRowWidth = mediaButtonWidth * 3 + mediaButtonGap * 2;
        int mediaRowLeft = left + (LayoutConstants.PANEL_WIDTH - mediaRowWidth) / 2;
        placeWidget(playButton, mediaRowLeft, top + 150, mediaButtonWidth, 18);
        placeWidget(pauseButton, mediaRowLeft + mediaButtonWidth + mediaButtonGap, top + 150, mediaButtonWidth, 18);
        placeWidget(stopButton, mediaRowLeft + (mediaButtonWidth + mediaButtonGap) * 2, top + 150, mediaButtonWidth, 18);

        int gap = 8;
        int threeButtonWidth = (fieldWidth - gap * 2) / 3;
        placeWidget(grantButton, left + LayoutConstants.CONTENT_X, top + 174, threeButtonWidth, 18);
        placeWidget(kickButton, left + LayoutConstants.CONTENT_X + threeButtonWidth + gap, top + 174, threeButtonWidth, 18);
        placeWidget(revokeButton, left + LayoutConstants.CONTENT_X + (threeButtonWidth + gap) * 2, top + 174, threeButtonWidth, 18);
        placeWidget(codeField, left + LayoutConstants.CONTENT_X, top + 188, fieldWidth - 80, 18);
        placeWidget(activateButton, left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 72, top + 188, 72, 18);

        placeWidget(nameField, left + LayoutConstants.CONTENT_X, top + 56, fieldWidth, 18);
        int toggleGap = 6;
        int threeTogglesWidth = (fieldWidth - toggleGap * 2) / 3;
        placeWidget(facingButton, left + LayoutConstants.CONTENT_X, top + 80, threeTogglesWidth, 18);
        placeWidget(modeButton, left + LayoutConstants.CONTENT_X + threeTogglesWidth + toggleGap, top + 80, threeTogglesWidth, 18);
        placeWidget(rotationButton, left + LayoutConstants.CONTENT_X + (threeTogglesWidth + toggleGap) * 2, top + 80, threeTogglesWidth, 18);
        // The volume field sits under the spatial audio button in the same spot. It is always
        // hidden, so only the button is seen there.
        placeWidget(volumeField, left + LayoutConstants.CONTENT_X, top + 116, 72, 18);
        placeWidget(spatialAudioButton, left + LayoutConstants.CONTENT_X, top + 116, fieldWidth, 18);
        placeWidget(saveButton, left + LayoutConstants.CONTENT_X, top + 158, buttonWidth, 18);
        placeWidget(rotateCodeButton, left + LayoutConstants.CONTENT_X + buttonWidth + 8, top + 158, buttonWidth, 18);
        placeWidget(copyButton, left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 54, top + 136, 54, 18);
        placeWidget(accessButton, left + LayoutConstants.CONTENT_X, top + 180, buttonWidth, 18);
        placeWidget(removeButton, left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 70, top + 11, 70, 18);
        placeWidget(deleteButton, left + LayoutConstants.CONTENT_X + buttonWidth + 8, top + 180, buttonWidth, 18);

        placeWidget(backButton, left + LayoutConstants.CONTENT_X, top + 11, 24, 18);
        placeWidget(settingsButton, left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - 70, top + 11, 70, 18);
    }

    /**
     * Skips any widget not yet created, since layout can run before every widget exists.
     */
    private void placeWidget(class_339 widget, int x, int y, int width, int height) {
        if (widget != null) {
            widget.method_55444(width, height, x, y);
        }
    }

    private void openPage(int nextPage) {
        // Only the owner of the selected screen can open the settings page.
        int effectivePage = nextPage == PAGE_SETTINGS && isOwnerOfSelected()
            ? PAGE_SETTINGS
            : PAGE_MAIN;
        // Asking for the page already shown does nothing, so there is no refresh and no config
        // write.
        if (effectivePage == page) {
            return;
        }
        page = effectivePage;
        if (page == PAGE_SETTINGS) {
            detailOpen = true;
            accessSubPage = 0;
        }
        refreshWidgetStates();
        refreshButtons();
        saveRemoteView();
    }

    private void openSettings() {
        openPage(PAGE_SETTINGS);
    }

    /**
     * Goes straight to the access subview. Any slider drag is cancelled so a release after the
     * switch does not commit a volume or seek from the old view.
     */
    private void openAccess() {
        if (!isOwnerOfSelected()) {
            return;
        }
        page = PAGE_SETTINGS;
        detailOpen = true;
        accessSubPage = 1;
        draggingSeek = false;
        draggingVolume = false;
        refreshWidgetStates();
        refreshButtons();
        saveRemoteView();
    }

    /**
     * Steps back one level at a time: access subview, then settings overview, then controls, then
     * list. From the list the panel closes and returns at once, since the close already saves the
     * view.
     */
    private void goBack() {
        if (page == PAGE_SETTINGS && accessSubPage == 1) {
            accessSubPage = 0;
        } else if (page == PAGE_SETTINGS) {
            page = PAGE_MAIN;
            detailOpen = true;
        } else if (detailOpen) {
            detailOpen = false;
        } else {
            method_25419();
            return;
        }
        draggingVolume = false;
        draggingSeek = false;
        refreshWidgetStates();
        refreshButtons();
        saveRemoteView();
    }

    /**
     * The main page is always allowed. Settings needs the selected screen to be owned, which
     * refreshState checks each time selection data is reloaded.
     */
    private boolean canShowPage(int targetPage) {
        return targetPage == PAGE_MAIN || (targetPage == PAGE_SETTINGS && isOwnerOfSelected());
    }

    /**
     * With no selection the main page counts as the list even if detailOpen is still true, so
     * isListView and isControlsView are never both true.
     */
    private boolean isListView() {
        return page == PAGE_MAIN && (!detailOpen || selectedScreenId() == null);
    }

    private boolean isControlsView() {
        return page == PAGE_MAIN && detailOpen && selectedScreenId() != null;
    }

    /**
     * Decides only which widgets show, from four mutually exclusive view flags. Whether shown
     * widgets can be used is decided in refreshButtons. On the settings page without ownership
     * every flag here is false.
     */
    private void refreshWidgetStates() {
        boolean list = isListView();
        boolean controls = isControlsView();
        boolean settingsRoot = page == PAGE_SETTINGS && isOwnerOfSelected();
        boolean settingsMain = settingsRoot && accessSubPage == 0;
        boolean settingsAccess = settingsRoot && accessSubPage == 1;

        if (sourceField != null) {
            sourceField.field_22764 = controls;
        }
        if (refreshButton != null) {
            refreshButton.field_22764 = controls;
        }
        if (playButton != null) {
            playButton.field_22764 = controls;
        }
        if (pauseButton != null) {
            pauseButton.field_22764 = controls;
        }
        if (stopButton != null) {
            stopButton.field_22764 = controls;
        }
        // Permission buttons only show on the access subview.
        if (grantButton != null) {
            grantButton.field_22764 = settingsAccess;
        }
        if (kickButton != null) {
            kickButton.field_22764 = settingsAccess;
        }
        if (revokeButton != null) {
            revokeButton.field_22764 = settingsAccess;
        }
        // The code entry and Activate button belong to the list view only.
        if (codeField != null) {
            codeField.field_22764 = list;
        }
        if (nameField != null) {
            nameField.field_22764 = settingsMain;
        }
        if (volumeField != null) {
            volumeField.field_22764 = false;
        }
        if (activateButton != null) {
            activateButton.field_22764 = list;
        }
        if (facingButton != null) {
            facingButton.field_22764 = settingsMain;
        }
        if (modeButton != null) {
            modeButton.field_22764 = settingsMain;
        }
        if (rotationButton != null) {
            rotationButton.field_22764 = settingsMain;
        }
        if (spatialAudioButton != null) {
            spatialAudioButton.field_22764 = settingsMain;
        }
        if (saveButton != null) {
            saveButton.field_22764 = settingsMain;
        }
        if (rotateCodeButton != null) {
            rotateCodeButton.field_22764 = settingsMain;
        }
        if (copyButton != null) {
            // Copy only shows when the selected screen has a non-blank activation code.
            copyButton.field_22764 = settingsMain && hasActivationCode();
        }
        if (accessButton != null) {
            accessButton.field_22764 = settingsMain;
        }
        if (removeButton != null) {
            // Remove shows only in the controls view for a screen this install does not own.
            removeButton.field_22764 = controls && selectedScreen != null && !selectedScreen.ownedBy(sessionStore.installId());
        }
        if (deleteButton != null) {
            deleteButton.field_22764 = settingsMain;
        }
        if (backButton != null) {
            // Back shows in controls and both settings subviews. In the list, closing is left to
            // the usual window controls.
            backButton.field_22764 = controls || settingsRoot;
        }
        if (settingsButton != null) {
            settingsButton.field_22764 = controls && isOwnerOfSelected();
        }
    }

    /**
     * Per-tick work: a finished relay action is delivered first, which also forces a refresh. Then
     * a finished access fetch is applied, then a normal refresh runs. That refresh asks for new
     * access data only once the 20-tick throttle allows it.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        pollPendingRequest();
        pollAccessFuture();
        refreshState(false);
    }

    /**
     * Draws back to front: dimmed window, panel frame, the section boxes for the current view, the
     * footer, then the widgets, and last the title and view text on top. Mouse state is polled
     * before layout so a press is handled against last frame's positions.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        drawBackground(context);
        handleMouseHeld(mouseX, mouseY);
        layoutWidgets();
        int left = panelLeft();
        int top = panelTop();
        int right = left + LayoutConstants.PANEL_WIDTH;
        int bottom = top + panelHeight();
        int inner = left + LayoutConstants.PANEL_PADDING;
        int innerRight = right - LayoutConstants.PANEL_PADDING;
        context.method_25294(left - 2, top - 2, right + 2, bottom + 2, 0xF00B0F14);
        context.method_25294(left, top, right, bottom, 0xF0151B22);
        context.method_25294(inner, top + 8, innerRight, top + 8 + LayoutConstants.HEADER_HEIGHT, 0xFF1E2732);
        boolean list = isListView();
        boolean controls = isControlsView();
        boolean settingsRoot = page == PAGE_SETTINGS && isOwnerOfSelected();
        boolean settingsMain = settingsRoot && accessSubPage == 0;
        boolean settingsAccess = settingsRoot && accessSubPage == 1;
        // Section boxes only; their heights line up with the text and widget offsets used by each
        // draw method below.
        if (list) {
            context.method_25294(inner, top + 38, innerRight, top + 38 + 124, 0xFF111821);
            context.method_25294(inner, top + 166, innerRight, top + 166 + 48, 0xFF111821);
            context.method_25294(inner, top + 218, innerRight, top + 218 + 36, 0xFF111821);
        } else if (controls) {
            context.method_25294(inner, top + 38, innerRight, top + 38 + 16, 0xFF111821);
            context.method_25294(inner, top + 58, innerRight, top + 58 + 52, 0xFF111821);
            context.method_25294(inner, top + 114, innerRight, top + 114 + 58, 0xFF111821);
            context.method_25294(inner, top + 176, innerRight, top + 176 + 36, 0xFF111821);
        } else if (settingsMain) {
            context.method_25294(inner, top + 38, innerRight, top + 38 + 164, 0xFF111821);
        } else if (settingsAccess) {
            context.method_25294(inner, top + 38, innerRight, top + 38 + 164, 0xFF111821);
        }
        context.method_25294(inner, top + footerY(), innerRight, top + footerY() + LayoutConstants.FOOTER_HEIGHT, 0xFF0E141C);
        super.method_25394(context, mouseX, mouseY, delta);
        // In settings the title is a prefix plus the screen name, for example "Access: Lobby". In
        // controls it is the name alone; otherwise it is the fixed app name.
        String title = settingsRoot
            ? (accessSubPage == 1 ? "Access: " : "Settings: ") + selectedScreenName()
            : controls ? selectedScreenName() : "SybeMex";
        context.method_27534(field_22793, class_2561.method_43470(title), field_22789 / 2, top + 11 + 6, 0xFFFFFFFF);
        if (list) {
            drawScreenList(context, left, top);
            drawCodeLabel(context, left, top);
            drawVolumePanel(context, left, top);
        } else if (controls) {
            drawStatusPanel(context, left, top);
        } else if (settingsMain) {
            drawActivationPanel(context, left, top);
        } else if (settingsAccess) {
            drawAccessPanel(context, left, top);
        }
        context.method_27534(field_22793, class_2561.method_43470(feedbackMessage), field_22789 / 2, top + footerY() + 5, 0xFFE2E8F0);
    }

    private void drawBackground(class_332 context) {
        context.method_25294(0, 0, field_22789, field_22790, 0xA010141A);
    }

    /**
     * The status and owner lines come from statusText and ownerText, both of which handle a
     * selection whose descriptor has not loaded yet.
     */
    private void drawStatusPanel(class_332 context, int left, int top) {
        context.method_51439(field_22793, class_2561.method_43470("Status:"), left + LayoutConstants.CONTENT_X, top + 42, 0xFF9CAABD, false);
        context.method_51439(field_22793, class_2561.method_43470(statusText()), left + LayoutConstants.CONTENT_X + 40, top + 42, 0xFFE5EDF8, false);
        context.method_51439(field_22793, class_2561.method_43470("Source"), left + LayoutConstants.CONTENT_X, top + 62, 0xFF9CAABD, false);
        context.method_51439(field_22793, class_2561.method_43470(ownerText()), left + LayoutConstants.CONTENT_X, top + 100, 0xFFE5EDF8, false);
        drawTimeline(context, left, top);
        drawScreenVolume(context, left, top);
    }

    /**
     * Shows up to four 24-pixel rows starting at screenScroll. Each row has the truncated name, a
     * right-aligned role label and an owner line.
     */
    private void drawScreenList(class_332 context, int left, int top) {
        context.method_51439(field_22793, class_2561.method_43470("Screens"), left + LayoutConstants.CONTENT_X, top + 43, 0xFF9CAABD, false);
        if (screenDescriptors.isEmpty()) {
            context.method_27534(field_22793, class_2561.method_43470("No screens available"), field_22789 / 2, top + 58 + 24, 0xFF94A3B8);
            return;
        }
        // The list may have shrunk since the last scroll, so the scroll is clamped before it picks
        // rows.
        clampScreenScroll();
        int maxScroll = Math.max(0, screenDescriptors.size() - 4);
        int visibleRows = Math.min(4, screenDescriptors.size() - screenScroll);
        // When the list can scroll, the role label moves 12 pixels left so it clears the 4-pixel
        // scrollbar at the right edge.
        int scrollbarOffset = maxScroll > 0 ? 12 : 0;
        for (int row = 0; row < visibleRows; row++) {
            int index = screenScroll + row;
            RelayScreenDescriptor screen = screenDescriptors.get(index);
            int y = top + 58 + row * 24;
            boolean selected = index == selectedIndex;
            context.method_25294(left + LayoutConstants.CONTENT_X, y, left + LayoutConstants.CONTENT_X + LayoutConstants.CONTENT_WIDTH, y + 24, selected ? 0xFF24364A : 0xFF17212C);
            int primaryColor = selected ? 0xFFFFFFFF : 0xFFE5EDF8;
            context.method_51439(field_22793, class_2561.method_43470(truncate(screen.displayName(), 32)), left + LayoutConstants.CONTENT_X + 6, y + 4, primaryColor, false);
            String roles = describeRoles(screen);
            int rolesWidth = field_22793.method_1727(roles);
            context.method_51439(
                field_22793,
                class_2561.method_43470(roles),
                left + LayoutConstants.CONTENT_X + LayoutConstants.CONTENT_WIDTH - rolesWidth - 6 - scrollbarOffset,
                y + 4,
                0xFF94A3B8,
                false
            );
            String ownerLine = ownerLine(screen);
            context.method_51439(field_22793, class_2561.method_43470(truncate(ownerLine, 42)), left + LayoutConstants.CONTENT_X + 6, y + 15, 0xFF94A3B8, false);
        }
        if (screenDescriptors.size() > 4) {
            drawScrollbar(context, left, top, maxScroll);
        }
    }

    /**
     * The knob height is the visible share of a 96-pixel track, never under 12. With 8 screens: 96
     * * 4 / 8 = 48 high and travel 48. At screenScroll 2 of maxScroll 4 the knob starts 24 pixels
     * down.
     */
    private void drawScrollbar(class_332 context, int left, int top, int maxScroll) {
        if (maxScroll <= 0) {
            return;
        }
        int scrollbarX = left + LayoutConstants.CONTENT_X + LayoutConstants.CONTENT_WIDTH - 5;
        int scrollbarY = top + 58;
        int trackHeight = 96;
        int trackBottom = scrollbarY + trackHeight;
        context.method_25294(scrollbarX, scrollbarY, scrollbarX + 4, trackBottom, 0xFF0B1017);
        int knobHeight = Math.max(12, trackHeight * 4 / screenDescriptors.size());
        int travel = Math.max(1, trackHeight - knobHeight);
        int knobY = scrollbarY + (int) Math.round(travel * ((double) screenScroll / maxScroll));
        context.method_25294(scrollbarX, knobY, scrollbarX + 4, Math.min(trackBottom, knobY + knobHeight), 0xFF64748B);
    }

    /**
     * Shows up to three 30-pixel rows starting at accessScroll, each with the player name and a
     * right-aligned role and permission summary.
     */
    private void drawAccessPanel(class_332 context, int left, int top) {
        if (!isOwnerOfSelected()) {
            return;
        }
        context.method_51439(field_22793, class_2561.method_43470("Permissions"), left + LayoutConstants.CONTENT_X, top + 43, 0xFF9CAABD, false);
        if (accessRows.isEmpty()) {
            // An empty list reads as loading only while a fetch for this same screen is in flight.
            String message = isAccessLoading() ? "Loading access..." : "No nearby players or grants";
            context.method_27534(field_22793, class_2561.method_43470(message), field_22789 / 2, top + 72 + 30, 0xFF94A3B8);
        } else {
            // Clamped here because the row count can change between scrolls. With 5 rows the
            // scroll runs from 0 to 2.
            int maxScroll = Math.max(0, accessRows.size() - 3);
            accessScroll = Math.max(0, Math.min(accessScroll, maxScroll));
            int visibleRows = Math.min(3, accessRows.size() - accessScroll);
            for (int row = 0; row < visibleRows; row++) {
                int index = accessScroll + row;
                AccessRow access = accessRows.get(index);
                int y = top + 72 + row * 30;
                boolean selected = index == selectedAccessIndex;
                context.method_25294(
                    left + LayoutConstants.CONTENT_X,
                    y,
                    left + LayoutConstants.CONTENT_X + LayoutConstants.CONTENT_WIDTH,
                    y + 30,
                    selected ? 0xFF24364A : 0xFF17212C
                );
                context.method_51439(field_22793, class_2561.method_43470(truncate(access.displayName(), 28)), left + LayoutConstants.CONTENT_X + 6, y + 4, selected ? 0xFFFFFFFF : 0xFFE5EDF8, false);
                String label = truncate(access.describe(), 42);
                int labelWidth = field_22793.method_1727(label);
                context.method_51439(
                    field_22793,
                    class_2561.method_43470(label),
                    left + LayoutConstants.CONTENT_X + LayoutConstants.CONTENT_WIDTH - labelWidth - 6,
                    y + 16,
                    0xFF94A3B8,
                    false
                );
            }
        }
    }

    private void drawActivationPanel(class_332 context, int left, int top) {
        context.method_51439(field_22793, class_2561.method_43470("Screen name"), left + LayoutConstants.CONTENT_X, top + 44, 0xFF9CAABD, false);
        // A blank activation code shows a fixed notice instead, matching the rule that Copy stays
        // hidden without a code.
        String codeLabel = selectedScreen != null && !selectedScreen.activationCode().isBlank()
            ? "Activation code: " + selectedScreen.activationCode()
            : "Activation code: visible to owner only";
        context.method_51439(field_22793, class_2561.method_43470(codeLabel), left + LayoutConstants.CONTENT_X, top + 142, 0xFFE5EDF8, false);
    }

    private void drawVolumePanel(class_332 context, int left, int top) {
        // The global volume is clamped only for display; the stored config value itself is left as
        // it is.
        double volume = ValueFormat.clamp(configManager.get().playback.volume);
        context.method_51439(field_22793, class_2561.method_43470("Global volume"), left + LayoutConstants.CONTENT_X, top + 222, 0xFF9CAABD, false);
        String volumeLabel = "All screens: " + ValueFormat.formatPercent(volume);
        int volumeLabelWidth = field_22793.method_1727(volumeLabel);
        context.method_51439(
            field_22793,
            class_2561.method_43470(volumeLabel),
            left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - volumeLabelWidth,
            top + 222,
            0xFFE5EDF8,
            false
        );
        drawSlider(context, volumeLeft(), top + 239, LayoutConstants.CONTENT_WIDTH, 9, 0xFF293547, 0xFF22C55E, volume, 0xFFFFFFFF);
    }

    private void drawCodeLabel(class_332 context, int left, int top) {
        context.method_51439(field_22793, class_2561.method_43470("Activation code"), left + LayoutConstants.CONTENT_X, top + 174, 0xFF9CAABD, false);
    }

    /**
     * Returning false keeps the game running while this panel is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * The wheel scrolls the screen list only in the list view over the list rows, and the access
     * rows only in the access subview. Other wheel events go to the default handling.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isListView() && isOverListArea(mouseX, mouseY)) {
            scrollScreens(verticalAmount);
            return true;
        }
        if (page == PAGE_SETTINGS && accessSubPage == 1 && isOverAccessArea(mouseX, mouseY)) {
            scrollAccess(verticalAmount);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void handleMouseHeld(double mouseX, double mouseY) {
        // Mouse state is polled from GLFW on every render call rather than taken from click
        // events. Comparing against mouseWasDown turns the polled state into press, drag and
        // release edges, so handleMouseDown runs once per press.
        boolean mouseDown = GLFW.glfwGetMouseButton(class_310.method_1551().method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        if (!mouseWasDown && mouseDown) {
            handleMouseDown(mouseX, mouseY);
        } else if (mouseWasDown && mouseDown) {
            handleMouseDrag(mouseX);
        } else if (mouseWasDown) {
            handleMouseRelease(mouseX);
        }
        mouseWasDown = mouseDown;
    }

    /**
     * Clicks are tried in priority order: list rows, access rows, the volume slider, then the
     * timeline. Only the first match acts. Timeline seeking is limited to the controls view.
     */
    private void handleMouseDown(double mouseX, double mouseY) {
        if (handleListClick(mouseX, mouseY)) {
            return;
        }
        if (handleAccessClick(mouseX, mouseY)) {
            return;
        }
        if ((isListView() || isControlsView()) && isOverVolumeBar(mouseX, mouseY)) {
            draggingVolume = true;
            // The list view's slider is the global volume and the controls view's slider is the
            // per-screen volume. Which one is recorded now, at the press.
            volumeDragGlobal = isListView();
            // The press itself sets the volume at once without saving the config. Saving waits for
            // the release.
            commitVolume(mouseX, false);
            return;
        }
        if (!isControlsView()) {
            return;
        }
        // A seek drag starts only when canSeek allows it. Until release only pendingSeekRatio
        // changes, which the timeline draws as a preview.
        if (isOverTimelineBar(mouseX, mouseY) && canSeek()) {
            draggingSeek = true;
            pendingSeekRatio = ratioFromX(mouseX, timelineLeft());
        }
    }

    /**
     * Volume drags apply on every frame the button is held. Seek drags only move the preview.
     */
    private void handleMouseDrag(double mouseX) {
        if (draggingVolume) {
            commitVolume(mouseX, false);
            return;
        }
        if (draggingSeek) {
            pendingSeekRatio = ratioFromX(mouseX, timelineLeft());
        }
    }

    /**
     * Releasing commits the final volume with a config save, or sends the one seek request for the
     * whole drag.
     */
    private void handleMouseRelease(double mouseX) {
        if (draggingVolume) {
            draggingVolume = false;
            commitVolume(mouseX, true);
            volumeDragGlobal = false;
        }
        if (draggingSeek) {
            draggingSeek = false;
            commitSeek();
        }
    }

    /**
     * The order matters: the descriptor list must load before selectedScreen is looked up, and
     * ownership, which decides whether settings may stay open, depends on selectedScreen. The
     * session loads before the source field sync because that sync copies the session's source.
     */
    private void refreshState(boolean forceAccessRefresh) {
        class_310 client = class_310.method_1551();
        loadScreens(client);
        loadSelectedScreen(client);
        if (!canShowPage(page)) {
            page = PAGE_MAIN;
            refreshWidgetStates();
        }
        if (selectedScreenId() == null) {
            detailOpen = false;
        }
        loadSession(client);
        // The player's age is used as a tick counter for throttling access fetches. Without a
        // player it stays 0, so after the first fetch only forced refreshes start new ones.
        requestAccessData(client, forceAccessRefresh, client.field_1724 == null ? 0 : client.field_1724.field_6012);
        syncSourceField();
        syncNameFields();
        refreshWidgetStates();
        refreshButtons();
    }

    /**
     * Reloads all accessible screens and keeps the same screen selected by id if it is still
     * present. With nothing selected it tries the id stored in the config, and otherwise picks the
     * first screen. None of these background reselects save the config.
     */
    private void loadScreens(class_310 client) {
        String previousSelectedId = selectedScreenId();
        if (previousSelectedId == null || previousSelectedId.isBlank()) {
            previousSelectedId = configManager.get().lastRemoteScreenId;
        }

        screenDescriptors.clear();
        screenIds.clear();
        screenDescriptors.addAll(sessionStore.accessibleScreens(client));
        screenDescriptors.forEach(screen -> screenIds.add(screen.screenId()));

        // With no screens at all the selection and scroll reset. selectedScreenId then returns
        // null, which closes the detail view in refreshState.
        if (screenIds.isEmpty()) {
            selectedIndex = -1;
            screenScroll = 0;
            scrollPending = false;
            return;
        }

        if (previousSelectedId != null) {
            int matchedIndex = screenIds.indexOf(previousSelectedId);
            if (matchedIndex >= 0) {
                trySelectScreen(matchedIndex, false);
                return;
            }
        }
        trySelectScreen(0, false);
    }

    /**
     * Without a selection everything resets to a stopped placeholder. Otherwise a missing session
     * is treated as stopped for this screen, and progress comes from the local coordinator rather
     * than the relay.
     */
    private void loadSession(class_310 client) {
        String screenId = selectedScreenId();
        if (screenId == null) {
            session = SharedScreenSession.stopped("");
            progress = Optional.empty();
            selectedScreen = null;
            return;
        }
        session = sessionStore.session(client, screenId).orElse(SharedScreenSession.stopped(screenId));
        progress = coordinator.playbackSnapshot(screenId);
    }

    /**
     * Only the owner of the selected screen fetches access data. For anyone else the rows are
     * cleared at once so a previous screen's rows never show.
     */
    private void requestAccessData(class_310 client, boolean forceAccessRefresh, int currentTick) {
        String screenId = selectedScreenId();
        boolean canManage = screenId != null && isOwnerOfSelected();
        if (!canManage) {
            accessFuture = null;
            accessFutureScreenId = "";
            accessRows = List.of();
            clampAccessSelection();
            return;
        }
        // A fetch started for a different screen is dropped here. pollAccessFuture would also
        // ignore its result, since the snapshot's screen id would no longer match.
        if (accessFuture != null && !screenId.equals(accessFutureScreenId)) {
            accessFuture = null;
            accessFutureScreenId = "";
        }
        // Only one access fetch runs at a time. Even a forced refresh waits for the current one to
        // finish.
        if (accessFuture != null) {
            return;
        }
        // Due on a forced refresh, on the very first request, or after 20 ticks. With the last
        // fetch at tick 100, tick 115 is not due and tick 120 is.
        boolean due = forceAccessRefresh
            || lastAccessRefreshTick == Integer.MIN_VALUE
            || currentTick - lastAccessRefreshTick >= 20;
        if (!due) {
            return;
        }
        accessFutureScreenId = screenId;
        // Both relay queries run together and are paired into one snapshot tagged with the screen
        // id. If either fails, the combined future fails and pollAccessFuture reports the error.
        accessFuture =
            sessionStore.nearbyParticipantsAsync(client, screenId)
                .thenCombine(
                    sessionStore.screenViewersAsync(client, screenId),
                    (participants, viewers) -> new AccessSnapshot(screenId, participants, viewers)
                );
        lastAccessRefreshTick = currentTick;
    }

    /**
     * Starts the action at once by calling the supplier, and only shows pendingMessage if no other
     * action is in flight. Enablement is refreshed right away so the action widgets are disabled
     * while waiting.
     */
    private <T> void runRequest(
        String pendingMessage,
        Supplier<CompletableFuture<T>> supplier,
        Consumer<T> onDone
    ) {
        if (pendingRequest != null) {
            feedbackMessage = "Relay request already in progress.";
            return;
        }
        feedbackMessage = pendingMessage;
        pendingRequest = new PendingRequest<>(supplier.get(), onDone);
        refreshButtons();
    }

    /**
     * The field is cleared before the callback runs, so a callback may start another request. The
     * forced refresh afterwards reloads state changed by the action.
     */
    private void pollPendingRequest() {
        PendingRequest<?> currentRequest = pendingRequest;
        if (currentRequest == null || !currentRequest.isFinished()) {
            return;
        }
        pendingRequest = null;
        currentRequest.deliver();
        refreshState(true);
    }

    /**
     * Takes a finished access fetch and builds rows from it. The future is cleared before join so
     * a failed fetch is not polled again, and the next due refresh can start a new one.
     */
    private void pollAccessFuture() {
        CompletableFuture<AccessSnapshot> future = accessFuture;
        if (future == null || !future.isDone()) {
            return;
        }
        accessFuture = null;
        accessFutureScreenId = "";
        try {
            AccessSnapshot snapshot = future.join();
            // The selection changed while the fetch ran, so these results belong to another screen
            // and are thrown away.
            if (!snapshot.screenId().equals(selectedScreenId())) {
                return;
            }
            // Grants come from the current descriptor, not the fetch. Rows are keyed by install id
            // and this install is left out of all three sources.
            accessRows = buildAccessRows(
                withoutSelf(snapshot.nearbyParticipants()),
                withoutSelf(snapshot.viewers()),
                grantsWithoutSelf()
            );
            clampAccessSelection();
        } catch (RuntimeException ex) {
            feedbackMessage = "Access refresh failed: " + describeError(ex);
        }
    }

    private boolean hasPendingRequest() {
        return pendingRequest != null;
    }

    private boolean isAccessLoading() {
        String screenId = selectedScreenId();
        return accessFuture != null && screenId != null && screenId.equals(accessFutureScreenId);
    }

    /**
     * A selected id with no matching descriptor leaves selectedScreen null; the status text and
     * title handle that case.
     */
    private void loadSelectedScreen(class_310 client) {
        String screenId = selectedScreenId();
        if (screenId == null) {
            selectedScreen = null;
            return;
        }
        selectedScreen = screenDescriptors.stream()
            .filter(screen -> screen.screenId().equals(screenId))
            .findFirst()
            .orElse(null);
    }

    /**
     * Puts a descriptor returned by the relay into the list, replacing a match by id or appending,
     * and selects it. Clearing lastLoadedScreenId makes syncNameFields reload the drafts from it.
     */
    private void upsertScreen(RelayScreenDescriptor screen) {
        int index = screenIds.indexOf(screen.screenId());
        if (index >= 0) {
            screenDescriptors.set(index, screen);
            selectedIndex = index;
        } else {
            screenDescriptors.add(screen);
            screenIds.add(screen.screenId());
            selectedIndex = screenIds.size() - 1;
        }
        selectedScreen = screen;
        lastLoadedScreenId = "";
        syncNameFields();
        clampScreenScroll();
        refreshWidgetStates();
        refreshButtons();
    }

    /**
     * Keeps a valid selection whenever rows exist, moving it to the first row if it fell out of
     * range. The scroll is then pulled so the selected row is visible.
     */
    private void clampAccessSelection() {
        if (accessRows.isEmpty()) {
            selectedAccessIndex = -1;
            accessScroll = 0;
        } else if (selectedAccessIndex < 0 || selectedAccessIndex >= accessRows.size()) {
            selectedAccessIndex = 0;
        }
        clampAccessScroll();
    }

    private List<RelayParticipant> withoutSelf(List<RelayParticipant> participants) {
        String selfInstallId = sessionStore.installId();
        return participants.stream()
            .filter(participant -> !participant.installId().equals(selfInstallId))
            .toList();
    }

    /**
     * Merges three sources into one row per install id. LinkedHashMap keeps first-seen order:
     * nearby players first, then viewers not nearby, then grant-only entries. For example, a
     * nearby player who also has a grant gives one row that is both nearby and granted.
     */
    private List<AccessRow> buildAccessRows(
        List<RelayParticipant> nearby,
        List<RelayParticipant> viewers,
        List<RelayScreenGrant> grants
    ) {
        Map<String, AccessRowBuilder> rows = new LinkedHashMap<>();
        nearby.forEach(participant -> accessRowFor(rows, participant.installId()).addNearby(participant));
        viewers.forEach(viewer -> accessRowFor(rows, viewer.installId()).addViewer(viewer));
        grants.forEach(grant -> accessRowFor(rows, grant.installId()).addGrant(grant));
        return rows.values().stream().map(AccessRowBuilder::build).toList();
    }

    private AccessRowBuilder accessRowFor(Map<String, AccessRowBuilder> rows, String installId) {
        return rows.computeIfAbsent(installId, AccessRowBuilder::new);
    }

    private boolean isOwnerOfSelected() {
        return selectedScreen != null && selectedScreen.ownedBy(sessionStore.installId());
    }

    private void syncSourceField() {
        String screenId = selectedScreenId();
        if (sourceField == null || screenId == null) {
            return;
        }
        boolean changedScreen = !screenId.equals(lastScreenId);
        if (changedScreen) {
            lastScreenId = screenId;
        }
        // The source field refills when the selected screen changes, or when it is empty and not
        // focused. Text the user is typing is never replaced on an ordinary tick.
        if (changedScreen || (!sourceField.method_25370() && sourceField.method_1882().isBlank())) {
            sourceField.method_1852(session.rawSource());
        }
    }

    /**
     * Copies the descriptor's settings into the drafts only when the selected screen changes.
     * Without that gate, every tick would wipe toggles the owner has changed but not yet saved.
     * The button labels are rewritten each call so they match the drafts.
     */
    private void syncNameFields() {
        String screenId = selectedScreenId();
        if (nameField == null || screenId == null || selectedScreen == null) {
            return;
        }
        if (!screenId.equals(lastLoadedScreenId)) {
            lastLoadedScreenId = screenId;
            facing = selectedScreen.region().facing();
            cropMode = selectedScreen.cropMode();
            // The stored rotation is normalized before it becomes the draft that rotateScreen
            // steps through.
            rotation = Rotation.normalizeDegrees(selectedScreen.displayRotationDegrees());
            spatialAudio = selectedScreen.spatialAudioEnabled();
            nameField.method_1852(selectedScreen.displayName());
        }
        facingButton.method_25355(class_2561.method_43470("Facing: " + facing.name()));
        modeButton.method_25355(class_2561.method_43470("Mode: " + cropMode.name()));
        rotationButton.method_25355(class_2561.method_43470("Rotation: " + Rotation.describe(rotation)));
        spatialAudioButton.method_25355(class_2561.method_43470("Spatial audio: " + (spatialAudio ? "On" : "Off")));
        saveButton.method_25355(class_2561.method_43470("Save Settings"));
    }

    /**
     * Decides which shown widgets are usable, from the selected screen's permissions, the current
     * view and any pending request. A pending request disables every action widget, so two actions
     * never overlap.
     */
    private void refreshButtons() {
        boolean hasSelection = selectedScreenId() != null;
        boolean hasSource = sourceField != null && !sourceField.method_1882().trim().isBlank();
        boolean controlAllowed = hasSelection && selectedScreen != null && selectedScreen.canControl();
        boolean manageAllowed = hasSelection && selectedScreen != null && selectedScreen.canManage();
        boolean owned = selectedScreen != null && selectedScreen.ownedBy(sessionStore.installId());
        boolean isOwner = hasSelection && isOwnerOfSelected();
        boolean list = isListView();
        boolean controls = isControlsView();
        boolean settingsRoot = page == PAGE_SETTINGS && isOwner;
        boolean settingsMain = settingsRoot && accessSubPage == 0;
        boolean settingsAccess = settingsRoot && accessSubPage == 1;
        boolean playing = session.playing();
        AccessRow selectedAccess = selectedAccessRow();
        boolean requestPending = hasPendingRequest();

        if (sourceField != null) {
            // The source text is editable whenever the user may control the screen and nothing is
            // pending, even outside the controls view. Usability is further limited to the
            // controls view.
            sourceField.method_1888(controlAllowed && !requestPending);
            sourceField.field_22763 = controls && controlAllowed && !requestPending;
        }
        if (playButton != null) {
            // Play needs non-blank source text. Pause and stop need a session that is playing.
            playButton.field_22763 = controls && controlAllowed && hasSource && !requestPending;
        }
        if (pauseButton != null) {
            pauseButton.field_22763 = controls && controlAllowed && playing && !requestPending;
        }
        if (stopButton != null) {
            stopButton.field_22763 = controls && controlAllowed && playing && !requestPending;
        }
        if (grantButton != null) {
            // Grant needs a nearby player without a control or manage grant. Revoke needs any
            // grant, and kick needs a current viewer.
            grantButton.field_22763 = settingsAccess && selectedAccess != null && selectedAccess.isGrantable() && !requestPending;
        }
        if (revokeButton != null) {
            revokeButton.field_22763 = settingsAccess && selectedAccess != null && selectedAccess.hasGrant() && !requestPending;
        }
        if (kickButton != null) {
            kickButton.field_22763 = settingsAccess && selectedAccess != null && selectedAccess.isViewing() && !requestPending;
        }
        if (refreshButton != null) {
            // Refresh is always usable, even while a request is pending, since it only reloads
            // state.
            refreshButton.field_22763 = true;
        }
        if (codeField != null) {
            codeField.field_22763 = list;
            codeField.method_1888(!requestPending);
        }
        if (activateButton != null) {
            activateButton.field_22763 = list && codeField != null && !codeField.method_1882().trim().isBlank() && !requestPending;
        }
        if (nameField != null) {
            nameField.field_22763 = settingsMain && manageAllowed && !requestPending;
            nameField.method_1888(manageAllowed && !requestPending);
        }
        if (volumeField != null) {
            volumeField.field_22763 = false;
            volumeField.method_1888(false);
        }
        if (facingButton != null) {
            facingButton.field_22763 = settingsMain && manageAllowed && !requestPending;
        }
        if (modeButton != null) {
            modeButton.field_22763 = settingsMain && manageAllowed && !requestPending;
        }
        if (rotationButton != null) {
            rotationButton.field_22763 = settingsMain && manageAllowed && !requestPending;
        }
        if (spatialAudioButton != null) {
            spatialAudioButton.field_22763 = settingsMain && manageAllowed && !requestPending;
        }
        if (saveButton != null) {
            // Save also needs a non-blank name, matching the check inside saveSettings.
            saveButton.field_22763 = settingsMain && manageAllowed
                && nameField != null
                && !nameField.method_1882().trim().isBlank()
                && !requestPending;
        }
        if (rotateCodeButton != null) {
            rotateCodeButton.field_22763 = settingsMain && manageAllowed && !requestPending;
        }
        if (copyButton != null) {
            copyButton.field_22764 = settingsMain && hasActivationCode();
            // Copy is usable whenever a code exists; whether it shows is still limited to the
            // settings overview.
            copyButton.field_22763 = hasActivationCode();
        }
        if (accessButton != null) {
            accessButton.field_22764 = settingsMain;
            accessButton.field_22763 = settingsMain && isOwner;
        }
        if (removeButton != null) {
            removeButton.field_22764 = controls && hasSelection && !owned;
            removeButton.field_22763 = controls && hasSelection && !owned && !requestPending;
        }
        if (deleteButton != null) {
            deleteButton.field_22763 = settingsMain && owned && !requestPending;
        }
        if (backButton != null) {
            backButton.method_25355(class_2561.method_43470("<"));
            backButton.field_22763 = controls || settingsRoot;
        }
        if (settingsButton != null) {
            settingsButton.method_25355(class_2561.method_43470("Settings"));
            settingsButton.field_22764 = controls && owned;
            settingsButton.field_22763 = controls && owned;
        }
    }

    /**
     * A user pick from the list: it selects and saves the id, opens the controls view and forces a
     * refresh. scrollPending is cleared so the selected row is brought into view.
     */
    private void selectScreen(int index, boolean persist) {
        if (trySelectScreen(index, persist)) {
            page = PAGE_MAIN;
            detailOpen = true;
            scrollPending = false;
            scrollScreensIntoView();
            refreshState(true);
        }
    }

    /**
     * Returns false for an out-of-range index and changes nothing. A real change of index clears
     * the pending seek and both sync ids, so the source field and drafts refill for the new
     * screen.
     */
    private boolean trySelectScreen(int index, boolean persist) {
        if (index < 0 || index >= screenIds.size()) {
            return false;
        }
        if (selectedIndex != index) {
            selectedIndex = index;
            pendingSeekRatio = -1.0D;
            lastScreenId = "";
            lastLoadedScreenId = "";
        }
        // A pending wheel scroll is kept and only clamped, so background reselects on each tick do
        // not undo the user's scrolling.
        if (!scrollPending) {
            scrollScreensIntoView();
        } else {
            clampScreenScroll();
        }
        if (persist) {
            configManager.get().lastRemoteScreenId = screenIds.get(index);
            configManager.save();
        }
        return true;
    }

    /**
     * Scrolls the least needed to show the selected row in the four-row window. With selectedIndex
     * 6 and screenScroll 0 the scroll becomes 3, showing rows 3 to 6.
     */
    private void scrollScreensIntoView() {
        if (selectedIndex < 0) {
            screenScroll = 0;
            return;
        }
        if (selectedIndex < screenScroll) {
            screenScroll = selectedIndex;
        }
        if (selectedIndex > screenScroll + 4 - 1) {
            screenScroll = selectedIndex - 4 + 1;
        }
        clampScreenScroll();
    }

    /**
     * The scroll runs from 0 to size - 4. With four screens or fewer it is always 0.
     */
    private void clampScreenScroll() {
        int maxScroll = Math.max(0, screenDescriptors.size() - 4);
        screenScroll = Math.max(0, Math.min(screenScroll, maxScroll));
    }

    /**
     * Same rule for the three-row access window. With selectedAccessIndex 4 and accessScroll 0 the
     * scroll becomes 2, then it is capped at size - 3.
     */
    private void clampAccessScroll() {
        if (selectedAccessIndex < 0) {
            accessScroll = 0;
            return;
        }
        if (selectedAccessIndex < accessScroll) {
            accessScroll = selectedAccessIndex;
        }
        if (selectedAccessIndex > accessScroll + 3 - 1) {
            accessScroll = selectedAccessIndex - 3 + 1;
        }
        int maxScroll = Math.max(0, accessRows.size() - 3);
        accessScroll = Math.max(0, Math.min(accessScroll, maxScroll));
    }

    /**
     * Sends the trimmed source text with PlayMode.AUTO. The permission check repeats the rule
     * behind the button state so a stale enabled button still cannot act.
     */
    private void playScreen() {
        String screenId = selectedScreenId();
        if (screenId == null || sourceField == null) {
            return;
        }
        if (selectedScreen == null || !selectedScreen.canControl()) {
            feedbackMessage = "You do not have control access for this screen.";
            return;
        }
        runRequest(
            "Starting " + selectedScreenName() + "...",
            () -> sessionStore.pushPlaySessionAsync(class_310.method_1551(), screenId, sourceField.method_1882().trim(), PlayMode.AUTO),
            result -> feedbackMessage = result.success() ? "Started " + selectedScreenName() + "." : "Play failed: " + result.message()
        );
    }

    private void togglePause() {
        String screenId = selectedScreenId();
        if (screenId == null) {
            return;
        }
        if (selectedScreen == null || !selectedScreen.canControl()) {
            feedbackMessage = "You do not have control access for this screen.";
            return;
        }
        runRequest(
            "Updating playback...",
            () -> sessionStore.pushPauseToggleSessionAsync(class_310.method_1551(), screenId),
            result -> feedbackMessage = result.success() ? result.message() : "Pause failed: " + result.message()
        );
    }

    private void stopScreen() {
        String screenId = selectedScreenId();
        if (screenId == null) {
            return;
        }
        if (selectedScreen == null || !selectedScreen.canControl()) {
            feedbackMessage = "You do not have control access for this screen.";
            return;
        }
        runRequest(
            "Stopping " + selectedScreenName() + "...",
            () -> sessionStore.pushStopSessionAsync(class_310.method_1551(), screenId),
            result -> feedbackMessage = result.success() ? "Stopped " + selectedScreenName() + "." : "Stop failed: " + result.message()
        );
    }

    /**
     * Grants only CONTROL. The target is the row's nearby participant, which for a viewer not
     * nearby is the viewer itself.
     */
    private void grantControl() {
        String screenId = selectedScreenId();
        AccessRow access = selectedAccessRow();
        RelayParticipant target = access == null ? null : access.nearbyParticipant();
        if (screenId == null || target == null) {
            return;
        }
        if (selectedScreen == null || !selectedScreen.canManage()) {
            feedbackMessage = "Only the owner can grant access for this screen.";
            return;
        }
        runRequest(
            "Granting control...",
            () -> sessionStore.grantScreenPermissionsAsync(
                class_310.method_1551(),
                screenId,
                target,
                EnumSet.of(ScreenPermission.CONTROL)
            ),
            result -> feedbackMessage = result.success() ? "Granted control to " + target.playerName() + "." : "Grant failed: " + result.message()
        );
    }

    /**
     * Revokes by the grant's install id, so it also works for players with a grant who are neither
     * nearby nor viewing.
     */
    private void revokeAccess() {
        String screenId = selectedScreenId();
        AccessRow access = selectedAccessRow();
        RelayScreenGrant target = access == null ? null : access.grant();
        if (screenId == null || target == null) {
            return;
        }
        if (selectedScreen == null || !selectedScreen.canManage()) {
            feedbackMessage = "Only the owner can revoke access for this screen.";
            return;
        }
        runRequest(
            "Revoking access...",
            () -> sessionStore.revokeScreenAccessAsync(class_310.method_1551(), screenId, target.installId()),
            result -> feedbackMessage = result.success() ? "Revoked access from " + target.playerName() + "." : "Revoke failed: " + result.message()
        );
    }

    /**
     * Unlike grant and revoke, a missing manage permission returns here without any feedback
     * message.
     */
    private void kickViewer() {
        String screenId = selectedScreenId();
        AccessRow access = selectedAccessRow();
        RelayParticipant target = access == null ? null : access.viewingParticipant();
        if (screenId == null || target == null) {
            return;
        }
        if (selectedScreen == null || !selectedScreen.canManage()) {
            return;
        }
        runRequest(
            "Removing viewer...",
            () -> sessionStore.kickScreenViewerAsync(class_310.method_1551(), screenId, target.installId()),
            result -> feedbackMessage = result.success() ? "Removed " + target.playerName() + " temporarily." : "Kick failed: " + result.message()
        );
    }

    /**
     * On success the code field is cleared, the activated screen's id is stored in the config, and
     * the view returns to the list. The list itself reloads in the forced refresh that follows
     * delivery.
     */
    private void activateScreen() {
        if (codeField == null || codeField.method_1882().trim().isBlank()) {
            return;
        }
        runRequest(
            "Activating screen...",
            () -> sessionStore.activateScreenAsync(class_310.method_1551(), codeField.method_1882().trim()),
            result -> {
                feedbackMessage = result.success() ? result.message() : "Activation failed: " + result.message();
                if (result.success()) {
                    codeField.method_1852("");
                    result.screen().ifPresent(screen -> {
                        configManager.get().lastRemoteScreenId = screen.screenId();
                        configManager.save();
                    });
                    detailOpen = false;
                }
            }
        );
    }

    /**
     * Toggles like this one change only the local draft and its label. Nothing reaches the relay
     * until Save Settings.
     */
    private void cycleFacing() {
        if (selectedScreen == null || !selectedScreen.canManage()) {
            return;
        }
        facing = facing.opposite();
        facingButton.method_25355(class_2561.method_43470("Facing: " + facing.name()));
    }

    private void cycleMode() {
        if (selectedScreen == null || !selectedScreen.canManage()) {
            return;
        }
        cropMode = cropMode.next();
        modeButton.method_25355(class_2561.method_43470("Mode: " + cropMode.name()));
    }

    private void rotateScreen() {
        if (selectedScreen == null || !selectedScreen.canManage()) {
            return;
        }
        rotation = Rotation.nextRotation(rotation);
        rotationButton.method_25355(class_2561.method_43470("Rotation: " + Rotation.describe(rotation)));
    }

    private void toggleSpatialAudio() {
        if (selectedScreen == null || !selectedScreen.canManage()) {
            return;
        }
        spatialAudio = !spatialAudio;
        spatialAudioButton.method_25355(class_2561.method_43470("Spatial audio: " + (spatialAudio ? "On" : "Off")));
    }

    /**
     * Sends every draft plus the trimmed name. The volume is passed on unchanged from the
     * descriptor, since no visible widget edits it here.
     */
    private void saveSettings() {
        String screenId = selectedScreenId();
        if (screenId == null || selectedScreen == null || !selectedScreen.canManage() || nameField == null) {
            return;
        }
        if (nameField.method_1882().trim().isBlank()) {
            feedbackMessage = "Screen name is required.";
            return;
        }
        runRequest(
            "Saving settings...",
            () -> sessionStore.updateScreenAsync(
                class_310.method_1551(),
                screenId,
                nameField.method_1882().trim(),
                facing,
                cropMode,
                rotation,
                selectedScreen.volume(),
                spatialAudio
            ),
            result -> {
                feedbackMessage = result.success() ? result.message() : "Save failed: " + result.message();
                // Cleared even on failure, so the forced refresh after delivery reloads the drafts
                // from the stored descriptor and the labels show the saved settings again.
                lastLoadedScreenId = "";
                if (result.success()) {
                    result.screen().ifPresent(this::upsertScreen);
                }
            }
        );
    }

    /**
     * On success the relay returns the updated descriptor, whose new activation code replaces the
     * old one through upsertScreen.
     */
    private void rotateCode() {
        String screenId = selectedScreenId();
        if (screenId == null || selectedScreen == null || !selectedScreen.canManage()) {
            return;
        }
        runRequest(
            "Rotating code...",
            () -> sessionStore.rotateScreenCodeAsync(class_310.method_1551(), screenId),
            result -> {
                feedbackMessage = result.success() ? result.message() : "Code rotation failed: " + result.message();
                if (result.success()) {
                    result.screen().ifPresent(this::upsertScreen);
                }
            }
        );
    }

    /**
     * hasActivationCode guarantees selectedScreen is non-null before its code is read.
     */
    private void copyActivationCode() {
        if (!hasActivationCode()) {
            return;
        }
        class_310 client = class_310.method_1551();
        client.field_1774.method_1455(selectedScreen.activationCode());
        feedbackMessage = "Activation code copied.";
    }

    private boolean hasActivationCode() {
        return selectedScreen != null && !selectedScreen.activationCode().isBlank();
    }

    /**
     * Remove is for screens this install does not own and asks the relay to deactivate them.
     * deleteScreen is its owner-only counterpart. After a remove, the next list load no longer
     * finds the id and falls back to the first screen.
     */
    private void removeScreen() {
        String screenId = selectedScreenId();
        if (screenId == null || selectedScreen == null || selectedScreen.ownedBy(sessionStore.installId())) {
            return;
        }
        runRequest(
            "Removing screen...",
            () -> sessionStore.deactivateScreenAsync(class_310.method_1551(), screenId),
            result -> {
                feedbackMessage = result.success() ? result.message() : "Deactivation failed: " + result.message();
                if (result.success()) {
                    detailOpen = false;
                }
            }
        );
    }

    /**
     * Only the owner can delete. On success the panel returns to the list, since the settings page
     * would have no screen to show.
     */
    private void deleteScreen() {
        String screenId = selectedScreenId();
        if (screenId == null || selectedScreen == null || !selectedScreen.ownedBy(sessionStore.installId())) {
            return;
        }
        runRequest(
            "Deleting screen...",
            () -> sessionStore.deleteScreenAsync(class_310.method_1551(), screenId),
            result -> {
                feedbackMessage = result.success() ? result.message() : "Delete failed: " + result.message();
                if (result.success()) {
                    page = PAGE_MAIN;
                    detailOpen = false;
                }
            }
        );
    }

    /**
     * Turns the drag fraction into a position in milliseconds and sends it once. With a duration
     * of 120000 and a ratio of 0.5 the target is 60000. An unknown length or no pending drag just
     * clears the pending seek.
     */
    private void commitSeek() {
        String screenId = selectedScreenId();
        PlaybackSnapshot snapshot = progress.orElse(null);
        if (screenId == null || snapshot == null || snapshot.durationMillis() <= 0L || pendingSeekRatio < 0.0D) {
            pendingSeekRatio = -1.0D;
            return;
        }
        if (selectedScreen == null || !selectedScreen.canControl()) {
            pendingSeekRatio = -1.0D;
            feedbackMessage = "You do not have control access for this screen.";
            return;
        }
        long targetPosition =
            Math.round(snapshot.durationMillis() * ValueFormat.clamp(pendingSeekRatio));
        pendingSeekRatio = -1.0D;
        runRequest(
            "Seeking...",
            () -> sessionStore.pushSeekSessionAsync(class_310.method_1551(), screenId, targetPosition),
            result -> feedbackMessage = result.success() ? "Jumped to " + ValueFormat.formatTime(targetPosition) + "." : "Seek failed: " + result.message()
        );
    }

    /**
     * Maps the mouse x to a 0 to 1 ratio and stores it as the global or the per-screen volume. The
     * config file is written only when persist is true, which is on release, so dragging does not
     * save on every frame.
     */
    private void commitVolume(double mouseX, boolean persist) {
        double ratio = ratioFromX(mouseX, volumeLeft());
        if (volumeDragGlobal || isListView()) {
            configManager.get().playback.volume = ratio;
            feedbackMessage = "Global volume: " + ValueFormat.formatPercent(ratio);
        } else {
            String screenId = selectedScreenId();
            if (screenId == null) {
                return;
            }
            configManager.get().playback.setScreenVolume(screenId, ratio);
            feedbackMessage = "Screen volume: " + ValueFormat.formatPercent(ratio);
        }
        if (persist) {
            configManager.save();
        }
    }

    /**
     * The slider is red for progress, and its knob is dimmed when seeking is not allowed. Without
     * a snapshot only a hint line is drawn below it.
     */
    private void drawTimeline(class_332 context, int left, int top) {
        int timelineLeft = timelineLeft();
        int timelineTop = top + 128;
        int timelineWidth = LayoutConstants.CONTENT_WIDTH;
        context.method_51439(field_22793, class_2561.method_43470("Timeline"), left + LayoutConstants.CONTENT_X, top + 118, 0xFF9CAABD, false);

        PlaybackSnapshot snapshot = progress.orElse(null);
        boolean scrubbable = canSeek();
        drawSlider(context, timelineLeft, timelineTop, timelineWidth, 9, 0xFF293547, 0xFFDC2626, progressRatio(snapshot), scrubbable ? 0xFFFFFFFF : 0xFF64748B);

        if (snapshot == null) {
            context.method_51439(field_22793, class_2561.method_43470("VOD scrub available once the video is loaded."), left + LayoutConstants.CONTENT_X, top + 140, 0xFF94A3B8, false);
            return;
        }

        long current = displayedPosition(snapshot);
        String positionText = ValueFormat.formatTime(current) + " / " + ValueFormat.formatTime(snapshot.durationMillis()) + (snapshot.paused() ? "  [paused]" : "");
        context.method_51439(field_22793, class_2561.method_43470(positionText), left + LayoutConstants.CONTENT_X, top + 140, 0xFFE5EDF8, false);

        String hint = scrubbable ? "Drag bar to seek" : "Seek requires control";
        int hintColor = scrubbable ? 0xFF94A3B8 : 0xFFF59E0B;
        int hintWidth = field_22793.method_1727(hint);
        context.method_51439(field_22793, class_2561.method_43470(hint), left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - hintWidth, top + 140, hintColor, false);
    }

    private void drawScreenVolume(class_332 context, int left, int top) {
        int volumeLeft = volumeLeft();
        int volumeTop = top + 197;
        int volumeWidth = LayoutConstants.CONTENT_WIDTH;
        double volume = currentScreenVolume();
        context.method_51439(field_22793, class_2561.method_43470("Screen volume"), left + LayoutConstants.CONTENT_X, top + 180, 0xFF9CAABD, false);
        String volumeLabel = "This screen: " + ValueFormat.formatPercent(volume);
        int volumeLabelWidth = field_22793.method_1727(volumeLabel);
        context.method_51439(field_22793, class_2561.method_43470(volumeLabel), left + LayoutConstants.PANEL_WIDTH - LayoutConstants.CONTENT_X - volumeLabelWidth, top + 180, 0xFFE5EDF8, false);
        drawSlider(context, volumeLeft, volumeTop, volumeWidth, 9, 0xFF293547, 0xFF22C55E, volume, 0xFFFFFFFF);
    }

    /**
     * With no selection it reports full volume. Otherwise the per-screen value from the config is
     * clamped for display.
     */
    private double currentScreenVolume() {
        String screenId = selectedScreenId();
        if (screenId == null) {
            return 1.0D;
        }
        return ValueFormat.clamp(configManager.get().playback.screenVolume(screenId));
    }

    /**
     * Fills width * ratio pixels and puts a 3-pixel knob at (width - 1) * ratio, so at full scale
     * it stays on the bar. With width 100 and ratio 0.5: a fill of 50 and knob center x + 50,
     * since 49.5 rounds up.
     */
    private void drawSlider(class_332 context, int x, int y, int width, int height, int lowerColor, int upperColor, double ratio, int knobColor) {
        double clamped = ValueFormat.clamp(ratio);
        int fillWidth = (int) Math.round(width * clamped);
        context.method_25294(x, y, x + width, y + height, lowerColor);
        context.method_25294(x, y, x + fillWidth, y + height, upperColor);
        int knobX = x + (int) Math.round((width - 1) * clamped);
        context.method_25294(knobX - 1, y - 1, knobX + 2, y + height + 1, knobColor);
    }

    /**
     * Seeking needs a playing session, a local playback snapshot and control permission. The
     * timeline draw and the press handler both use this check.
     */
    private boolean canSeek() {
        return session.playing() && progress.isPresent() && selectedScreen != null && selectedScreen.canControl();
    }

    // Position shown on the timeline; follows the drag while seeking.
    private long displayedPosition(PlaybackSnapshot snapshot) {
        // A duration of zero or less means the length is unknown, so the raw position is shown
        // without scaling or drag preview.
        if (snapshot.durationMillis() <= 0L) {
            return snapshot.positionMillis();
        }
        // While dragging, the time shown follows the mouse. With a duration of 200000 and a ratio
        // of 0.3 it reads 60000.
        if (draggingSeek && pendingSeekRatio >= 0.0D) {
            return Math.round(snapshot.durationMillis() * ValueFormat.clamp(pendingSeekRatio));
        }
        return snapshot.positionMillis();
    }

    /**
     * The fill fraction is position over length. For example, positionMillis() 30000 with
     * durationMillis() 120000 gives 0.25. While dragging, the pending drag ratio replaces it so
     * the bar follows the mouse before the seek is sent. With no snapshot or no positive length
     * the bar is empty.
     */
    private double progressRatio(PlaybackSnapshot snapshot) {
        if (snapshot != null && snapshot.durationMillis() > 0L) {
            if (draggingSeek && pendingSeekRatio >= 0.0D) {
                return ValueFormat.clamp(pendingSeekRatio);
            }
            return ValueFormat.clamp((double) snapshot.positionMillis() / snapshot.durationMillis());
        }
        return 0.0D;
    }

    /**
     * Hit test for the 9-pixel bar with inclusive edges. volumeTop moves it between the list and
     * controls layouts.
     */
    private boolean isOverVolumeBar(double mouseX, double mouseY) {
        int left = volumeLeft();
        int top = volumeTop();
        int width = LayoutConstants.CONTENT_WIDTH;
        return mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY <= top + 9;
    }

    private boolean isOverTimelineBar(double mouseX, double mouseY) {
        int left = timelineLeft();
        int top = panelTop() + 128;
        int width = LayoutConstants.CONTENT_WIDTH;
        return mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY <= top + 9;
    }

    /**
     * Maps the mouse y to a row in the 24-pixel grid. A click 50 pixels below the list top is row
     * 2, or screen screenScroll + 2. The bottom edge passes isOverListArea but gives row 4, which
     * is rejected, as are rows past the last screen.
     */
    private boolean handleListClick(double mouseX, double mouseY) {
        if (!isListView() || !isOverListArea(mouseX, mouseY)) {
            return false;
        }
        int row = (int) ((mouseY - (panelTop() + 58)) / 24.0D);
        int targetIndex = screenScroll + row;
        if (row < 0 || row >= 4 || targetIndex < 0 || targetIndex >= screenDescriptors.size()) {
            return false;
        }
        selectScreen(targetIndex, true);
        return true;
    }

    /**
     * Same mapping for 30-pixel access rows. Picking a row only changes which permission buttons
     * are usable.
     */
    private boolean handleAccessClick(double mouseX, double mouseY) {
        if (page != PAGE_SETTINGS || accessSubPage != 1 || !isOverAccessArea(mouseX, mouseY)) {
            return false;
        }
        int row = (int) ((mouseY - (panelTop() + 72)) / 30.0D);
        int targetIndex = accessScroll + row;
        if (row < 0 || row >= 3 || targetIndex < 0 || targetIndex >= accessRows.size()) {
            return false;
        }
        selectedAccessIndex = targetIndex;
        refreshButtons();
        return true;
    }

    private boolean isOverListArea(double mouseX, double mouseY) {
        int left = panelLeft() + LayoutConstants.CONTENT_X;
        int top = panelTop() + 58;
        int listWidth = LayoutConstants.CONTENT_WIDTH;
        int listHeight = 4 * 24;
        return mouseX >= left && mouseX <= left + listWidth && mouseY >= top && mouseY <= top + listHeight;
    }

    private boolean isOverAccessArea(double mouseX, double mouseY) {
        int left = panelLeft() + LayoutConstants.CONTENT_X;
        int top = panelTop() + 72;
        int listWidth = LayoutConstants.CONTENT_WIDTH;
        int listHeight = 3 * 30;
        return mouseX >= left && mouseX <= left + listWidth && mouseY >= top && mouseY <= top + listHeight;
    }

    /**
     * Moves one row per wheel event by the sign of the amount, not its size. A positive amount
     * moves toward the top. scrollPending is set only when the scroll really moved.
     */
    private void scrollScreens(double verticalAmount) {
        int maxScroll = Math.max(0, screenDescriptors.size() - 4);
        int nextScroll = Math.max(0, Math.min(maxScroll, screenScroll - (int) Math.signum(verticalAmount)));
        if (nextScroll != screenScroll) {
            screenScroll = nextScroll;
            scrollPending = true;
        }
    }

    /**
     * No pending flag here: the next access refresh runs clampAccessSelection, which pulls the
     * scroll back to keep the selected row visible.
     */
    private void scrollAccess(double verticalAmount) {
        int maxScroll = Math.max(0, accessRows.size() - 3);
        accessScroll = Math.max(0, Math.min(maxScroll, accessScroll - (int) Math.signum(verticalAmount)));
    }

    /**
     * Converts the x offset from the bar's left edge into a fraction of the content width, clamped
     * to 0 to 1. A press left of the bar gives 0, and a press a quarter of the way in gives 0.25.
     */
    private double ratioFromX(double mouseX, int left) {
        return ValueFormat.clamp((mouseX - left) / LayoutConstants.CONTENT_WIDTH);
    }

    private int timelineLeft() {
        return panelLeft() + LayoutConstants.CONTENT_X;
    }

    private int volumeLeft() {
        return panelLeft() + LayoutConstants.CONTENT_X;
    }

    /**
     * These must match the draw offsets: 239 in drawVolumePanel and 197 in drawScreenVolume.
     */
    private int volumeTop() {
        return panelTop() + (isListView() ? 239 : 197);
    }

    /**
     * Centers the panel but keeps at least 4 pixels of margin. In a window narrower than the panel
     * the left edge stays at 4 instead of going negative.
     */
    private int panelLeft() {
        return Math.max(4, (field_22789 - LayoutConstants.PANEL_WIDTH) / 2);
    }

    private int panelTop() {
        return Math.max(4, (field_22790 - panelHeight()) / 2);
    }

    private int panelHeight() {
        return LayoutConstants.PANEL_HEIGHT;
    }

    private int footerY() {
        return LayoutConstants.FOOTER_Y;
    }

    private String selectedScreenId() {
        return selectedIndex >= 0 && selectedIndex < screenIds.size() ? screenIds.get(selectedIndex) : null;
    }

    private AccessRow selectedAccessRow() {
        return selectedAccessIndex >= 0 && selectedAccessIndex < accessRows.size() ? accessRows.get(selectedAccessIndex) : null;
    }

    /**
     * Grants come from the selected descriptor, minus this install's own entry, so the owner never
     * appears as a row to grant or revoke.
     */
    private List<RelayScreenGrant> grantsWithoutSelf() {
        if (selectedScreen == null) {
            return List.of();
        }
        String selfInstallId = sessionStore.installId();
        return selectedScreen.grants().stream()
            .filter(grant -> !grant.installId().equals(selfInstallId))
            .toList();
    }

    /**
     * Carries the screen id it was fetched for so pollAccessFuture can drop results that arrive
     * after the selection changed.
     */
    private record AccessSnapshot(String screenId, List<RelayParticipant> nearbyParticipants, List<RelayParticipant> viewers) {
    }

    /**
     * Keeps the future and its callback together under one type parameter. It is an inner class so
     * a failure can be written straight to the panel's feedbackMessage.
     */
    private final class PendingRequest<T> {
        private final CompletableFuture<T> future;
        private final Consumer<T> onDone;

        private PendingRequest(
            CompletableFuture<T> future,
            Consumer<T> onDone
        ) {
            this.future = future;
            this.onDone = onDone;
        }

        private boolean isFinished() {
            return future.isDone();
        }

        /**
         * join wraps failures in a RuntimeException. describeError unwraps it so the user sees the
         * underlying message instead of the wrapper.
         */
        private void deliver() {
            try {
                onDone.accept(future.join());
            } catch (RuntimeException ex) {
                feedbackMessage = "Relay request failed: " + describeError(ex);
            }
        }
    }

    /**
     * Keeps the result within the limit, ellipsis included. A 40-character value at limit 32
     * becomes its first 29 characters plus "...". Null becomes empty.
     */
    private static String truncate(String value, int limit) {
        if (value == null) {
            return "";
        }
        if (value.length() <= limit) {
            return value;
        }
        return value.substring(0, Math.max(0, limit - 3)) + "...";
    }

    private String selectedScreenName() {
        String screenId = selectedScreenId();
        if (screenId == null) {
            return "<none>";
        }
        return selectedScreen == null || selectedScreen.displayName().isBlank() ? screenId : selectedScreen.displayName();
    }

    /**
     * Builds a label such as "global / owner" or "control". Exactly one of owner, control or view
     * is always included, with "global" put first when it applies.
     */
    private String describeRoles(RelayScreenDescriptor screen) {
        List<String> roles = new ArrayList<>();
        if (screen.globalScreen()) {
            roles.add("global");
        }
        if (screen.ownedBy(sessionStore.installId())) {
            roles.add("owner");
        } else if (screen.canControl()) {
            roles.add("control");
        } else {
            roles.add("view");
        }
        return String.join(" / ", roles);
    }

    /**
     * Shows the owner's install id when no player name is known. Unlike ownerText, this also
     * handles a null name.
     */
    private String ownerLine(RelayScreenDescriptor screen) {
        String owner = screen.ownerPlayerName() == null || screen.ownerPlayerName().isBlank() ? screen.ownerInstallId() : screen.ownerPlayerName();
        return "Owner: " + owner;
    }

    private String statusText() {
        if (selectedScreen == null) {
            return "Loading screen details";
        }
        if (selectedScreen.canControl()) {
            return session.playing() ? "Ready to control" : "Ready";
        }
        return "View only";
    }

    private String ownerText() {
        if (selectedScreen == null) {
            return "Owner: loading";
        }
        return "Owner: " + (selectedScreen.ownerPlayerName().isBlank() ? selectedScreen.ownerInstallId() : selectedScreen.ownerPlayerName());
    }

    /**
     * Prefers the wrapped cause, then its message. A blank or null message falls back to the
     * exception's simple class name.
     */
    private static String describeError(RuntimeException ex) {
        Throwable cause = ex.getCause() == null ? ex : ex.getCause();
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    /**
     * Collects what each source says about one install id before it becomes an immutable
     * AccessRow. Each add simply replaces any earlier value from the same source.
     */
    private static final class AccessRowBuilder {
        private final String installId;

        private String playerName = "";
        private RelayParticipant nearbyParticipant;
        private RelayParticipant viewingParticipant;
        private RelayScreenGrant grant;

        private AccessRowBuilder(String installId) {
            this.installId = installId;
        }

        private void addNearby(RelayParticipant participant) {
            nearbyParticipant = participant;
            mergeName(participant.playerName());
        }

        /**
         * A viewer also counts as the nearby participant when no nearby entry was seen, so viewers
         * who are not nearby can still be granted control.
         */
        private void addViewer(RelayParticipant viewer) {
            viewingParticipant = viewer;
            if (nearbyParticipant == null) {
                nearbyParticipant = viewer;
            }
            mergeName(viewer.playerName());
        }

        private void addGrant(RelayScreenGrant grant) {
            this.grant = grant;
            mergeName(grant.playerName());
        }

        private AccessRow build() {
            return new AccessRow(installId, playerName, nearbyParticipant, viewingParticipant, grant);
        }

        /**
         * The first non-blank name wins. Because rows are filled nearby first, then viewers, then
         * grants, the nearby name takes precedence.
         */
        private void mergeName(String candidate) {
            if (playerName.isBlank() && candidate != null && !candidate.isBlank()) {
                playerName = candidate;
            }
        }
    }

    /**
     * One merged entry on the access subview. Any of the three sources may be null, and the
     * permission buttons are enabled from which ones are present.
     */
    private record AccessRow(
        String installId,
        String playerName,
        RelayParticipant nearbyParticipant,
        RelayParticipant viewingParticipant,
        RelayScreenGrant grant
    ) {
        /**
         * Granting needs a participant to target, and is offered only while the existing grant, if
         * any, holds neither CONTROL nor MANAGE.
         */
        private boolean isGrantable() {
            if (nearbyParticipant == null) {
                return false;
            }
            return grant == null || (!grant.permissions().contains(ScreenPermission.CONTROL) && !grant.permissions().contains(ScreenPermission.MANAGE));
        }

        private boolean isViewing() {
            return viewingParticipant != null;
        }

        private boolean hasGrant() {
            return grant != null;
        }

        /**
         * Gives the roles, plus the grant's permissions when there is a grant, for example
         * "nearby, viewing" followed by " | " and the permission text.
         */
        private String describe() {
            if (grant == null) {
                return roleSummary();
            }
            return roleSummary() + " | " + ScreenPermission.toCsv(grant.permissions());
        }

        /**
         * Falls back to the install id when no source supplied a player name.
         */
        private String displayName() {
            return playerName == null || playerName.isBlank() ? installId : playerName;
        }

        private String roleSummary() {
            List<String> roles = new ArrayList<>();
            if (nearbyParticipant != null) {
                roles.add("nearby");
            }
            if (viewingParticipant != null) {
                roles.add("viewing");
            }
            if (grant != null) {
                roles.add("access");
            }
            return roles.isEmpty() ? "inactive" : String.join(", ", roles);
        }
    }
}
