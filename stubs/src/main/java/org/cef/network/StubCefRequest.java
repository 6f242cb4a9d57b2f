// Stands in for the native-backed CEF request object: an in-memory org.cef.network.CefRequest that the
// MCEF stand-in hands to request handlers. While read-only, setters are ignored (as CEF does).
package org.cef.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class StubCefRequest extends CefRequest {
    private static final AtomicLong IDS = new AtomicLong();
    private final long id = IDS.incrementAndGet();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final ResourceType resourceType;
    private final TransitionType transitionType;
    private volatile boolean readOnly;
    private String url, method = "GET", referrer = "", firstParty = "";
    private ReferrerPolicy referrerPolicy = ReferrerPolicy.REFERRER_POLICY_DEFAULT;
    private CefPostData postData;
    private int flags;

    public StubCefRequest(String url, ResourceType resourceType, TransitionType transitionType) {
        this.url = url;
        this.resourceType = resourceType;
        this.transitionType = transitionType;
    }

    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }

    /** Headers as a case-insensitive lookup would see them (first matching name wins). */
    private String key(String name) {
        for (String k : headers.keySet()) if (k.equalsIgnoreCase(name)) return k;
        return null;
    }

    /**
     * Frees nothing; JCEF's request releases its native object here.
     */
    @Override public void dispose() { }
    @Override public long getIdentifier() { return id; }
    @Override public boolean isReadOnly() { return readOnly; }
    @Override public synchronized String getURL() { return url; }
    @Override public synchronized void setURL(String url) { if (!readOnly) this.url = url; }
    @Override public synchronized String getMethod() { return method; }
    @Override public synchronized void setMethod(String method) { if (!readOnly) this.method = method; }
    @Override public synchronized void setReferrer(String url, ReferrerPolicy policy) {
        if (readOnly) return;
        referrer = url == null ? "" : url;
        referrerPolicy = policy == null ? ReferrerPolicy.REFERRER_POLICY_DEFAULT : policy;
    }
    @Override public synchronized String getReferrerURL() { return referrer; }
    @Override public synchronized ReferrerPolicy getReferrerPolicy() { return referrerPolicy; }
    @Override public synchronized CefPostData getPostData() { return postData; }
    @Override public synchronized void setPostData(CefPostData postData) { if (!readOnly) this.postData = postData; }
    @Override public synchronized String getHeaderByName(String name) {
        String k = key(name);
        return k == null ? "" : headers.get(k);
    }
    /**
     * Here a Referer header is stored like any other, whereas CEF refuses to set Referer through
     * this method.
     */
    @Override public synchronized void setHeaderByName(String name, String value, boolean overwrite) {
        if (readOnly || name == null) return;
        String k = key(name);
        if (k != null && !overwrite) return;
        if (k != null) headers.remove(k);
        headers.put(name, value == null ? "" : value);
    }
    /**
     * Copies every stored header; CEF leaves Referer out of the map.
     */
    @Override public synchronized void getHeaderMap(Map<String, String> out) { out.putAll(headers); }
    /**
     * Keeps any Referer entry, which CEF removes from the map and ignores.
     */
    @Override public synchronized void setHeaderMap(Map<String, String> map) {
        if (readOnly) return;
        headers.clear();
        if (map != null) headers.putAll(map);
    }
    @Override public synchronized void set(String url, String method, CefPostData postData, Map<String, String> map) {
        if (readOnly) return;
        this.url = url;
        this.method = method;
        this.postData = postData;
        setHeaderMap(map);
    }
    @Override public synchronized int getFlags() { return flags; }
    @Override public synchronized void setFlags(int flags) { if (!readOnly) this.flags = flags; }
    @Override public synchronized String getFirstPartyForCookies() { return firstParty; }
    @Override public synchronized void setFirstPartyForCookies(String url) { if (!readOnly) firstParty = url == null ? "" : url; }
    @Override public ResourceType getResourceType() { return resourceType; }
    @Override public TransitionType getTransitionType() { return transitionType; }
}
