/*
 * Serves one fixed text body to CEF as an uncached 200 response, copying it out in chunks as CEF
 * asks for bytes and tracking progress in a single read offset.
 */
package dev.sybemex.browser;

import java.nio.charset.StandardCharsets;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandler;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

/** Serves an in-memory string body to CEF as a resource response. */
final class BytesResourceHandler implements CefResourceHandler {
    private final byte[] bodyBytes;
    private final String mimeType;
    private int readOffset;

    BytesResourceHandler(String body, String mimeType) {
        // Encoded once, so the reported length is in UTF-8 bytes, not characters.
        this.bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        this.mimeType = mimeType;
    }

    @Override
    public boolean processRequest(CefRequest request, CefCallback callback) {
        // Rewinds so a repeated request is served the whole body again.
        this.readOffset = 0;
        callback.Continue();
        return true;
    }

    @Override
    public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
        response.setStatus(200);
        response.setStatusText("OK");
        response.setMimeType(mimeType);
        response.setHeaderByName("Cache-Control", "no-store, no-cache, must-revalidate", true);
        response.setHeaderByName("Pragma", "no-cache", true);
        response.setHeaderByName("Referrer-Policy", "strict-origin-when-cross-origin", true);
        responseLength.set(bodyBytes.length);
    }

    @Override
    public boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback callback) {
        // Past the end, returning false with zero bytes ends the response.
        if (readOffset >= bodyBytes.length) {
            bytesRead.set(0);
            return false;
        }
        // Copies at most bytesToRead per call; a 10-byte body read with bytesToRead 4 yields 4, 4
        // and 2 bytes, then false.
        int toCopy = Math.min(bytesToRead, bodyBytes.length - readOffset);
        System.arraycopy(bodyBytes, readOffset, dataOut, 0, toCopy);
        readOffset += toCopy;
        bytesRead.set(toCopy);
        return true;
    }

    @Override
    public void cancel() {
        // Jumping to the end makes any later read report completion.
        this.readOffset = bodyBytes.length;
    }
}
