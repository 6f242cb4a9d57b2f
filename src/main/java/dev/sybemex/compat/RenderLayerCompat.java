/*
 * Reads the camera position and builds a class_1921 for a texture through reflection, caching the
 * members it finds in volatile fields. cameraPosition uses the first non-static, no-argument
 * method of class_4184 that returns class_243, and falls back to the origin on any miss.
 * createRenderLayer depends on findRenderLayerMethod, which searches in four stages. It first
 * tries named one-parameter factories, then named factories with an extra boolean, then scans
 * every static method of each shape. It records the holder class, the method and whether a boolean
 * argument must be passed.
 */
package dev.sybemex.compat;

import dev.sybemex.ModConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4184;

public final class RenderLayerCompat {

    /**
     * Passed to candidate factories during the broad scan so that their results can be inspected
     * before one is chosen.
     */
    private static final class_2960 probeId = ModConstants.identifier("compat/probe");
    /**
     * Tried in order, and only the first class that loads is searched, alongside class_1921
     * itself.
     */
    private static final String[] renderLayerClassNames = {
            "net.minecraft.client.render.RenderLayers",
            "net.minecraft.class_12249"
    };
    /**
     * Names tried with the single class_2960 parameter.
     */
    private static final String[] cutoutMethodCandidates = {
            "getEntityCutoutNoCull",
            "entityCutoutNoCull",
            "method_23578",
            "method_75994"
    };
    /**
     * Names tried with the (class_2960, boolean) parameter list. The list partly overlaps the one
     * above.
     */
    private static final String[] cutoutMethodCandidatesAlt = {
            "getEntityCutoutNoCull",
            "entityCutoutNoCull",
            "method_24293",
            "method_75969"
    };
    private static volatile Method cameraPositionMethod;
    private static volatile Class<?> renderLayerFactoryClass;
    private static volatile Method renderLayerFactoryMethod;
    /**
     * Boxed so that null means no factory has been found yet. true means the factory takes a
     * trailing boolean, which is always passed as false.
     */
    private static volatile Boolean usesOutlineFlag;
    /**
     * Both the lookup failure and the invocation failure set this flag, so at most one camera
     * warning is logged overall. layerWarned does the same for layers.
     */
    private static volatile boolean cameraWarned;
    private static volatile boolean layerWarned;

    private RenderLayerCompat() {
    }

    public static class_243 cameraPosition(class_4184 camera) {
        if (camera == null) {
            // A null camera, a missing method, a non-class_243 result and a failed call all yield
            // a fresh origin vector instead of an exception.
            return new class_243(0.0, 0.0, 0.0);
        }

        Method method = findCameraMethod();
        if (method == null) {
            return new class_243(0.0, 0.0, 0.0);
        }

        try {
            Object result = method.invoke(camera);
            return result instanceof class_243 position ? position : new class_243(0.0, 0.0, 0.0);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            if (!cameraWarned) {
                cameraWarned = true;
                ModConstants.LOGGER.warn(
                        "Could not read the active camera position through the current Minecraft API.",
                        ex
                );
            }
        }

        return new class_243(0.0, 0.0, 0.0);
    }

    public static class_1921 createRenderLayer(class_2960 texture) {
        Method factoryMethod = findRenderLayerMethod();
        // Read after the lookup has run, so these fields hold what findRenderLayerMethod just
        // recorded. Copying them to locals keeps the null check and the invoke on the same values.
        Class<?> factoryClass = renderLayerFactoryClass;
        Boolean outline = usesOutlineFlag;
        if (factoryClass == null || factoryMethod == null || outline == null) {
            throw new IllegalStateException("Unsupported RenderLayer entity cutout API.");
        }
        try {
            // For a static method, invoke ignores its first argument. In the two-parameter shape,
            // the trailing false fills the boolean parameter.
            Object result = outline
                    ? factoryMethod.invoke(factoryClass, texture, false)
                    : factoryMethod.invoke(factoryClass, texture);
            if (result instanceof class_1921 layer) {
                return layer;
            }
        } catch (IllegalAccessException | InvocationTargetException ex) {
            if (!layerWarned) {
                layerWarned = true;
                ModConstants.LOGGER.warn(
                        "Could not create the SybeMex render layer through the current Minecraft API.",
                        ex
                );
            }
        }
        // Reached when the call throws or returns a non-class_1921. The failure is logged only
        // once, but the exception is thrown every time.
        throw new IllegalStateException("Unsupported RenderLayer entity cutout API.");
    }

    private static Method findCameraMethod() {
        Method cached = cameraPositionMethod;
        if (cached != null) {
            return cached;
        }

        // The first match in declared-method order is cached. That order is unspecified, so if
        // several no-argument methods return class_243, which one is used is not fixed.
        for (Method method : class_4184.class.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.getParameterCount() != 0 || method.getReturnType() != class_243.class) {
                continue;
            }
            method.setAccessible(true);
            cameraPositionMethod = method;
            return method;
        }

        if (!cameraWarned) {
            cameraWarned = true;
            ModConstants.LOGGER.warn(
                    "Unsupported camera position API; SybeMex screen rendering will use a fallback origin."
            );
        }
        return null;
    }

    private static Method findRenderLayerMethod() {
        Method cachedMethod = renderLayerFactoryMethod;
        Class<?> cachedClass = renderLayerFactoryClass;
        // Only a successful lookup is cached. When nothing is found, all four stages run again on
        // the next call.
        if (cachedMethod != null && cachedClass != null) {
            return cachedMethod;
        }

        // Named one-parameter candidates take priority over every other stage.
        FactoryMatch match = findRenderLayerFactory(cutoutMethodCandidates, false);
        if (match != null) {
            renderLayerFactoryClass = match.factoryClass();
            renderLayerFactoryMethod = match.factoryMethod();
            usesOutlineFlag = false;
            return match.factoryMethod();
        }

        match = findRenderLayerFactory(cutoutMethodCandidatesAlt, true);
        if (match != null) {
            renderLayerFactoryClass = match.factoryClass();
            renderLayerFactoryMethod = match.factoryMethod();
            usesOutlineFlag = true;
            return match.factoryMethod();
        }

        // The broad scan runs only when no named candidate matched, because it invokes each
        // candidate to test it.
        match = scanRenderLayerFactories(false);
        if (match != null) {
            renderLayerFactoryClass = match.factoryClass();
            renderLayerFactoryMethod = match.factoryMethod();
            usesOutlineFlag = false;
            return match.factoryMethod();
        }

        match = scanRenderLayerFactories(true);
        if (match != null) {
            renderLayerFactoryClass = match.factoryClass();
            renderLayerFactoryMethod = match.factoryMethod();
            usesOutlineFlag = true;
            return match.factoryMethod();
        }

        if (!layerWarned) {
            layerWarned = true;
            ModConstants.LOGGER.warn(
                    "Unsupported RenderLayer entity cutout API; SybeMex screens cannot build their render layer."
            );
        }
        return null;
    }

    /**
     * Holders are searched first and names second, so a match on class_1921 beats any match on the
     * loaded class. A method is accepted only if it is static and returns class_1921 exactly.
     */
    private static FactoryMatch findRenderLayerFactory(String[] names, boolean outlineParamOnly) {
        Class<?>[] params = outlineParamOnly
                ? new Class<?>[] {class_2960.class, boolean.class}
                : new Class<?>[] {class_2960.class};
        for (Class<?> holder : renderLayerClasses()) {
            for (String name : names) {
                Method method = lookupMethod(holder, name, params);
                if (method == null) {
                    continue;
                }
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (method.getReturnType() != class_1921.class) {
                    continue;
                }
                method.setAccessible(true);
                return new FactoryMatch(holder, method);
            }
        }
        return null;
    }

    /**
     * getDeclaredMethod finds members of any visibility declared on the holder. getMethod then
     * adds public inherited ones.
     */
    private static Method lookupMethod(Class<?> holder, String name, Class<?>[] params) {
        try {
            return holder.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return holder.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    /**
     * Each static method with the exact parameter list is invoked with probeId. The first result
     * whose lower-cased text contains "cutout" or "cull" wins. Otherwise the first method that
     * returned any class_1921 is kept as the result. Candidates that throw are skipped.
     */
    private static FactoryMatch scanRenderLayerFactories(boolean outlineParamOnly) {
        Class<?>[] params = outlineParamOnly
                ? new Class<?>[] {class_2960.class, boolean.class}
                : new Class<?>[] {class_2960.class};
        FactoryMatch fallback = null;
        for (Class<?> holder : renderLayerClasses()) {
            for (Method method : holder.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (method.getReturnType() != class_1921.class) {
                    continue;
                }
                Class<?>[] methodParams = method.getParameterTypes();
                if (methodParams.length != params.length) {
                    continue;
                }
                boolean matches = true;
                for (int i = 0; i < methodParams.length; i++) {
                    if (methodParams[i] != params[i]) {
                        matches = false;
                        break;
                    }
                }
                if (!matches) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    // Passes false for the boolean, matching what createRenderLayer later passes.
                    Object result = outlineParamOnly
                            ? method.invoke(holder, probeId, false)
                            : method.invoke(holder, probeId);
                    if (result instanceof class_1921 layer) {
                        // Prefer a layer whose description names a cutout or no-cull variant.
                        String label = String.valueOf(layer).toLowerCase(Locale.ROOT);
                        if (label.contains("cutout") || label.contains("cull")) {
                            return new FactoryMatch(holder, method);
                        }
                        if (fallback == null) {
                            fallback = new FactoryMatch(holder, method);
                        }
                    }
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * class_1921 is always listed first, so it is searched before the class loaded by name.
     */
    private static Class<?>[] renderLayerClasses() {
        Class<?> fallback = class_1921.class;
        Class<?> primary = loadFirstClass(renderLayerClassNames);
        if (primary == null) {
            return new Class<?>[] {fallback};
        }
        return new Class<?>[] {fallback, primary};
    }

    private static Class<?> loadFirstClass(String[] names) {
        // Uses class_1921's loader, and initialize=false keeps loading from running static
        // initialisers.
        ClassLoader loader = class_1921.class.getClassLoader();
        for (String name : names) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    private record FactoryMatch(Class<?> factoryClass, Method factoryMethod) {
    }
}
