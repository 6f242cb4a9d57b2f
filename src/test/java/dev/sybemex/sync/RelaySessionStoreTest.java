/*
 * Tests RelaySessionStore directly, building extra stores on new ConfigManager instances that read
 * the config directory the game uses. The game is shared across the class and provides the relay,
 * the config directory and the test screens. Each test makes its own store and changes settings
 * only on that store's ConfigManager. Futures are awaited with a 5-second limit, so a hung request
 * fails the test instead of blocking it.
 */
package dev.sybemex.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.sybemex.TestGame;
import dev.sybemex.config.ConfigManager;
import dev.sybemex.media.PlayMode;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The relay client's own rules: install id, relay URL checks, refusals, failures and the session clock. */
class RelaySessionStoreTest {
    private static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** A second relay client on the same config dir, as after a restart. */
    private static RelaySessionStore newStore(ConfigManager config) {
        // Loading from the shared directory gives the new store the game's settings, including the
        // relay URL.
        config.loadOrCreate();
        // A 100 ms poll keeps the waits for polled sessions short.
        config.get().sync.relayPollIntervalMillis = 100;
        return new RelaySessionStore(config);
    }

    @Test
    void installIdIsKeptAcrossStarts() throws Exception {
        String id = game.<RelaySessionStore>part("sessionStore").installId();
        // The id is stored in an install-id file beside the config file and compared after
        // trimming; a store built later reads the same id.
        assertEquals(id, Files.readString(game.configFile().resolveSibling("install-id")).trim());
        assertEquals(id, newStore(new ConfigManager()).installId());
    }

    @Test
    void requestsThatCannotReachTheRelayFailTheFuture() throws Exception {
        ConfigManager config = new ConfigManager();
        RelaySessionStore store = newStore(config);
        // Set after the store is built, so the store reads the setting when it makes the request;
        // the game's relay URL uses plain http.
        config.get().sync.requireHttps = true;
        ExecutionException refused = assertThrows(ExecutionException.class, () -> store.activateScreenAsync(null, "ABC123").get(5, TimeUnit.SECONDS));
        // The refusal arrives as the cause of the ExecutionException and names the relay URL.
        assertEquals("Relay URL must use HTTPS: " + game.relay.baseUrl(), refused.getCause().getMessage());

        config.get().sync.requireHttps = false;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            config.get().sync.relayBaseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        // A 1-second timeout keeps the failure well inside the 5-second wait.
        config.get().sync.relayRequestTimeoutMillis = 1000;
        ExecutionException unreachable = assertThrows(ExecutionException.class, () -> store.activateScreenAsync(null, "ABC123").get(5, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, unreachable.getCause());
    }

    @Test
    void refusalsComeBackAsMessages() throws Exception {
        // A refusal from the relay completes normally, with success false and the relay's message.
        RelayScreenMutationResult result = newStore(new ConfigManager()).activateScreenAsync(null, "NOPE00").get(5, TimeUnit.SECONDS);
        assertFalse(result.success());
        assertEquals("Unknown activation code.", result.message());
    }

    @Test
    void sessionStartIsMappedOntoTheLocalClock() throws Exception {
        ConfigManager config = new ConfigManager();
        RelaySessionStore store = newStore(config);
        // The lead is read when the session is pushed, after the store was built.
        config.get().sync.relaySessionStartLeadMillis = 2000;
        String id = game.createScreenAt("Clock", "minecraft:overworld", 1, 64, 5, "SOUTH", 0);
        long before = System.currentTimeMillis();
        assertTrue(store.pushPlaySessionAsync(null, id, "https://cdn.example/movie.mp4", PlayMode.AUTO).get(5, TimeUnit.SECONDS).success());
        long after = System.currentTimeMillis();
        // The relay's own record of the session, read through its poll call.
        JsonObject relaySession = game.ownCall("poll", "{}").getAsJsonArray("sessions").get(0).getAsJsonObject();
        // The store learns of the session through its own polling, hence the wait.
        game.await("the polled session", () -> store.session(null, id).isPresent());
        long startAt = store.session(null, id).get().startAtMillis();
        // With before and after around the push and 100 ms of slack, this confirms the start is
        // the push time plus the 2000 ms lead.
        assertTrue(startAt >= before + 1900 && startAt <= after + 2100, "starts the configured lead from now: " + (startAt - before));
        // Relay and test share one machine clock here, so the mapped start should match the
        // relay's value within 100 ms.
        assertEquals(relaySession.get("startAtMillis").getAsLong(), startAt, 100, "relay and local clock agree here");
    }
}
