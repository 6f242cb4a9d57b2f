/*
 * Builds the HTML page for the image wrapper: the image URL is taken from the wrapper URI's
 * "source" query parameter, escaped for a single-quoted script string, and loaded into a
 * full-window img scaled with object-fit contain on black.
 */
package dev.sybemex.browser;

import java.net.URI;

final class ImagePageHtml {
    private ImagePageHtml() {
    }

    static String buildPage(URI wrapperUri) {
        // Escaped because the value is placed inside the single-quoted JavaScript string in the
        // page below.
        String source = QueryParams.escapeForScript(QueryParams.queryParam(wrapperUri, "source"));
        // Once the image has loaded, the page title reports "sybemex-meta|0|0|0|1",
        // which the display handler parses as playback metadata.
        return """
                <!DOCTYPE html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width, initial-scale=1">
                  <meta name="referrer" content="strict-origin-when-cross-origin">
                  <style>
                    html, body {
                      margin: 0;
                      width: 100%%;
                      height: 100%%;
                      background: #000;
                      overflow: hidden;
                    }
                    img {
                      display: block;
                      width: 100%%;
                      height: 100%%;
                      object-fit: contain;
                      background: #000;
                    }
                  </style>
                </head>
                <body>
                  <img id="sybemex-image" alt="">
                  <script>
                    const image = document.getElementById('sybemex-image');
                    image.addEventListener('load', function() {
                      document.title = 'sybemex-meta|0|0|0|1';
                    }, { once: true });
                    image.src = '%s';
                  </script>
                </body>
                </html>
                """.formatted(source);
    }
}
