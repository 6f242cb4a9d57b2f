/*
 * Defines two permission values and turns any collection of them into a comma-separated list of
 * names.
 */
package dev.sybemex.sync;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum ScreenPermission {
    CONTROL,
    MANAGE;

    /**
     * Names in declaration order, comma-separated: {MANAGE, CONTROL} gives "CONTROL,MANAGE".
     */
    public static String toCsv(Collection<ScreenPermission> permissions) {
        // A null collection gives an empty string, just as an empty collection does.
        if (permissions == null) {
            return "";
        }
        // Walking values() rather than the input fixes the order and drops duplicates.
        return Stream.of(values()).filter(permissions::contains).map(Enum::name).collect(Collectors.joining(","));
    }
}
