/**
 * Stand-in for Minecraft's ClickableWidget (class_339): a box with a message that can be visible,
 * active and focused, drawn into the GUI and clicked with the left button.
 */
package net.minecraft;

public abstract class class_339 {
    /** visible */
    public boolean field_22764 = true;
    /** active */
    public boolean field_22763 = true;
    protected int x, y, width, height;
    protected class_2561 message;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setDimensionsAndPosition(width, height, x, y) */
    public void method_55444(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    /** setMessage */
    public void method_25355(class_2561 message) { this.message = message; }

    /** getMessage */
    public class_2561 method_25369() { return message; }

    /** isFocused */
    public boolean method_25370() { return focused; }

    /** setFocused */
    public void method_25365(boolean focused) { this.focused = focused; }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public int method_25368() { return width; }

    public int method_25364() { return height; }

    /** isMouseOver */
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** render: draws the widget while visible */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) method_48579(context, mouseX, mouseY, delta);
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** mouseClicked: a left click on an active, visible widget under the cursor */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || button != 0 || !method_25405(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    /** onClick */
    protected void method_25348(double mouseX, double mouseY) {
    }

    /** charTyped */
    public boolean method_25400(char chr, int modifiers) { return false; }

    /** keyPressed */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }
}
