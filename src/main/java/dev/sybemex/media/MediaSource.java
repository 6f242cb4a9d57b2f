/*
 * Turns the text a player typed into a playable source. parse trims and checks the text, requires
 * an http or https URI with a host, and then tries three routes in order: YouTube hosts, then
 * twitch.tv pages other than the player and embed subdomains, then the ending of the path. An
 * .m3u8 path gives an HLS source, an image extension gives a static image, and anything else gives
 * a direct stream. YouTube and Twitch links are rebuilt into a fixed watch or player URL, so the
 * browser loads that normalised address instead of the raw text.
 */
package dev.sybemex.media;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A playable source: its type, the URI the browser loads (or wraps), the YouTube video id (blank
 * for other types) and the play mode.
 */
public record MediaSource(SourceType type, URI uri, String videoId, PlayMode mode) {
    /**
     * Ids may hold only letters, digits, "_" and "-", so an id joined onto the watch URL cannot
     * add a path segment or another query parameter.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final Pattern TWITCH_VOD = Pattern.compile("\\d{1,20}");
    private static final Pattern TWITCH_CHANNEL = Pattern.compile("[A-Za-z0-9_]{1,25}");
    /**
     * Extensions are matched against the lower-cased path only, so a query such as "?x=.png" does
     * not make a link an image.
     */
    private static final Set<String> IMAGE_EXTENSIONS = Set.of(".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp", ".svg");
    private static final String TWITCH_PLAYER = "https://player.twitch.tv/";

    /**
     * Turns the raw text a player typed into a source. Throws IllegalArgumentException with a
     * message for the player when the text is not a supported http(s) media link.
     */
    public static MediaSource parse(String raw, PlayMode mode) {
        // A null mode falls back to AUTO, so every source carries a mode.
        PlayMode playMode = mode == null ? PlayMode.AUTO : mode;
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Enter a media source.");
        }
        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("Invalid media URL: " + text);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) {
            throw new IllegalArgumentException("Unsupported media source: only http(s) links can be played.");
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Leading and trailing slashes are stripped before splitting on runs of slashes, so
        // "/shorts//abc/" gives ["shorts", "abc"]. An empty path gives one empty segment rather
        // than an empty array, which is why segments[0] can be read without a length check.
        String[] segments = path.replaceAll("^/+|/+$", "").split("/+");

        if (HostMatcher.isYoutube(uri)) {
            return youtube(uri, segments, playMode);
        }
        // Links on player.twitch.tv and embed.twitch.tv already point at the player, so they skip
        // the rebuild and fall through to the path-ending checks below.
        if (HostMatcher.isTwitch(uri) && !HostMatcher.isTwitchPlayer(uri) && !HostMatcher.isTwitchEmbed(uri)) {
            return twitch(segments, playMode);
        }
        String lowerPath = path.toLowerCase(Locale.ROOT);
        if (lowerPath.endsWith(".m3u8")) {
            return new MediaSource(SourceType.HLS_EMBED, uri, "", playMode);
        }
        // The set has no fixed iteration order, but no extension ends with another, so the order
        // cannot change which one matches.
        for (String extension : IMAGE_EXTENSIONS) {
            if (lowerPath.endsWith(extension)) {
                return new MediaSource(SourceType.STATIC_IMAGE, uri, "", playMode);
            }
        }
        return new MediaSource(SourceType.DIRECT_STREAM, uri, "", playMode);
    }

    /**
     * Accepts watch?v=ID, /shorts/ID and /embed/ID on youtube.com, and youtu.be/ID.
     */
    private static MediaSource youtube(URI uri, String[] segments, PlayMode mode) {
        // An id left blank fails the pattern below, so every unrecognised link shape reaches the
        // same error.
        String id = "";
        if ("youtu.be".equalsIgnoreCase(uri.getHost())) {
            // youtu.be/abc123 gives "abc123". The host comparison is exact, so a subdomain of
            // youtu.be goes through the youtube.com branches instead.
            id = segments[0];
        } else if (segments.length == 1 && segments[0].equals("watch")) {
            id = queryValue(uri, "v");
        } else if (segments.length >= 2 && (segments[0].equals("shorts") || segments[0].equals("embed"))) {
            id = segments[1];
        }
        if (!VIDEO_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Unsupported YouTube link: no video id found.");
        }
        // Whatever form was typed, the source URI is this watch URL, so the shorts, embed and
        // youtu.be forms of one video all load the same page.
        return new MediaSource(SourceType.YOUTUBE_EMBED, URI.create("https://www.youtube.com/watch?v=" + id), id, mode);
    }

    /**
     * twitch.tv/videos/ID plays the VOD, twitch.tv/CHANNEL the live channel, both through the
     * Twitch player.
     */
    private static MediaSource twitch(String[] segments, PlayMode mode) {
        Map<String, String> params = new LinkedHashMap<>();
        SourceType type;
        // A VOD id must be digits only and is sent with a "v" prefix: twitch.tv/videos/123 gives
        // video=v123.
        if (segments.length == 2 && segments[0].equals("videos") && TWITCH_VOD.matcher(segments[1]).matches()) {
            type = SourceType.TWITCH_VOD_EMBED;
            params.put("video", "v" + segments[1]);
        } else if (segments.length == 1 && TWITCH_CHANNEL.matcher(segments[0]).matches()) {
            type = SourceType.TWITCH_LIVE_EMBED;
            // Channel names are lower-cased: twitch.tv/Foo gives channel=foo.
            params.put("channel", segments[0].toLowerCase(Locale.ROOT));
        } else {
            throw new IllegalArgumentException("Unsupported Twitch link: use a channel or a videos/ID link.");
        }
        params.put("parent", "twitch.tv");
        params.put("autoplay", "true");
        return new MediaSource(type, EmbedUrls.withQuery(TWITCH_PLAYER, params), "", mode);
    }

    /**
     * Reads the already-decoded query and returns everything after the first "=" of the first pair
     * whose key equals name. A pair with no "=" or with an empty key is skipped, and a missing
     * query gives "".
     */
    private static String queryValue(URI uri, String name) {
        String query = uri.getQuery();
        if (query == null) {
            return "";
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return pair.substring(equals + 1);
            }
        }
        return "";
    }
}
