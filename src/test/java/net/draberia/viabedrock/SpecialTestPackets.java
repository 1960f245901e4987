package net.draberia.viabedrock;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.CommandBlockEdit;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Packet bodies of the special containers (maps, cartography, furnaces, loom, lectern, horse,
 * command block) for the tests and the example's input, in the public Bedrock layouts.
 */
public final class SpecialTestPackets {

    /**
     * CLIENTBOUND_MAP_ITEM_DATA (protocol 2164 layout) for a map in the overworld at the origin:
     * the creation ids and scale only when given, no tracked actors or decorations, and the pixels
     * (RGBA, red lowest) of a width × 1 strip at 0, 0 when any.
     */
    public static byte[] mapItemData(final long mapId, final boolean locked, final Integer scale, final List<Long> creationIds, final int... pixels) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_LONG.writePrimitive(buffer, mapId);
            buffer.writeByte(0); // dimension
            buffer.writeBoolean(locked);
            BedrockTypes.BLOCK_POSITION.write(buffer, new BlockPosition(0, 0, 0));
            buffer.writeBoolean(creationIds != null);
            if (creationIds != null) {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, creationIds.size());
                creationIds.forEach(id -> BedrockTypes.VAR_LONG.writePrimitive(buffer, id));
            }
            buffer.writeBoolean(scale != null);
            if (scale != null) buffer.writeByte(scale);
            buffer.writeBoolean(false).writeBoolean(false); // tracked actors, decorations
            for (final int value : pixels.length == 0 ? new int[0] : new int[]{pixels.length, 1, 0, 0}) {
                buffer.writeBoolean(true);
                BedrockTypes.VAR_INT.writePrimitive(buffer, value);
            }
            if (pixels.length == 0) buffer.writeZero(4);
            buffer.writeBoolean(pixels.length > 0);
            if (pixels.length > 0) {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, pixels.length);
                for (final int pixel : pixels) buffer.writeIntLE(pixel);
            }
        });
    }

    /**
     * CONTAINER_SET_DATA: window, data id, value.
     */
    public static byte[] containerSetData(final int containerId, final int property, final int value) {
        return TestPackets.bytes(buffer -> {
            buffer.writeByte(containerId);
            BedrockTypes.VAR_INT.writePrimitive(buffer, property);
            BedrockTypes.VAR_INT.writePrimitive(buffer, value);
        });
    }

    /**
     * The companion mod's command block edit: an impulse block that needs redstone, unconditional,
     * output tracked, a delay of 3 ticks.
     */
    public static byte[] commandBlockEdit(final BlockPosition position, final String command) {
        return TestPackets.payload(CommandBlockEdit.CHANNEL, TestPackets.bytes(CommandBlockEdit.TYPE, new CommandBlockEdit(position, command, 0, true, false, false, 3, false)));
    }

    /**
     * BLOCK_ENTITY_DATA: the position, then the block entity's NBT.
     */
    public static byte[] blockEntityData(final BlockPosition position, final CompoundTag tag) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.BLOCK_POSITION.write(buffer, position);
            BedrockTypes.NETWORK_TAG.write(buffer, tag);
        });
    }

    /**
     * A lectern's block entity holding a written book of the given pages, open at a Bedrock page
     * (a two-page spread).
     */
    public static CompoundTag lectern(final int page, final int totalPages) {
        final CompoundTag book = new CompoundTag();
        book.putString("Name", "minecraft:written_book");
        book.putByte("Count", (byte) 1);
        final CompoundTag tag = new CompoundTag();
        tag.putString("id", "Lectern");
        tag.putByte("hasBook", (byte) 1);
        tag.putInt("page", page);
        tag.putInt("totalPages", totalPages);
        tag.put("book", book);
        return tag;
    }

    /**
     * Java CONTAINER_BUTTON_CLICK: window, button.
     */
    public static byte[] buttonClick(final int containerId, final int button) {
        return TestPackets.bytes(buffer -> {
            Types.VAR_INT.writePrimitive(buffer, containerId);
            Types.VAR_INT.writePrimitive(buffer, button);
        });
    }

    /**
     * INVENTORY_SLOT: window, slot, no container name, no storage item, the item.
     */
    public static byte[] inventorySlot(final ExampleHost host, final int containerId, final int slot, final BedrockItem item) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, containerId);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, slot);
            buffer.writeByte(0).writeBoolean(false);
            host.user().get(ItemRewriter.class).itemType().write(buffer, BedrockItem.empty());
            host.user().get(ItemRewriter.class).itemType().write(buffer, item);
        });
    }

    /**
     * CONTAINER_OPEN: window, container type, block position, actor unique id.
     */
    public static byte[] containerOpen(final int containerId, final int type, final BlockPosition position, final long actorUniqueId) {
        return TestPackets.bytes(buffer -> {
            buffer.writeByte(containerId).writeByte(type);
            BedrockTypes.BLOCK_POSITION.write(buffer, position);
            BedrockTypes.VAR_LONG.writePrimitive(buffer, actorUniqueId);
        });
    }

    /**
     * CRAFTING_DATA with one furnace recipe (network id 1): the named input item (any aux) cooks
     * into one output item.
     */
    public static byte[] furnaceRecipe(final ExampleHost host, final String input, final int output) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0); // shaped
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1); // shapeless
            BedrockTypes.STRING.write(buffer, "minecraft:furnace_cook");
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeByte(4); // by name
            BedrockTypes.STRING.write(buffer, input);
            buffer.writeShortLE(0x7FFF);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1);
            host.user().get(ItemRewriter.class).recipeResultArrayType().write(buffer, new BedrockItem[]{new BedrockItem(output, (short) 0, (byte) 1)});
            BedrockTypes.UUID.write(buffer, new UUID(0, 2));
            BedrockTypes.STRING.write(buffer, "furnace");
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // priority
            buffer.writeBoolean(false); // always unlocked
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1); // network id
            buffer.writeZero(9); // the other eight sections, empty
            buffer.writeBoolean(true); // clear earlier recipes
        });
    }

    private SpecialTestPackets() {
    }

}
