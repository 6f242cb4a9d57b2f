/*
 * Tests the static CEF request handler that the browsers share. onBeforeBrowse must cancel non-web
 * schemes and let web URLs and the empty URL through. On YouTube embeds and the Twitch player, it
 * must add a Referer, an Origin and a first-party cookie URL. The resource-level handler must
 * cancel the same schemes and add headers for YouTube's iframe API, using the wrapper page from
 * the browser's URL, and for Twitch's gql endpoint. It also picks an in-memory handler only for
 * wrapper URLs.
 */
package dev.sybemex.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.network.CefRequest;
import org.cef.network.StubCefRequest;

import org.junit.jupiter.api.Test;

class CefRequestHandlersTest {
    /**
     * One handler per test instance. JUnit makes a new instance for each test method.
     */
    private final CefRequestHandler handler = CefRequestHandlers.createRequestHandler();

    /**
     * A sub-frame request with a link transition, so the checks do not depend on an explicit
     * navigation.
     */
    private static StubCefRequest request(String url) {
        return new StubCefRequest(url, CefRequest.ResourceType.RT_SUB_FRAME, CefRequest.TransitionType.TT_LINK);
    }

    /** Referer, Origin and first-party URL that the handler put on the request. */
    private static List<String> dress(StubCefRequest request) {
        return List.of(request.getHeaderByName("Referer"), request.getHeaderByName("Origin"), request.getFirstPartyForCookies());
    }

    @Test
    void navigationCancelsRefusedUrlsAndDressesEmbedRequests() {
        // about:config is cancelled like file: and javascript:, so refusal covers more than those
        // two schemes.
        for (String refused : new String[] {"file:///etc/passwd", "javascript:alert(1)", "about:config"}) {
            assertTrue(handler.onBeforeBrowse(null, null, request(refused), false, false), refused);
        }
        StubCefRequest youtube = request("https://www.youtube.com/embed/abc123?autoplay=1");
        StubCefRequest player = request("https://player.twitch.tv/?channel=x&parent=twitch.tv");
        StubCefRequest other = request("https://cdn.example/movie.mp4");
        // The empty URL passes too. These requests are then read back to see what headers were
        // added.
        for (StubCefRequest allowed : List.of(request(""), youtube, player, other)) {
            assertFalse(handler.onBeforeBrowse(null, null, allowed, false, false));
        }
        String watch = "https://www.youtube.com/watch?v=abc123";
        // The Referer is rebuilt from the embed's video id, abc123, as a watch URL, and the
        // autoplay query is dropped. The same value is also set as the request's referrer URL.
        assertEquals(List.of(watch, "https://www.youtube.com", "https://www.youtube.com/"), dress(youtube));
        assertEquals(watch, youtube.getReferrerURL());
        assertEquals(List.of("https://player.twitch.tv/", "https://player.twitch.tv", "https://player.twitch.tv/"), dress(player));
        // A URL outside the known embeds gets nothing: all three read back as empty strings.
        assertEquals(List.of("", "", ""), dress(other));
    }

    @Test
    void resourceLoadsCancelRefusedUrlsAndWrappersAreServedInProcess() {
        // The resource handler is made from one request and then reused for others. Each check
        // depends only on the request passed to it.
        CefResourceRequestHandler resources = handler.getResourceRequestHandler(null, null, request("https://x.example/"),
            false, false, "", null);
        assertTrue(resources.onBeforeResourceLoad(null, null, request("javascript:alert(1)")));
        assertTrue(resources.onBeforeResourceLoad(null, null, request("file:///home/user/.ssh/id_rsa")));

        String page = "https://sybemex.invalid/youtube-wrapper?video=abc";
        // A dynamic proxy stands in for the browser: getURL returns the wrapper page and every
        // other method returns null. That is enough for the handler to read the page URL.
        CefBrowser browser = (CefBrowser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CefBrowser.class},
            (proxy, method, args) -> method.getName().equals("getURL") ? page : null);
        StubCefRequest api = request("https://www.youtube.com/iframe_api");
        // The iframe API request gets the browser's current page as Referer, with YouTube's origin
        // and first-party URL.
        assertFalse(resources.onBeforeResourceLoad(browser, null, api));
        assertEquals(List.of(page, "https://www.youtube.com", "https://www.youtube.com/"), dress(api));
        StubCefRequest gql = request("https://gql.twitch.tv/gql");
        // gql gets fixed Twitch headers even with a null browser, so this case does not read the
        // page URL.
        assertFalse(resources.onBeforeResourceLoad(null, null, gql));
        assertEquals(List.of("https://www.twitch.tv/", "https://www.twitch.tv", "https://www.twitch.tv/"), dress(gql));

        // A wrapper URL is answered by an in-memory BytesResourceHandler. Any other URL gets null,
        // which leaves the load to CEF's normal network path.
        assertInstanceOf(BytesResourceHandler.class, resources.getResourceHandler(null, null, request(page)));
        assertNull(resources.getResourceHandler(null, null, request("https://www.youtube.com/iframe_api")));
    }
}
