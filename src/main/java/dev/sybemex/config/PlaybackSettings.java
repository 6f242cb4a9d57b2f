/*
 * Holds playback options and a sparse per-screen volume map, where an absent entry means full
 * volume 1.0; the setters clamp their input so stored values stay in range.
 */
package dev.sybemex.config;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlaybackSettings {
    public int videoTextureWidth = 1280;
    public int videoTextureHeight = 720;
    public double volume = 0.8;
    public int brightness = 100;
    public Map<String, Double> screenVolumes = new LinkedHashMap<>();

    /**
     * Returns 1.0 for a null or blank id, a missing map or an unknown screen; stored values are
     * clamped again on read.
     */
    public double screenVolume(String screenId) {
        if (screenId == null || screenId.isBlank() || this.screenVolumes == null) {
            return 1.0;
        }
        Double stored = this.screenVolumes.get(screenId);
        return stored == null ? 1.0 : clampVolume(stored);
    }

    public void setScreenVolume(String screenId, double volume) {
        if (screenId == null || screenId.isBlank()) {
            return;
        }
        if (this.screenVolumes == null) {
            this.screenVolumes = new LinkedHashMap<>();
        }
        double clamped = clampVolume(volume);
        // Values within 0.0001 of 1.0 remove the entry, keeping the map sparse in the same way as
        // normalizeScreenVolumes.
        if (Math.abs(clamped - 1.0) < 0.0001) {
            this.screenVolumes.remove(screenId);
        } else {
            this.screenVolumes.put(screenId, clamped);
        }
    }

    /**
     * Brightness is a percentage in 1..100: 0 reads as 1, giving 0.01, and 150 reads as 100,
     * giving 1.0.
     */
    public double brightnessFactor() {
        return clampBrightness(this.brightness) / 100.0;
    }

    public void setBrightness(int brightness) {
        this.brightness = clampBrightness(brightness);
    }

    public static int clampBrightness(int brightness) {
        return Math.max(1, Math.min(100, brightness));
    }

    private static double clampVolume(double volume) {
        if (!Double.isFinite(volume)) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, volume));
    }
}
