/*
 * Tests the query-string reader, the long parser and the escaping that keeps values inside
 * single-quoted script strings. It then renders each wrapper page with a hostile value in every
 * parameter and checks that the value cannot close the string or the script block.
 */
package dev.sybemex.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybemex.media.EmbedUrls;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class QueryParamsTest {
    /**
     * The hostile value holds a quote, a backslash, a double quote, a closing script tag, a
     * newline, a carriage return and the two Unicode line separators, U+2028 and U+2029.
     */
    private static final String EVIL = "x'y\\z\"</script><script>alert(1)//\n\r\u2028\u2029";
    private static final String ESCAPED = "x\\'y\\\\z\\\"\\x3C/script\\x3E\\x3Cscript\\x3Ealert(1)//\\n\\r\\u2028\\u2029";

    @Test
    void queryParamDecodesTheFirstMatch() {
        // The query holds a percent-encoded source, a bare flag with no =, + and %20 for spaces,
        // and x given twice, first empty.
        URI uri = URI.create("https://sybemex.invalid/p?a=1&source=https%3A%2F%2Fh%2Fp%3Fq%3D1%26r%3D2&flag&t=a+b%20c&x=&x=ok");
        // Values are percent-decoded and + becomes a space. The first x, which is empty, wins over
        // ok. A bare flag and a missing name both give "".
        assertEquals(List.of("https://h/p?q=1&r=2", "a b c", "", "", ""),
            Stream.of("source", "t", "x", "flag", "missing").map(name -> QueryParams.queryParam(uri, name)).toList());
        // A URI with no query, or a null URI, gives "" rather than null.
        assertEquals("", QueryParams.queryParam(URI.create("https://sybemex.invalid/p"), "a"));
        assertEquals("", QueryParams.queryParam(null, "a"));
        // Surrounding spaces are trimmed, so " 42 " gives 42. A decimal, an empty string or null
        // gives 0.
        assertEquals(List.of(42L, -5L, 0L, 0L, 0L), Stream.of(" 42 ", "-5", "4.5", "", null).map(QueryParams::parseLong).toList());
    }

    @Test
    void escapedSourcesCannotLeaveTheScriptString() {
        assertEquals(ESCAPED, QueryParams.escapeForScript(EVIL));
        assertEquals("", QueryParams.escapeForScript(null));
        Map<String, String> pages = Map.of(
            "image-wrapper", "image.src = '%s';",
            "video-wrapper", "const sourceUrl = '%s';",
            "youtube-wrapper", "const sybeMexVideoId = '%s';");
        for (var page : pages.entrySet()) {
            String base = "https://sybemex.invalid/" + page.getKey();
            // Every candidate parameter is set on every wrapper, so each page gets its own
            // parameter whichever one it reads.
            String harmless = WrapperUrls.renderWrapper(EmbedUrls.withQuery(base, Map.of("source", "a", "video", "a", "mode", "a")));
            String html = WrapperUrls.renderWrapper(EmbedUrls.withQuery(base, Map.of("source", EVIL, "video", EVIL, "mode", EVIL)));
            assertTrue(html.contains(page.getValue().formatted(ESCAPED)), page.getKey());
            // Only the page's own closing tags remain, so the value adds no </script.
            assertEquals(count(harmless, "</script"), count(html, "</script"), page.getKey());
            // After escaped quotes are taken out, the quote count matches the harmless page, so no
            // unescaped quote was added.
            assertEquals(count(harmless, "'"), count(html, "'") - count(html, "\\'"), page.getKey());
            assertFalse(html.contains("\u2028") || html.contains("\u2029"), page.getKey());
        }
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty parts, so part count minus one equals the number of
        // matches, even at the end of the text.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
