/** Stand-in for Minecraft's ButtonWidget (class_4185): a labelled button that runs its action when clicked. */
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder(message, onPress) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    protected void method_25348(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = field_22763 && method_25405(mouseX, mouseY);
        // Flat rectangles stand in for the button sprites that Minecraft's ButtonWidget draws.
        context.method_25294(x, y, x + width, y + height, hovered || method_25370() ? 0xFFFFFFFF : 0xFF000000);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1,
                !field_22763 ? 0xFF2C2C2C : hovered ? 0xFF5C6F8A : 0xFF6B6B6B);
        String label = message.method_54160();
        // This assumes a fixed advance per code point; Minecraft measures the label glyph by glyph
        // with its text renderer.
        int labelWidth = label.codePointCount(0, label.length()) * class_327.ADVANCE;
        context.drawText(label, x + (width - labelWidth) / 2, y + (height - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    /** Stand-in for ButtonWidget.PressAction. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Stand-in for ButtonWidget.Builder. */
    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions(x, y, width, height) */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
