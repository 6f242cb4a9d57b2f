/*
 * Checks that an in-memory response handler reports its headers and streams a UTF-8 body in
 * caller-sized chunks. It also checks that processRequest restarts the stream and signals the
 * callback once per call, and that cancel ends a stream partway through. Callback calls are
 * written to a shared list so their count and order can be asserted.
 */
package dev.sybemex.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.cef.callback.CefCallback;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.StubCefResponse;

import org.junit.jupiter.api.Test;

class BytesResourceHandlerTest {
    /**
     * Records each callback call in order, so the test can tell Continue from cancel and count
     * them.
     */
    private final List<String> calls = new ArrayList<>();
    private final CefCallback callback = new CefCallback() {
        @Override
        public void Continue() {
            calls.add("continue");
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    };

    @Test
    void servesTheUtf8BodyInChunksThenEnds() {
        // "é" is two bytes in UTF-8: 4998 × 2 + 4 = 10000 bytes, so the reported length also shows
        // the handler counts bytes, not characters.
        String body = "é".repeat(4998) + "end!";
        BytesResourceHandler handler = new BytesResourceHandler(body, "text/html");
        StubCefResponse response = new StubCefResponse();
        IntRef length = new IntRef();
        handler.getResponseHeaders(response, length, new StringRef());
        assertEquals(List.of(10000, "text/html", 200), List.of(length.get(), response.getMimeType(), response.getStatus()));

        byte[] buffer = new byte[4096];
        // Starts at -1 so every value added later comes from the handler.
        IntRef read = new IntRef(-1);
        // Runs twice to show that processRequest resets the read position, so the whole body
        // streams again.
        for (int round = 0; round < 2; round++) {
            handler.processRequest(null, callback);
            List<Integer> chunks = new ArrayList<>();
            // readResponse returns true while bytes remain. 10000 bytes through a 4096-byte buffer
            // gives 4096, 4096, then 1808.
            while (handler.readResponse(buffer, buffer.length, read, callback)) {
                chunks.add(read.get());
            }
            // Adds the count from the final false call, which must be 0.
            chunks.add(read.get());
            assertEquals(List.of(4096, 4096, 1808, 0), chunks);
            // The last chunk is 1808 bytes, so "end!" sits at 1808 − 4 = 1804 in the buffer.
            assertEquals("end!", new String(buffer, 1804, 4, StandardCharsets.US_ASCII));
        }
        // One Continue per processRequest call, and no cancel.
        assertEquals(List.of("continue", "continue"), calls);

        // Reads one chunk, then cancels. The next read must report no more data and a count of 0.
        handler.processRequest(null, callback);
        handler.readResponse(buffer, buffer.length, read, callback);
        handler.cancel();
        assertFalse(handler.readResponse(buffer, buffer.length, read, callback));
        assertEquals(0, read.get());
    }
}
