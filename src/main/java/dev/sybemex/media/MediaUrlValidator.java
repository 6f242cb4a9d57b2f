package dev.sybemex.media;

import java.net.URI;
import java.util.Locale;

public final class MediaUrlValidator {
    private MediaUrlValidator() {
    }

    /**
     * Allows http and https with a host, data: and blob: URLs and about:blank; every other scheme,
     * such as file: or javascript:, is refused.
     */
    public static boolean isAllowedMediaUrl(URI uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        return switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
            case "http", "https" -> uri.getHost() != null;
            case "data", "blob" -> true;
            case "about" -> "blank".equalsIgnoreCase(uri.getSchemeSpecificPart());
            default -> false;
        };
    }
}
