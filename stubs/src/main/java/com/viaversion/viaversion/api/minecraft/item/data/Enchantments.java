// Stand-in for the translation host's API: see stubs/README.md.
package com.viaversion.viaversion.api.minecraft.item.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Enchantment ids to levels, in insertion order. */
public final class Enchantments {

    private final Map<Integer, Integer> enchantments;
    private final boolean showInTooltip;

    public Enchantments(final boolean showInTooltip) {
        this(new LinkedHashMap<>(), showInTooltip);
    }

    private Enchantments(final Map<Integer, Integer> enchantments, final boolean showInTooltip) {
        this.enchantments = enchantments;
        this.showInTooltip = showInTooltip;
    }

    /** Adding an id again replaces its level. */
    public void add(final int id, final int level) {
        this.enchantments.put(id, level);
    }

    public Map<Integer, Integer> enchantments() {
        return Collections.unmodifiableMap(this.enchantments);
    }

    public Enchantments copy() {
        return new Enchantments(new LinkedHashMap<>(this.enchantments), this.showInTooltip);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Enchantments other && this.showInTooltip == other.showInTooltip && this.enchantments.equals(other.enchantments);
    }

    @Override
    public int hashCode() {
        return 31 * this.enchantments.hashCode() + Boolean.hashCode(this.showInTooltip);
    }

    @Override
    public String toString() {
        return "Enchantments" + this.enchantments;
    }
}
