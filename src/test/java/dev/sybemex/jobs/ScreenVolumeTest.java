/*
 * Plays an owned screen, records the volume in its page script, then drags the controls view's
 * volume bar. On release the bar shows 25% and saves 0.25 under playback.screenVolumes, keyed by
 * screen id. The next script's volume must then be the earlier one times 0.25.
 */
package dev.sybemex.jobs;

import static dev.sybemex.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cinemamod.mcef.MCEF;
import com.google.gson.JsonParser;

import dev.sybemex.TestGame;
import dev.sybemex.sync.RelaySessionStore;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 11: the controls view's volume bar sets one screen's volume. */
class ScreenVolumeTest {
    @Test
    void draggingTheScreenVolumeSavesItAndScalesThatScreensAudio() throws Exception {
        try (TestGame game = new TestGame()) {
            RelaySessionStore store = game.part("sessionStore");
            String me = store.installId();
            game.join("Alice");
            String id = game.createScreen(me, "Cinema").get("screenId").getAsString();
            game.relayCall(me, "play", json("{screenId:'" + id + "',source:'https://media.example/clip.mp4'}"));
            game.openControls(1, 0);
            // volume() gives -1 while no volume is in the script, so requiring more than 0 waits
            // for a real value.
            game.await("audio", () -> MCEF.browsers().size() == 1 && volume() > 0);
            double before = volume();

            // Dragging from x 400 to 326 + 77 on the bar row sets 25%.
            game.drag(400, 326 + 77, 159 + 197 + 4);
            assertEquals("Screen volume: 25%", game.screenField("feedbackMessage"));
            double saved = JsonParser.parseString(Files.readString(game.configFile())).getAsJsonObject()
                .getAsJsonObject("playback").getAsJsonObject("screenVolumes").get(id).getAsDouble();
            assertEquals(0.25, saved, 1e-9);
            // The script prints four decimals, so the match allows 0.0005; for example, a before
            // of 0.8000 must become 0.2000.
            game.await("scaled audio", () -> Math.abs(volume() - before * 0.25) < 0.0005);
        }
    }

    /** The volume in the last sync script sent to the screen's page. */
    private static double volume() {
        String script = MCEF.browsers().get(0).lastScript();
        // The regex keeps the digits after "const volume = " up to the semicolon, and (?s) lets .*
        // cross newlines in the script.
        return script.contains("const volume = ") ? Double.parseDouble(script.replaceAll("(?s).*const volume = ([0-9.]+);.*", "$1")) : -1;
    }
}
