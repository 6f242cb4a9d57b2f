// Stands in for MCEF's entry point (com.cinemamod.mcef.MCEF): initialisation, the shared client and
// browser creation. Host hook: browsers() lists the open browsers.
package com.cinemamod.mcef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MCEF {
    private static final List<MCEFBrowser> OPEN = new CopyOnWriteArrayList<>();
    private static final MCEFClient CLIENT = new MCEFClient();
    private static volatile boolean initialized;

    private MCEF() { }

    public static boolean isInitialized() { return initialized; }

    public static boolean initialize() {
        initialized = true;
        return true;
    }

    public static MCEFClient getClient() {
        if (!initialized) throw new IllegalStateException("MCEF is not initialized.");
        return CLIENT;
    }

    /** Returns at once; the browser loads the URL on its own thread. */
    public static MCEFBrowser createBrowser(String url, boolean transparent, int width, int height) {
        MCEFBrowser browser = new MCEFBrowser(getClient(), url, transparent, width, height);
        OPEN.add(browser);
        browser.startLoading();
        return browser;
    }

    /** Host hook: the browsers that are open now. */
    public static List<MCEFBrowser> browsers() { return List.copyOf(OPEN); }

    static void closed(MCEFBrowser browser) { OPEN.remove(browser); }
}
