/*
 * Reads the texture identifier of an MCEFBrowser through a public no-argument method looked up
 * once, when the class loads, under one of two names. resolveTexture returns an empty Optional
 * when the browser is null, no method was found, the result is not a class_2960, or the call
 * throws. Only the first such failure is logged.
 */
package dev.sybemex.compat;

import com.cinemamod.mcef.MCEFBrowser;

import dev.sybemex.ModConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.class_2960;

public final class McefTextureResolver {

    /**
     * Resolved during static initialisation. A null value means neither name exists, and every
     * later resolve returns empty without trying again.
     */
    private static final Method textureIdentifierMethod = findTextureMethod();
    private static volatile boolean warnedMissingTexture;

    private McefTextureResolver() {
    }

    public static Optional<class_2960> resolveTexture(MCEFBrowser browser) {
        if (browser == null || textureIdentifierMethod == null) {
            return Optional.empty();
        }

        try {
            Object result = textureIdentifierMethod.invoke(browser);
            if (result instanceof class_2960 identifier) {
                return Optional.of(identifier);
            }
        } catch (IllegalAccessException | InvocationTargetException ex) {
            if (!warnedMissingTexture) {
                warnedMissingTexture = true;
                ModConstants.LOGGER.warn("Could not resolve the active MCEF texture identifier.", ex);
            }
        }

        return Optional.empty();
    }

    private static Method findTextureMethod() {
        // Names are tried in order, and the first one found wins.
        for (String name : new String[] {"getTextureIdentifier", "getTextureLocation"}) {
            try {
                return MCEFBrowser.class.getMethod(name);
            } catch (NoSuchMethodException ignored) {
            }
        }
        ModConstants.LOGGER.warn("Unsupported MCEF browser texture API; browser video frames will stay hidden.");
        return null;
    }
}
