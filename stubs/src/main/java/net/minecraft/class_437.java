/**
 * Stand-in for Minecraft's Screen (class_437): a GUI with child widgets. The client inits it with
 * the window's GUI size; clicks go to the topmost visible, active widget under the cursor (which
 * gets the focus), typed characters and keys to the focused widget; Escape closes.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** client */
    protected class_310 field_22787;
    /** textRenderer */
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): (re)builds the widgets */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    /** init */
    protected void method_25426() {
    }

    /** render: draws the child widgets */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : List.copyOf(children)) child.method_25394(context, mouseX, mouseY, delta);
    }

    /** tick */
    public void method_25393() {
    }

    /** close */
    public void method_25419() {
        (field_22787 != null ? field_22787 : class_310.method_1551()).method_1507(null);
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** mouseScrolled: the stand-in widgets do not scroll */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** addDrawableChild */
    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    /** setInitialFocus */
    protected void method_48265(class_339 widget) {
        method_25395(widget);
    }

    /** Host: the child widgets, in the order they were added (drawn last = topmost). */
    public List<class_339> children() {
        return List.copyOf(children);
    }

    /** getFocused */
    public class_339 method_25399() {
        return focused;
    }

    /** setFocused */
    public void method_25395(class_339 widget) {
        if (focused != null) focused.method_25365(false);
        focused = widget;
        if (widget != null) widget.method_25365(true);
    }

    /** mouseClicked */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (int i = children.size() - 1; i >= 0; i--) {
            class_339 child = children.get(i);
            if (child.method_25402(mouseX, mouseY, button)) {
                if (children.contains(child)) method_25395(child); // the action may have rebuilt the screen
                return true;
            }
        }
        method_25395(null);
        return false;
    }

    /** charTyped */
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** keyPressed: Escape (256) closes, other keys go to the focused widget */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }
}
