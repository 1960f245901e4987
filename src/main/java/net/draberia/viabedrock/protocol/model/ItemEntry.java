/*
 * Registry entry for an item. The component NBT is copied both when stored and when read, so no
 * caller can change the stored tag.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

public record ItemEntry(String identifier, int id, boolean componentBased, ItemVersion version, CompoundTag componentData) {

    public ItemEntry {
        componentData = componentData == null ? null : componentData.copy();
    }

    @Override
    public CompoundTag componentData() {
        return componentData == null ? null : componentData.copy();
    }
}
