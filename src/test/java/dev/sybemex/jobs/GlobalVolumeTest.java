/*
 * Sets up one playing screen whose page first shows the 0.8 default volume. It then drags the
 * remote panel's volume bar and checks the label, the saved config and the volume written into the
 * browser page's script. Because the page starts at 0.8, the later 0.5 can only come from the
 * drag.
 */
package dev.sybemex.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sybemex.TestGame;
import dev.sybemex.sync.RelaySessionStore;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 8: dragging the list view's volume bar sets the global volume of every screen. */
class GlobalVolumeTest {
    @Test
    void draggingTheVolumeBarSavesTheVolumeOnReleaseAndScalesPlayingAudio() throws Exception {
        try (TestGame game = new TestGame()) {
            String self = game.<RelaySessionStore>part("sessionStore").installId();
            String screenId = game.createScreen(self, "Cinema").get("screenId").getAsString();
            // The screen's own volume is set to 1.0 so the page's volume follows the global value
            // alone.
            assertTrue(game.relayCall(self, "update", TestGame.json("{screenId:'" + screenId + "',displayName:'Cinema',facing:'SOUTH',cropMode:'FIT',"
                + "displayRotationDegrees:0,volume:1.0,spatialAudioEnabled:false}")).get("success").getAsBoolean());
            assertTrue(game.relayCall(self, "play", TestGame.json("{screenId:'" + screenId + "',source:'https://example.com/poster.png',mode:'AUTO',leadMillis:0}"))
                .get("success").getAsBoolean());
            game.join("Alice");
            game.await("the page at the default volume of 80%", () -> scriptHas("const volume = 0.8000;"));

            game.pressKey("key.sybemex.remote");
            game.step();
            // The bar position is a fixed pixel offset from the panel origin (310, 159); moving
            // the panel layout means updating these numbers.
            int barLeft = 310 + 16;
            int barY = 159 + 239 + 4;
            // The drag is released 154 px right of the bar's left end, which gives 50% per the
            // label check, and the config file already holds 0.5 right after.
            game.drag(barLeft + 20, barLeft + 154, barY);

            assertTrue(game.guiTexts.contains("Global volume: 50%"), game.guiTexts::toString);
            JsonObject saved = JsonParser.parseString(Files.readString(game.configFile())).getAsJsonObject();
            assertEquals(0.5, saved.getAsJsonObject("playback").get("volume").getAsDouble());
            game.await("the page at 50%", () -> scriptHas("const volume = 0.5000;"));
        }
    }

    /**
     * True when any open browser's last sync script contains the text; the awaits poll this until
     * the page catches up.
     */
    private static boolean scriptHas(String text) {
        return MCEF.browsers().stream().anyMatch(browser -> browser.lastScript().contains(text));
    }
}
