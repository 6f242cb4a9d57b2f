/*
 * Holds the mod id and its shared SLF4J logger, and builds class_2960 values namespaced under that
 * id.
 */
package dev.sybemex;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModConstants {
	public static final String MOD_ID = "sybemex";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private ModConstants() {
	}

	public static class_2960 identifier(final String path) {
		return class_2960.method_60655(MOD_ID, path);
	}
}
