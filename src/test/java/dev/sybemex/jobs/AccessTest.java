/*
 * Runs the owner's access page end to end in a test game. A second install, guest, playing as Bob,
 * heartbeats near the screen and activates it by its code. The owner then grants control, revokes
 * it and kicks Bob, and after each step the test checks what the guest's relay calls may do. The
 * steps must run in this order, since each builds on the access the one before it left.
 */
package dev.sybemex.jobs;

import static dev.sybemex.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.sybemex.TestGame;
import dev.sybemex.sync.RelaySessionStore;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 16: the owner's access page: grant control, revoke it, kick a viewer. */
class AccessTest {
    @Test
    void grantRevokeAndKickChangeWhatTheOtherInstallMayDo() throws Exception {
        try (TestGame game = new TestGame()) {
            RelaySessionStore store = game.part("sessionStore");
            String me = store.installId();
            game.join("Alice");
            JsonObject screen = game.createScreen(me, "Cinema");
            String id = screen.get("screenId").getAsString();
            String code = screen.get("activationCode").getAsString();
            // One play request, sent as a copy each time so the shared object stays as built.
            JsonObject play = json("{playerName:'Bob',screenId:'" + id + "',source:'https://media.example/clip.mp4'}");
            // The heartbeat puts Bob near the screen, which is what makes him show up as a nearby
            // participant in the access row.
            game.relayCall("guest", "heartbeat", json("{playerName:'Bob',dimensionId:'minecraft:overworld',x:1,y:64,z:2}"));
            game.relayCall("guest", "activate", json("{playerName:'Bob',code:'" + code + "'}"));
            game.openControls(1, 0);
            game.press("Settings");
            game.press("Access");
            // The access list loads asynchronously. The test waits until it has Bob's single row.
            game.await("access rows", () -> game.<List<?>>screenField("accessRows").size() == 1);
            String row = game.<List<?>>screenField("accessRows").get(0).toString();
            // The row's text must show Bob's install and player name, with both nearby and viewing
            // participants filled in.
            assertTrue(row.contains("installId=guest, playerName=Bob, nearbyParticipant=RelayParticipant") && row.contains("viewingParticipant=RelayParticipant"), row);

            // Clicks at this point on the access page before pressing Grant Control.
            game.click(400, 159 + 72 + 15);
            game.press("Grant Control");
            game.await("granted", () -> "Granted control to Bob.".equals(game.screenField("feedbackMessage")));
            // With control granted, the guest's play succeeds.
            assertTrue(game.relayCall("guest", "play", play.deepCopy()).get("success").getAsBoolean());

            // Waits until field_22763 on the Revoke Access widget is true before pressing it.
            game.await("grant listed", () -> game.widget("Revoke Access").field_22763);
            game.press("Revoke Access");
            game.await("revoked", () -> "Revoked access from Bob.".equals(game.screenField("feedbackMessage")));
            // Once revoked, the same play is refused with the no-control message.
            assertEquals("You do not have control access for this screen.", game.relayCall("guest", "play", play.deepCopy()).get("message").getAsString());

            game.press("Kick Viewer");
            game.await("kicked", () -> "Removed Bob temporarily.".equals(game.screenField("feedbackMessage")));
            // After the kick, the guest's poll no longer lists the screen, and activating with the
            // same code is refused as a temporary removal.
            assertNull(game.polled("guest", "screens", id));
            assertEquals("You were removed from this screen. Try again later.",
                game.relayCall("guest", "activate", json("{playerName:'Bob',code:'" + code + "'}")).get("message").getAsString());
        }
    }
}
