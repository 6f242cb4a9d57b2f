package dev.sybemex.browser;

record PlaybackMeta(long positionMillis, long durationMillis, boolean ended, boolean visualReady) {
	static PlaybackMeta empty() {
		return new PlaybackMeta(0L, 0L, false, false);
	}

	/**
	 * Expects "sybemex-meta|pos|dur|ended[|visualReady]". For example,
	 * "sybemex-meta|1500|60000|1|0" gives 1500 ms, 60000 ms, ended, not visually ready. Any other
	 * title gives empty().
	 */
	static PlaybackMeta parse(final String title) {
		if (title == null || !title.startsWith("sybemex-meta|")) {
			return empty();
		}

		// Limit -1 keeps trailing empty fields, so "sybemex-meta|1|2|1|" still has 5 parts.
		final String[] parts = title.split("\\|", -1);
		if (parts.length < 4) {
			return empty();
		}

		return new PlaybackMeta(
			parseMillis(parts[1]),
			parseMillis(parts[2]),
			"1".equals(parts[3]),
			parts.length >= 5 && "1".equals(parts[4])
		);
	}

	/**
	 * Blank or non-numeric text gives 0.
	 */
	private static long parseMillis(final String value) {
		if (value == null || value.isBlank()) {
			return 0L;
		}

		try {
			return Long.parseLong(value);
		} catch (NumberFormatException exception) {
			return 0L;
		}
	}
}
