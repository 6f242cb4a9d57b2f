package dev.sybemex.media;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class EmbedUrls {
    private EmbedUrls() {
    }

    /**
     * Appends the URL-encoded parameters in map order, after "?" or, when the base already has a
     * query, after "&". No parameters leave the base unchanged.
     */
    public static URI withQuery(String base, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return URI.create(base);
        }
        StringBuilder url = new StringBuilder(base);
        char separator = base.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(separator)
                .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return URI.create(url.toString());
    }
}
