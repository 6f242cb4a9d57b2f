package dev.sybemex.browser;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads wrapper URI parameters and makes text safe for the generated pages.
 */
final class QueryParams {
    private QueryParams() {
    }

    /**
     * The first decoded value of the parameter, or "" when it is missing or cannot be decoded.
     */
    static String queryParam(URI uri, String name) {
        String query = uri == null ? null : uri.getRawQuery();
        if (query == null) {
            return "";
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            try {
                if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                    return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                }
            } catch (IllegalArgumentException exception) {
                // A malformed escape makes this pair unreadable; the next one may still match.
            }
        }
        return "";
    }

    /**
     * Escapes text for a single-quoted JavaScript string inside an HTML script element: quotes,
     * backslashes and line breaks cannot end the literal, and "<" cannot start "</script>".
     */
    static String escapeForScript(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> escaped.append("\\\\");
                case '\'' -> escaped.append("\\'");
                case '"' -> escaped.append("\\\"");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '<' -> escaped.append("\\x3C");
                case '>' -> escaped.append("\\x3E");
                case '\u2028' -> escaped.append("\\u2028");
                case '\u2029' -> escaped.append("\\u2029");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Blank or non-numeric text gives 0.
     */
    static long parseLong(String value) {
        if (value == null || value.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }
}
