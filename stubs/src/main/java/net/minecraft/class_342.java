/**
 * Stand-in for Minecraft's TextFieldWidget (class_342): one line of text, typed at the end while it
 * is focused, visible, active and editable; Backspace deletes the last character.
 */
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    /** setText */
    public void method_1852(String text) {
        text = text == null ? "" : text;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setEditable */
    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    private boolean typable() {
        return field_22764 && field_22763 && editable && method_25370();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!typable()) return false;
        // Appends only at the end; Minecraft's TextFieldWidget inserts at its cursor and replaces
        // any selection.
        if (chr >= ' ' && chr != 127 && chr != '\u00a7' && text.length() < maxLength) text += chr;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Backspace is the only key handled here; the real widget also handles Delete, the arrow
        // keys, Home, End and clipboard shortcuts.
        if (!typable() || keyCode != 259) return false; // 259 = GLFW_KEY_BACKSPACE
        if (!text.isEmpty()) text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(x, y, x + width, y + height, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        String shown = text + (typable() ? "_" : "");
        int fits = Math.max(0, (width - 8) / class_327.ADVANCE);
        if (shown.length() > fits) shown = shown.substring(shown.length() - fits);
        context.drawText(shown, x + 4, y + (height - 8) / 2, editable && field_22763 ? 0xFFE0E0E0 : 0xFF707070, true);
    }
}
