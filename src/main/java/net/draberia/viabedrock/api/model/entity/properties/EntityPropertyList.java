/*
 * Parses entity property definitions from an NBT compound into an ordered list, then maps
 * index-keyed raw values onto those definitions to produce identifier-to-value pairs. fromTag
 * builds the list. resolveInts and resolveFloats pair each map index with the definition at that
 * position. resolveValues combines both, turning ints into booleans, numbers or enum names and
 * keeping finite floats. The list's order therefore matters, because value indices refer to
 * positions in it.
 */
package net.draberia.viabedrock.api.model.entity.properties;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.draberia.viabedrock.protocol.model.EntityProperties;

public record EntityPropertyList(List<EntityProperty> properties) {

    public EntityPropertyList {
        // An immutable copy keeps the indices used by the resolve methods stable.
        properties = List.copyOf(properties);
    }

    /**
     * Returns empty rather than a partial list if the properties list is absent or any single
     * definition is malformed.
     */
    public static Optional<EntityPropertyList> fromTag(final CompoundTag tag) {
        final ListTag<CompoundTag> definitions = tag.getListTag("properties", CompoundTag.class);
        if (definitions == null) {
            return Optional.empty();
        }

        final List<EntityProperty> properties = new ArrayList<>(definitions.size());

        for (final CompoundTag definition : definitions) {
            final String name = definition.getString("name");
            // A missing or blank name, or a missing type, rejects the whole tag, not just this
            // entry.
            if (name == null || name.isBlank() || !definition.contains("type")) {
                return Optional.empty();
            }

            // Type codes: 0 int, 1 float, 2 boolean, 3 enum.
            switch (definition.getInt("type")) {
                case 0 -> properties.add(new EntityProperty.IntProperty(name, definition.getInt("min"), definition.getInt("max")));
                case 1 -> properties.add(new EntityProperty.FloatProperty(name, definition.getFloat("min"), definition.getFloat("max")));
                case 2 -> properties.add(new EntityProperty.BooleanProperty(name));
                case 3 -> {
                    final ListTag<StringTag> values = definition.getListTag("enum", StringTag.class);
                    // An enum with no listed values could never be selected, so the whole list is
                    // rejected.
                    if (values == null || values.isEmpty()) {
                        return Optional.empty();
                    }

                    properties.add(new EntityProperty.EnumProperty(
                        name,
                        values.stream().map(StringTag::getValue).toList())
                    );
                }
                default -> {
                    // Unknown type cannot be represented as a typesafe EntityProperty.
                    return Optional.empty();
                }
            }
        }

        return Optional.of(new EntityPropertyList(properties));
    }

    /**
     * Booleans, ints and enums all travel as ints, so any in-range index is kept unless it points
     * at a float definition. For example, index 2 with value 1 pairs with the third definition.
     * Out-of-range indices are dropped silently.
     */
    public List<IntValue> resolveInts(final Int2IntMap values) {
        final List<IntValue> resolved = new ArrayList<>(values.size());
        for (final Int2IntMap.Entry entry : values.int2IntEntrySet()) {
            final int index = entry.getIntKey();
            if (index < 0 || index >= this.properties.size() || this.properties.get(index) instanceof EntityProperty.FloatProperty) {
                continue;
            }

            resolved.add(new IntValue(this.properties.get(index), entry.getIntValue()));
        }

        return resolved;
    }

    public List<FloatValue> resolveFloats(final Int2ObjectMap<Float> values) {
        final List<FloatValue> resolved = new ArrayList<>(values.size());
        for (final Int2ObjectMap.Entry<Float> entry : values.int2ObjectEntrySet()) {
            final int index = entry.getIntKey();
            // Only float definitions are accepted here, and the pattern binding gives the record
            // its typed property.
            if (index < 0 || index >= this.properties.size() || !(this.properties.get(index) instanceof final EntityProperty.FloatProperty property)) {
                continue;
            }

            resolved.add(new FloatValue(property, entry.getValue()));
        }

        return resolved;
    }

    public Map<String, Object> resolveValues(final EntityProperties values) {
        final Map<String, Object> resolved = new HashMap<>();

        // Any nonzero value becomes true for booleans. Enum values outside 0..size-1 are dropped:
        // with values [a, b], 1 yields b and 2 yields nothing.
        for (final IntValue entry : this.resolveInts(values.intProperties())) {
            if (entry.property() instanceof final EntityProperty.BooleanProperty property) {
                resolved.put(property.identifier(), entry.value() != 0);
            } else if (entry.property() instanceof final EntityProperty.IntProperty property) {
                resolved.put(property.identifier(), entry.value());
            } else if (entry.property() instanceof final EntityProperty.EnumProperty property && entry.value() >= 0 && entry.value() < property.possibleValues().size()) {
                resolved.put(property.identifier(), property.possibleValues().get(entry.value()));
            }
        }

        for (final FloatValue entry : this.resolveFloats(values.floatProperties())) {
            // NaN and infinite floats are skipped, which leaves their identifier absent.
            if (Float.isFinite(entry.value())) {
                resolved.put(entry.property().identifier(), entry.value());
            }
        }

        // A later entry with the same identifier overwrites an earlier one before this immutable
        // copy is made.
        return Map.copyOf(resolved);
    }

    public record IntValue(EntityProperty property, int value) {
    }

    public record FloatValue(EntityProperty.FloatProperty property, float value) {
    }

}
