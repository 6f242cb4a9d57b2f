/*
 * Checks that ScreenPermission.toCsv gives a comma-separated list in a fixed order (CONTROL before
 * MANAGE, whatever the input order), drops repeats, and gives an empty string for an empty set or
 * null.
 */
package dev.sybemex.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ScreenPermissionTest {
    @Test
    void csvListsPermissionsInDeclarationOrder() {
        assertEquals("CONTROL,MANAGE", ScreenPermission.toCsv(List.of(ScreenPermission.MANAGE, ScreenPermission.CONTROL)));
        assertEquals("MANAGE", ScreenPermission.toCsv(List.of(ScreenPermission.MANAGE, ScreenPermission.MANAGE)));
        assertEquals("", ScreenPermission.toCsv(Set.of()));
        assertEquals("", ScreenPermission.toCsv(null));
    }
}
