/*
 * Covers three checks on media links. MediaSource.parse refuses input it cannot play with a
 * specific message. MediaUrlValidator decides which URI schemes a page may load. HostMatcher
 * recognises YouTube and Twitch hosts and picks the request headers for them. The batch checks
 * compare whole result lists, so a wrong answer shows as a mismatched position.
 */
package dev.sybemex.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MediaLinksTest {
    @Test
    void parseRefusesWhatCannotBePlayed() {
        String httpOnly = "Unsupported media source: only http(s) links can be played.";
        String noVideoId = "Unsupported YouTube link: no video id found.";
        // Map.of iterates in no fixed order, which is harmless because each pair is checked on its
        // own with the raw input as the failure label. Blank input gets its own prompt, a host
        // with a space counts as malformed, and a link without a scheme counts as non-http.
        Map.of("  ", "Enter a media source.", "http://bad host/x", "Invalid media URL: http://bad host/x",
            "file:///etc/passwd", httpOnly, "javascript:alert(1)", httpOnly, "www.example.com/a.mp4", httpOnly,
            "https://www.twitch.tv/videos/abc", "Unsupported Twitch link: use a channel or a videos/ID link.",
            "https://www.youtube.com/playlist?list=PL1", noVideoId, "https://www.youtube.com/watch?v=bad'id", noVideoId)
            .forEach((raw, message) -> assertEquals(message,
                assertThrows(IllegalArgumentException.class, () -> MediaSource.parse(raw, PlayMode.AUTO)).getMessage(), raw));
    }

    @Test
    void validatorAllowsOnlyWebAndInlineUrls() {
        // Scheme matching ignores case, about is accepted only for blank, and both an https URI
        // without a host and a relative path are refused.
        assertEquals(List.of(true, true, true, true, true, false, false, false, false, false),
            Stream.of("http://h.example/", "HTTPS://h.example/x", "data:text/html,hi", "blob:https://h.example/1", "about:blank",
                "file:///etc/passwd", "javascript:alert(1)", "about:config", "relative/a.mp4", "https:///no-host")
                .map(url -> MediaUrlValidator.isAllowedMediaUrl(URI.create(url))).toList());
    }

    @Test
    void hostMatcherAcceptsDomainsAndSubdomainsOnly() {
        // Only the exact domain or a dot-separated subdomain matches, in any letter case. A longer
        // name ending in the same letters does not match, nor does the domain used as the start of
        // another host, nor the domain appearing in the path.
        assertEquals(List.of(true, true, true, true, false, false, false),
            Stream.of("https://www.YouTube.com/x", "https://youtube.com/", "https://youtu.be/x", "https://www.youtube-nocookie.com/",
                "https://notyoutube.com/", "https://youtube.com.evil.example/", "https://example.com/youtube.com")
                .map(url -> HostMatcher.isYoutube(URI.create(url))).toList());
        URI player = URI.create("https://player.twitch.tv/");
        URI www = URI.create("https://www.twitch.tv/");
        // isTwitchPlayer is narrower than isTwitch: the www host is Twitch but not the player.
        assertEquals(List.of(true, false, true, false), List.of(HostMatcher.isTwitch(player),
            HostMatcher.isTwitch(URI.create("https://nottwitch.tv/")), HostMatcher.isTwitchPlayer(player), HostMatcher.isTwitchPlayer(www)));
        // headersFor gives the fetch headers for these hosts and an empty map for any other.
        assertEquals("iframe", HostMatcher.headersFor(URI.create("https://m.youtube.com/")).get("Sec-Fetch-Dest"));
        assertEquals("cross-site", HostMatcher.headersFor(www).get("Sec-Fetch-Site"));
        assertEquals(Map.of(), HostMatcher.headersFor(URI.create("https://notyoutube.com/")));
    }
}
