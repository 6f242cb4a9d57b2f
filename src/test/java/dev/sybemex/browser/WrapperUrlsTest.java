/*
 * Tests how a parsed media source and a start offset become the URL a screen loads. YouTube goes
 * to a local wrapper with a whole-second start. Twitch VODs and channels go to the Twitch player,
 * VODs with an h/m/s time. Streams and files go to a video wrapper and images to an image wrapper.
 * It also checks that only https URLs on the wrapper host with a single path segment count as
 * wrappers and are rendered locally.
 */
package dev.sybemex.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybemex.media.MediaSource;
import dev.sybemex.media.PlayMode;

import java.net.URI;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class WrapperUrlsTest {
    /**
     * Base of every wrapper URL in the expectations.
     */
    private static final String W = "https://sybemex.invalid/";

    /**
     * Parses the raw source with the given mode and builds the URL with the offset in
     * milliseconds.
     */
    private static String build(String raw, PlayMode mode, long millis) {
        return WrapperUrls.buildUri(MediaSource.parse(raw, mode), Duration.ofMillis(millis)).toString();
    }

    @Test
    void buildUriPerSourceType() {
        String watch = "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=10";
        // The offset replaces the link's own t=10: 75000 ms gives start=75. At zero, the start
        // parameter is left out.
        assertEquals(W + "youtube-wrapper?video=dQw4w9WgXcQ&start=75", build(watch, PlayMode.AUTO, 75_000));
        assertEquals(W + "youtube-wrapper?video=dQw4w9WgXcQ", build(watch, PlayMode.AUTO, 0));
        // Spaces around the link are trimmed, and the id keeps _ and -. 1500 ms becomes start=1,
        // so the offset is truncated to whole seconds.
        assertEquals(W + "youtube-wrapper?video=abc_-12&start=1", build(" https://youtu.be/abc_-12?t=5 ", PlayMode.AUTO, 1500));

        String vod = "https://player.twitch.tv/?video=v123456789&parent=twitch.tv&autoplay=true";
        assertEquals(vod, build("https://www.twitch.tv/videos/123456789", PlayMode.AUTO, 0));
        // 3725000 ms = 3725 s = 1 h, 2 min, 5 s, written as 1h2m5s.
        assertEquals(vod + "&time=1h2m5s", build("https://www.twitch.tv/videos/123456789", PlayMode.AUTO, 3_725_000));
        // 3605 s gives 1h0m5s: the zero minutes are kept when there are hours. 125 s gives 2m5s,
        // with no hours part.
        assertEquals(vod + "&time=1h0m5s", build("https://twitch.tv/videos/123456789", PlayMode.AUTO, 3_605_000));
        assertEquals(vod + "&time=2m5s", build("https://twitch.tv/videos/123456789", PlayMode.AUTO, 125_000));
        // The channel name is lowercased. A live channel gets no time, even with a 60 s offset.
        assertEquals("https://player.twitch.tv/?channel=somestreamer&parent=twitch.tv&autoplay=true",
            build("https://www.twitch.tv/SomeStreamer", PlayMode.LIVE, 60_000));

        // An .m3u8 source is marked hls=true and keeps the LIVE mode and the full offset in
        // milliseconds.
        assertEquals(W + "video-wrapper?source=https%3A%2F%2Fcdn.example%2Flive%2Findex.m3u8&mode=LIVE&hls=true&startMillis=90500",
            build("https://cdn.example/live/index.m3u8", PlayMode.LIVE, 90_500));
        // The .PNG extension is matched without regard to case, even with a query after it. Images
        // carry no offset.
        assertEquals(W + "image-wrapper?source=https%3A%2F%2Fimg.example%2Fpic.PNG%3Fx%3D1", build("https://img.example/pic.PNG?x=1", null, 30_000));
        String mp4 = W + "video-wrapper?source=http%3A%2F%2Fmedia.example%2Fmovie.mp4&mode=AUTO&hls=false";
        assertEquals(mp4, build("http://media.example/movie.mp4", PlayMode.AUTO, 0));
        // A null mode falls back to AUTO. A negative offset gives the same URL as zero, with no
        // startMillis.
        assertEquals(mp4, build("http://media.example/movie.mp4", null, -5_000));
    }

    @Test
    void onlyWrapperUrisAreRenderedLocally() {
        // The rendered page takes its mode, HLS flag and start milliseconds from the URL's query.
        String video = WrapperUrls.renderWrapper(URI.create(build("https://cdn.example/a.m3u8", PlayMode.LIVE, 90_500)));
        assertTrue(video.contains("const syncMode = 'LIVE';") && video.contains("const hlsPlayback = true;")
            && video.contains("Math.max(0, 90500 / 1000)"));
        // An uppercase scheme and host still count as the wrapper origin.
        String youtube = WrapperUrls.renderWrapper(URI.create("HTTPS://SYBEMEX.INVALID/youtube-wrapper?video=dQw4w9WgXcQ&start=75"));
        assertTrue(youtube.contains("const sybeMexVideoId = 'dQw4w9WgXcQ';") && youtube.contains("const sybeMexStart = 75;"));

        // The refused cases: http instead of https, an extra path segment, another host, a host
        // that only starts with the wrapper host, and a non-http URI.
        for (String other : new String[] {"http://sybemex.invalid/image-wrapper?source=x", W + "image-wrapper/x",
                "https://evil.example/video-wrapper", "https://sybemex.invalid.evil.example/youtube-wrapper", "about:blank"}) {
            assertFalse(WrapperUrls.isWrapper(URI.create(other)), other);
            assertNull(WrapperUrls.renderWrapper(URI.create(other)), other);
        }
        // null is not a wrapper and does not throw.
        assertFalse(WrapperUrls.isWrapper(null));
    }
}
