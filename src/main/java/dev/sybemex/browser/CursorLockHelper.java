package dev.sybemex.browser;

import net.minecraft.class_310;

final class CursorLockHelper {
	private CursorLockHelper() {
	}

	/**
	 * Runs the update later on the client's executor. Does nothing when method_1551 returns null.
	 */
	static void scheduleUpdate() {
		final class_310 client = class_310.method_1551();
		if (client == null) {
			return;
		}

		client.execute(CursorLockHelper::updateCursorLock);
	}

	// Locks the cursor while no screen is open and releases it while one is.
	static void updateCursorLock() {
		final class_310 client = class_310.method_1551();
		if (client == null || client.field_1729 == null) {
			return;
		}

		// method_1612 and method_1610 are each called only after method_1613 shows a change is
		// needed.
		if (client.field_1755 == null) {
			if (!client.field_1729.method_1613()) {
				client.field_1729.method_1612();
			}
			return;
		}

		if (client.field_1729.method_1613()) {
			client.field_1729.method_1610();
		}
	}
}
