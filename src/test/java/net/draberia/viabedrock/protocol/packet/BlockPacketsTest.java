/*
 * Feeds Bedrock level, block, sound and block-entity packets into an ExampleHost and checks the
 * Java packets and tracker state that result. Chunks arrive as LEVEL_CHUNK_WITH_LIGHT with mapped
 * states, fences and walls take connections from neighbours even across chunk edges, sub-chunks
 * are requested on demand, and client-made sounds are not echoed. Block entities, light, hashed
 * ids and the native block identifier mirror are also translated. joined() builds the fixture
 * chunk most cases start from; javaSection() decodes Java paletted containers so states compare
 * cell by cell through java(), and only() requires exactly one packet of a type.
 */
package net.draberia.viabedrock.protocol.packet;

import static net.draberia.viabedrock.BlockTestPackets.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.BlockTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class BlockPacketsTest {

    /**
     * Format string with two slots, open_bit then upper_block_bit, filled with booleans through
     * formatted.
     */
    private static final String DOOR = "minecraft:wooden_door[door_hinge_bit=false,minecraft:cardinal_direction=north,open_bit=%s,upper_block_bit=%s]";
    /**
     * A post with a short west connection; the chunk case expects the Java wall with up=true and
     * west=low.
     */
    private static final String WALL = "minecraft:cobblestone_wall[wall_connection_type_east=none,wall_connection_type_north=none,wall_connection_type_south=none,wall_connection_type_west=short,wall_post_bit=true]";

    /**
     * The example's section at y 64: a stone floor; on it a stone, two fences (the second in
     * water), a wall, a door, a jigsaw and an unknown runtime id twice.
     */
    private static ExampleHost joined(final boolean mirror) throws Exception {
        // Each call builds a fresh host; the chunk goes last, so with mirror the channel is
        // registered before any block data is sent.
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        if (mirror) host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeBlockIdentifiers.CHANNEL));
        final Map<Integer, Integer> blocks = new HashMap<>();
        // A stone floor over all 256 columns of cell row y 0; cell row y 1 is world y 65, where
        // the other blocks stand.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) blocks.put(cell(x, 0, z), id("minecraft:stone"));
        blocks.put(cell(0, 1, 0), id("minecraft:stone"));
        // Fences at x 1 and x 2; the second gets water in the second layer and stands beside the
        // wall at x 3.
        blocks.put(cell(1, 1, 0), id("minecraft:oak_fence"));
        blocks.put(cell(2, 1, 0), id("minecraft:oak_fence"));
        blocks.put(cell(3, 1, 0), id(WALL));
        // Lower and upper door halves, both closed.
        blocks.put(cell(5, 1, 0), id(DOOR.formatted(false, false)));
        blocks.put(cell(5, 2, 0), id(DOOR.formatted(false, true)));
        // Its block entity is passed as the chunk's extra data at the matching world position 7 65
        // 0.
        blocks.put(cell(7, 1, 0), id("minecraft:jigsaw[facing_direction=2,rotation=0]"));
        // Two cells with a runtime id the host has no state for; a single warning is expected.
        blocks.put(cell(9, 1, 0), 9999);
        blocks.put(cell(10, 1, 0), 9999);
        // The second map is the second block layer, holding the water that waterlogs the fence at
        // x 2.
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, BlockTestPackets.levelChunk(0, 0, 4, blocks, Map.of(cell(2, 1, 0), id("minecraft:water[liquid_depth=0]")), BlockTestPackets.jigsaw(new BlockPosition(7, 65, 0))));
        return host;
    }

    /**
     * Packs a cell the way both the fixture maps and Java sections index it, y then z then x, e.g.
     * cell(3, 2, 1) = 512 + 16 + 3 = 531.
     */
    private static int cell(final int x, final int y, final int z) {
        return y << 8 | z << 4 | x;
    }

    /**
     * Expected Java ids come from the same mapping table the translator uses rather than from
     * fixed numbers.
     */
    private static int java(final String state) {
        return BedrockProtocol.MAPPINGS.getJavaBlockStates().get(BlockState.fromString(state));
    }

    /**
     * The Java state ids of one section of a LEVEL_CHUNK_WITH_LIGHT, by y << 8 | z << 4 | x.
     */
    private static int[] javaSection(final byte[] chunk, final int section) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(chunk);
        // Chunk x and z, two ints.
        buffer.skipBytes(8);
        Types.VAR_INT.readPrimitive(buffer); // heightmaps
        // Reading only the size leaves the buffer at the first section.
        Types.VAR_INT.readPrimitive(buffer); // size
        // Sections are parsed from the bottom up to the asked index, since each one's length
        // depends on its palette.
        for (int index = 0; ; index++) {
            // A count this parser does not check.
            buffer.readShort();
            final int bits = buffer.readUnsignedByte();
            // Bits 0 means a single-value palette of one entry, up to 8 an indirect palette whose
            // length comes first, and above 8 the values are global ids with no palette.
            final int[] palette = new int[bits == 0 ? 1 : bits <= 8 ? Types.VAR_INT.readPrimitive(buffer) : 0];
            for (int i = 0; i < palette.length; i++) palette[i] = Types.VAR_INT.readPrimitive(buffer);
            final int[] ids = new int[4096];
            if (bits > 0) {
                final int perLong = 64 / bits;
                // Entries never straddle two longs, so a long holds 64 / bits of them: bits 4
                // gives 16 per long and 256 longs, bits 5 gives 12 per long and ceil(4096 / 12) =
                // 342 longs.
                final long[] data = new long[(4096 + perLong - 1) / perLong];
                for (int i = 0; i < data.length; i++) data[i] = buffer.readLong();
                for (int i = 0; i < ids.length; i++) {
                    // * binds before >>> and & after it, so this shifts long i / perLong right by
                    // (i % perLong) * bits and keeps the low bits bits.
                    final int value = (int) (data[i / perLong] >>> (i % perLong) * bits & (1L << bits) - 1);
                    ids[i] = bits <= 8 ? palette[value] : value;
                }
            } else {
                java.util.Arrays.fill(ids, palette[0]);
            }
            // Only a single-value biome container, a zero bits byte and one var-int, is handled,
            // so every biome section of the chunk must be uniform.
            buffer.readByte(); // biomes
            Types.VAR_INT.readPrimitive(buffer);
            // Section 8 is the one at y 64, since Java overworld sections start at y -64: (64 +
            // 64) / 16 = 8.
            if (index == section) return ids;
        }
    }

    private static ExampleHost.Sent only(final List<ExampleHost.Sent> sent, final Object type) {
        final List<ExampleHost.Sent> matching = sent.stream().filter(packet -> packet.type() == type).toList();
        // Zero or several matches fail with the type named in the message.
        assertEquals(1, matching.size(), "one " + type);
        return matching.getFirst();
    }

    @Test
    void chunkGoesToTheJavaClientAndAnUnknownStateIsWarnedAboutOnce() throws Exception {
        final ExampleHost host = joined(false);
        final int[] section = javaSection(only(host.sent(), ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT).data(), 8);
        // A floor cell away from every placed block.
        assertEquals(java("minecraft:stone"), section[cell(4, 0, 4)]);
        assertEquals(java("minecraft:oak_door[facing=north,half=lower,hinge=left,open=false,powered=false]"), section[cell(5, 1, 0)]);
        assertEquals(java("minecraft:oak_door[facing=north,half=upper,hinge=left,open=false,powered=false]"), section[cell(5, 2, 0)]);
        assertEquals(java("minecraft:cobblestone_wall[east=none,north=none,south=none,up=true,waterlogged=false,west=low]"), section[cell(3, 1, 0)]);
        assertEquals(java("minecraft:jigsaw[orientation=north_up]"), section[cell(7, 1, 0)]);
        assertEquals(0, section[cell(9, 1, 0)]); // the unknown id shows air
        assertEquals(0, section[cell(10, 1, 0)]);
        // Another column with the same unknown id logs nothing more.
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, BlockTestPackets.levelChunk(1, 0, 4, Map.of(0, 9999), null));
        // Three unknown cells over two chunks give exactly one warning.
        assertEquals(List.of("WARNING Missing block state: 9999"), host.logs());
        // The tracker stores the Bedrock runtime id, not the Java state.
        assertEquals(id("minecraft:oak_fence"), host.user().get(net.draberia.viabedrock.protocol.storage.ChunkTracker.class).getBlockState(new BlockPosition(1, 65, 0)));
    }

    @Test
    void fenceNextToAWallGetsItsConnections() throws Exception {
        final int[] section = javaSection(only(joined(false).sent(), ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT).data(), 8);
        // Stone on one side, a fence on the other; the second fence stops at the wall.
        assertEquals(java("minecraft:oak_fence[east=true,north=false,south=false,waterlogged=false,west=true]"), section[cell(1, 1, 0)]);
        // The water in the second layer shows up as waterlogged=true.
        assertEquals(java("minecraft:oak_fence[east=false,north=false,south=false,waterlogged=true,west=true]"), section[cell(2, 1, 0)]);
    }

    @Test
    void fenceAtAChunkEdgeConnectsWhenTheNeighbourArrives() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        // A fence at the east edge x 15 of column 0 0, while its east neighbour is not loaded yet.
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, BlockTestPackets.levelChunk(0, 0, 4, Map.of(cell(15, 1, 0), id("minecraft:oak_fence")), null));
        // Drains the first chunk so only the reshaping update is read.
        host.sent();
        // Stone at x 0 of column 1 0 is world x 16, directly east of the fence.
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, BlockTestPackets.levelChunk(1, 0, 4, Map.of(cell(0, 1, 0), id("minecraft:stone")), null));
        final ByteBuf fence = Unpooled.wrappedBuffer(only(host.sent(), ClientboundPackets26_3.BLOCK_UPDATE).data());
        assertEquals(new BlockPosition(15, 65, 0), Types.BLOCK_POSITION1_14.read(fence));
        // East now connects to the stone; west stays false because x 14 is air.
        assertEquals(java("minecraft:oak_fence[east=true,north=false,south=false,waterlogged=false,west=false]"), Types.VAR_INT.readPrimitive(fence));
    }

    @Test
    void subChunksAreRequestedAndFillTheColumn() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        host.sent();
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, TestPackets.bytes(buffer -> {
            buffer.writeBytes(new byte[]{2, 0, 0}); // chunk 1 0, overworld
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, -1); // sub-chunks on request
            buffer.writeBoolean(false); // no cache
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 48 + 1); // the biomes alone
            BlockTestPackets.writeBiomes(buffer, 24);
        }));
        // The request holds 0, the column and base sub-chunk y as 1, -4, 0, then 24 as a
        // little-endian int; 24 sections of 16 span the overworld's 384 blocks up from y -64.
        final ByteBuf request = Unpooled.wrappedBuffer(only(host.sent(), ServerboundBedrockPackets.SUB_CHUNK_REQUEST).data());
        assertEquals(List.of(0, 1, -4, 0, 24), List.of(BedrockTypes.VAR_INT.readPrimitive(request), BedrockTypes.VAR_INT.readPrimitive(request), BedrockTypes.VAR_INT.readPrimitive(request), BedrockTypes.VAR_INT.readPrimitive(request), request.readIntLE()));
        host.bedrock(ClientboundBedrockPackets.SUB_CHUNK, TestPackets.bytes(buffer -> {
            buffer.writeBytes(new byte[]{0, 0, 2, 8, 0}); // no cache, overworld, sub-chunk 1 4 0
            // One sub-chunk entry follows.
            buffer.writeIntLE(1);
            buffer.writeBytes(new byte[]{0, 0, 0, 1}); // no offset, success
            final byte[] subChunk = TestPackets.bytes(data -> {
                // Same header as in paletteIndexOutOfRangeRejectsTheChunk: 9, one storage, 4; the
                // dirt at cell y 2 lands at world y 66 = 64 + 2.
                data.writeByte(9).writeByte(1).writeByte(4);
                BlockTestPackets.writeStorage(data, Map.of(cell(3, 2, 1), id("minecraft:dirt")));
            });
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, subChunk.length);
            buffer.writeBytes(subChunk);
            buffer.writeBytes(new byte[]{0, 0}); // no height maps
        }));
        // The returned column carries the dirt in Java section 8 at the same cell.
        assertEquals(java("minecraft:dirt"), javaSection(only(host.sent(), ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT).data(), 8)[cell(3, 2, 1)]);
        // Column 1 puts cell x 3 at world x 19.
        assertEquals(id("minecraft:dirt"), host.user().get(net.draberia.viabedrock.protocol.storage.ChunkTracker.class).getBlockState(new BlockPosition(19, 66, 1)));
    }

    @Test
    void blockUpdateReshapesTheNeighbouringFence() throws Exception {
        final ExampleHost host = joined(false);
        host.sent();
        // Stone at 2 65 1 is directly south of the waterlogged fence at 2 65 0.
        host.bedrock(ClientboundBedrockPackets.UPDATE_BLOCK, BlockTestPackets.updateBlock(new BlockPosition(2, 65, 1), id("minecraft:stone"), 0));
        final List<ExampleHost.Sent> sent = host.sent();
        // Order matters: the update itself comes first, then the neighbour it reshapes.
        assertEquals(2, sent.size());
        final ByteBuf update = Unpooled.wrappedBuffer(sent.get(0).data());
        assertEquals(new BlockPosition(2, 65, 1), Types.BLOCK_POSITION1_14.read(update));
        assertEquals(java("minecraft:stone"), Types.VAR_INT.readPrimitive(update));
        final ByteBuf fence = Unpooled.wrappedBuffer(sent.get(1).data());
        assertEquals(new BlockPosition(2, 65, 0), Types.BLOCK_POSITION1_14.read(fence));
        // The fence now connects south and keeps its west link and its water.
        assertEquals(java("minecraft:oak_fence[east=false,north=false,south=true,waterlogged=true,west=true]"), Types.VAR_INT.readPrimitive(fence));
        // Outside the loaded chunks nothing is sent.
        host.bedrock(ClientboundBedrockPackets.UPDATE_BLOCK, BlockTestPackets.updateBlock(new BlockPosition(40, 65, 1), id("minecraft:stone"), 0));
        assertTrue(host.sent().isEmpty());
    }

    @Test
    void blockIdentifiersMirrorTheBedrockStates() throws Exception {
        final ExampleHost host = joined(true);
        // Changes 2 65 1 to dirt, which the mirror must report below.
        host.bedrock(ClientboundBedrockPackets.UPDATE_BLOCK, BlockTestPackets.updateBlock(new BlockPosition(2, 65, 1), id("minecraft:dirt"), 0));
        // Moves the publisher to 1000 64 1000, far from column 0 0.
        host.bedrock(ClientboundBedrockPackets.NETWORK_CHUNK_PUBLISHER_UPDATE, TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1000);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 64);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1000);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 64);
        }));
        host.bedrock(ClientboundBedrockPackets.NETWORK_CHUNK_PUBLISHER_UPDATE, TestPackets.bytes(buffer -> buffer.writeBytes(java.util.HexFormat.of().parseHex("d00f8001d20f40")))); // same chunk
        final net.draberia.viabedrock.api.model.NativeBlockView view = new net.draberia.viabedrock.api.model.NativeBlockView();
        // Only packets to the Java client are kept.
        final List<ExampleHost.Sent> sent = host.sent().stream().filter(packet -> packet.type() instanceof ClientboundPackets26_3).toList();
        // The Java client is centred once on the publisher's chunk (62 62), before the forget.
        assertEquals("3e3e", java.util.HexFormat.of().formatHex(only(sent, ClientboundPackets26_3.SET_CHUNK_CACHE_CENTER).data()));
        // Third from last: the recentring precedes the Java forget and the mirror's Forget record,
        // both checked below.
        assertEquals(ClientboundPackets26_3.SET_CHUNK_CACHE_CENTER, sent.get(sent.size() - 3).type());
        for (final ExampleHost.Sent packet : sent) {
            if (NativeBlockIdentifiers.CHANNEL.equals(packet.channel())) {
                // Replays each mirror record into a view and checks its contents at each Update.
                view.accept((NativeBlockIdentifiers) packet.record());
                if (packet.record() instanceof NativeBlockIdentifiers.Update) {
                    // Before the forget: the mirror names the Bedrock blocks of both layers.
                    assertEquals("minecraft:wooden_door", view.block(5, 65, 0));
                    assertEquals("minecraft:dirt", view.block(2, 65, 1));
                    // The second layer's water is mirrored as its Java fluid state.
                    assertEquals(java("minecraft:water[level=0]"), view.fluidJavaId(2, 65, 0));
                    // Layer 0 of the jigsaw keeps its Bedrock properties as strings.
                    assertEquals(Map.of("rotation", "0", "facing_direction", "2"), view.state(7, 65, 0, 0).properties());
                }
            }
        }
        assertTrue(sent.stream().anyMatch(packet -> packet.record() instanceof NativeBlockIdentifiers.Update));
        // Leaving range ends with a Forget for column 0 0 as the very last packet, right after
        // FORGET_LEVEL_CHUNK.
        assertEquals(new NativeBlockIdentifiers.Forget(0, 0, 0), sent.getLast().record());
        assertEquals(ClientboundPackets26_3.FORGET_LEVEL_CHUNK, sent.get(sent.size() - 2).type());
        // Once forgotten, the view reports air where the door was.
        assertEquals("minecraft:air", view.block(5, 65, 0));
    }

    @Test
    void blockChangeIsAcknowledgedOnceTheServerUpdatedIt() throws Exception {
        final ExampleHost host = joined(false);
        // Sequence 5 places on top of 2 64 1, so the block expected to change is 2 65 1.
        host.java(ServerboundPackets26_3.USE_ITEM_ON, BlockTestPackets.useItemOn(new BlockPosition(2, 64, 1), 1, 5));
        // Sequence 6 targets 9 64 9, where no update will come.
        host.java(ServerboundPackets26_3.USE_ITEM_ON, BlockTestPackets.useItemOn(new BlockPosition(9, 64, 9), 1, 6));
        // The server's update of 2 65 1 settles sequence 5.
        host.bedrock(ClientboundBedrockPackets.UPDATE_BLOCK, BlockTestPackets.updateBlock(new BlockPosition(2, 65, 1), id("minecraft:stone"), 0));
        host.sent();
        host.tick(2);
        // 05 is sequence 5 as a one-byte var-int.
        assertEquals("05", java.util.HexFormat.of().formatHex(only(host.sent(), ClientboundPackets26_3.BLOCK_CHANGED_ACK).data()));
        // Sequence 6 saw no update: it is acknowledged at its one-second deadline.
        host.tick(17);
        assertTrue(host.sent().stream().noneMatch(packet -> packet.type() == ClientboundPackets26_3.BLOCK_CHANGED_ACK));
        host.tick(2);
        assertEquals("06", java.util.HexFormat.of().formatHex(only(host.sent(), ClientboundPackets26_3.BLOCK_CHANGED_ACK).data()));
    }

    @Test
    void doorSoundPlayedByTheClientIsNotEchoed() throws Exception {
        final ExampleHost host = joined(false);
        // Clicks the upper half at 5 66 0 with sequence 7; the server then opens the lower half.
        host.java(ServerboundPackets26_3.USE_ITEM_ON, BlockTestPackets.useItemOn(new BlockPosition(5, 66, 0), 2, 7));
        host.bedrock(ClientboundBedrockPackets.UPDATE_BLOCK, BlockTestPackets.updateBlock(new BlockPosition(5, 65, 0), id(DOOR.formatted(true, false)), 0));
        host.sent();
        // The first door sound at the door's centre is taken as the one the client already played,
        // and dropped.
        host.bedrock(ClientboundBedrockPackets.LEVEL_EVENT, BlockTestPackets.levelEvent(1003, 5.5F, 65.5F, 0.5F));
        assertTrue(host.sent().isEmpty());
        // An identical second event goes through, so a click suppresses only one sound.
        host.bedrock(ClientboundBedrockPackets.LEVEL_EVENT, BlockTestPackets.levelEvent(1003, 5.5F, 65.5F, 0.5F));
        final ByteBuf sound = Unpooled.wrappedBuffer(only(host.sent(), ClientboundPackets26_3.SOUND).data());
        // Sound id 0 means the sound is given inline by name, which follows.
        assertEquals(0, Types.VAR_INT.readPrimitive(sound));
        assertEquals("minecraft:block.wooden_door.open", Types.STRING.read(sound));
    }

    @Test
    void placeSoundPlayedByTheClientIsNotEchoed() throws Exception {
        final ExampleHost host = joined(false);
        // Places on top of 2 64 1, so the new block is 2 65 1.
        host.java(ServerboundPackets26_3.USE_ITEM_ON, BlockTestPackets.useItemOn(new BlockPosition(2, 64, 1), 1, 5));
        host.sent();
        // A place sound at the centre of that block is dropped.
        host.bedrock(ClientboundBedrockPackets.LEVEL_SOUND_EVENT, placeSound(2.5F, 65.5F, 1.5F));
        assertTrue(host.sent().isEmpty());
        // The same sound ten blocks east is not tied to the click and reaches the Java client.
        host.bedrock(ClientboundBedrockPackets.LEVEL_SOUND_EVENT, placeSound(12.5F, 65.5F, 1.5F));
        final ByteBuf sound = Unpooled.wrappedBuffer(only(host.sent(), ClientboundPackets26_3.SOUND).data());
        assertEquals(0, Types.VAR_INT.readPrimitive(sound));
        assertEquals("minecraft:block.stone.place", Types.STRING.read(sound));
    }

    @Test
    void breakSoundOfBothSourcesPlaysOnce() throws Exception {
        final ExampleHost host = joined(false);
        host.sent();
        // A break event 2001 at the centre of 0 65 0 naming stone.
        host.bedrock(ClientboundBedrockPackets.LEVEL_EVENT, TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_INT.writePrimitive(buffer, 2001);
            buffer.writeFloatLE(0.5F).writeFloatLE(65.5F).writeFloatLE(0.5F);
            BedrockTypes.VAR_INT.writePrimitive(buffer, id("minecraft:stone"));
        }));
        final ByteBuf event = Unpooled.wrappedBuffer(only(host.sent(), ClientboundPackets26_3.LEVEL_EVENT).data());
        // The Java event keeps 2001 and carries the block position and the Java state id.
        assertEquals(2001, event.readInt());
        assertEquals(new BlockPosition(0, 65, 0), Types.BLOCK_POSITION1_14.read(event));
        assertEquals(java("minecraft:stone"), event.readInt());
        // The break sound (type 5) at the same block adds nothing, since the event already plays
        // it.
        host.bedrock(ClientboundBedrockPackets.LEVEL_SOUND_EVENT, blockSound(5, id("minecraft:stone"), 0.5F, 65.5F, 0.5F));
        assertTrue(host.sent().isEmpty());
    }

    private static byte[] placeSound(final float x, final float y, final float z) {
        return blockSound(6, id("minecraft:stone"), x, y, z);
    }

    /**
     * LEVEL_SOUND_EVENT of a block sound (6 place, 5 break) by the server (actor -1).
     */
    private static byte[] blockSound(final int type, final int block, final float x, final float y, final float z) {
        // Layout: type, position as three little-endian floats, block id, an empty string, two
        // false flags and the actor id.
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, type);
            buffer.writeFloatLE(x).writeFloatLE(y).writeFloatLE(z);
            BedrockTypes.VAR_INT.writePrimitive(buffer, block);
            BedrockTypes.STRING.write(buffer, "");
            buffer.writeBoolean(false).writeBoolean(false);
            buffer.writeLongLE(-1L);
        });
    }

    @Test
    void jigsawEditBecomesBlockEntityData() throws Exception {
        final ExampleHost host = joined(false);
        host.sent();
        // Joint aligned, for the jigsaw the fixture placed at 7 65 0.
        host.java(ServerboundPackets26_3.SET_JIGSAW_BLOCK, BlockTestPackets.setJigsawBlock(new BlockPosition(7, 65, 0), "aligned"));
        final ByteBuf data = Unpooled.wrappedBuffer(only(host.sent(), ServerboundBedrockPackets.BLOCK_ENTITY_DATA).data());
        assertEquals(new BlockPosition(7, 65, 0), BedrockTypes.BLOCK_POSITION.read(data));
        // Besides the joint, the tag carries target_pool and the JigsawBlock id.
        final CompoundTag tag = (CompoundTag) BedrockTypes.NETWORK_TAG.read(data);
        assertEquals("aligned", tag.getString("joint"));
        assertEquals("minecraft:village/houses", tag.getString("target_pool"));
        assertEquals("JigsawBlock", tag.getString("id"));
        // A block that is no jigsaw, and a joint Java never sends, are dropped.
        host.java(ServerboundPackets26_3.SET_JIGSAW_BLOCK, BlockTestPackets.setJigsawBlock(new BlockPosition(0, 65, 0), "aligned"));
        // fixed is the joint rejected here.
        host.java(ServerboundPackets26_3.SET_JIGSAW_BLOCK, BlockTestPackets.setJigsawBlock(new BlockPosition(7, 65, 0), "fixed"));
        assertTrue(host.sent().isEmpty());
    }

    @Test
    void signBlockEntityDataGoesToTheJavaClientWithItsText() throws Exception {
        final ExampleHost host = joined(false);
        host.sent();
        // A sign at 4 65 4, inside the loaded column.
        host.bedrock(ClientboundBedrockPackets.BLOCK_ENTITY_DATA, BlockTestPackets.blockEntityData(new BlockPosition(4, 65, 4), BlockTestPackets.sign()));
        final ByteBuf data = Unpooled.wrappedBuffer(only(host.sent(), ClientboundPackets26_3.BLOCK_ENTITY_DATA).data());
        assertEquals(new BlockPosition(4, 65, 4), Types.BLOCK_POSITION1_14.read(data));
        // Type id from the same mappings the translator uses.
        assertEquals(BedrockProtocol.MAPPINGS.getJavaBlockEntityTypeId("minecraft:sign"), Types.VAR_INT.readPrimitive(data));
        final CompoundTag tag = (CompoundTag) Types.TAG.read(data);
        final CompoundTag front = tag.getCompoundTag("front_text");
        // Four lines, the empty ones included.
        assertEquals(List.of("Hello", "World", "", ""), front.getListTag("messages", StringTag.class).stream().map(StringTag::getValue).toList());
        assertEquals("red", front.getString("color"));
        assertTrue(front.getBoolean("has_glowing_text"));
        assertEquals("black", tag.getCompoundTag("back_text").getString("color"));
        assertEquals(4, tag.getCompoundTag("back_text").getListTag("messages", StringTag.class).size());
        assertTrue(tag.getBoolean("is_waxed"));
        // A type the Java client makes from the block state, and a sign outside the loaded
        // chunks, send nothing; the latter is still kept.
        final CompoundTag chest = new CompoundTag();
        chest.putString("id", "Chest");
        host.bedrock(ClientboundBedrockPackets.BLOCK_ENTITY_DATA, BlockTestPackets.blockEntityData(new BlockPosition(4, 65, 5), chest));
        // x 40 is in unloaded column 2.
        host.bedrock(ClientboundBedrockPackets.BLOCK_ENTITY_DATA, BlockTestPackets.blockEntityData(new BlockPosition(40, 65, 4), BlockTestPackets.sign()));
        assertTrue(host.sent().isEmpty());
    }

    @Test
    void chunkCarriesItsBlockEntitiesAndSkyLight() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        final CompoundTag banner = new CompoundTag();
        banner.putString("id", "Banner");
        final CompoundTag layer = new CompoundTag();
        layer.putString("Pattern", "bo");
        layer.putInt("Color", 1); // Bedrock's red
        banner.put("Patterns", new ListTag<>(List.of(layer)));
        // Placed at 3 66 2 by its x, y and z tags.
        banner.putInt("x", 3);
        banner.putInt("y", 66);
        banner.putInt("z", 2);
        final CompoundTag chest = new CompoundTag();
        chest.putString("id", "Chest");
        chest.putInt("y", 65);
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, BlockTestPackets.levelChunk(0, 0, 4, Map.of(), null, BlockTestPackets.jigsaw(new BlockPosition(7, 65, 0)), banner, chest));
        final ByteBuf chunk = Unpooled.wrappedBuffer(only(host.sent(), ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT).data());
        // Chunk x and z.
        chunk.skipBytes(8);
        Types.VAR_INT.readPrimitive(chunk); // heightmaps
        // Skips the section data by its length.
        chunk.skipBytes(Types.VAR_INT.readPrimitive(chunk));
        final Map<Integer, CompoundTag> byType = new HashMap<>();
        assertEquals(2, Types.VAR_INT.readPrimitive(chunk), "the chest has no Java data");
        for (int i = 0; i < 2; i++) {
            // Java packs x and z into one byte as x << 4 | z: the jigsaw at x 7, z 0 gives 0x70,
            // the banner at x 3, z 2 gives 0x32.
            final int xz = chunk.readUnsignedByte(), y = chunk.readShort(), type = Types.VAR_INT.readPrimitive(chunk);
            byType.put(type, (CompoundTag) Types.TAG.read(chunk));
            assertEquals(type == BedrockProtocol.MAPPINGS.getJavaBlockEntityTypeId("minecraft:jigsaw") ? List.of(0x70, 65) : List.of(0x32, 66), List.of(xz, y));
        }
        final CompoundTag jigsaw = byType.get(BedrockProtocol.MAPPINGS.getJavaBlockEntityTypeId("minecraft:jigsaw"));
        assertEquals(List.of("minecraft:empty", "rollable", ""), List.of(jigsaw.getString("name"), jigsaw.getString("joint"), jigsaw.getString("pool")));
        final CompoundTag pattern = byType.get(BedrockProtocol.MAPPINGS.getJavaBlockEntityTypeId("minecraft:banner")).getListTag("patterns", CompoundTag.class).get(0);
        // Pattern bo maps to minecraft:border.
        assertEquals(List.of("minecraft:border", "red"), List.of(pattern.getString("pattern"), pattern.getString("color")));
        // Light: 24 sections and the ones below and above, full sky light, no block light.
        assertEquals(List.of(1, (1L << 26) - 1, 0, 0, 1, (1L << 26) - 1, 26), List.of(Types.VAR_INT.readPrimitive(chunk), chunk.readLong(), Types.VAR_INT.readPrimitive(chunk), Types.VAR_INT.readPrimitive(chunk), Types.VAR_INT.readPrimitive(chunk), chunk.readLong(), Types.VAR_INT.readPrimitive(chunk)));
        for (int i = 0; i < 26; i++) {
            // Each array is 2048 bytes of 0xFF, full light in both nibbles of every byte.
            assertEquals(2048, Types.VAR_INT.readPrimitive(chunk));
            for (int b = 0; b < 2048; b++) assertEquals((byte) 0xFF, chunk.readByte());
        }
        // No block light arrays, and nothing may be left after them.
        assertEquals(0, Types.VAR_INT.readPrimitive(chunk));
        assertEquals(0, chunk.readableBytes());
        // The nether has no sky: no sky light at all.
        host.bedrock(ClientboundBedrockPackets.CHANGE_DIMENSION, TestPackets.bytes(buffer -> {
            // Dimension 1, with a position and two false flags.
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1);
            buffer.writeFloatLE(1).writeFloatLE(70).writeFloatLE(2);
            buffer.writeBoolean(false).writeBoolean(false);
        }));
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, TestPackets.bytes(buffer -> {
            buffer.writeBytes(new byte[]{0, 0, 2, 0, 0, 8 * 2 + 1}); // a column of air: no sub-chunks, 8 biomes
            BlockTestPackets.writeBiomes(buffer, 8);
        }));
        final byte[] nether = only(host.sent(), ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT).data();
        // No block entities; light masks: none, none, none, the 10 empty block sections; no arrays.
        assertEquals("00" + "00" + "00" + "00" + "01" + "00000000000003ff" + "00" + "00", java.util.HexFormat.of().formatHex(nether, nether.length - 15, nether.length));
    }

    /**
     * Joined with hashed block network ids.
     */
    private static ExampleHost hashedHost() throws Exception {
        final byte[] startGame = TestPackets.startGame();
        // The only change to the fixture START_GAME.
        startGame[startGame.length - 3] = 1; // block network ids are hashes
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, startGame);
        return host;
    }

    @Test
    void hashedNetworkIdsAreTheStatesHashes() throws Exception {
        final ExampleHost host = hashedHost();
        final BlockStateRewriter blocks = host.user().get(BlockStateRewriter.class);
        // The public hashed id of air.
        assertEquals(-604749536, blocks.bedrockId(BlockState.fromString("minecraft:air")));
        // A hashed id maps back to the same state.
        assertEquals("minecraft:stone", blocks.state(blocks.bedrockId(BlockState.fromString("minecraft:stone"))).namespacedIdentifier());
    }

    @Test
    void hashedNegativeIdsUpdateBlocksAndTheirNeighbours() throws Exception {
        final ExampleHost host = hashedHost();
        final BlockStateRewriter blocks = host.user().get(BlockStateRewriter.class);
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, TestPackets.bytes(buffer -> {
            // An empty column at 0 0, so updates there fall inside a loaded chunk.
            buffer.writeBytes(new byte[]{0, 0, 0, 0, 0, 24 * 2 + 1}); // a column of air
            BlockTestPackets.writeBiomes(buffer, 24);
        }));
        host.sent();
        // Stone and air have negative hashes: the stone, the fence beside it, then the stone broken.
        for (final String state : List.of("minecraft:stone", "minecraft:oak_fence", "minecraft:air")) {
            host.bedrock(ClientboundBedrockPackets.UPDATE_BLOCK, BlockTestPackets.updateBlock(new BlockPosition(state.endsWith("fence") ? 1 : 0, 65, 0), blocks.bedrockId(BlockState.fromString(state)), 0));
        }
        // Four updates: stone, the fence already joined west to it, air, and the fence sent again
        // with west=false once the stone is gone.
        assertEquals(List.of(java("minecraft:stone"), java("minecraft:oak_fence[east=false,north=false,south=false,waterlogged=false,west=true]"), 0,
            java("minecraft:oak_fence[east=false,north=false,south=false,waterlogged=false,west=false]")), host.sent().stream().map(packet -> {
                final ByteBuf update = Unpooled.wrappedBuffer(packet.data());
                Types.BLOCK_POSITION1_14.read(update);
                return Types.VAR_INT.readPrimitive(update);
            }).toList());
        // The break's level event and its level sound, both naming the stone's hash, play once.
        final int stone = blocks.bedrockId(BlockState.fromString("minecraft:stone"));
        host.bedrock(ClientboundBedrockPackets.LEVEL_EVENT, TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_INT.writePrimitive(buffer, 2001);
            buffer.writeFloatLE(0.5F).writeFloatLE(65.5F).writeFloatLE(0.5F);
            BedrockTypes.VAR_INT.writePrimitive(buffer, stone);
        }));
        host.bedrock(ClientboundBedrockPackets.LEVEL_SOUND_EVENT, blockSound(5, stone, 0.5F, 65.5F, 0.5F));
        // One of the two is dropped.
        assertEquals(1, host.sent().size());
    }

    @Test
    void secondLayerOtherThanWaterIsWarnedAbout() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        // Cell 0 has stone over dirt, cell 1 a fence over water.
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, BlockTestPackets.levelChunk(0, 0, 4, Map.of(0, id("minecraft:stone"), 1, id("minecraft:oak_fence")), Map.of(0, id("minecraft:dirt"), 1, id("minecraft:water[liquid_depth=0]"))));
        // Dirt is not accepted as a second layer, so it is logged with both runtime ids and left
        // out of the result.
        assertEquals(List.of("WARNING Invalid layer 2 block state. L1: " + id("minecraft:stone") + ", L2: " + id("minecraft:dirt")), host.logs());
        final int[] section = javaSection(only(host.sent(), ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT).data(), 8);
        assertEquals(java("minecraft:stone"), section[0]);
        // Water waterlogs the fence, and west connects to the stone at x 0.
        assertEquals(java("minecraft:oak_fence[east=false,north=false,south=false,waterlogged=true,west=true]"), section[1]);
    }

    @Test
    void paletteIndexOutOfRangeRejectsTheChunk() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        host.sent();
        final byte[] chunk = TestPackets.bytes(buffer -> {
            buffer.writeBytes(new byte[]{0, 0, 0, 1, 0}); // chunk 0 0, overworld, one sub-chunk, no cache
            final byte[] payload = TestPackets.bytes(data -> {
                data.writeByte(9).writeByte(1).writeByte(4);
                data.writeByte(1 << 1 | 1); // one bit per cell
                // Little-endian word 2 sets bit 1, so cell 1 reads index 1 while cell 0 reads 0.
                data.writeIntLE(2); // cell 1 uses palette entry 1
                // 4096 one-bit cells fill 128 words; these are the other 127.
                data.writeZero(127 * 4);
                BedrockTypes.VAR_INT.writePrimitive(data, 1); // but the palette has one entry
                BedrockTypes.VAR_INT.writePrimitive(data, 0);
            });
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, payload.length);
            buffer.writeBytes(payload);
        });
        // The chunk is rejected with this message instead of being sent with a bad state.
        assertEquals("Palette index 1 out of range 1", assertThrows(IllegalArgumentException.class, () -> host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, chunk)).getMessage());
        // Nothing reaches the Java client.
        assertTrue(host.sent().isEmpty());
    }

}
