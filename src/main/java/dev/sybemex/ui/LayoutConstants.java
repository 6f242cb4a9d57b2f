/*
 * Shared pixel offsets and sizes for the mod's panels, mostly literal values. CONTENT_BOTTOM takes
 * the largest of the four page bottoms, and FOOTER_Y and PANEL_HEIGHT build on it, so raising any
 * page bottom above the current maximum moves the footer and grows the panel. The class cannot be
 * instantiated and is visible only within its package.
 */
package dev.sybemex.ui;

final class LayoutConstants {

    static final int PANEL_WIDTH = 340;
    static final int PANEL_PADDING = 12;
    static final int CONTENT_X = 16;

    /**
     * Equals PANEL_WIDTH - 2 * CONTENT_X (340 - 32 = 308), but it is a literal, so it does not
     * follow changes to either value.
     */
    static final int CONTENT_WIDTH = 308;
    static final int LINE_HEIGHT = 9;
    static final int SECTION_GAP = 8;
    static final int ROW_GAP = 4;
    static final int LABEL_GAP = 8;

    static final int HEADER_HEIGHT = 26;
    static final int HEADER_TEXT_Y = 11;
    static final int LABEL_WIDTH = 38;
    static final int FIELD_WIDTH = 124;
    static final int SMALL_BUTTON_WIDTH = 43;
    static final int BUTTON_WIDTH = 58;
    static final int ICON_BUTTON_SIZE = 24;
    static final int BUTTON_GAP = 4;
    static final int SLIDER_WIDTH = 148;
    static final int VALUE_LABEL_WIDTH = 38;
    static final int TAB_BAR_Y = 16;
    static final int TAB_Y = 42;
    static final int TAB_WIDTH = 58;
    static final int SOURCE_LABEL_Y = 52;
    static final int SOURCE_FIELD_Y = 62;
    static final int CONTROLS_Y = 76;
    static final int SEEK_Y = 100;
    static final int SEEK_BUTTON_WIDTH = 58;
    static final int VOLUME_Y = 114;
    static final int VOLUME_BUTTON_WIDTH = 58;
    static final int TIME_LABEL_Y = 118;
    static final int STATUS_Y = 128;
    static final int SCREEN_NAME_Y = 140;
    static final int SCREEN_CODE_Y = 150;
    static final int SYNC_ROW_Y = 176;
    static final int SYNC_BUTTON_WIDTH = 36;
    static final int SYNC_LABEL_Y = 180;
    static final int HOST_ROW_Y = 197;
    static final int HOST_FIELD_WIDTH = 166;
    static final int HOST_BUTTON_WIDTH = 48;
    static final int HOST_LABEL_Y = 174;
    static final int MEMBERS_Y = 188;
    static final int ACTIONS_Y = 218;
    static final int ACTION_BUTTON_WIDTH = 36;
    static final int ACTION_LABEL_Y = 222;
    static final int NOTE_Y = 239;
    /**
     * The largest of the four page bottoms, so it currently determines CONTENT_BOTTOM.
     */
    static final int MAIN_CONTENT_BOTTOM = 254;
    static final int SCREENS_CONTENT_BOTTOM = 212;
    static final int SCREEN_LABEL_WIDTH = 38;
    static final int SCREEN_LIST_WIDTH = 164;
    static final int SCREEN_LIST_Y = 44;
    static final int SCREEN_ENTRY_HEIGHT = 56;
    static final int SCREEN_ENTRY_Y = 80;
    static final int SCREEN_DETAIL_Y = 104;

    static final int SCREEN_BUTTONS_Y = 116;
    static final int SCREEN_BUTTON_WIDTH = 116;
    static final int SCREEN_ACTIONS_Y = 142;
    static final int SCREEN_ACTION_WIDTH = 136;
    static final int SCREEN_REMOVE_WIDTH = 54;
    static final int SCREEN_STATUS_Y = 158;
    static final int SCREEN_CREATE_Y = 180;
    static final int SCREEN_CREATE_WIDTH = 180;

    static final int SETTINGS_LABEL_WIDTH = 38;
    static final int SETTINGS_FIELD_WIDTH = 164;
    static final int SETTINGS_SMALL_BUTTON_WIDTH = 43;
    static final int SETTINGS_BUTTON_WIDTH = 58;
    static final int SETTINGS_ROW_Y = 174;
    static final int SETTINGS_TOGGLE_WIDTH = 72;
    static final int SETTINGS_ROW_HEIGHT = 30;

    static final int SETTINGS_ROW_GAP = 3;
    static final int SETTINGS_CONTENT_BOTTOM = 202;
    static final int LIST_CONTENT_BOTTOM = 202;

    static final int FOOTER_HEIGHT = 18;
    static final int FOOTER_BUTTON_SIZE = 24;
    static final int FOOTER_BUTTON_WIDTH = 70;
    static final int FOOTER_BUTTON_HEIGHT = 18;
    static final int FOOTER_PADDING = 6;

    // The tallest content area decides where the footer starts.
    static final int CONTENT_BOTTOM = Math.max(
            Math.max(MAIN_CONTENT_BOTTOM, SCREENS_CONTENT_BOTTOM),
            Math.max(SETTINGS_CONTENT_BOTTOM, LIST_CONTENT_BOTTOM)
    );
    /**
     * With CONTENT_BOTTOM = 254, this gives 258.
     */
    static final int FOOTER_Y = CONTENT_BOTTOM + 4;
    /**
     * 258 + 18 + 6 = 282.
     */
    static final int PANEL_HEIGHT = FOOTER_Y + FOOTER_HEIGHT + FOOTER_PADDING;
    /**
     * Page indices: 0 for the main page, 1 for the screens page.
     */
    static final int PAGE_MAIN = 0;

    static final int PAGE_SCREENS = 1;

    private LayoutConstants() {
    }
}
