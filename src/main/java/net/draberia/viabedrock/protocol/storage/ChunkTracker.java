package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.chunk.bitarray.BitArray;
import net.draberia.viabedrock.api.chunk.bitarray.BitArrayVersion;
import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.api.model.NativeBlockSection;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockEntityRewriter;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The chunks of the current dimension that the Bedrock server has sent: both block layers of each
 * section as runtime ids, and the block entities. Sections go to the Java client as Java chunk
 * sections and, when the companion mod listens, as native block sections.
 */
public class ChunkTracker extends StoredObject {

    private static final Set<String> FULL_BLOCKS = loadFullBlocks();
    /**
     * Bedrock dimensions 0 to 2 (overworld, nether, end): lowest y and height.
     */
    private static final int[][] DIMENSION_HEIGHTS = {{-64, 384}, {0, 128}, {0, 256}};
    private static final long TICK_NANOS = 50_000_000L;

    private final Set<Long> loadedSections = new HashSet<>();
    private final Map<Long, int[][][]> chunks = new HashMap<>();
    private final Map<BlockPosition, BedrockBlockEntity> blockEntities = new HashMap<>();
    private final Set<Integer> namedStates = new HashSet<>();
    private ChunkMappingDiagnostics diagnostics = new ChunkMappingDiagnostics(ViaBedrock.getPlatform().getLogger());
    private final BlockPredictionQueue predictions = new BlockPredictionQueue();
    private final Map<Integer, BlockState> javaStatesById = new HashMap<>();
    /**
     * The chunk (x, 0, z) the Java client was last centred on; null since the join or the last
     * dimension change.
     */
    private BlockPosition centerChunk;
    private int dimension;
    private int minY = -64;
    private int height = 384;
    /**
     * The block-change clock runs with the connection's ticks.
     */
    private long ticks;

    public ChunkTracker(final UserConnection user) {
        super(user);
        BedrockProtocol.MAPPINGS.getJavaBlockStates().forEach((state, id) -> this.javaStatesById.put(id, state));
    }

    /**
     * Forgets every chunk and starts the dimension's world; the native block mirror starts again.
     */
    public void changeDimension(final int dimension) {
        this.chunks.clear();
        this.loadedSections.clear();
        this.blockEntities.clear();
        this.namedStates.clear();
        this.centerChunk = null;
        // Mapping warnings are capped per dimension.
        this.diagnostics = new ChunkMappingDiagnostics(ViaBedrock.getPlatform().getLogger());
        this.dimension = dimension;
        final int[] heights = DIMENSION_HEIGHTS[dimension >= 0 && dimension < DIMENSION_HEIGHTS.length ? dimension : 0];
        this.minY = heights[0];
        this.height = heights[1];
        this.sendNative(new NativeBlockIdentifiers.Reset(dimension, this.minY, this.height, this.air()));
    }

    /**
     * A position is in an unloaded section until the section containing it has been sent.
     */
    public boolean isInUnloadedChunkSection(final Position3f position) {
        return !this.loadedSections.contains(sectionKey((int) Math.floor(position.x()) >> 4, (int) Math.floor(position.y()) >> 4, (int) Math.floor(position.z()) >> 4));
    }

    /**
     * The layer 0 runtime id at a position; -1 outside the loaded chunks, which a hashed id can
     * also be: isLoaded tells them apart.
     */
    public int getBlockState(final BlockPosition position) {
        return this.getBlockState(position, 0);
    }

    public int getBlockState(final BlockPosition position, final int layer) {
        if (!this.isLoaded(position)) return -1;
        final int[] blocks = this.chunks.get(chunkKey(position.x() >> 4, position.z() >> 4))[position.y() - this.minY >> 4][layer];
        return blocks == null ? this.air() : blocks[index(position.x(), position.y(), position.z())];
    }

    public boolean isLoaded(final BlockPosition position) {
        final int[][][] chunk = this.chunks.get(chunkKey(position.x() >> 4, position.z() >> 4));
        return chunk != null && position.y() >= this.minY && position.y() - this.minY >> 4 < chunk.length;
    }

    public BedrockBlockEntity getBlockEntity(final BlockPosition position) {
        return this.blockEntities.get(position);
    }

    public void addBlockEntity(final BlockPosition position, final CompoundTag tag) {
        this.blockEntities.put(position, new BedrockBlockEntity(position, tag));
    }

    /**
     * A BLOCK_ENTITY_DATA: the block entity is kept, and its Java data goes to the client when
     * its column is loaded and its type has data the Java client needs.
     */
    public void updateBlockEntity(final BlockPosition position, final CompoundTag tag) {
        this.addBlockEntity(position, tag);
        if (!this.chunks.containsKey(chunkKey(position.x() >> 4, position.z() >> 4))) return;
        final BlockEntityRewriter.JavaBlockEntity java = BlockEntityRewriter.toJava(tag);
        if (java == null) return;
        final PacketWrapper data = PacketWrapper.create(ClientboundPackets26_3.BLOCK_ENTITY_DATA, this.user());
        data.write(Types.BLOCK_POSITION1_14, position);
        data.write(Types.VAR_INT, java.type());
        data.write(Types.TAG, java.tag());
        data.send(BedrockProtocol.class);
    }

    /**
     * A LEVEL_CHUNK column: its sub-chunks (from the bottom of the world), biomes, border blocks
     * and block entities, or no sub-chunks for a column whose sub-chunks come later.
     */
    public void loadChunk(final int chunkX, final int chunkZ, final int subChunkCount, final ByteBuf payload) {
        final int[][][] chunk = new int[this.height >> 4][2][];
        this.chunks.put(chunkKey(chunkX, chunkZ), chunk);
        this.blockEntities.keySet().removeIf(position -> position.x() >> 4 == chunkX && position.z() >> 4 == chunkZ);
        for (int i = 0; i < subChunkCount; i++) {
            this.readSubChunk(chunk, i, payload);
        }
        // Biomes, one storage per section, also when the sub-chunks come on request; Java gets its
        // own biomes.
        for (int i = 0; i < chunk.length; i++) readStorage(payload, true);
        payload.skipBytes(payload.readUnsignedByte()); // border blocks
        this.readBlockEntities(payload);
        for (int section = 0; section < chunk.length; section++) {
            this.loadedSections.add(sectionKey(chunkX, section + (this.minY >> 4), chunkZ));
        }
        this.sendChunk(chunkX, chunkZ);
        this.updateNeighbourEdges(chunkX, chunkZ);
    }

    /**
     * One sub-chunk of a SUB_CHUNK answer; the column is sent to the Java client again.
     */
    public void loadSubChunk(final int chunkX, final int sectionY, final int chunkZ, final ByteBuf payload) {
        final int[][][] chunk = this.chunks.get(chunkKey(chunkX, chunkZ));
        final int section = sectionY - (this.minY >> 4);
        if (chunk == null || section < 0 || section >= chunk.length) return;
        this.readSubChunk(chunk, section, payload);
        this.readBlockEntities(payload);
        this.sendChunk(chunkX, chunkZ);
        this.updateNeighbourEdges(chunkX, chunkZ);
    }

    /**
     * The block entities that end a chunk or sub-chunk payload, each with its position in its tag.
     */
    private void readBlockEntities(final ByteBuf payload) {
        while (payload.isReadable()) {
            final CompoundTag tag = (CompoundTag) BedrockTypes.NETWORK_TAG.read(payload);
            this.addBlockEntity(new BlockPosition(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag);
        }
    }

    /**
     * Centres the Java client on a chunk publisher's chunk when it changes (SET_CHUNK_CACHE_CENTER:
     * chunk x and z), then forgets the columns outside the publisher's radius (in blocks).
     */
    public void unloadOutside(final BlockPosition center, final int radius) {
        final BlockPosition chunk = new BlockPosition(center.x() >> 4, 0, center.z() >> 4);
        if (!chunk.equals(this.centerChunk)) {
            this.centerChunk = chunk;
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.SET_CHUNK_CACHE_CENTER, this.user());
            packet.write(Types.VAR_INT, chunk.x());
            packet.write(Types.VAR_INT, chunk.z());
            packet.send(BedrockProtocol.class);
        }
        final int chunkRadius = radius >> 4;
        for (final Long key : List.copyOf(this.chunks.keySet())) {
            final int chunkX = (int) (key >> 32), chunkZ = (int) (long) key;
            final long dx = chunkX - (center.x() >> 4), dz = chunkZ - (center.z() >> 4);
            if (dx * dx + dz * dz <= (long) chunkRadius * chunkRadius) continue;
            this.chunks.remove(key);
            this.loadedSections.removeIf(section -> section >>> 42 == ((long) chunkX & 0x3FFFFF) && (section & 0x3FFFFF) == ((long) chunkZ & 0x3FFFFF));
            this.blockEntities.keySet().removeIf(position -> position.x() >> 4 == chunkX && position.z() >> 4 == chunkZ);
            final PacketWrapper forget = PacketWrapper.create(ClientboundPackets26_3.FORGET_LEVEL_CHUNK, this.user());
            forget.write(Types.LONG, (long) chunkZ << 32 | chunkX & 0xFFFFFFFFL);
            forget.send(BedrockProtocol.class);
            this.sendNative(new NativeBlockIdentifiers.Forget(this.dimension, chunkX, chunkZ));
        }
    }

    /**
     * An UPDATE_BLOCK or one block of UPDATE_SUB_CHUNK_BLOCKS: the block and its connected
     * neighbours go to the Java client. Returns false outside the loaded chunks.
     */
    public boolean updateBlock(final BlockPosition position, final int runtimeId, final int layer) {
        final int[][][] chunk = this.chunks.get(chunkKey(position.x() >> 4, position.z() >> 4));
        final int section = position.y() - this.minY >> 4;
        if (chunk == null || position.y() < this.minY || section >= chunk.length || layer < 0 || layer > 1) return false;
        for (int filled = 0; filled <= layer; filled++) {
            if (chunk[section][filled] != null) continue;
            chunk[section][filled] = new int[NativeBlockSection.CELLS];
            Arrays.fill(chunk[section][filled], this.air());
        }
        chunk[section][layer][index(position.x(), position.y(), position.z())] = runtimeId;
        this.predictions.observeUpdates(List.of(position), this.ticks * TICK_NANOS);
        this.sendBlock(position);
        for (final int[] offset : new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}}) {
            final BlockPosition neighbour = new BlockPosition(position.x() + offset[0], position.y(), position.z() + offset[1]);
            if (ConnectedBlockShapes.isConnected(this.baseState(neighbour))) this.sendBlock(neighbour);
        }
        this.sendNames(new int[]{runtimeId});
        this.sendNative(new NativeBlockIdentifiers.Update(this.dimension, position, layer, runtimeId));
        return true;
    }

    /**
     * A Java block interaction with a sequence number, waiting for the server's block updates.
     */
    public void predictBlockChange(final int sequence, final Set<BlockPosition> positions) {
        this.predictions.add(sequence, positions, this.ticks * TICK_NANOS);
    }

    /**
     * One tick: acknowledges the settled block predictions to the Java client.
     */
    public void tick() {
        final int sequence = this.predictions.pollAcknowledgement(++this.ticks * TICK_NANOS);
        if (sequence < 0) return;
        final PacketWrapper acknowledgement = PacketWrapper.create(ClientboundPackets26_3.BLOCK_CHANGED_ACK, this.user());
        acknowledgement.write(Types.VAR_INT, sequence);
        acknowledgement.send(BedrockProtocol.class);
    }

    /**
     * The Java state shown at a position, from both layers, before connected shapes; null outside
     * the loaded chunks.
     */
    public BlockState baseState(final BlockPosition position) {
        return this.isLoaded(position) ? this.javaState(this.getBlockState(position, 0), this.getBlockState(position, 1)) : null;
    }

    private void readSubChunk(final int[][][] chunk, final int index, final ByteBuf buffer) {
        final int version = buffer.readUnsignedByte();
        final int layers = switch (version) {
            case 1 -> 1;
            case 8, 9 -> buffer.readUnsignedByte();
            default -> throw new IllegalArgumentException("Unsupported sub-chunk version " + version);
        };
        // Version 9 names its section; the others count from the bottom of the world.
        final int section = version == 9 ? buffer.readByte() - (this.minY >> 4) : index;
        if (section < 0 || section >= chunk.length) throw new IllegalArgumentException("Sub-chunk outside the world");
        chunk[section] = new int[2][];
        for (int layer = 0; layer < layers; layer++) {
            final int[] blocks = readStorage(buffer, false);
            // Layers past the second (none in vanilla) are read and dropped.
            if (layer < 2) chunk[section][layer] = blocks;
        }
    }

    /**
     * One paletted storage in the network form: a header byte (bits per entry, shifted, and the
     * runtime flag), the packed words and a palette of var ints. Cells are reordered from
     * Bedrock's x, z, y order to y, z, x.
     */
    private static int[] readStorage(final ByteBuf buffer, final boolean biomes) {
        final int bits = buffer.readUnsignedByte() >> 1;
        // A biome storage of 127 bits repeats the one below it.
        if (biomes && bits == 0x7F) return null;
        final int[] cells = new int[NativeBlockSection.CELLS];
        if (bits == 0) {
            Arrays.fill(cells, BedrockTypes.VAR_INT.readPrimitive(buffer));
            return cells;
        }
        final BitArrayVersion version = BitArrayVersion.get(bits);
        if (version == null) throw new IllegalArgumentException("Invalid palette width " + bits);
        final int[] words = new int[version.wordsForSize(NativeBlockSection.CELLS)];
        for (int i = 0; i < words.length; i++) words[i] = buffer.readIntLE();
        final BitArray array = version.createArray(NativeBlockSection.CELLS, words);
        final int[] palette = new int[BedrockTypes.VAR_INT.readPrimitive(buffer)];
        for (int i = 0; i < palette.length; i++) palette[i] = BedrockTypes.VAR_INT.readPrimitive(buffer);
        for (int i = 0; i < NativeBlockSection.CELLS; i++) {
            final int entry = array.get(i);
            if (entry >= palette.length) throw new IllegalArgumentException("Palette index " + entry + " out of range " + palette.length);
            cells[(i & 0xF) << 8 | (i >> 4 & 0xF) << 4 | i >> 8] = palette[entry];
        }
        return cells;
    }

    /**
     * The Java state of a layer 0 state with a layer 1 state: water there waterlogs the block (or
     * is the block, over air); anything else in layer 1 is warned about.
     */
    private BlockState javaState(final int primary, final int secondary) {
        final BlockStateRewriter rewriter = this.user().get(BlockStateRewriter.class);
        BlockState state = rewriter.javaBlockState(primary);
        if (BlockStateRewriter.javaId(state) < 0) {
            this.diagnostics.missingBlock(primary);
            state = rewriter.javaBlockState(this.air());
        }
        if (secondary == this.air()) return state;
        final BedrockBlockState layer = rewriter.state(secondary);
        if (layer == null || !layer.identifier().endsWith("water")) {
            this.diagnostics.invalidSecondaryLayer(primary, secondary);
            return state;
        }
        if (primary == this.air()) return rewriter.javaBlockState(secondary);
        if (!state.properties().containsKey("waterlogged")) return state;
        final BlockState waterlogged = state.withProperty("waterlogged", "true");
        if (BlockStateRewriter.javaId(waterlogged) < 0) {
            this.diagnostics.missingWaterloggedBlock(primary);
            return state;
        }
        return waterlogged;
    }

    /**
     * The Java state shown at a position, with fence, stair and wire connections.
     */
    private int shapedJavaId(final BlockPosition position, final BlockState base) {
        return BlockStateRewriter.javaId(ConnectedBlockShapes.shape(position, base, this::baseState, ChunkTracker::isFullBlock));
    }

    private void sendBlock(final BlockPosition position) {
        final BlockState base = this.baseState(position);
        if (base == null) return;
        final PacketWrapper update = PacketWrapper.create(ClientboundPackets26_3.BLOCK_UPDATE, this.user());
        update.write(Types.BLOCK_POSITION1_14, position);
        update.write(Types.VAR_INT, this.shapedJavaId(position, base));
        update.send(BedrockProtocol.class);
    }

    /**
     * Java LEVEL_CHUNK_WITH_LIGHT for a column, without heightmaps, with its block entities and
     * full sky light where the dimension has a sky; then the native sections of both layers.
     */
    private void sendChunk(final int chunkX, final int chunkZ) {
        final int[][][] chunk = this.chunks.get(chunkKey(chunkX, chunkZ));
        final ByteBuf sections = Unpooled.buffer();
        for (int section = 0; section < chunk.length; section++) {
            final int[] java = this.javaSection(chunkX, section, chunkZ, chunk[section]);
            short blocks = 0;
            for (final int id : java) if (id != 0) blocks++;
            sections.writeShort(blocks);
            writePalettedContainer(sections, java);
            sections.writeByte(0); // biomes: one entry, the first biome
            Types.VAR_INT.writePrimitive(sections, 0);
        }
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT, this.user());
        packet.write(Types.INT, chunkX);
        packet.write(Types.INT, chunkZ);
        packet.write(Types.VAR_INT, 0); // heightmaps
        packet.write(Types.VAR_INT, sections.readableBytes());
        packet.write(Types.REMAINING_BYTES, ByteBufUtil.getBytes(sections));
        // The column's block entities whose type has Java data: packed x and z, y, type, data.
        final ByteBuf blockEntities = Unpooled.buffer();
        int count = 0;
        for (final BedrockBlockEntity entity : this.blockEntities.values()) {
            final BlockPosition position = entity.position();
            if (position.x() >> 4 != chunkX || position.z() >> 4 != chunkZ) continue;
            final BlockEntityRewriter.JavaBlockEntity java = BlockEntityRewriter.toJava(entity.tag());
            if (java == null) continue;
            count++;
            blockEntities.writeByte((position.x() & 15) << 4 | position.z() & 15);
            blockEntities.writeShort(position.y());
            Types.VAR_INT.writePrimitive(blockEntities, java.type());
            Types.TAG.write(blockEntities, java.tag());
        }
        packet.write(Types.VAR_INT, count);
        packet.write(Types.REMAINING_BYTES, ByteBufUtil.getBytes(blockEntities));
        // Light of the column's sections and the one below and above it: full sky light where
        // the dimension (the overworld) has a sky, no block light.
        final int lightSections = chunk.length + 2;
        final BitSet every = new BitSet();
        every.set(0, lightSections);
        final boolean sky = this.dimension == 0;
        writeBitSet(packet, sky ? every : new BitSet()); // sky light
        writeBitSet(packet, new BitSet()); // block light
        writeBitSet(packet, new BitSet()); // empty sky light
        writeBitSet(packet, every); // empty block light
        packet.write(Types.VAR_INT, sky ? lightSections : 0);
        final byte[] fullSky = new byte[2048];
        Arrays.fill(fullSky, (byte) 0xFF);
        for (int i = 0; sky && i < lightSections; i++) {
            packet.write(Types.VAR_INT, fullSky.length);
            packet.write(Types.REMAINING_BYTES, fullSky);
        }
        packet.write(Types.VAR_INT, 0); // block light arrays
        packet.send(BedrockProtocol.class);
        this.sendNativeSections(chunkX, chunkZ, chunk);
    }

    /**
     * The native mirror from the start, once the companion mod listens: the world, then every
     * loaded section.
     */
    public void sendNativeSnapshot() {
        if (!this.nativeEnabled()) return;
        this.namedStates.clear();
        this.sendNative(new NativeBlockIdentifiers.Reset(this.dimension, this.minY, this.height, this.air()));
        this.chunks.forEach((key, chunk) -> this.sendNativeSections((int) (key >> 32), (int) (long) key, chunk));
    }

    private void sendNativeSections(final int chunkX, final int chunkZ, final int[][][] chunk) {
        for (int section = 0; section < chunk.length; section++) {
            for (int layer = 0; layer < 2; layer++) {
                final int[] blocks = chunk[section][layer];
                if (blocks == null) continue;
                this.sendNames(blocks);
                this.sendNative(new NativeBlockIdentifiers.Section(this.dimension, chunkX, section + (this.minY >> 4), chunkZ, layer, NativeBlockSection.create(cell -> blocks[cell])));
            }
        }
    }

    /**
     * Java state ids of a section: each cell's state from both layers, then the connected shapes.
     */
    private int[] javaSection(final int chunkX, final int section, final int chunkZ, final int[][] layers) {
        final int[] unshaped = this.unshapedSection(layers);
        final int[] java = unshaped.clone();
        this.forEachConnected(chunkX, section, chunkZ, unshaped, 0, 16, 0, 16, (index, position) -> java[index] = this.shapedJavaId(position, this.javaStatesById.get(unshaped[index])));
        return java;
    }

    private int[] unshapedSection(final int[][] layers) {
        final int[] java = new int[NativeBlockSection.CELLS];
        if (layers[0] == null) return java;
        final Map<Long, Integer> cache = new HashMap<>();
        final int air = this.air();
        for (int i = 0; i < java.length; i++) {
            final int primary = layers[0][i], secondary = layers[1] == null ? air : layers[1][i];
            java[i] = cache.computeIfAbsent((long) primary << 32 | secondary & 0xFFFFFFFFL, ignored -> BlockStateRewriter.javaId(this.javaState(primary, secondary)));
        }
        return java;
    }

    /**
     * The cells of a section within the x and z bounds whose Java state takes connections.
     */
    private void forEachConnected(final int chunkX, final int section, final int chunkZ, final int[] unshaped, final int minX, final int maxX, final int minZ, final int maxZ, final BiConsumer<Integer, BlockPosition> update) {
        final int baseY = this.minY + (section << 4);
        final int[] palette = Arrays.stream(unshaped).distinct().toArray();
        final Map<Integer, Integer> paletteIndexes = new HashMap<>();
        for (int i = 0; i < palette.length; i++) paletteIndexes.put(palette[i], i);
        ConnectedBlockShapes.forEachCandidate(new DataPalette() {
            @Override
            public int size() {
                return palette.length;
            }

            @Override
            public int idByIndex(final int index) {
                return palette[index];
            }

            @Override
            public int paletteIndexAt(final int sectionIndex) {
                return paletteIndexes.get(unshaped[sectionIndex]);
            }
        }, id -> ConnectedBlockShapes.isConnected(this.javaStatesById.get(id)), minX, maxX, minZ, maxZ, index -> update.accept(index, new BlockPosition(chunkX << 4 | index & 0xF, baseY + (index >> 8), chunkZ << 4 | index >> 4 & 0xF)));
    }

    /**
     * A column next to a new one sends its connected blocks along the shared edge again.
     */
    private void updateNeighbourEdges(final int chunkX, final int chunkZ) {
        for (final int[] side : new int[][]{{-1, 0, 15, 16, 0, 16}, {1, 0, 0, 1, 0, 16}, {0, -1, 0, 16, 15, 16}, {0, 1, 0, 16, 0, 1}}) {
            final int[][][] neighbour = this.chunks.get(chunkKey(chunkX + side[0], chunkZ + side[1]));
            if (neighbour == null) continue;
            for (int section = 0; section < neighbour.length; section++) {
                if (neighbour[section][0] == null) continue;
                this.forEachConnected(chunkX + side[0], section, chunkZ + side[1], this.unshapedSection(neighbour[section]), side[2], side[3], side[4], side[5], (index, position) -> this.sendBlock(position));
            }
        }
    }

    /**
     * A Java BitSet: a var int count of longs, then the longs.
     */
    private static void writeBitSet(final PacketWrapper packet, final BitSet bits) {
        final long[] longs = bits.toLongArray();
        packet.write(Types.VAR_INT, longs.length);
        for (final long value : longs) packet.write(Types.LONG, value);
    }

    /**
     * A Java paletted container of block states: one value, an indirect palette of 4 to 8 bits,
     * or the global palette (15 bits), in whole longs without a length prefix.
     */
    private static void writePalettedContainer(final ByteBuf buffer, final int[] ids) {
        final int[] palette = Arrays.stream(ids).distinct().toArray();
        if (palette.length == 1) {
            buffer.writeByte(0);
            Types.VAR_INT.writePrimitive(buffer, palette[0]);
            return;
        }
        final int paletteBits = Math.max(4, Integer.SIZE - Integer.numberOfLeadingZeros(palette.length - 1));
        final boolean direct = paletteBits > 8;
        final int bits = direct ? 15 : paletteBits;
        buffer.writeByte(bits);
        final Map<Integer, Integer> indexes = new HashMap<>();
        if (!direct) {
            Types.VAR_INT.writePrimitive(buffer, palette.length);
            for (int i = 0; i < palette.length; i++) {
                Types.VAR_INT.writePrimitive(buffer, palette[i]);
                indexes.put(palette[i], i);
            }
        }
        final int perLong = Long.SIZE / bits;
        final long[] data = new long[(ids.length + perLong - 1) / perLong];
        for (int i = 0; i < ids.length; i++) {
            final long value = direct ? ids[i] : indexes.get(ids[i]);
            data[i / perLong] |= value << (i % perLong) * bits;
        }
        for (final long datum : data) buffer.writeLong(datum);
    }

    /**
     * Dictionary entries for the states the native mirror has not been told about yet.
     */
    private void sendNames(final int[] states) {
        if (!this.nativeEnabled()) return;
        final BlockStateRewriter rewriter = this.user().get(BlockStateRewriter.class);
        final List<NativeBlockIdentifiers.Name> names = new ArrayList<>();
        for (final int state : states) {
            if (!this.namedStates.add(state)) continue;
            final BedrockBlockState bedrock = rewriter.state(state);
            if (bedrock == null) continue;
            final BlockState java = rewriter.javaBlockState(state);
            // The Java fluid a state shows: a water block's own state, else none.
            final int fluid = java != null && java.identifier().equals("water") ? BlockStateRewriter.javaId(java) : -1;
            names.add(new NativeBlockIdentifiers.Name(state, bedrock.namespacedIdentifier(), bedrock.properties(), fluid));
            if (names.size() == 256) {
                this.sendNative(new NativeBlockIdentifiers.Dictionary(this.dimension, names));
                names.clear();
            }
        }
        if (!names.isEmpty()) this.sendNative(new NativeBlockIdentifiers.Dictionary(this.dimension, names));
    }

    private boolean nativeEnabled() {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        return channels != null && channels.hasChannel(NativeBlockIdentifiers.CHANNEL);
    }

    private void sendNative(final NativeBlockIdentifiers message) {
        if (!this.nativeEnabled()) return;
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        payload.write(Types.STRING, NativeBlockIdentifiers.CHANNEL);
        payload.write(NativeBlockIdentifiers.TYPE, message);
        payload.send(BedrockProtocol.class);
    }

    private int air() {
        final BlockStateRewriter rewriter = this.user().get(BlockStateRewriter.class);
        return rewriter == null ? 0 : rewriter.bedrockId(BlockState.fromString("minecraft:air"));
    }

    private static boolean isFullBlock(final BlockState state) {
        return state != null && FULL_BLOCKS.contains(state.namespacedIdentifier());
    }

    private static int index(final int x, final int y, final int z) {
        return NativeBlockSection.index(x, y, z);
    }

    private static long chunkKey(final int x, final int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    private static long sectionKey(final int x, final int y, final int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) y & 0xFFFFF) << 22 | (long) z & 0x3FFFFF;
    }

    private static Set<String> loadFullBlocks() {
        try (Reader reader = new InputStreamReader(ChunkTracker.class.getResourceAsStream("/assets/viabedrock/data/java/full_blocks.json"), StandardCharsets.UTF_8)) {
            final Set<String> blocks = new HashSet<>();
            JsonParser.parseReader(reader).getAsJsonArray().forEach((JsonElement block) -> blocks.add(block.getAsString()));
            return Set.copyOf(blocks);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
