/*
 * The permissions the relay lists for one install on a screen; nulls become empty, and the set is
 * copied.
 */
package dev.sybemex.sync;

import java.util.Set;

public record RelayScreenGrant(String installId, String playerName, Set<ScreenPermission> permissions) {
    public RelayScreenGrant {
        installId = installId == null ? "" : installId;
        playerName = playerName == null ? "" : playerName;
        permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
    }
}
