/*
 * Tests the script text built for each sync, and the parsing of the playback metadata that pages
 * report through their title. The checks cover clamping and formatting of volume, pan and low-pass
 * values, how mute is derived, and how meta strings with missing or non-numeric fields are
 * handled.
 */
package dev.sybemex.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybemex.playback.AudioProfile;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class PlayerScriptsTest {
    /**
     * Checks only that each expected line appears somewhere in the script, not where it appears.
     */
    private static void assertScript(String script, String... lines) {
        for (String line : lines) {
            assertTrue(script.contains(line), line);
        }
    }

    @Test
    void syncScriptCarriesClampedAudioWithDecimalPoints() {
        Locale previous = Locale.getDefault();
        // The German locale writes decimals with a comma. Setting it as the default shows the
        // script numbers are formatted without regard to locale, so JavaScript still reads them.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 0.37 gives volume 0.3700 and player volume 37. 1234.56 Hz is written with one
            // decimal, as 1234.6.
            assertScript(PlayerScripts.buildSyncScript(true, false, new AudioProfile(0.37, -0.25, 1234.56)),
                "const shouldPlay = true;", "const shouldMute = false;", "const volume = 0.3700;", "const pan = -0.2500;",
                "const lowPassHertz = 1234.6;", "const playerVolume = 37;");
            // Out-of-range inputs clamp: volume 1.5 → 1.0, pan 3.0 → 1.0, low-pass 50000 → 20000.
            assertScript(PlayerScripts.buildSyncScript(false, false, new AudioProfile(1.5, 3.0, 50_000.0)),
                "const shouldPlay = false;", "const volume = 1.0000;", "const pan = 1.0000;", "const lowPassHertz = 20000.0;",
                "const playerVolume = 100;");
            // A volume of 0.00005 makes shouldMute true even though false was passed, and the
            // player volume is 0. A 10 Hz low-pass is raised to 200.
            assertScript(PlayerScripts.buildSyncScript(true, false, new AudioProfile(0.00005, 0.0, 10.0)),
                "const shouldMute = true;", "const lowPassHertz = 200.0;", "const playerVolume = 0;");
        } finally {
            // The previous default locale is restored in finally, so later tests keep their
            // formatting even if an assertion fails.
            Locale.setDefault(previous);
        }
    }

    @Test
    void playbackMetaParsesTitles() {
        // The format is the sybemex-meta prefix, then four |-separated fields: two numbers and two
        // 0/1 flags.
        assertEquals(new PlaybackMeta(1500L, 60000L, true, false), PlaybackMeta.parse("sybemex-meta|1500|60000|1|0"));
        // Fields that are not integers, such as x and 2.5, parse as 0 instead of failing the whole
        // parse.
        assertEquals(new PlaybackMeta(0L, 0L, true, true), PlaybackMeta.parse("sybemex-meta|x|2.5|1|1"));
        // A plain title, a different prefix, too few fields and null all give the empty meta.
        for (String other : new String[] {"Some video title", "meta|1500|60000|1|1", "sybemex-meta|1500|60000", null}) {
            assertEquals(PlaybackMeta.empty(), PlaybackMeta.parse(other), other);
        }
    }
}
