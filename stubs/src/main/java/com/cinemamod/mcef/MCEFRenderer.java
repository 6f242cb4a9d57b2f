// Stands in for MCEF's browser renderer: the size of the browser's texture (0 until the page has loaded).
package com.cinemamod.mcef;

public final class MCEFRenderer {
    private final MCEFBrowser browser;

    MCEFRenderer(MCEFBrowser browser) { this.browser = browser; }

    public int getTextureWidth() { return browser.isTextureReady() ? browser.width() : 0; }

    public int getTextureHeight() { return browser.isTextureReady() ? browser.height() : 0; }
}
