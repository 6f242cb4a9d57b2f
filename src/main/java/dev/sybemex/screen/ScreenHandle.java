/*
 * Mutable holder pairing a screen's current definition with its status and message. ScreenRegistry
 * swaps in a new definition on each refresh while the same handle, and so its status, carries
 * over. A new handle starts OFF with a waiting message.
 */
package dev.sybemex.screen;

public final class ScreenHandle {
    private ScreenDefinition definition;
    private ScreenStatus state = ScreenStatus.OFF;
    private String statusMessage = "Waiting for a shared session";

    public ScreenHandle(ScreenDefinition definition) {
        this.definition = definition;
    }

    public ScreenDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ScreenDefinition definition) {
        this.definition = definition;
    }

    public ScreenStatus getState() {
        return state;
    }

    /**
     * Sets status and message together so the message stays in step with the state.
     */
    public void setState(ScreenStatus state, String statusMessage) {
        this.state = state;
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
