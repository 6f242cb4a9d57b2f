/** Stand-in for Minecraft's Text (class_2561): plain literal text only. */
package net.minecraft;

public class class_2561 {
    private final String string;

    private class_2561(String string) {
        this.string = string == null ? "" : string;
    }

    /** literal(String) */
    public static class_2561 method_43470(String string) {
        return new class_2561(string);
    }

    /** getString */
    public String method_54160() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
