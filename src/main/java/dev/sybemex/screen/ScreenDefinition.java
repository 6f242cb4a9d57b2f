/*
 * Immutable description of one screen: identity, region, built surface, and display and audio
 * settings.
 */
package dev.sybemex.screen;

public record ScreenDefinition(
    String id,
    String displayName,
    ScreenRegion region,
    ScreenSurface geometry,
    CropMode cropMode,
    int rotationDegrees,
    double volume,
    boolean spatialAudioEnabled
) {
}
