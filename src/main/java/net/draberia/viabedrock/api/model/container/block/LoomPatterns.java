/*
 * Static helpers for LoomContainer that turn pattern items, Java loom button indices and dye items
 * into a Bedrock pattern code and color, and append that layer to a copy of a banner's tag. Each
 * helper returns null or an empty item when its input does not fit.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.nbt.tag.ListTag;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.draberia.viabedrock.protocol.data.enums.DyeColor;
import net.draberia.viabedrock.protocol.model.BedrockItem;

final class LoomPatterns {

    /**
     * Maps pattern item identifiers to the pattern code written into a layer; any other identifier
     * gives null.
     */
    private static final Map<String, String> MATERIALS = Map.ofEntries(
        Map.entry("minecraft:flower_banner_pattern", "flo"),
        Map.entry("minecraft:creeper_banner_pattern", "cre"),
        Map.entry("minecraft:skull_banner_pattern", "sku"),
        Map.entry("minecraft:mojang_banner_pattern", "moj"),
        Map.entry("minecraft:field_masoned_banner_pattern", "bri"),
        Map.entry("minecraft:bordure_indented_banner_pattern", "cbo"),
        Map.entry("minecraft:piglin_banner_pattern", "pig"),
        Map.entry("minecraft:globe_banner_pattern", "glb"),
        Map.entry("minecraft:flow_banner_pattern", "flw"),
        Map.entry("minecraft:guster_banner_pattern", "gus")
    );

    private LoomPatterns() {
    }

    static String material(final String identifier) {
        return MATERIALS.get(identifier);
    }

    static String button(final int buttonId, final CompoundTag patternRegistry, final IntArrayTag filteredPatternTag, final Map<String, String> javaToBedrock) {
        // The button index selects an entry of the filtered id list, and that id indexes the
        // registry keys in iteration order; a missing list or any out-of-range index gives null.
        // E.g. button 2 with list [5, 8, 11] picks the registry key at index 11.
        if (filteredPatternTag == null || buttonId < 0 || buttonId >= filteredPatternTag.getValue().length) return null;
        final int patternId = filteredPatternTag.getValue()[buttonId];
        final List<String> patterns = patternRegistry.keySet().stream().toList();
        return patternId >= 0 && patternId < patterns.size() ? javaToBedrock.get(patterns.get(patternId)) : null;
    }

    static DyeColor dye(final String identifier, final int metadata) {
        // The generic dye item takes its color from metadata; other ids must look like
        // minecraft:<color>_dye, e.g. minecraft:red_dye gives the constant named RED if one
        // exists.
        if ("minecraft:dye".equals(identifier)) return DyeColor.getByBedrockId(metadata);
        if (identifier == null || !identifier.startsWith("minecraft:") || !identifier.endsWith("_dye")) return null;
        final String color = identifier.substring("minecraft:".length(), identifier.length() - "_dye".length());
        for (final DyeColor dye : DyeColor.values()) {
            if (dye.name().toLowerCase(Locale.ROOT).equals(color)) return dye;
        }
        return null;
    }

    static BedrockItem result(final BedrockItem banner, final DyeColor dye, final String pattern) {
        if (banner.isEmpty() || dye == null || pattern == null) return BedrockItem.empty();
        // Works on a copy, so the input banner's tag is left unchanged.
        final CompoundTag tag = banner.tag() == null ? new CompoundTag() : banner.tag().copy();
        final ListTag<CompoundTag> existing = tag.getListTag("Patterns", CompoundTag.class);
        // No layer is added to a banner with Type 1, a Patterns entry that is not a list of
        // compounds, or six layers already.
        if (tag.getInt("Type", 0) == 1 || (tag.contains("Patterns") && existing == null) || existing != null && existing.size() >= 6) return BedrockItem.empty();

        final ListTag<CompoundTag> patterns = existing == null ? new ListTag<>(CompoundTag.class) : existing;
        final CompoundTag layer = new CompoundTag();
        layer.putString("Pattern", pattern);
        layer.putInt("Color", dye.bedrockId());
        patterns.add(layer);
        tag.put("Patterns", patterns);
        tag.putInt("Type", 0);
        final BedrockItem result = banner.copy();
        result.setAmount(1);
        // The new stack has no net id yet; LoomContainer sets the request id on the stack it
        // places.
        result.setNetId(null);
        result.setTag(tag);
        return result;
    }

}
