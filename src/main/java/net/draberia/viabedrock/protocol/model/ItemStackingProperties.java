/*
 * Stacking rules shared by legacy and component items: implementations supply maximum, data
 * stacking and damageability, and stackable combines them with a stack's NBT.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;

public sealed interface ItemStackingProperties permits LegacyItemStackingProperties, ComponentItemStackingProperties {

    ItemStackingProperties withComponentData(CompoundTag components);

    int maximum();

    boolean stackedByData();

    boolean damageable();

    /**
     * A maximum below 2 never stacks; a damageable item stacks only if Unbreakable is nonzero or
     * Damage is absent or not positive, e.g. Damage 5 does not.
     */
    default boolean stackable(final BedrockItem item) {
        if (this.maximum() < 2) {
            return false;
        }
        if (!this.damageable() || item.tag() == null) {
            return true;
        }
        if (item.tag().get("Unbreakable") instanceof ByteTag flag && flag.asByte() != 0) {
            return true;
        }
        return !(item.tag().get("Damage") instanceof IntTag damage) || damage.asShort() <= 0;
    }

}
