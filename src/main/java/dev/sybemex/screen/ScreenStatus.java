/*
 * Lifecycle states a ScreenHandle reports; new handles begin at OFF.
 */
package dev.sybemex.screen;

public enum ScreenStatus {
    OFF,
    PREPARING,
    LIVE,
    ERROR,
    UNAVAILABLE
}
