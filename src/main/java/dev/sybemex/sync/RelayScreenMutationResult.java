package dev.sybemex.sync;

import java.util.Optional;

/**
 * The relay's answer to a change: refusals come back with success false and the relay's message.
 */
public record RelayScreenMutationResult(boolean success, String message, Optional<RelayScreenDescriptor> screen) {
    public RelayScreenMutationResult {
        message = message == null ? "" : message;
        screen = screen == null ? Optional.empty() : screen;
    }
}
