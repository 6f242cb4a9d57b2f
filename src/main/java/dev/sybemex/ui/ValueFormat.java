/*
 * Formatting helpers for volume and playback time, using Locale.ROOT so the output does not depend
 * on the user's locale.
 */
package dev.sybemex.ui;

import java.util.Locale;

final class ValueFormat {

    private ValueFormat() {
    }

    static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    static String formatPercent(double volume) {
        // Clamps before scaling, so 0.456 becomes "46%" and 1.5 becomes "100%".
        return String.format(Locale.ROOT, "%.0f%%", clamp(volume) * 100.0);
    }

    static String formatTime(long millis) {
        // Negative times show as "00:00". For example, 3725000 ms gives "1:02:05", while 65000 ms
        // gives "01:05" with no hours field.
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }
}
