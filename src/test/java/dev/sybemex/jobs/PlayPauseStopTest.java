/*
 * Runs Play, Pause, Resume and Stop on an owned screen through the controls view. Each step is
 * checked against the feedback message, the relay session and the browser script. A second screen,
 * owned by another install, is activated and granted CONTROL. It then shows that revoking control
 * mid-drag disables Play and turns the released seek into an access message without changing the
 * session.
 */
package dev.sybemex.jobs;

import static dev.sybemex.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonObject;

import dev.sybemex.TestGame;
import dev.sybemex.config.ConfigManager;
import dev.sybemex.screen.PlaybackSnapshot;
import dev.sybemex.screen.ScreenHandle;
import dev.sybemex.screen.ScreenRegistry;
import dev.sybemex.screen.ScreenStatus;
import dev.sybemex.sync.RelayScreenDescriptor;
import dev.sybemex.sync.RelaySessionStore;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Job 9: Play, Pause and Stop in the remote panel's controls view. */
class PlayPauseStopTest {
    private static final String SOURCE = "https://media.example/clip.mp4";

    @Test
    void playPauseAndStopReachTheRelayAndTheBrowserAndNeedControl() throws Exception {
        try (TestGame game = new TestGame()) {
            ConfigManager config = game.part("configManager");
            // A 1500 lead puts the session's startAtMillis in the future; the check after play
            // shows the page waited for it.
            config.get().sync.relaySessionStartLeadMillis = 1500;
            RelaySessionStore store = game.part("sessionStore");
            ScreenRegistry registry = game.part("screenRegistry");
            String me = store.installId();
            game.join("Alice");
            String own = game.createScreen(me, "Cinema").get("screenId").getAsString();
            JsonObject guest = game.createScreen("owner-b", "Guest");
            String guestId = guest.get("screenId").getAsString();
            game.relayCall(me, "activate", json("{playerName:'Alice',code:'" + guest.get("activationCode").getAsString() + "'}"));
            // The CONTROL grant lets this install seek the guest screen until the revoke further
            // down.
            game.relayCall("owner-b", "grant", json("{screenId:'" + guestId + "',participant:{installId:'" + me + "'},permissions:['CONTROL']}"));

            game.openControls(2, 0);
            // The click focuses the field that receives the typed source before Play.
            game.click(330, 240);
            game.type(SOURCE);
            game.step();
            game.press("Play");
            game.await("started", () -> "Started Cinema.".equals(game.screenField("feedbackMessage")));
            game.await("browser", () -> MCEF.browsers().size() == 1);
            assertEquals(SOURCE, game.polled(me, "sessions", own).get("rawSource").getAsString());
            MCEFBrowser browser = MCEF.browsers().get(0);
            // The browser loads a wrapper page with the source URL-encoded as the first query
            // parameter, and more parameters follow after "&".
            assertTrue(browser.getURL().startsWith("https://sybemex.invalid/video-wrapper?source=" + URLEncoder.encode(SOURCE, StandardCharsets.UTF_8) + "&"), browser.getURL());
            game.await("play", () -> browser.lastScript().contains("shouldPlay = true"));
            // The clock being at or past startAtMillis once shouldPlay appears shows playback was
            // held back for the lead.
            assertTrue(System.currentTimeMillis() >= store.session(game.client, own).orElseThrow().startAtMillis(), "played before the start lead");

            game.press("Pause");
            game.await("paused", () -> "Paused.".equals(game.screenField("feedbackMessage")));
            game.await("pause", () -> browser.lastScript().contains("shouldPlay = false"));
            assertTrue(game.polled(me, "sessions", own).get("paused").getAsBoolean());
            // A second Pause press resumes, as the message and the cleared paused flag confirm.
            game.press("Pause");
            game.await("resumed", () -> "Resumed.".equals(game.screenField("feedbackMessage")));
            assertFalse(game.polled(me, "sessions", own).get("paused").getAsBoolean());

            game.press("Stop");
            game.await("stopped", () -> "Stopped Cinema.".equals(game.screenField("feedbackMessage")));
            game.await("stop", () -> MCEF.browsers().isEmpty());
            // After Stop the relay has no session for the screen, and the local handle drops to
            // OFF with its waiting message.
            assertNull(game.polled(me, "sessions", own));
            ScreenHandle handle = registry.find(own).orElseThrow();
            assertEquals(ScreenStatus.OFF, handle.getState());
            assertEquals("Waiting for a shared session", handle.getStatusMessage());

            // Without control the Play button is inactive; a seek released after control was revoked gets the message.
            game.relayCall("owner-b", "play", json("{screenId:'" + guestId + "',source:'" + SOURCE + "'}"));
            // "<" returns to the list; the click lands one 24 px row below the first row (159 +
            // 58) and opens the guest screen's controls.
            game.press("<");
            game.click(400, 159 + 58 + 24 + 12);
            game.await("guest browser", () -> MCEF.browsers().size() == 1 && !MCEF.browsers().get(0).lastScript().isEmpty());
            // The title event feeds the page's metadata in; the following wait needs a nonzero
            // duration from it and an active Stop button.
            MCEF.browsers().get(0).fireTitle("sybemex-meta|0|120000|1|0");
            game.await("length known", () -> game.<Optional<PlaybackSnapshot>>screenField("progress").map(PlaybackSnapshot::durationMillis).orElse(0L) > 0 && game.widget("Stop").field_22763);
            // The mouse is pressed on the timeline and held, so the seek is only released after
            // control has been revoked.
            game.mouseButton(400, 291, true);
            game.relayCall("owner-b", "revoke", json("{screenId:'" + guestId + "',targetInstallId:'" + me + "'}"));
            game.await("control revoked", () -> !game.<RelayScreenDescriptor>screenField("selectedScreen").canControl());
            assertFalse(game.widget("Play").field_22763);
            // Releasing now gives the access message, and revision stays at 1, so no seek reached
            // the relay.
            game.mouseButton(400, 291, false);
            assertEquals("You do not have control access for this screen.", game.screenField("feedbackMessage"));
            assertEquals(1, game.polled("owner-b", "sessions", guestId).get("revision").getAsInt());
        }
    }
}
