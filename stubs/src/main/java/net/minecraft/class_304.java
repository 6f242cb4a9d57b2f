/** Stand-in for Minecraft's KeyBinding (class_304): a key code whose presses are counted and consumed. */
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final String category;
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    /** wasPressed: consumes one counted press */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Host: count one press. */
    public synchronized void press() {
        timesPressed++;
    }

    public String getTranslationKey() { return translationKey; }

    public String getCategory() { return category; }

    public int getCode() { return code; }
}
