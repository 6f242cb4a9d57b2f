/** Stand-in for Minecraft's DrawContext (class_332): paints GUI fills and text into an ARGB image. */
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_332 {
    private static Font font;
    private final BufferedImage image;
    private final Graphics2D g;

    /** Host: a context painting into this image. */
    public class_332(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
    }

    public BufferedImage image() {
        return image;
    }

    /** fill(x1, y1, x2, y2, argb), alpha-blended over what is there */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawCenteredTextWithShadow */
    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        String s = text.method_54160();
        drawText(s, centerX - renderer.method_1727(s) / 2, y, color, true);
    }

    /** drawText(renderer, text, x, y, color, shadow) */
    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        drawText(text.method_54160(), x, y, color, shadow);
    }

    /** Draws one line with its top at y, one character every class_327.ADVANCE pixels. */
    void drawText(String s, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) color |= 0xFF000000; // a colour without alpha counts as opaque
        if (shadow) drawText(s, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2, false);
        synchronized (class_332.class) {
            if (font == null) font = new Font(Font.MONOSPACED, Font.PLAIN, 10);
        }
        g.setFont(font);
        g.setColor(new Color(color, true));
        int i = 0;
        for (int cp : s.codePoints().toArray()) {
            g.drawString(new String(Character.toChars(cp)), x + i++ * class_327.ADVANCE, y + 8);
        }
    }
}
