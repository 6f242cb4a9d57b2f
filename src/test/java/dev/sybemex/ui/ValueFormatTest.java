/*
 * Fixes ValueFormat's display rules: a fraction becomes a whole percent, rounded and clamped to
 * 0–100%, and a millisecond duration becomes mm:ss, with an unpadded hour field from one hour up.
 */
package dev.sybemex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ValueFormatTest {
    @Test
    void percentIsClampedAndRounded() {
        assertEquals(List.of("46%", "100%", "0%", "5%"), Stream.of(0.456, 1.7, -0.2, 0.049).map(ValueFormat::formatPercent).toList());
    }

    @Test
    void timeShowsHoursOnlyWhenNeeded() {
        // 65_999 ms shows 01:05, so leftover milliseconds are dropped, not rounded; 999 ms and
        // negative durations both show 00:00.
        assertEquals(List.of("01:05", "59:59", "1:02:05", "10:00:00", "00:00", "00:00"),
            Stream.of(65_999L, 3_599_000L, 3_725_000L, 36_000_000L, 999L, -5_000L).map(ValueFormat::formatTime).toList());
    }
}
