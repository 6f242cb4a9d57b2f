/*
 * Runs the screen state coordinator against one game shared by the whole class, so screens and
 * browsers from one test remain for the next. Each test therefore creates its own screen and finds
 * its browser by a file name used nowhere else. Play, seek and pause go through relay calls. The
 * checks wait for browser URLs, page scripts, and the screen's state and status message. One
 * request handler is installed before the player joins and cancels navigation to a single host, so
 * a load error can be produced.
 */
package dev.sybemex.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

import dev.sybemex.TestGame;
import dev.sybemex.sync.RelaySessionStore;

import java.util.Optional;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ScreenStateCoordinator: session timing (offset, start, pause) and the screen states it sets. */
class ScreenStateCoordinatorTest {
    private static TestGame game;
    private static ScreenRegistry registry;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame();
        registry = game.part("screenRegistry");
        // Stands in for a network failure: navigation to anything on broken.example is cancelled.
        MCEF.initialize();
        MCEF.getClient().getHandle().addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean userGesture, boolean isRedirect) {
                // Returning true cancels the navigation.
                return request.getURL().contains("broken.example");
            }
        });
        // The player joins last, once the handler is in place.
        game.join("Alice");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static void play(String id, String source, long leadMillis) throws Exception {
        game.ownCall("play", "{screenId:'%s',source:'%s',leadMillis:%d}".formatted(id, source, leadMillis));
    }

    private static Optional<MCEFBrowser> browser(String urlPart) {
        // Returns the first browser whose URL contains the fragment, or empty if there is none.
        return MCEF.browsers().stream().filter(browser -> browser.getURL().contains(urlPart)).findFirst();
    }

    private static boolean is(ScreenHandle screen, ScreenStatus state, String message) {
        // Matches by prefix because some messages end in a changing tail, such as the countdown
        // after "Starting in".
        return screen.getState() == state && screen.getStatusMessage().startsWith(message);
    }

    @Test
    void loadsAtTheSessionOffset() throws Exception {
        String id = game.createScreenAt("Offset", "minecraft:overworld", 1, 64, 5, "SOUTH", 0);
        play(id, "https://cdn.example/offset.mp4", 5000);
        game.ownCall("seek", "{screenId:'%s',positionMillis:90500,leadMillis:5000}".formatted(id));
        // The seek shows up in the loaded page's URL as startMillis in milliseconds, next to the
        // mode and HLS flag.
        game.await("the video at 90.5 s", () -> browser("offset.mp4&mode=AUTO&hls=false&startMillis=90500").isPresent());
        play(id, "https://youtu.be/dQw4w9WgXcQ", 5000);
        game.ownCall("seek", "{screenId:'%s',positionMillis:125000,leadMillis:5000}".formatted(id));
        // YouTube takes whole seconds: 125000 ms becomes start=125.
        game.await("YouTube at 125 s", () -> browser("video=dQw4w9WgXcQ&start=125").isPresent());
    }

    @Test
    void playsAtTheSessionStartAndPausesWithIt() throws Exception {
        String id = game.createScreenAt("Start", "minecraft:overworld", 1, 64, 5, "SOUTH", 0);
        play(id, "https://cdn.example/start.mp4", 3000);
        game.await("the catalog", () -> registry.find(id).isPresent());
        ScreenHandle screen = registry.find(id).orElseThrow();
        // With a 3-second lead the page loads first and then waits, showing a countdown.
        game.await("loaded, waiting for the start", () -> is(screen, ScreenStatus.PREPARING, "Starting in"));
        // While the countdown shows, the script must not yet ask to play.
        assertFalse(browser("start.mp4").orElseThrow().lastScript().contains("const shouldPlay = true;"), "no play before the start");
        game.await("play", () -> browser("start.mp4").orElseThrow().lastScript().contains("const shouldPlay = true;"));
        long startAt = game.<RelaySessionStore>part("sessionStore").session(game.client, id).orElseThrow().startAtMillis();
        // Once play appears, the local clock must already have reached the session start.
        assertTrue(System.currentTimeMillis() >= startAt, "played " + (startAt - System.currentTimeMillis()) + " ms early");

        // A zero lead makes the pause take effect at once.
        game.ownCall("pauseToggle", "{screenId:'%s',leadMillis:0}".formatted(id));
        game.await("pause", () -> browser("start.mp4").orElseThrow().lastScript().contains("const shouldPlay = false;"));
    }

    @Test
    void statesFollowSessionRangeLoadAndFrame() throws Exception {
        String id = game.createScreenAt("States", "minecraft:overworld", 1, 64, 5, "SOUTH", 0);
        String far = game.createScreenAt("Far", "minecraft:overworld", 200, 64, 5, "SOUTH", 0);
        game.await("the catalog", () -> registry.find(id).isPresent() && registry.find(far).isPresent());
        ScreenHandle screen = registry.find(id).orElseThrow();
        // One step sets the initial OFF state for a screen that has no session.
        game.step();
        assertTrue(is(screen, ScreenStatus.OFF, "Waiting for a shared session"));

        play(far, "https://img.example/far.png", 0);
        // The far screen at x 200 is out of range, so it gets UNAVAILABLE and no browser is
        // created.
        game.await("out of range", () -> is(registry.find(far).orElseThrow(), ScreenStatus.UNAVAILABLE, "Out of range"));
        assertTrue(browser("far.png").isEmpty(), "nothing loads out of range");

        play(id, "https://img.example/states.png", 0);
        // An image loads in stages, loading first and then waiting for a first frame, which only
        // the page's metadata title provides.
        game.await("loading", () -> is(screen, ScreenStatus.PREPARING, "Loading media..."));
        game.await("loaded", () -> is(screen, ScreenStatus.PREPARING, "Waiting for the first frame..."));
        browser("states.png").orElseThrow().fireTitle("sybemex-meta|0|0|0|1");
        game.await("live", () -> is(screen, ScreenStatus.LIVE, "Playing"));

        // The cancelled host makes the wrapper page's navigation fail, so the screen ends in
        // ERROR.
        play(id, "https://broken.example/clip.mp4", 0);
        game.await("the load error", () -> screen.getState() == ScreenStatus.ERROR);
        // The message names the wrapper navigation, with the source percent-encoded in its query.
        assertTrue(screen.getStatusMessage().startsWith("Browser embed failed to load: Navigation to https://sybemex.invalid/video-wrapper?source=https%3A%2F%2Fbroken.example"),
            screen.getStatusMessage());
    }
}
