/*
 * Resolves a list of camera presets into a table indexed by list position, where each entry pairs
 * a built-in base camera with the preset's inherited settings. A root is a preset with no parent
 * whose own name matches a Base name. Each root's entry holds that base and the preset as it
 * stands. Children are then resolved breadth-first, each inheriting from its parent's resolved
 * preset and taking the same base. Presets whose parent chain never reaches a root stay null in
 * the table and are listed by name in unresolved().
 */
package net.draberia.viabedrock.protocol.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CameraPresetRegistry {

    public static final CameraPresetRegistry EMPTY = new CameraPresetRegistry(List.of());
    private final List<CameraPreset> presets;
    private final Resolved[] resolved;
    private final List<String> unresolved;

    public CameraPresetRegistry(final List<CameraPreset> presets) {
        // The 4096 cap bounds the size of the resolved table and the child lists built below.
        if (presets.size() > 4096) throw new IllegalArgumentException("Too many camera presets");
        this.presets = List.copyOf(presets);
        this.resolved = new Resolved[presets.size()];
        final Map<String, Integer> indexes = new HashMap<>();
        final List<List<Integer>> children = new ArrayList<>(presets.size());
        for (int i = 0; i < presets.size(); i++) {
            // putIfAbsent returns the earlier index when a name repeats, so duplicates are
            // rejected and every parent name maps to exactly one preset.
            if (indexes.putIfAbsent(presets.get(i).name(), i) != null) {
                throw new IllegalArgumentException("Duplicate camera preset: " + presets.get(i).name());
            }
            children.add(new ArrayList<>());
        }
        final ArrayDeque<Integer> ready = new ArrayDeque<>();
        for (int i = 0; i < presets.size(); i++) {
            final CameraPreset preset = presets.get(i);
            if (preset.parent().isEmpty()) {
                // A parentless preset whose name is not a Base name never enters the queue, so it
                // and all its descendants stay unresolved.
                final Base base = Base.fromName(preset.name());
                if (base != null) {
                    this.resolved[i] = new Resolved(base, preset);
                    ready.addLast(i);
                }
            } else {
                final Integer parent = indexes.get(preset.parent());
                // An unknown parent name is skipped silently, which leaves the child unresolved.
                // Each child sits in only one parent's list, so it is resolved at most once.
                if (parent != null) children.get(parent).add(i);
            }
        }
        // A parent is queued only after its own entry is set, so resolved[parent] is never null
        // here. Example: root "minecraft:free" at 0, "a" with parent free at 1, "b" with parent
        // "a" at 2 gives queue [0], then resolves 1, then resolves 2. Presets that form a cycle
        // never reach the queue.
        while (!ready.isEmpty()) {
            final int parent = ready.removeFirst();
            for (final int child : children.get(parent)) {
                this.resolved[child] = new Resolved(this.resolved[parent].base(), presets.get(child).inherit(this.resolved[parent].preset()));
                ready.addLast(child);
            }
        }
        final List<String> unresolved = new ArrayList<>();
        for (int i = 0; i < presets.size(); i++) {
            if (this.resolved[i] == null) unresolved.add(presets.get(i).name());
        }
        this.unresolved = List.copyOf(unresolved);
    }

    public List<CameraPreset> presets() {
        return this.presets;
    }

    public List<String> unresolved() {
        return this.unresolved;
    }

    /**
     * Returns null for a negative index, an index at or past the preset count, and any preset left
     * unresolved.
     */
    public Resolved get(final long instructionIndex) {
        return instructionIndex < 0 || instructionIndex >= this.resolved.length ? null : this.resolved[(int) instructionIndex];
    }

    public record Resolved(Base base, CameraPreset preset) {
    }

    public enum Base {
        FIRST_PERSON("minecraft:first_person"),
        THIRD_PERSON("minecraft:third_person"),
        THIRD_PERSON_FRONT("minecraft:third_person_front"),
        FREE("minecraft:free"),
        FOLLOW_ORBIT("minecraft:follow_orbit"),
        FIXED_BOOM("minecraft:fixed_boom");

        private final String name;

        Base(final String name) {
            this.name = name;
        }

        private static Base fromName(final String name) {
            for (final Base base : values()) if (base.name.equals(name)) return base;
            return null;
        }
    }

}
