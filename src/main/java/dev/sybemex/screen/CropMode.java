/*
 * Enum of crop modes that next() cycles through in declaration order and parse() reads from text.
 */
package dev.sybemex.screen;

public enum CropMode {
    FIT,
    CROP,
    STRETCH;

    /**
     * STRETCH wraps back to FIT.
     */
    public CropMode next() {
        CropMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Matches names case-insensitively after trimming; null or unknown text falls back to FIT.
     */
    public static CropMode parse(String raw) {
        if (raw != null) {
            for (CropMode mode : values()) {
                if (mode.name().equalsIgnoreCase(raw.trim())) {
                    return mode;
                }
            }
        }
        return FIT;
    }
}
