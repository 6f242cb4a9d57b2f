// Stands in for the native-backed CEF response object: an in-memory org.cef.network.CefResponse that the
// MCEF stand-in hands to a resource handler's getResponseHeaders.
package org.cef.network;

import java.util.LinkedHashMap;
import java.util.Map;
import org.cef.handler.CefLoadHandler.ErrorCode;

public final class StubCefResponse extends CefResponse {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private ErrorCode error = ErrorCode.ERR_NONE;
    private int status;
    private String statusText = "", mimeType = "";

    public StubCefResponse() { }

    private String key(String name) {
        for (String k : headers.keySet()) if (k.equalsIgnoreCase(name)) return k;
        return null;
    }

    /**
     * Frees nothing; JCEF's response releases its native object here.
     */
    @Override public void dispose() { }
    /**
     * Always writable here; a read-only CEF response reports true and ignores its setters.
     */
    @Override public boolean isReadOnly() { return false; }
    @Override public synchronized ErrorCode getError() { return error; }
    @Override public synchronized void setError(ErrorCode error) { this.error = error; }
    @Override public synchronized int getStatus() { return status; }
    @Override public synchronized void setStatus(int status) { this.status = status; }
    @Override public synchronized String getStatusText() { return statusText; }
    @Override public synchronized void setStatusText(String text) { statusText = text == null ? "" : text; }
    @Override public synchronized String getMimeType() { return mimeType; }
    @Override public synchronized void setMimeType(String mime) { mimeType = mime == null ? "" : mime; }
    @Override public synchronized String getHeaderByName(String name) {
        String k = key(name);
        return k == null ? "" : headers.get(k);
    }
    @Override public synchronized void setHeaderByName(String name, String value, boolean overwrite) {
        if (name == null) return;
        String k = key(name);
        if (k != null && !overwrite) return;
        if (k != null) headers.remove(k);
        headers.put(name, value == null ? "" : value);
    }
    @Override public synchronized void getHeaderMap(Map<String, String> out) { out.putAll(headers); }
    @Override public synchronized void setHeaderMap(Map<String, String> map) {
        headers.clear();
        if (map != null) headers.putAll(map);
    }
}
