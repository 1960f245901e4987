/*
 * Models the Bedrock inventory of a horse, donkey or mule and maps it onto the Java mount screen.
 * Bedrock keeps the equipment slots first, followed by three storage slots per column. Java always
 * has two equipment slots followed by the storage, so a mount with one equipment slot leaves Java
 * slot 1 unmapped. create sizes the container from the entity, and updateEquipment supplies
 * per-slot item whitelists from NBT that canPlaceItem checks. quickMoveRanges routes shift-clicks
 * from the player inventory into equipment or storage.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.mcstructs.text.components.TranslationComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class HorseContainer extends Container {

    private final long entityUniqueId;
    private final int javaEntityId;
    private final int equipmentSlots;
    private final int storageColumns;
    /**
     * Accepted items per equipment slot, replaced by updateEquipment; slots without an entry use
     * the built-in saddle and armour rules.
     */
    private final Map<Integer, List<EquipmentItem>> acceptedItems = new HashMap<>();

    private HorseContainer(final UserConnection user, final byte containerId, final Entity entity, final int equipmentSlots, final int storageColumns, final int size) {
        super(user, containerId, ContainerType.HORSE, new TranslationComponent("container.horse"), null, size);
        this.entityUniqueId = entity.uniqueId();
        this.javaEntityId = entity.javaId();
        this.equipmentSlots = equipmentSlots;
        this.storageColumns = storageColumns;
    }

    /**
     * Returns null for a missing entity or type, for any other entity type, or for a reported size
     * that cannot hold the used slots or exceeds the type's fallback size. Example: a chested mule
     * uses 1 + 5 * 3 = 16 slots, exactly its fallback, while a horse reporting 3 slots is
     * rejected.
     */
    public static HorseContainer create(final UserConnection user, final byte containerId, final Entity entity) {
        if (entity == null || entity.type() == null) return null;
        final int equipmentSlots;
        final int storageColumns;
        final int fallbackSize;
        switch (entity.type()) {
            case "minecraft:horse" -> {
                equipmentSlots = 2;
                storageColumns = 0;
                fallbackSize = 2;
            }
            case "minecraft:donkey", "minecraft:mule" -> {
                equipmentSlots = 1;
                storageColumns = entity.entityFlags().contains(ActorFlags.CHESTED) ? 5 : 0;
                fallbackSize = 16;
            }
            default -> {
                return null;
            }
        }
        final EntityData sizeData = entity.entityData().get(ActorDataIds.CONTAINER_SIZE);
        // CONTAINER_SIZE is used only when it is a positive number; otherwise the type's fallback
        // applies.
        final int size = sizeData != null && sizeData.value() instanceof Number number && number.intValue() > 0 ? number.intValue() : fallbackSize;
        if (size < equipmentSlots + storageColumns * 3 || size > fallbackSize) return null;
        return new HorseContainer(user, containerId, entity, equipmentSlots, storageColumns, size);
    }

    @Override
    public boolean setItems(final BedrockItem[] newItems) {
        // Pad item arrays that only cover the used slots up to the native container size
        final int hiddenNativeSize = this.equipmentSlots + this.storageColumns * 3;
        // Example: an unchested donkey of size 16 uses 1 slot, so a 1-item array is copied into 16
        // empty slots; arrays of any other length go through unchanged.
        if (newItems.length != hiddenNativeSize || newItems.length == this.size()) return super.setItems(newItems);
        final BedrockItem[] fullItems = BedrockItem.emptyArray(this.size());
        System.arraycopy(newItems, 0, fullItems, 0, newItems.length);
        return super.setItems(fullItems);
    }

    /**
     * Reads the "slots" list; if it is absent, the current whitelists stay. Otherwise all
     * whitelists are cleared and out-of-range slot numbers are skipped. A listed slot with no
     * valid accepted items gets an empty list, which rejects every item. A missing Aux defaults to
     * 32767, which acceptsEquipment treats as matching any data.
     */
    public void updateEquipment(final CompoundTag inventory) {
        final ListTag<CompoundTag> slots = inventory.getListTag("slots", CompoundTag.class);
        if (slots == null) return;

        this.acceptedItems.clear();
        for (final CompoundTag slotInfo : slots) {
            final int slot = slotInfo.getInt("slotNumber", -1);
            if (slot < 0 || slot >= this.equipmentSlots) continue;

            final List<EquipmentItem> slotAcceptedItems = new ArrayList<>();
            final ListTag<CompoundTag> acceptedItemList = slotInfo.getListTag("acceptedItems", CompoundTag.class);
            if (acceptedItemList != null) {
                for (final CompoundTag acceptedItem : acceptedItemList) {
                    final CompoundTag item = acceptedItem.getCompoundTag("slotItem");
                    if (item != null && item.getString("Name") != null) {
                        slotAcceptedItems.add(new EquipmentItem(item.getString("Name"), item.getShort("Aux", (short) 32767)));
                    }
                }
            }
            this.acceptedItems.put(slot, List.copyOf(slotAcceptedItems));
        }
    }

    public boolean matches(final byte containerId, final long entityUniqueId) {
        return this.containerId == containerId && this.entityUniqueId == entityUniqueId;
    }

    public void writeJavaOpen(final PacketWrapper packetWrapper) {
        packetWrapper.setPacketType(ClientboundPackets26_3.MOUNT_SCREEN_OPEN);
        // The byte id is widened as unsigned, so ids above 127 stay positive.
        packetWrapper.write(Types.VAR_INT, Byte.toUnsignedInt(this.containerId));
        packetWrapper.write(Types.VAR_INT, this.storageColumns);
        packetWrapper.write(Types.INT, this.javaEntityId);
    }

    @Override
    public int javaSize() {
        // Java always reserves two equipment slots before storage, even for mounts with one
        // equipment slot.
        return 2 + this.storageColumns * 3;
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // Example for a chested donkey: Bedrock 0 maps to Java 0, and Bedrock 1 to 15 map to Java
        // 2 to 16. Padded slots past the used range map to -1.
        if (bedrockSlot < 0 || bedrockSlot >= this.size()) return -1;
        if (bedrockSlot < this.equipmentSlots) return bedrockSlot;
        return bedrockSlot < this.equipmentSlots + this.storageColumns * 3 ? 2 + bedrockSlot - this.equipmentSlots : -1;
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        if (javaSlot < 0 || javaSlot >= this.javaSize()) return -1;
        // Java slot 1 has no Bedrock counterpart when the mount has only one equipment slot.
        if (javaSlot < 2) return javaSlot < this.equipmentSlots ? javaSlot : -1;
        return this.equipmentSlots + javaSlot - 2;
    }

    @Override
    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] source) {
        // Java slots with no Bedrock source stay empty, and Bedrock slots without a Java slot are
        // dropped.
        final BedrockItem[] result = BedrockItem.emptyArray(this.javaSize());
        for (int i = 0; i < source.length; i++) {
            final int javaSlot = this.javaSlot(i);
            if (javaSlot >= 0) result[javaSlot] = source[i];
        }
        return result;
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        if (slot < 0 || slot >= this.size()) throw new IllegalArgumentException("Invalid mount inventory slot: " + slot);
        return new FullContainerName(slot < this.equipmentSlots ? ContainerEnumName.HorseEquipContainer : ContainerEnumName.LevelEntityContainer, null);
    }

    @Override
    protected boolean canPlaceItem(final int slot, final BedrockItem item) {
        // Empty items always fit so that slots can be cleared. Padded slots reject everything
        // else, and storage slots accept any item.
        if (item.isEmpty()) return true;
        if (this.javaSlot(slot) < 0) return false;
        if (slot >= this.equipmentSlots) return true;

        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        // Equipment checks use the Java identifier found by a reverse lookup of the rewriter's
        // item mapping. An unmapped item gives null, which no rule accepts.
        final String identifier = itemRewriter.getItems().inverse().get(item.identifier());
        return this.acceptsEquipment(slot, identifier, item.data());
    }

    boolean acceptsEquipment(final int slot, final String identifier, final short data) {
        // A received whitelist decides alone, matching both identifier and aux, where aux 32767
        // matches any data. Without one, slot 0 takes only a saddle, and other slots take
        // identifiers that start with minecraft:horsearmor or end in _horse_armor.
        final List<EquipmentItem> allowed = this.acceptedItems.get(slot);
        if (allowed != null) {
            return allowed.stream().anyMatch(item -> item.identifier().equals(identifier)
                    && (item.aux() == 32767 || item.aux() == data));
        }
        return slot == 0
                ? "minecraft:saddle".equals(identifier)
                : identifier != null && identifier.startsWith("minecraft:") && (identifier.startsWith("minecraft:horsearmor") || identifier.endsWith("_horse_armor"));
    }

    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short slot, final SlotRef slotRef) {
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final InventoryContainer inventory = inventoryTracker.getInventoryContainer();
        if (slotRef.container() != inventory) return super.quickMoveRanges(slot, slotRef);

        final List<QuickMoveRange> ranges = new ArrayList<>();
        final BedrockItem item = slotRef.container().getItem(slotRef.bedrockSlot());
        for (int equipmentSlot = 0; equipmentSlot < this.equipmentSlots; equipmentSlot++) {
            if (this.getItem(equipmentSlot).isEmpty() && this.canPlaceItem(equipmentSlot, item)) {
                ranges.add(new QuickMoveRange(this, equipmentSlot, equipmentSlot + 1, false));
                break;
            }
        }
        if (this.storageColumns > 0) {
            ranges.add(new QuickMoveRange(this, 2, this.javaSize(), false));
        } else if (ranges.isEmpty()) {
            final boolean fromStorage = slot < this.javaSize() + 27;
            ranges.add(new QuickMoveRange(inventory, fromStorage ? 36 : 9, fromStorage ? 45 : 36, false));
        }
        return ranges;
    }

    private record EquipmentItem(String identifier, short aux) {
    }

}
