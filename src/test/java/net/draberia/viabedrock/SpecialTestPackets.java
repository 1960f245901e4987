package net.draberia.viabedrock;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.List;

import net.draberia.viabedrock.api.model.CommandBlockEdit;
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

    private SpecialTestPackets() {
    }

}
