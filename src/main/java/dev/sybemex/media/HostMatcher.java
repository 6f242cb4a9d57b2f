package dev.sybemex.media;

import java.net.URI;
import java.util.Locale;
import java.util.Map;

public final class HostMatcher {
    /**
     * The embeds check that they are framed by another site, so their requests say so.
     */
    private static final Map<String, String> EMBED_HEADERS = Map.of(
        "Sec-Fetch-Dest", "iframe",
        "Sec-Fetch-Site", "cross-site"
    );

    private HostMatcher() {
    }

    public static boolean isYoutube(URI uri) {
        return matches(uri, "youtube.com") || matches(uri, "youtube-nocookie.com") || matches(uri, "youtu.be");
    }

    public static boolean isTwitch(URI uri) {
        return matches(uri, "twitch.tv");
    }

    public static boolean isTwitchPlayer(URI uri) {
        return matches(uri, "player.twitch.tv");
    }

    public static boolean isTwitchEmbed(URI uri) {
        return matches(uri, "embed.twitch.tv");
    }

    /**
     * Extra headers beside Referer and Origin; other hosts get none.
     */
    public static Map<String, String> headersFor(URI uri) {
        return isYoutube(uri) || isTwitch(uri) ? EMBED_HEADERS : Map.of();
    }

    /**
     * Matches the domain itself and any subdomain of it, never a longer name that merely ends the
     * same way.
     */
    private static boolean matches(URI uri, String domain) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
