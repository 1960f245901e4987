/*
 * Holds aim-assist state: definitions that one apply merges or replaces, per-actor priorities that
 * the other apply accumulates, and a camera command that submit stages and tick then activates or
 * clears. Every map is rebuilt and swapped in as an unmodifiable copy. The accessors therefore
 * hand out snapshots, and a failed update leaves the old state in place.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CameraAimAssistRegistry {

    private Map<String, CameraAimAssistData.Category> categories = Map.of();
    private Map<String, CameraAimAssistData.Preset> presets = Map.of();
    private Map<ActorKey, Integer> actorPriorities = Map.of();
    private CameraAimAssistData.Definitions definitions = new CameraAimAssistData.Definitions(List.of(), List.of(), 0);
    /**
     * Only the latest submitted command is kept, and tick consumes it.
     */
    private CameraAimAssistData.Command pending;
    private Settings active;

    public Map<String, CameraAimAssistData.Category> categories() {
        return this.categories;
    }

    public Map<String, CameraAimAssistData.Preset> presets() {
        return this.presets;
    }

    public Map<ActorKey, Integer> actorPriorities() {
        return this.actorPriorities;
    }

    public CameraAimAssistData.Definitions definitions() {
        return this.definitions;
    }

    public Settings active() {
        return this.active;
    }

    public void apply(final CameraAimAssistData.Definitions definitions) {
        // Operation 0 replaces all definitions, 1 merges into the existing ones
        if (definitions.operation() != 0 && definitions.operation() != 1) return;
        // Operation 0 starts from empty maps. Later entries with a repeated name overwrite earlier
        // ones.
        final Map<String, CameraAimAssistData.Category> categories = new HashMap<>(definitions.operation() == 0 ? Map.of() : this.categories);
        final Map<String, CameraAimAssistData.Preset> presets = new HashMap<>(definitions.operation() == 0 ? Map.of() : this.presets);
        for (final CameraAimAssistData.Preset preset : definitions.presets()) presets.put(preset.name(), preset);
        // Categories with an empty name are dropped, while presets are kept whatever their name.
        for (final CameraAimAssistData.Category category : definitions.categories()) if (!category.name().isEmpty()) categories.put(category.name(), category);
        // The snapshot is sorted by name and tagged operation 0, so it can be re-sent as a full
        // replacement. Because it is built before any field is assigned, a merged result over the
        // total-entry limit throws with no state changed.
        final CameraAimAssistData.Definitions definitionsSnapshot = new CameraAimAssistData.Definitions(categories.values().stream().sorted(Comparator.comparing(CameraAimAssistData.Category::name)).toList(), presets.values().stream().sorted(Comparator.comparing(CameraAimAssistData.Preset::name)).toList(), 0);
        this.categories = Map.copyOf(categories);
        this.presets = Map.copyOf(presets);
        this.definitions = definitionsSnapshot;
    }

    public void apply(final CameraAimAssistData.ActorPriorities update) {
        final Map<ActorKey, Integer> priorities = new HashMap<>(this.actorPriorities);
        for (final CameraAimAssistData.ActorPriority entry : update.entries()) priorities.put(new ActorKey(entry.preset(), entry.category(), entry.actor()), entry.priority());
        // This is checked before the swap, so an update that would keep more than 65536 keys
        // throws and leaves the previous priorities. A repeated key counts once.
        if (priorities.size() > CameraAimAssistData.MAX_TOTAL_ENTRIES) throw new IllegalArgumentException("Too many retained aim-assist actor priorities");
        this.actorPriorities = Map.copyOf(priorities);
    }

    public int priority(final int presetId, final int categoryId, final int actorId) {
        // Actors with no stored entry get priority 0.
        return this.actorPriorities.getOrDefault(new ActorKey(presetId, categoryId, actorId), 0);
    }

    public boolean submit(final CameraAimAssistData.Command command) {
        // Clear requests (action 1) and empty presets are always accepted. Any other preset must
        // already be defined; otherwise the command is refused and the earlier pending one stays.
        if (command.action() != 1 && !command.preset().isEmpty() && !this.presets.containsKey(command.preset())) return false;
        this.pending = command;
        return true;
    }

    public boolean tick() {
        final CameraAimAssistData.Command request = this.pending;
        // Pending is cleared before validation, so a rejected command is discarded rather than
        // retried on the next tick.
        this.pending = null;
        if (request == null) return false;
        if (request.action() == 1) {
            this.active = null;
            return true;
        }
        // Out-of-range values return false and leave the active settings unchanged. For example,
        // angleX 5 or distance 20 fails.
        if (!valid(request.angleX(), request.angleY(), request.distance())) return false;
        // Any non-zero mode turns on distance mode.
        this.active = new Settings(request.preset(), request.angleX(), request.angleY(), request.distance(), request.mode() != 0, request.debug());
        return true;
    }

    private static boolean valid(final float x, final float y, final float distance) {
        // Both angles must lie in 10–90 and the distance in 1–16, inclusive. NaN and infinities
        // fail isFinite.
        return Float.isFinite(x) && x >= 10 && x <= 90 && Float.isFinite(y) && y >= 10 && y <= 90 && Float.isFinite(distance) && distance >= 1 && distance <= 16;
    }

    public record ActorKey(int preset, int category, int actor) {
    }

    public record Settings(String preset, float angleX, float angleY, float distance, boolean distanceMode, boolean debug) {
        public Settings {
            // Rechecks what tick validates, so Settings built directly cannot hold out-of-range
            // values.
            if (preset == null || preset.length() > 1024 || !valid(angleX, angleY, distance)) {
                throw new IllegalArgumentException("Invalid aim-assist settings");
            }
        }
    }
}
