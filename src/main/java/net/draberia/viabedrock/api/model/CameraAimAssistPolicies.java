/*
 * Builds immutable lookup tables from a complete definitions snapshot, in which operation must be
 * 0. Preset names map to their excluded blocks and tags, their liquid items, an item-to-category
 * map and the hand and fallback categories. Category names map to a default priority and to
 * priorities for each block and each tag. A lookup with an unknown preset or category falls back
 * to an empty placeholder instead of failing. select pairs one preset with one category, and
 * Selection.block applies both to a single block.
 */
package net.draberia.viabedrock.api.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.model.CameraAimAssistData;

/** Policy lookup over a complete aim-assist definitions snapshot. */
public final class CameraAimAssistPolicies {

    /**
     * Built from an empty snapshot, so every lookup on it lands on the placeholders.
     */
    public static final CameraAimAssistPolicies EMPTY = new CameraAimAssistPolicies(new CameraAimAssistData.Definitions(List.of(), List.of(), 0));

    /**
     * Its hand and fallback are empty strings, so category() returns "" for an unknown preset.
     */
    private static final Preset UNKNOWN_PRESET = new Preset(Set.of(), Set.of(), Set.of(), Map.of(), "", "");
    /**
     * Default priority 0 with no overrides.
     */
    private static final Category UNKNOWN_CATEGORY = new Category(0, Map.of(), Map.of());

    private final Map<String, Preset> presets;
    private final Map<String, Category> categories;

    public CameraAimAssistPolicies(final CameraAimAssistData.Definitions definition) {
        if (definition.operation() != 0) {
            throw new IllegalArgumentException("Aim-assist policies require a complete definitions snapshot");
        }

        final Map<String, Preset> presets = new HashMap<>();
        for (final CameraAimAssistData.Preset preset : definition.presets()) {
            final Map<String, String> items = new HashMap<>();
            for (final CameraAimAssistData.ItemCategory item : preset.items()) {
                // When an item repeats, its first category is kept.
                items.putIfAbsent(item.item(), item.category());
            }
            // A later preset with the same name replaces an earlier one, and a null hand or
            // default category gets a named default.
            presets.put(preset.name(), new Preset(
                Set.copyOf(preset.blocks()),
                Set.copyOf(preset.blockTags()),
                Set.copyOf(preset.liquidItems()),
                Map.copyOf(items),
                preset.handCategory() == null ? "minecraft:empty_hand" : preset.handCategory(),
                preset.defaultCategory() == null ? "minecraft:default" : preset.defaultCategory()
            ));
        }

        final Map<String, Category> categories = new HashMap<>();
        for (final CameraAimAssistData.Category category : definition.categories()) {
            // Categories with an empty name are skipped, a repeated name keeps the last entry, and
            // a null block default becomes 1.
            if (!category.name().isEmpty()) {
                categories.put(category.name(), new Category(
                    category.blockDefault() == null ? 1 : category.blockDefault(),
                    priorities(category.blocks()),
                    priorities(category.blockTags())
                ));
            }
        }
        this.presets = Map.copyOf(presets);
        this.categories = Map.copyOf(categories);
    }

    public String category(final String preset, final String item) {
        final Preset policy = this.presets.getOrDefault(preset, UNKNOWN_PRESET);
        // An empty item means an empty hand. Otherwise an unmapped item on a preset with a null
        // defaultCategory yields "minecraft:default".
        return item.isEmpty() ? policy.hand : policy.items.getOrDefault(item, policy.fallback);
    }

    public boolean liquidItem(final String preset, final String item) {
        return this.presets.getOrDefault(preset, UNKNOWN_PRESET).liquidItems.contains(item);
    }

    public Selection select(final String preset, final String category) {
        return new Selection(
            this.presets.getOrDefault(preset, UNKNOWN_PRESET),
            this.categories.getOrDefault(category, UNKNOWN_CATEGORY)
        );
    }

    private static Map<String, Integer> priorities(final Collection<CameraAimAssistData.Priority> values) {
        final Map<String, Integer> result = new HashMap<>();
        for (final CameraAimAssistData.Priority value : values) {
            // When an identifier repeats, its first priority is kept.
            result.putIfAbsent(value.identifier(), value.value());
        }
        return Map.copyOf(result);
    }

    /** One selected (preset, category), with all tag sets and priority maps prebuilt. */
    public static final class Selection {

        private final Preset preset;
        private final Category category;

        private Selection(final Preset preset, final Category category) {
            this.preset = preset;
            this.category = category;
        }

        /** Combines exact/tag overrides: tags participate only when strictly stronger. */
        public CameraAimAssistBlocks.Block block(
            final String identifier,
            final Collection<String> tags,
            final CameraRaycast.Box local,
            final boolean liquid,
            final int depth
        ) {
            // A missing exact priority counts as -1 in the comparison. With exact 5 and tags a=5
            // and b=7 the result is 7. With no exact entry and a tag of -3, the priority stays
            // null and the category default is used.
            Integer priority = this.category.blocks.get(identifier);
            boolean excluded = this.preset.blocks.contains(identifier);
            for (final String tag : tags) {
                // Exclusion is ORed across every tag, so one matching preset tag excludes the
                // block and the loop still runs to the end for priorities.
                excluded |= this.preset.tags.contains(tag);
                final Integer candidate = this.category.tags.get(tag);
                if (candidate != null && candidate > (priority == null ? -1 : priority)) {
                    priority = candidate;
                }
            }
            // local, liquid and depth pass through unchanged.
            return new CameraAimAssistBlocks.Block(
                local,
                liquid,
                priority == null ? this.category.fallback : priority,
                excluded,
                depth
            );
        }
    }

    /**
     * blocks and tags hold the exclusion sets; hand and fallback are category names.
     */
    private record Preset(
        Set<String> blocks,
        Set<String> tags,
        Set<String> liquidItems,
        Map<String, String> items,
        String hand,
        String fallback
    ) {
    }

    private record Category(
        int fallback,
        Map<String, Integer> blocks,
        Map<String, Integer> tags
    ) {
    }

}
