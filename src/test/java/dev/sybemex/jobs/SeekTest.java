/*
 * Plays an owned screen with a 2000 start lead and drags the timeline twice. The first drag comes
 * before the page reports a length and must leave the session at revision 1. Once a title event
 * gives a 120000 duration, the same drag jumps to 01:00. The relay session then moves to 60000 at
 * revision 2, and a new browser loads at that offset.
 */
package dev.sybemex.jobs;

import static dev.sybemex.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonObject;

import dev.sybemex.TestGame;
import dev.sybemex.config.ConfigManager;
import dev.sybemex.screen.PlaybackSnapshot;
import dev.sybemex.sync.RelaySessionStore;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Job 10: dragging the timeline of a playing screen once its length is known. */
class SeekTest {
    @Test
    void draggingTheTimelineMovesTheSessionAndReloadsAtTheNewOffset() throws Exception {
        try (TestGame game = new TestGame()) {
            ConfigManager config = game.part("configManager");
            config.get().sync.relaySessionStartLeadMillis = 2000;
            RelaySessionStore store = game.part("sessionStore");
            String me = store.installId();
            game.join("Alice");
            String id = game.createScreen(me, "Cinema").get("screenId").getAsString();
            game.relayCall(me, "play", json("{screenId:'" + id + "',source:'https://media.example/clip.mp4'}"));
            game.openControls(1, 0);
            game.await("loaded", () -> MCEF.browsers().size() == 1 && !MCEF.browsers().get(0).lastScript().isEmpty() && game.widget("Stop").field_22763);

            // This drag comes before any duration is known, so it must not reach the relay.
            game.drag(330, 480, 291);
            // Running on gives any seek time to be sent before the revision is read.
            game.run(300);
            assertEquals(1, game.polled(me, "sessions", id).get("revision").getAsInt(), "seeked before the length was known");

            MCEFBrowser first = MCEF.browsers().get(0);
            first.fireTitle("sybemex-meta|0|120000|1|0");
            game.await("length", () -> game.<Optional<PlaybackSnapshot>>screenField("progress").map(PlaybackSnapshot::durationMillis).orElse(0L) == 120000L);
            // The same drag now maps onto the known 120000 length and lands on 60000, the 01:00 in
            // the message.
            game.drag(330, 480, 291);
            game.await("jumped", () -> "Jumped to 01:00.".equals(game.screenField("feedbackMessage")));
            JsonObject session = game.polled(me, "sessions", id);
            assertEquals(60000, session.get("positionMillis").getAsLong());
            assertEquals(2, session.get("revision").getAsInt());
            // A seek replaces the browser, so the wait compares against the first instance.
            game.await("reload", () -> MCEF.browsers().size() == 1 && MCEF.browsers().get(0) != first);
            // startMillis is read from the new page URL and must lie in the range [60000, 62000).
            long start = Long.parseLong(MCEF.browsers().get(0).getURL().replaceAll(".*&startMillis=(\\d+).*", "$1"));
            assertTrue(start >= 60000 && start < 62000, "reloaded at " + start);
        }
    }
}
