/*
 * Holds a single static reader for an item's use duration.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;

/**
 * Reads the nonnegative {@code item_properties.use_duration} value from Bedrock item components.
 */
public final class ItemUseDuration {

    private ItemUseDuration() {
    }

    /**
     * Returns null rather than a default when the compound or int tag is missing or the value is
     * negative, e.g. -1.
     */
    public static Integer fromNetworkComponents(final CompoundTag components) {
        if (components.get("item_properties") instanceof CompoundTag properties
            && properties.get("use_duration") instanceof IntTag ticks
            && ticks.asInt() >= 0) {
            return ticks.asInt();
        }
        return null;
    }

}
