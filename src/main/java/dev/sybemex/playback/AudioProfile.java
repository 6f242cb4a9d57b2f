/*
 * Normalized audio settings. The compact constructor clamps volume to 0..1, pan to -1..1 and
 * low-pass to 200..20000 Hz, and replaces non-finite values with 0, 0 and 20000. For example,
 * (1.5, -3, 50) becomes (1, -1, 200).
 */
package dev.sybemex.playback;

public record AudioProfile(double volume, double pan, double lowPassHertz) {
	public AudioProfile {
		volume = Double.isFinite(volume) ? clamp(volume, 0.0D, 1.0D) : 0.0D;
		pan = Double.isFinite(pan) ? clamp(pan, -1.0D, 1.0D) : 0.0D;
		lowPassHertz = Double.isFinite(lowPassHertz) ? clamp(lowPassHertz, 200.0D, 20_000.0D) : 20_000.0D;
	}

	/**
	 * A centred profile with the cutoff at its 20000 Hz maximum.
	 */
	public static AudioProfile of(final double volume) {
		return new AudioProfile(volume, 0.0D, 20_000.0D);
	}

	private static double clamp(final double value, final double min, final double max) {
		return Math.max(min, Math.min(max, value));
	}
}
