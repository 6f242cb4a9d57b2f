/*
 * Chooses the URL a browser loads for each media source. Static images, HLS or direct streams and
 * YouTube sources become URIs on a fixed internal host with a per-kind path and query parameters;
 * every other type keeps its own URI, and only a Twitch VOD gets a start-time parameter. isWrapper
 * and renderWrapper recognise those internal URIs by scheme, host and path, and renderWrapper
 * returns the matching page's HTML.
 */
package dev.sybemex.browser;

import dev.sybemex.media.EmbedUrls;
import dev.sybemex.media.MediaSource;
import dev.sybemex.media.SourceType;

import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Maps playable media onto embed URLs or internal wrapper page URIs. */
final class WrapperUrls {
    /**
     * The .invalid top-level domain is reserved and never resolves, so these URIs cannot reach a
     * real server.
     */
    private static final String ORIGIN_HOST = "sybemex.invalid";
    private static final String IMAGE_PATH = "/image-wrapper";
    private static final String VIDEO_PATH = "/video-wrapper";
    private static final String YOUTUBE_PATH = "/youtube-wrapper";

    private WrapperUrls() {
    }

    static URI buildUri(MediaSource source, Duration startOffset) {
        if (source.type() == SourceType.STATIC_IMAGE) return imageWrapperUri(source);
        if (source.type() == SourceType.HLS_EMBED || source.type() == SourceType.DIRECT_STREAM) {
            // Stream and HLS wrappers take the start offset in milliseconds, while YouTube and
            // Twitch take whole seconds; negative offsets become zero in every case.
            return videoWrapperUri(source, Math.max(0L, startOffset.toMillis()));
        }
        if (source.type() == SourceType.YOUTUBE_EMBED) {
            return youtubeWrapperUri(source.videoId(), Math.max(0L, startOffset.toSeconds()));
        }
        Map<String, String> params = new LinkedHashMap<>();
        long seconds = Math.max(0L, startOffset.toSeconds());
        // Zero seconds adds no parameter, so other embeds get their URI with an empty parameter
        // map.
        if (seconds > 0 && source.type() == SourceType.TWITCH_VOD_EMBED) {
            params.put("time", formatSeconds(seconds));
        }
        return EmbedUrls.withQuery(source.uri().toString(), params);
    }

    static boolean isWrapper(URI uri) {
        return isImageWrapper(uri) || isYoutubeWrapper(uri) || isVideoWrapper(uri);
    }

    static String renderWrapper(URI uri) {
        if (isImageWrapper(uri)) return ImagePageHtml.buildPage(uri);
        if (isYoutubeWrapper(uri)) return YouTubePlayerPage.renderYouTubePage(uri);
        if (isVideoWrapper(uri)) return HlsPlayerPage.renderHlsPage(uri);
        // Any URI that is not a wrapper gives null.
        return null;
    }

    private static URI imageWrapperUri(MediaSource source) {
        return EmbedUrls.withQuery("https://" + ORIGIN_HOST + IMAGE_PATH,
                Map.of("source", source.uri().toString()));
    }

    private static URI videoWrapperUri(MediaSource source, long startMillis) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("source", source.uri().toString());
        params.put("mode", source.mode().name());
        // Tells the video page whether the source is HLS, as a "true" or "false" string.
        params.put("hls", Boolean.toString(source.type() == SourceType.HLS_EMBED));
        // A zero start offset is left out of the query.
        if (startMillis > 0) params.put("startMillis", Long.toString(startMillis));
        return EmbedUrls.withQuery("https://" + ORIGIN_HOST + VIDEO_PATH, params);
    }

    private static URI youtubeWrapperUri(String videoId, long startSeconds) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("video", videoId);
        if (startSeconds > 0) params.put("start", Long.toString(startSeconds));
        return EmbedUrls.withQuery("https://" + ORIGIN_HOST + YOUTUBE_PATH, params);
    }

    private static String formatSeconds(long totalSeconds) {
        // Splits seconds into hours, minutes and seconds: 3725 gives 1h2m5s and 65 gives 1m5s,
        // with leading zero units omitted.
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) return hours + "h" + minutes + "m" + seconds + "s";
        if (minutes > 0) return minutes + "m" + seconds + "s";
        return seconds + "s";
    }

    private static boolean isYoutubeWrapper(URI uri) {
        return isWrapperHost(uri) && YOUTUBE_PATH.equals(uri.getPath());
    }

    private static boolean isImageWrapper(URI uri) {
        return isWrapperHost(uri) && IMAGE_PATH.equals(uri.getPath());
    }

    private static boolean isVideoWrapper(URI uri) {
        return isWrapperHost(uri) && VIDEO_PATH.equals(uri.getPath());
    }

    private static boolean isWrapperHost(URI uri) {
        // Matches only https URIs on the internal host, with scheme and host compared
        // case-insensitively; the path is compared exactly by the callers.
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && ORIGIN_HOST.equalsIgnoreCase(uri.getHost());
    }
}
