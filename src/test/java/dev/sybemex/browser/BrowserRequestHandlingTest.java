/*
 * Runs an end-to-end check of the browser layer inside a test game, from the play call down to the
 * request handler. First, each http(s) source played on a screen must open a browser whose page
 * source holds the matching wrapper snippet, so wrapper pages are produced in process. Next, the
 * request handler is called directly with stub requests: embed URLs pass, and they get Referer and
 * Origin headers, while file: and javascript: URLs are cancelled on both navigation and resource
 * load. Last, playing a file: source sets the screen to ERROR without opening any browser.
 */
package dev.sybemex.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;

import dev.sybemex.TestGame;
import dev.sybemex.screen.ScreenHandle;
import dev.sybemex.screen.ScreenRegistry;
import dev.sybemex.screen.ScreenStatus;

import java.util.Map;

import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest.ResourceType;
import org.cef.network.CefRequest.TransitionType;
import org.cef.network.StubCefRequest;
import org.junit.jupiter.api.Test;

/** Job 19: wrapper pages are served in-process, embeds get Referer/Origin, refused URLs are cancelled. */
class BrowserRequestHandlingTest {
    @Test
    void wrapperPagesServedEmbedsGetRefererAndRefusedUrlsCancelled() throws Exception {
        // The game is closed by try-with-resources, so screens, browsers and relay state do not
        // leak into other tests.
        try (TestGame game = new TestGame()) {
            game.join("Alice");
            String id = game.createScreenAt("Cinema", "minecraft:overworld", 1, 64, 5, "SOUTH", 0);
            // Maps each played source to a snippet its wrapper page must contain. The image URL
            // holds an apostrophe, which must come out escaped as \' inside the script string.
            Map<String, String> pages = Map.of(
                "https://img.example/it's.png", "image.src = 'https://img.example/it\\'s.png';",
                "https://cdn.example/live.m3u8", "const sourceUrl = 'https://cdn.example/live.m3u8';",
                "https://youtu.be/dQw4w9WgXcQ", "const sybeMexVideoId = 'dQw4w9WgXcQ';");
            for (var page : pages.entrySet()) {
                // The source is put in double quotes because the image URL holds an apostrophe
                // that would end a single-quoted value in this relaxed JSON.
                game.ownCall("play", "{screenId:'%s',source:\"%s\",leadMillis:0}".formatted(id, page.getKey()));
                // Passes once any open browser's page source contains the expected snippet.
                game.await("the page for " + page.getKey(), () -> MCEF.browsers().stream().anyMatch(browser -> browser.pageSource().contains(page.getValue())));
            }

            // A new handler is built here, separate from the one the game's browsers use, so the
            // stub requests can be checked in isolation.
            CefRequestHandler handler = CefRequestHandlers.createRequestHandler();
            // Each embed URL maps to the Referer it should get, then the Origin. For the YouTube
            // embed, the Referer is the watch page for the same video id.
            Map<String, String[]> embeds = Map.of(
                "https://www.youtube.com/embed/dQw4w9WgXcQ", new String[] {"https://www.youtube.com/watch?v=dQw4w9WgXcQ", "https://www.youtube.com"},
                "https://player.twitch.tv/?channel=somechannel", new String[] {"https://player.twitch.tv/", "https://player.twitch.tv"});
            for (var embed : embeds.entrySet()) {
                StubCefRequest request = request(embed.getKey());
                // false from onBeforeBrowse lets the navigation go ahead.
                assertFalse(handler.onBeforeBrowse(null, null, request, false, false));
                // The headers are checked after onBeforeResourceLoad, because they are read from
                // the stub request after both hooks have run.
                assertFalse(resources(handler, request).onBeforeResourceLoad(null, null, request));
                assertEquals(embed.getValue()[0], request.getHeaderByName("Referer"), embed.getKey());
                assertEquals(embed.getValue()[1], request.getHeaderByName("Origin"), embed.getKey());
            }
            // Both refused URLs have to be cancelled at both hooks. The URL is passed as the
            // assertion message.
            for (String refused : new String[] {"file:///etc/passwd", "javascript:alert(1)"}) {
                StubCefRequest request = request(refused);
                assertTrue(handler.onBeforeBrowse(null, null, request, false, false), refused);
                assertTrue(resources(handler, request).onBeforeResourceLoad(null, null, request), refused);
            }

            // Plays through the same path as an allowed source, so the refusal has to come from
            // source checking, not from the request handler.
            game.ownCall("play", "{screenId:'%s',source:'file:///etc/passwd',leadMillis:0}".formatted(id));
            ScreenRegistry registry = game.part("screenRegistry");
            ScreenHandle screen = registry.find(id).orElseThrow();
            // Waits for the state to change, because the refusal is reported to the screen
            // asynchronously.
            game.await("the error", () -> screen.getState() == ScreenStatus.ERROR);
            assertEquals("Unsupported media source: only http(s) links can be played.", screen.getStatusMessage());
            // The empty browser list shows the refusal happened before any browser opened.
            assertTrue(MCEF.browsers().isEmpty(), "the refused source never reaches a browser");
        }
    }

    /**
     * Builds a sub-frame request with an explicit transition, which is the shape an embedded
     * player's frame load takes.
     */
    private static StubCefRequest request(String url) {
        return new StubCefRequest(url, ResourceType.RT_SUB_FRAME, TransitionType.TT_EXPLICIT);
    }

    /**
     * Gets the per-request resource handler. Only the request matters to these checks; the browser
     * and frame are null.
     */
    private static CefResourceRequestHandler resources(CefRequestHandler handler, StubCefRequest request) {
        return handler.getResourceRequestHandler(null, null, request, true, false, "", new BoolRef());
    }
}
