/*
 * Integer block coordinates of one screen corner, compared by value.
 */
package dev.sybemex.screen;

public record ScreenBlockPos(int x, int y, int z) {
}
