// Stands in for MCEF's cursor-change listener: told the browser's cursor type when the page changes it.
package com.cinemamod.mcef.listeners;

@FunctionalInterface
public interface MCEFCursorChangeListener {
    void onCursorChange(int cursorType);
}
