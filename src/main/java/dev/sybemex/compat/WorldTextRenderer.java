/*
 * Draws a string through whichever instance method of class_327 has the exact ten-parameter shape
 * checked in matchesDrawTextSignature. The method is found by reflection on first use and cached.
 * drawWorldText forwards its arguments in order. If no method matches or the call throws, nothing
 * is drawn and a single warning is logged.
 */
package dev.sybemex.compat;

import dev.sybemex.ModConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_327;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

public final class WorldTextRenderer {

    /**
     * Stays null until a match is found. A failed lookup is not cached, so the scan over declared
     * methods repeats on every draw.
     */
    private static volatile Method drawTextMethod;
    /**
     * Set by either a failed lookup or a failed call, so only one warning is ever logged.
     */
    private static volatile boolean drawWarned;

    private WorldTextRenderer() {
    }

    public static void drawWorldText(
            String text,
            class_327 renderer,
            float x,
            float y,
            int color,
            boolean shadow,
            Matrix4f matrix,
            class_4597 vertexConsumers,
            class_327.class_6415 layerType,
            int backgroundColor,
            int light
    ) {
        Method method = findDrawTextMethod();
        if (method == null) {
            return;
        }

        try {
            // The argument order must follow the parameter order checked in
            // matchesDrawTextSignature, and the return value is discarded.
            method.invoke(
                    renderer,
                    text,
                    x,
                    y,
                    color,
                    shadow,
                    matrix,
                    vertexConsumers,
                    layerType,
                    backgroundColor,
                    light
            );
        } catch (IllegalAccessException | InvocationTargetException ex) {
            if (!drawWarned) {
                drawWarned = true;
                ModConstants.LOGGER.warn(
                        "Failed to draw world text with the active TextRenderer API; skipping slate text.",
                        ex
                );
            }
        }
    }

    private static Method findDrawTextMethod() {
        Method cached = drawTextMethod;
        if (cached != null) {
            return cached;
        }

        // The first matching method in declared-method order is cached.
        for (Method candidate : class_327.class.getDeclaredMethods()) {
            if (!matchesDrawTextSignature(candidate)) {
                continue;
            }
            candidate.setAccessible(true);
            drawTextMethod = candidate;
            return candidate;
        }

        if (!drawWarned) {
            drawWarned = true;
            ModConstants.LOGGER.warn(
                    "Unsupported TextRenderer world text signature; skipping slate text on screens."
            );
        }
        return null;
    }

    private static boolean matchesDrawTextSignature(Method candidate) {
        if (Modifier.isStatic(candidate.getModifiers())) {
            return false;
        }

        Class<?>[] parameters = candidate.getParameterTypes();
        // Types are compared by identity, so boxed types or subclasses in a signature do not
        // match.
        if (parameters.length != 10) {
            return false;
        }

        return parameters[0] == String.class
                && parameters[1] == float.class
                && parameters[2] == float.class
                && parameters[3] == int.class
                && parameters[4] == boolean.class
                && parameters[5] == Matrix4f.class
                && parameters[6] == class_4597.class
                && parameters[7] == class_327.class_6415.class
                && parameters[8] == int.class
                && parameters[9] == int.class;
    }
}
