// Stands in for MCEF's client wrapper (com.cinemamod.mcef.MCEFClient): the handlers every browser reports
// to. getHandle() is a small own type instead of org.cef.CefClient, which needs the native library.
package com.cinemamod.mcef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.cef.handler.CefDisplayHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;

public final class MCEFClient {
    final List<CefRequestHandler> requestHandlers = new CopyOnWriteArrayList<>();
    final List<CefLoadHandler> loadHandlers = new CopyOnWriteArrayList<>();
    final List<CefDisplayHandler> displayHandlers = new CopyOnWriteArrayList<>();
    private final Handle handle = new Handle();

    MCEFClient() { }

    public Handle getHandle() { return handle; }

    public void addLoadHandler(CefLoadHandler handler) { loadHandlers.add(handler); }

    public void addDisplayHandler(CefDisplayHandler handler) { displayHandlers.add(handler); }

    /** The CEF-level client: takes request handlers. */
    public final class Handle {
        private Handle() { }

        public void addRequestHandler(CefRequestHandler handler) { requestHandlers.add(handler); }
    }
}
