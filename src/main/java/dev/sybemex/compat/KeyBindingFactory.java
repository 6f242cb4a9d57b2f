/*
 * Creates a class_304 by reflection, picking one of its declared constructors at run time instead
 * of compiling against a single signature. createKeyBinding skips constructors that do not take
 * three or four parameters with a leading String. It then tries two shapes: (String, input type,
 * int, category) and (String, key, category). The category may be a plain String or a nested
 * category type built by createCategory, and the key is produced by createKey from the given type
 * and code. If no constructor fits, it throws IllegalStateException listing every constructor.
 */
package dev.sybemex.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingFactory {

    private KeyBindingFactory() {
    }

    public static class_304 createKeyBinding(String translationKey, class_3675.class_307 type, int code, String category) {
        // Only the most recent reflective failure is kept, so that the final exception can chain a
        // cause. Earlier failures are overwritten.
        ReflectiveOperationException lastFailure = null;

        for (Constructor<?> constructor : class_304.class.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            // Every shape handled below has three or four parameters starting with String, so
            // anything else is skipped before setAccessible is called.
            if (parameters.length < 3 || parameters.length > 4 || parameters[0] != String.class) {
                continue;
            }

            try {
                // Called before the shape checks, so non-public constructors can be invoked as
                // well.
                constructor.setAccessible(true);

                // A four-parameter constructor whose last parameter is neither String nor a
                // recognised category type matches neither branch, because matchesThreeArgLayout
                // needs exactly three parameters, and the loop moves on.
                if (matchesFourArgLayout(parameters)) {
                    if (parameters.length == 4 && parameters[3] == String.class) {
                        return (class_304) constructor.newInstance(translationKey, type, code, category);
                    }
                    if (parameters.length == 4 && isCategoryClass(parameters[3])) {
                        Object resolvedCategory = createCategory(parameters[3], category);
                        return (class_304) constructor.newInstance(translationKey, type, code, resolvedCategory);
                    }
                }

                if (matchesThreeArgLayout(parameters)) {
                    Object key = createKey(type, code, parameters[1]);
                    // If the input type has no int-to-key method for this constructor's key type,
                    // this constructor is skipped instead of failing the whole search.
                    if (key == null) {
                        continue;
                    }

                    if (parameters.length == 3 && parameters[2] == String.class) {
                        return (class_304) constructor.newInstance(translationKey, key, category);
                    }
                    if (parameters.length == 3 && isCategoryClass(parameters[2])) {
                        Object resolvedCategory = createCategory(parameters[2], category);
                        return (class_304) constructor.newInstance(translationKey, key, resolvedCategory);
                    }
                }
            } catch (ReflectiveOperationException ex) {
                // A reflective failure moves on to the next constructor. The IllegalStateException
                // thrown by createCategory is not a ReflectiveOperationException, so it is not
                // caught here and ends the search.
                lastFailure = ex;
            }
        }

        // Lists every declared constructor, for example "net.minecraft.class_304(java.lang.String,
        // int)", so the unmatched shape can be read from the exception message.
        String constructorDump = Arrays.stream(class_304.class.getDeclaredConstructors())
                .map(KeyBindingFactory::describeConstructor)
                .collect(Collectors.joining(", "));
        throw new IllegalStateException("Unsupported KeyBinding constructor layout: " + constructorDump, lastFailure);
    }

    private static boolean matchesFourArgLayout(Class<?>[] parameters) {
        return parameters.length == 4
                && isInputTypeClass(parameters[1])
                && parameters[2] == int.class;
    }

    private static boolean matchesThreeArgLayout(Class<?>[] parameters) {
        return parameters.length == 3 && isKeyClass(parameters[1]);
    }

    /**
     * Accepts the compiled-in class by identity, or either spelling of the nested class name by
     * suffix.
     */
    private static boolean isInputTypeClass(Class<?> parameter) {
        String name = parameter.getName();
        return parameter == class_3675.class_307.class
                || name.endsWith("InputUtil$Type")
                || name.endsWith("class_3675$class_307");
    }

    private static boolean isKeyClass(Class<?> parameter) {
        String name = parameter.getName();
        return name.endsWith("InputUtil$Key") || name.endsWith("class_3675$class_306");
    }

    private static boolean isCategoryClass(Class<?> parameter) {
        String name = parameter.getName();
        return name.endsWith("KeyBinding$Category")
                || name.endsWith("class_304$class_11900");
    }

    /**
     * First looks for a static method on the category type that takes one String and returns that
     * type, and calls it with the category text. Failing that, it returns the first non-null
     * static field of that type, which ignores the text. Declared-member order is unspecified, so
     * if several candidates exist, which one is used is not fixed.
     */
    private static Object createCategory(Class<?> categoryType, String category) throws ReflectiveOperationException {
        for (Method method : categoryType.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers())
                    || method.getReturnType() != categoryType
                    || method.getParameterCount() != 1
                    || method.getParameterTypes()[0] != String.class) {
                continue;
            }

            method.setAccessible(true);
            return method.invoke(null, category);
        }

        for (Field field : categoryType.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != categoryType) {
                continue;
            }

            field.setAccessible(true);
            Object value = field.get(null);
            if (value != null) {
                return value;
            }
        }

        throw new IllegalStateException("No usable key binding category factory for " + categoryType.getName());
    }

    /**
     * Scans only methods declared directly on the runtime class of type, for a non-static method
     * taking one int and returning keyType. It invokes that method with code. It returns null when
     * no method matches or the result is not a keyType instance.
     */
    private static Object createKey(class_3675.class_307 type, int code, Class<?> keyType) throws ReflectiveOperationException {
        for (Method method : type.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    || method.getReturnType() != keyType
                    || method.getParameterCount() != 1
                    || method.getParameterTypes()[0] != int.class) {
                continue;
            }

            method.setAccessible(true);
            Object key = method.invoke(type, code);
            if (keyType.isInstance(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Produces the fully qualified form Name(ParamType, ParamType) used in the exception message.
     */
    private static String describeConstructor(Constructor<?> constructor) {
        return constructor.getName()
                + "("
                + Arrays.stream(constructor.getParameterTypes())
                .map(Class::getName)
                .collect(Collectors.joining(", "))
                + ")";
    }
}
