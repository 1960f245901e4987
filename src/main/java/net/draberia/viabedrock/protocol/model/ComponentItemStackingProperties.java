/*
 * Stack-size data for a component-defined item, built up by merging component NBT into the current
 * values. A component maximum, when present, takes precedence over the compiled maximum.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;

public record ComponentItemStackingProperties(int compiledMaximum, Integer componentMaximum, boolean stackedByData, boolean damageable) implements ItemStackingProperties {

    static final ComponentItemStackingProperties DEFAULT = new ComponentItemStackingProperties(64, null, false, false);

    @Override
    public ComponentItemStackingProperties withComponentData(final CompoundTag components) {
        int compiledMaximum = this.compiledMaximum;
        boolean stackedByData = this.stackedByData;
        // When item_properties is present, both of its values are replaced. A missing
        // max_stack_size gives 0, and & 255 keeps only the low byte, so 300 becomes 44. A missing
        // stacked_by_data flag gives false.
        if (components.get("item_properties") instanceof final CompoundTag properties) {
            compiledMaximum = properties.get("max_stack_size") instanceof final IntTag size ? size.asInt() & 255 : 0;
            stackedByData = properties.get("stacked_by_data") instanceof final ByteTag flag && flag.asByte() != 0;
        }
        Integer componentMaximum = this.componentMaximum;
        if (components.get("minecraft:max_stack_size") instanceof final CompoundTag size) {
            // The byte is read unsigned, so -1 becomes 255; a missing or non-byte value gives 1.
            componentMaximum = size.get("value") instanceof final ByteTag value ? Byte.toUnsignedInt(value.asByte()) : 1;
        }
        // Once set, damageable stays true across merges.
        final boolean damageable = this.damageable || components.get("minecraft:durability") instanceof CompoundTag;
        return new ComponentItemStackingProperties(compiledMaximum, componentMaximum, stackedByData, damageable);
    }

    @Override
    public int maximum() {
        return this.componentMaximum != null ? this.componentMaximum : this.compiledMaximum;
    }

}
