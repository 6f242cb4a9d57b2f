/*
 * Shared numeric limits; MAX_COORDINATE bounds the absolute value of each corner coordinate in
 * ScreenRegion.validationError.
 */
package dev.sybemex.screen;

public final class ScreenLimits {
    public static final int MAX_WIDTH_BLOCKS = 64;
    public static final int MAX_HEIGHT_BLOCKS = 36;
    public static final int UPDATE_INTERVAL_TICKS = 10;
    public static final int MAX_COORDINATE = 30_000_000;

    private ScreenLimits() {
    }
}
