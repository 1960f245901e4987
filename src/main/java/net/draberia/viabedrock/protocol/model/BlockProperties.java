package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;

public record BlockProperties(String name, CompoundTag properties) {

    /**
     * Returns null with no vanilla_block_data compound, and 0 when that compound has no int
     * block_id.
     */
    public Integer legacyId() {
        if (!(this.properties.get("vanilla_block_data") instanceof CompoundTag vanilla)) return null;
        if (!(vanilla.get("block_id") instanceof IntTag identifier)) return 0;
        // Only the low 16 bits of the block id are kept.
        return identifier.asInt() & 0xFFFF;
    }

}
