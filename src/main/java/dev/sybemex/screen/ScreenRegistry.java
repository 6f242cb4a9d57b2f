/*
 * Holds the live screen handles, keyed by id in insertion order. update replaces the whole set
 * from the latest definitions. It reuses a handle when its id was already present so its status
 * survives, drops ids no longer listed and creates handles for new ones. find and nearestScreen
 * read the same map.
 */
package dev.sybemex.screen;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ScreenRegistry {
    private final Map<String, ScreenHandle> screens = new LinkedHashMap<>();
    private List<String> warnings = List.of();

    public void update(Collection<ScreenDefinition> definitions, List<String> warnings) {
        // A new map is built because the loop still reads the old one to find handles to reuse. If
        // an id appears twice, the later definition wins and the entry keeps its first position.
        Map<String, ScreenHandle> updated = new LinkedHashMap<>();
        for (ScreenDefinition definition : definitions) {
            ScreenHandle existing = screens.get(definition.id());
            if (existing != null) {
                existing.setDefinition(definition);
                updated.put(definition.id(), existing);
                continue;
            }
            updated.put(definition.id(), new ScreenHandle(definition));
        }
        screens.clear();
        screens.putAll(updated);
        // Stored as an unmodifiable copy, so later changes to the caller's list do not show here.
        this.warnings = List.copyOf(warnings);
    }

    /**
     * Returns the map's live values view, which reflects later updates.
     */
    public Collection<ScreenHandle> getScreens() {
        return screens.values();
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public Optional<ScreenHandle> find(String id) {
        return Optional.ofNullable(screens.get(id));
    }

    /**
     * Measures to each screen's center, not its nearest surface point, using squared distances;
     * maxDistance 8 admits centers within 64. Gives an empty result when no screen is in range.
     */
    public Optional<ScreenHandle> nearestScreen(double x, double y, double z, double maxDistance) {
        double maxDistanceSquared = maxDistance * maxDistance;
        return screens.values().stream()
            .filter(screen -> screen.getDefinition().geometry().center().method_1028(x, y, z) <= maxDistanceSquared)
            .min(Comparator.comparingDouble(screen -> screen.getDefinition().geometry().center().method_1028(x, y, z)));
    }
}
