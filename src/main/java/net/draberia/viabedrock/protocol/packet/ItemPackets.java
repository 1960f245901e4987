package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.ItemCooldown;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's item list and creative content, kept by ItemRewriter, item cooldowns, and the Java
 * client's item use in the air.
 */
public final class ItemPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.ITEM_REGISTRY, null, wrapper -> {
            wrapper.cancel();
            final ItemEntry[] entries = new ItemEntry[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            for (int i = 0; i < entries.length; i++) {
                final String identifier = wrapper.read(BedrockTypes.STRING);
                final short id = wrapper.read(BedrockTypes.SHORT_LE);
                final boolean componentBased = wrapper.read(Types.BOOLEAN);
                final ItemVersion version = ItemVersion.getByValue(wrapper.read(BedrockTypes.VAR_INT));
                final CompoundTag data = wrapper.read(BedrockTypes.NETWORK_TAG) instanceof CompoundTag tag ? tag : null;
                entries[i] = new ItemEntry(identifier, id, componentBased, version, data);
            }
            wrapper.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(entries));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CREATIVE_CONTENT, null, wrapper -> {
            wrapper.cancel();
            final ItemRewriter itemRewriter = wrapper.user().get(ItemRewriter.class);
            final List<CreativeCatalog.Group> groups = new ArrayList<>();
            final int groupCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < groupCount; i++) {
                final int category = wrapper.read(BedrockTypes.INT_LE);
                final String name = wrapper.read(BedrockTypes.STRING);
                groups.add(new CreativeCatalog.Group(category, name, itemRewriter.javaItem(wrapper.read(itemRewriter.recipeResultType()))));
            }
            final List<CreativeCatalog.Entry> entries = new ArrayList<>();
            final int entryCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < entryCount; i++) {
                final int netId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                final BedrockItem item = wrapper.read(itemRewriter.recipeResultType());
                final int groupIndex = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                // An item the Java side has no counterpart for is Bedrock-only; a stack without
                // user data is the canonical entry of its Java item.
                entries.add(new CreativeCatalog.Entry(netId, groupIndex, item, itemRewriter.javaItem(item),
                        !itemRewriter.hasJavaItem(item), item.tag() == null || item.tag().isEmpty()));
            }
            itemRewriter.setCreativeCatalog(new CreativeCatalog(groups, entries));
        });
        // A cooldown starts for the category's Java cooldown group, which the category's items
        // carry in their use cooldown.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_START_ITEM_COOLDOWN, ClientboundPackets26_3.COOLDOWN, wrapper -> {
            final String category = wrapper.read(BedrockTypes.STRING);
            wrapper.write(Types.STRING, ItemCooldown.javaGroup(category));
            wrapper.write(Types.VAR_INT, wrapper.read(BedrockTypes.VAR_INT)); // ticks
        });
        // The Java client using its held item in the air: a Bedrock item use on no block, unless
        // the item is food the player may not eat now.
        protocol.registerServerbound(ServerboundPackets26_3.USE_ITEM, null, wrapper -> {
            wrapper.cancel();
            final int hand = wrapper.read(Types.VAR_INT);
            wrapper.read(Types.VAR_INT); // sequence
            wrapper.read(Types.FLOAT); // yaw
            wrapper.read(Types.FLOAT); // pitch
            final UserConnection user = wrapper.user();
            final InventoryTracker inventory = user.get(InventoryTracker.class);
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            final BedrockItem item = inventory.getInventoryContainer().getItem(inventory.getSelectedHotbarSlot());
            // As on a block, only the main hand's item is used.
            if (hand != 0 || !user.get(ItemRewriter.class).foodProperties(item).allowsUse(player.hunger(), player.maximumHunger(), BlockPackets.creative(user))) return;
            // No block: position 0 0 0, face -1 and runtime id 0 (chosen: no public reference gives them).
            PacketFactory.sendBedrockInventoryTransaction(user, ComplexInventoryTransaction_Type.ItemUseTransaction,
                BlockPackets.useItem(user, ItemUseActionType.Use, new BlockPosition(0, 0, 0), -1, Position3f.ZERO, 0));
        });
    }

    private ItemPackets() {
    }

}
