/*
 * Tracks whether an item is food and whether it can always be eaten. allowsUse decides whether
 * using the item is permitted.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;

public record ItemFoodProperties(boolean food, boolean canAlwaysEat) {

    public static final ItemFoodProperties NONE = new ItemFoodProperties(false, false);

    public ItemFoodProperties withComponentData(final CompoundTag components) {
        if (components.get("minecraft:food") instanceof CompoundTag value) {
            // can_always_eat is true only for a byte tag that is not zero. Without a food
            // component the instance is returned unchanged.
            return new ItemFoodProperties(true, value.get("can_always_eat") instanceof ByteTag flag && flag.asByte() != 0);
        }
        return this;
    }

    public boolean allowsUse(final float hunger, final float maximumHunger, final boolean creative) {
        // Items that are not food are always usable. Food is usable when canAlwaysEat is set, in
        // creative mode, or while hunger is below its maximum.
        return !this.food || this.canAlwaysEat || creative || hunger < maximumHunger;
    }

}
