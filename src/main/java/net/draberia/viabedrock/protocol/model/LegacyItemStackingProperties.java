/*
 * Stacking values for legacy items: compiled defaults that component data can replace, plus a
 * fixed maximum and a forced subtype flag that override them and that component data never
 * changes.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;

public record LegacyItemStackingProperties(int compiledMaximum, boolean compiledStackedByData, short maximumDamage, Integer fixedMaximum, boolean forcedSubtype) implements ItemStackingProperties {

    /**
     * 64 per stack, no data stacking, and maximum damage 0, so not damageable.
     */
    static final LegacyItemStackingProperties DEFAULT = new LegacyItemStackingProperties(64, false, (short) 0);

    public LegacyItemStackingProperties(final int compiledMaximum, final boolean compiledStackedByData, final short maximumDamage) {
        this(compiledMaximum, compiledStackedByData, maximumDamage, null, false);
    }

    @Override
    public int maximum() {
        return this.fixedMaximum != null ? this.fixedMaximum : this.compiledMaximum;
    }

    @Override
    public boolean stackedByData() {
        return this.forcedSubtype || this.compiledStackedByData;
    }

    @Override
    public LegacyItemStackingProperties withComponentData(final CompoundTag components) {
        // An absent key keeps the compiled value, and a present key of another tag type gives 0 or
        // false. The stack size keeps only its low 8 bits, e.g. 300 becomes 44; max_damage narrows
        // to short, e.g. 70000 becomes 4464.
        final int maximum = !components.contains("minecraft:max_stack_size")
            ? this.compiledMaximum
            : components.get("minecraft:max_stack_size") instanceof IntTag value ? value.asInt() & 0xFF : 0;
        final boolean stackedByData = !components.contains("minecraft:stacked_by_data")
            ? this.compiledStackedByData
            : components.get("minecraft:stacked_by_data") instanceof ByteTag value && value.asByte() != 0;
        final short maximumDamage = !components.contains("minecraft:max_damage")
            ? this.maximumDamage
            : components.get("minecraft:max_damage") instanceof IntTag value ? value.asShort() : 0;
        return new LegacyItemStackingProperties(maximum, stackedByData, maximumDamage, this.fixedMaximum, this.forcedSubtype);
    }

    @Override
    public boolean damageable() {
        return this.maximumDamage > 0;
    }

}
