/*
 * Keeps display rotations to quarter turns: values are reduced modulo 360, anything not a multiple
 * of 90 collapses to 0, and parsing, stepping and describing all apply that rule.
 */
package dev.sybemex.screen;

public final class Rotation {
    private static final int[] QUARTER_TURNS = {0, 90, 180, 270};

    private Rotation() {
    }

    public static int normalizeDegrees(int degrees) {
        // floorMod keeps negatives in range, so −90 becomes 270 and 450 becomes 90, while 45 falls
        // through to 0.
        int normalized = Math.floorMod(degrees, 360);
        return normalized == 90 || normalized == 180 || normalized == 270 ? normalized : 0;
    }

    /**
     * Steps 0, 90, 180, 270, then back to 0.
     */
    public static int nextRotation(int degrees) {
        int normalized = normalizeDegrees(degrees);
        for (int i = 0; i < QUARTER_TURNS.length; i++) {
            if (QUARTER_TURNS[i] == normalized) {
                return QUARTER_TURNS[(i + 1) % QUARTER_TURNS.length];
            }
        }
        return 0;
    }

    /**
     * Blank, null or non-numeric text gives 0; " -90 " gives 270.
     */
    public static int parseDegrees(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            return normalizeDegrees(Integer.parseInt(raw.trim()));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    public static String describe(int degrees) {
        return normalizeDegrees(degrees) + " deg";
    }
}
