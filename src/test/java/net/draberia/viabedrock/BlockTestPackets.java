package net.draberia.viabedrock;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Map;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Block and chunk packet bodies for the tests and the example's input, in the public Bedrock and
 * Java layouts. Runtime ids are those of the vanilla palette without hashing.
 */
public final class BlockTestPackets {

    private static final BlockStateRewriter PALETTE = new BlockStateRewriter(java.util.List.of(), false);

    /**
     * The runtime id of a Bedrock state given as text, e.g. "minecraft:stone".
     */
    public static int id(final String state) {
        final int id = PALETTE.bedrockId(BlockState.fromString(state));
        if (id < 0) throw new IllegalArgumentException("No such state " + state);
        return id;
    }

    /**
     * LEVEL_CHUNK of one version 9 sub-chunk at a section y: the layers hold runtime ids by
     * position packed as y << 8 | z << 4 | x (unset cells are air), then one-biome storages,
     * no border blocks and the block entities.
     */
    public static byte[] levelChunk(final int chunkX, final int chunkZ, final int sectionY, final Map<Integer, Integer> layer0, final Map<Integer, Integer> layer1, final CompoundTag... blockEntities) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_INT.writePrimitive(buffer, chunkX);
            BedrockTypes.VAR_INT.writePrimitive(buffer, chunkZ);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // overworld
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeBoolean(false); // no blob cache
            final byte[] payload = TestPackets.bytes(data -> {
                data.writeByte(9).writeByte(layer1 == null ? 1 : 2).writeByte(sectionY);
                writeStorage(data, layer0);
                if (layer1 != null) writeStorage(data, layer1);
                writeBiomes(data, 24);
                for (final CompoundTag tag : blockEntities) BedrockTypes.NETWORK_TAG.write(data, tag);
            });
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, payload.length);
            buffer.writeBytes(payload);
        });
    }

    /**
     * One one-biome storage per section, then no border blocks.
     */
    public static void writeBiomes(final ByteBuf buffer, final int sections) {
        for (int i = 0; i < sections; i++) {
            buffer.writeByte(1); // one biome
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
        }
        buffer.writeByte(0); // border blocks
    }

    /**
     * A network paletted storage: palette indexes in x, z, y order, at the smallest width.
     */
    public static void writeStorage(final ByteBuf buffer, final Map<Integer, Integer> blocks) {
        final int air = id("minecraft:air");
        final int[] cells = new int[4096];
        for (int i = 0; i < cells.length; i++) {
            // Bedrock cell i is x = i >> 8, z = i >> 4 & 15, y = i & 15.
            cells[i] = blocks.getOrDefault((i & 0xF) << 8 | (i >> 4 & 0xF) << 4 | i >> 8, air);
        }
        final int[] palette = Arrays.stream(cells).distinct().toArray();
        final int bits = Arrays.stream(new int[]{1, 2, 3, 4, 5, 6, 8, 16}).filter(width -> 1 << width >= palette.length).findFirst().orElseThrow();
        buffer.writeByte(bits << 1 | 1);
        final int perWord = 32 / bits;
        final int[] words = new int[(cells.length + perWord - 1) / perWord];
        for (int i = 0; i < cells.length; i++) {
            words[i / perWord] |= indexOf(palette, cells[i]) << (i % perWord) * bits;
        }
        for (final int word : words) buffer.writeIntLE(word);
        BedrockTypes.VAR_INT.writePrimitive(buffer, palette.length);
        for (final int entry : palette) BedrockTypes.VAR_INT.writePrimitive(buffer, entry);
    }

    private static int indexOf(final int[] palette, final int value) {
        for (int i = 0; i < palette.length; i++) if (palette[i] == value) return i;
        return -1;
    }

    public static byte[] updateBlock(final BlockPosition position, final int runtimeId, final int layer) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.BLOCK_POSITION.write(buffer, position);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, runtimeId);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 3); // neighbours and network
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, layer);
        });
    }

    /**
     * LEVEL_EVENT: type, position and data.
     */
    public static byte[] levelEvent(final int event, final float x, final float y, final float z) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_INT.writePrimitive(buffer, event);
            buffer.writeFloatLE(x).writeFloatLE(y).writeFloatLE(z);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
        });
    }

    /**
     * Java USE_ITEM_ON with the main hand on a face (0 down to 5 east), cursor at the centre.
     */
    public static byte[] useItemOn(final BlockPosition position, final int face, final int sequence) {
        return TestPackets.bytes(buffer -> {
            Types.VAR_INT.writePrimitive(buffer, 0);
            Types.BLOCK_POSITION1_14.write(buffer, position);
            Types.VAR_INT.writePrimitive(buffer, face);
            buffer.writeFloat(0.5F).writeFloat(0.5F).writeFloat(0.5F);
            buffer.writeBoolean(false).writeBoolean(false);
            Types.VAR_INT.writePrimitive(buffer, sequence);
        });
    }

    /**
     * Java SET_JIGSAW_BLOCK: position, name, target, pool, final state, joint and priorities.
     */
    public static byte[] setJigsawBlock(final BlockPosition position, final String joint) {
        return TestPackets.bytes(buffer -> {
            Types.BLOCK_POSITION1_14.write(buffer, position);
            Types.STRING.write(buffer, "minecraft:start");
            Types.STRING.write(buffer, "minecraft:bottom");
            Types.STRING.write(buffer, "minecraft:village/houses");
            Types.STRING.write(buffer, "minecraft:air");
            Types.STRING.write(buffer, joint);
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2);
        });
    }

    /**
     * A tracked jigsaw block entity at a position.
     */
    public static CompoundTag jigsaw(final BlockPosition position) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("id", "JigsawBlock");
        tag.putInt("x", position.x());
        tag.putInt("y", position.y());
        tag.putInt("z", position.z());
        tag.putString("name", "minecraft:empty");
        tag.putString("joint", "rollable");
        return tag;
    }

    /**
     * BLOCK_ENTITY_DATA: the position and the block entity's tag.
     */
    public static byte[] blockEntityData(final BlockPosition position, final CompoundTag tag) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.BLOCK_POSITION.write(buffer, position);
            BedrockTypes.NETWORK_TAG.write(buffer, tag);
        });
    }

    /**
     * A sign with two lines of red, glowing text in front, waxed.
     */
    public static CompoundTag sign() {
        final CompoundTag front = new CompoundTag();
        front.putString("Text", "Hello\nWorld");
        front.putInt("SignTextColor", 0xFFB02E26);
        front.putBoolean("IgnoreLighting", true);
        final CompoundTag tag = new CompoundTag();
        tag.putString("id", "Sign");
        tag.put("FrontText", front);
        tag.put("BackText", new CompoundTag());
        tag.putBoolean("IsWaxed", true);
        return tag;
    }

    private BlockTestPackets() {
    }

}
