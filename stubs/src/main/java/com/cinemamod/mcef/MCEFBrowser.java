// Stands in for MCEF's off-screen browser (com.cinemamod.mcef.MCEFBrowser). Like a real one it loads its
// URL off the caller's thread: it asks the client's request handlers (onBeforeBrowse, then the resource
// request handler's onBeforeResourceLoad and getResourceHandler), reads the page a resource handler serves,
// then reports onLoadEnd (or onLoadError when refused) to the load handlers. It cannot reach the network
// and runs no JavaScript: scripts are recorded, and the host fires page titles with fireTitle.
package com.cinemamod.mcef;

import com.cinemamod.mcef.listeners.MCEFCursorChangeListener;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.class_2960;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefCallback;
import org.cef.handler.CefDisplayHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandler.ErrorCode;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.misc.BoolRef;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest.ResourceType;
import org.cef.network.CefRequest.TransitionType;
import org.cef.network.StubCefRequest;
import org.cef.network.StubCefResponse;

public final class MCEFBrowser {
    private static final AtomicInteger IDS = new AtomicInteger();
    /** A browser process needs a moment before it navigates; the caller finishes its set-up meanwhile. */
    private static final long STARTUP_MILLIS = 100;
    private static final long CALLBACK_TIMEOUT_SECONDS = 10;

    private final MCEFClient client;
    private final int id = IDS.incrementAndGet();
    private final boolean transparent;
    private final MCEFRenderer renderer = new MCEFRenderer(this);
    private final CefFrame mainFrame;
    private final CefBrowser cefBrowser;
    private volatile String url;
    private volatile int width, height, status;
    private volatile boolean loaded, closed, focused, browserControls = true;
    private volatile MCEFCursorChangeListener cursorListener;
    private volatile String lastScript = "", pageSource = "", mimeType = "";
    private volatile class_2960 textureId;

    MCEFBrowser(MCEFClient client, String url, boolean transparent, int width, int height) {
        this.client = client;
        this.url = url;
        this.transparent = transparent;
        this.width = width;
        this.height = height;
        this.mainFrame = (CefFrame) Proxy.newProxyInstance(CefFrame.class.getClassLoader(), new Class<?>[] {CefFrame.class},
            (p, m, a) -> switch (m.getName()) {
                case "isMain" -> true;
                case "getURL" -> this.url;
                case "getName" -> "";
                default -> objectMethod(p, m, a, "CefFrame[main of browser " + id + "]");
            });
        this.cefBrowser = (CefBrowser) Proxy.newProxyInstance(CefBrowser.class.getClassLoader(), new Class<?>[] {CefBrowser.class},
            (p, m, a) -> switch (m.getName()) {
                case "getIdentifier" -> id;
                case "getURL" -> this.url;
                case "getMainFrame" -> mainFrame;
                default -> objectMethod(p, m, a, "CefBrowser[" + id + "]");
            });
    }

    /** equals/hashCode/toString for a proxy, the type's default value for everything else. */
    private static Object objectMethod(Object proxy, Method m, Object[] args, String name) {
        switch (m.getName()) {
            case "equals": if (m.getParameterCount() == 1) return proxy == args[0]; break;
            case "hashCode": if (m.getParameterCount() == 0) return System.identityHashCode(proxy); break;
            case "toString": if (m.getParameterCount() == 0) return name; break;
            default: break;
        }
        // Every other CefBrowser or CefFrame method lands here, so calls such as loadURL or reload
        // do nothing and give null, zero or false, whereas CEF would act on the page.
        Class<?> type = m.getReturnType();
        return type == void.class || !type.isPrimitive() ? null : Array.get(Array.newInstance(type, 1), 0);
    }

    /**
     * useBrowserControls, setFocus and the cursor listener are only stored: nothing reads them
     * back, and the listener is never called, whereas MCEF calls it when the page changes the
     * cursor.
     */
    public void useBrowserControls(boolean use) { browserControls = use; }

    public void setCursorChangeListener(MCEFCursorChangeListener listener) { cursorListener = listener; }

    public void setFocus(boolean focus) { focused = focus; }

    public void resize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        this.width = width;
        this.height = height;
    }

    public MCEFRenderer getRenderer() { return renderer; }

    public boolean isTextureReady() { return loaded && !closed; }

    public int getIdentifier() { return id; }

    public String getURL() { return url; }

    /** Not run (there is no JavaScript engine); kept as the last script for the host. */
    public void executeJavaScript(String code, String scriptUrl, int line) {
        if (!closed) lastScript = code == null ? "" : code;
    }

    public void close() {
        closed = true;
        MCEF.closed(this);
    }

    public class_2960 getTextureIdentifier() {
        class_2960 texture = textureId;
        if (texture == null) textureId = texture = class_2960.method_60655("mcef", "browser/" + id);
        return texture;
    }

    // ---- host hooks ----

    /** The page sets its title: every display handler hears onTitleChange. */
    public void fireTitle(String title) {
        if (closed) return;
        for (CefDisplayHandler handler : client.displayHandlers) handler.onTitleChange(cefBrowser, title);
    }

    public String lastScript() { return lastScript; }

    public String pageSource() { return pageSource; }

    int width() { return width; }

    int height() { return height; }

    // ---- loading ----

    void startLoading() {
        Thread thread = new Thread(this::load, "MCEF browser " + id);
        thread.setDaemon(true);
        thread.start();
    }

    private static final class LoadFailure extends Exception {
        final ErrorCode code;

        LoadFailure(ErrorCode code, String text) {
            super(text, null, false, false);
            this.code = code;
        }
    }

    private void load() {
        try {
            Thread.sleep(STARTUP_MILLIS);
        } catch (InterruptedException e) {
            return;
        }
        String target = url;
        LoadFailure failure = null;
        try {
            navigate(target);
        } catch (LoadFailure f) {
            failure = f;
        } catch (RuntimeException e) {
            failure = new LoadFailure(ErrorCode.ERR_FAILED, "Load failed: " + e);
        }
        if (closed) return;
        if (failure == null) loaded = true;
        // Load handlers hear only onLoadEnd or onLoadError; onLoadStart and onLoadingStateChange,
        // which CEF fires around a real load, are never sent.
        for (CefLoadHandler handler : client.loadHandlers) {
            try {
                if (failure == null) handler.onLoadEnd(cefBrowser, mainFrame, status);
                else handler.onLoadError(cefBrowser, mainFrame, failure.code, failure.getMessage(), target);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void navigate(String target) throws LoadFailure {
        StubCefRequest request = new StubCefRequest(target, ResourceType.RT_MAIN_FRAME, TransitionType.TT_EXPLICIT);
        request.setReadOnly(true);
        for (CefRequestHandler handler : client.requestHandlers) {
            if (handler.onBeforeBrowse(cefBrowser, mainFrame, request, false, false)) {
                throw new LoadFailure(ErrorCode.ERR_BLOCKED_BY_CLIENT, "Navigation to " + target + " was cancelled by the request handler.");
            }
        }
        CefResourceRequestHandler resourceRequests = null;
        for (CefRequestHandler handler : client.requestHandlers) {
            resourceRequests = handler.getResourceRequestHandler(cefBrowser, mainFrame, request, true, false, "", new BoolRef());
            if (resourceRequests != null) break;
        }
        CefResourceHandler resource = null;
        if (resourceRequests != null) {
            request.setReadOnly(false);
            if (resourceRequests.onBeforeResourceLoad(cefBrowser, mainFrame, request)) {
                throw new LoadFailure(ErrorCode.ERR_BLOCKED_BY_CLIENT, "Request for " + target + " was cancelled by the request handler.");
            }
            request.setReadOnly(true);
            resource = resourceRequests.getResourceHandler(cefBrowser, mainFrame, request);
        }
        if (resource == null) {
            // No network here: the page counts as loaded, empty.
            status = 200;
            mimeType = "text/html";
            pageSource = "";
            return;
        }
        read(resource, request);
    }

    /** The resource handler's callback: Continue or cancel releases the waiting loader. */
    private static final class Signal implements CefCallback {
        private final Semaphore permits = new Semaphore(0);
        private volatile boolean cancelled;

        @Override public void Continue() { permits.release(); }

        @Override public void cancel() {
            cancelled = true;
            permits.release();
        }

        void await(String step) throws LoadFailure {
            try {
                if (!permits.tryAcquire(CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw new LoadFailure(ErrorCode.ERR_TIMED_OUT, "The resource handler did not continue after " + step + ".");
                }
            } catch (InterruptedException e) {
                throw new LoadFailure(ErrorCode.ERR_ABORTED, "Load interrupted.");
            }
            if (cancelled) throw new LoadFailure(ErrorCode.ERR_ABORTED, "The resource handler cancelled the request.");
        }
    }

    private void read(CefResourceHandler resource, StubCefRequest request) throws LoadFailure {
        Signal callback = new Signal();
        if (!resource.processRequest(request, callback)) {
            throw new LoadFailure(ErrorCode.ERR_ABORTED, "The resource handler refused the request.");
        }
        callback.await("processRequest");
        StubCefResponse response = new StubCefResponse();
        // The response length and redirect URL the handler fills in are ignored: reading runs
        // until readResponse returns false and no redirect is followed, unlike CEF.
        resource.getResponseHeaders(response, new IntRef(-1), new StringRef());
        if (response.getError() != ErrorCode.ERR_NONE) {
            throw new LoadFailure(response.getError(), "The resource handler answered " + response.getError() + ".");
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            if (closed) {
                resource.cancel();
                throw new LoadFailure(ErrorCode.ERR_ABORTED, "Browser closed.");
            }
            IntRef bytesRead = new IntRef(0);
            boolean more = resource.readResponse(buffer, buffer.length, bytesRead, callback);
            int n = Math.max(0, Math.min(bytesRead.get(), buffer.length));
            page.write(buffer, 0, n);
            if (!more) break;
            if (n == 0) callback.await("readResponse"); // data comes later: wait for Continue
        }
        status = response.getStatus() == 0 ? 200 : response.getStatus();
        mimeType = response.getMimeType();
        pageSource = page.toString(StandardCharsets.UTF_8);
    }
}
