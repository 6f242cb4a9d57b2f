/*
 * Rebuilds the client's screen list from the relay session's accessible screens. refresh keeps
 * only viewable screens in the current dimension and turns each region into a surface with
 * SurfaceBuilder. It then hands the definitions, plus any per-screen errors, to
 * ScreenRegistry.update, which keeps existing handles for ids that remain. clear empties the
 * registry, while invalidate only asks the session store to drop its catalog.
 */
package dev.sybemex.screen;

import dev.sybemex.ModConstants;
import dev.sybemex.sync.RelayScreenDescriptor;
import dev.sybemex.sync.RelaySessionStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

public final class ScreenCatalogSync {
    private final RelaySessionStore sessionStore;
    private final ScreenRegistry screenRegistry;

    public ScreenCatalogSync(RelaySessionStore sessionStore, ScreenRegistry screenRegistry) {
        this.sessionStore = sessionStore;
        this.screenRegistry = screenRegistry;
    }

    public void refresh(class_310 client) {
        // Without field_1687 or field_1724, the registry is left untouched and the previous
        // screens stay listed.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        String dimension = dimensionId(client);
        List<ScreenDefinition> definitions = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        for (RelayScreenDescriptor screen : sessionStore.accessibleScreens(client)) {
            // Dimension ids must match exactly as strings, against the value from dimensionId.
            if (!screen.canView() || !dimension.equals(screen.dimensionId())) {
                continue;
            }
            try {
                // Rotation is normalized here, so a relay value that is not a quarter turn becomes
                // 0.
                definitions.add(new ScreenDefinition(
                    screen.screenId(),
                    screen.displayName(),
                    screen.region(),
                    SurfaceBuilder.buildSurface(screen.region()),
                    screen.cropMode(),
                    Rotation.normalizeDegrees(screen.displayRotationDegrees()),
                    screen.volume(),
                    screen.spatialAudioEnabled()
                ));
            } catch (IllegalArgumentException exception) {
                // buildSurface throws when the region check fails; that screen is skipped with its
                // message recorded, and the other screens still load.
                warnings.add("Invalid relay screen '" + screen.screenId() + "': " + exception.getMessage());
            }
        }
        if (!warnings.isEmpty()) {
            ModConstants.LOGGER.debug("SybeMex relay screen warnings: {}", warnings);
        }
        // Empty lists are still passed, so screens that are no longer listed get removed.
        screenRegistry.update(definitions, warnings);
    }

    public void invalidate() {
        sessionStore.invalidateScreenCatalog();
    }

    public void clear() {
        screenRegistry.update(List.of(), List.of());
    }

    public static String dimensionId(class_310 client) {
        // Gives an empty string when there is no client or no field_1687.
        return client == null || client.field_1687 == null
            ? ""
            : client.field_1687.method_27983().method_29177().toString();
    }
}
