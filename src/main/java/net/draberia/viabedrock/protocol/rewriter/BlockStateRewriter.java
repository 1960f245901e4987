package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptors;
import net.draberia.viabedrock.api.chunk.blockstate.BlockItemStates;
import net.draberia.viabedrock.api.chunk.blockstate.BlockRegistryNames;
import net.draberia.viabedrock.api.chunk.blockstate.RuntimeBlockPalette;
import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.util.Fnv1;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.generated.bedrock.CustomBlockTags;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.CustomBlockStates;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockResourceRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The connection's block palette: the vanilla palette plus the custom blocks of START_GAME, with
 * the lookups between runtime ids, Bedrock states, block tags, block items and Java states.
 */
public class BlockStateRewriter implements StorableObject {

    private static final List<CompoundTag> VANILLA_PALETTE = loadVanillaPalette();
    private static final List<String> TAGS = tags();

    private final RuntimeBlockPalette palette;
    private final BlockItemStates blockItemStates;
    private final BlockRegistryNames names;
    private final Map<BedrockBlockState, BlockProperties> customStates = new LinkedHashMap<>();
    private final Map<BlockState, BlockState> customJavaStates = new LinkedHashMap<>();

    public BlockStateRewriter(final List<BlockProperties> customBlocks, final boolean hashedIdentifiers) {
        final List<BedrockBlockState> states = new ArrayList<>();
        VANILLA_PALETTE.forEach(tag -> states.add(new BedrockBlockState(tag.copy())));
        final Map<BlockState, BlockItemDescriptor> custom = new IdentityHashMap<>();
        final Map<String, Integer> legacyIds = new HashMap<>();
        final Map<Integer, BedrockBlockState> legacyStates = new HashMap<>();
        for (final BlockProperties block : customBlocks) {
            final Integer legacyId = block.legacyId();
            if (legacyId != null) legacyIds.put(block.name(), legacyId);
            for (final CustomBlockStates.State expanded : CustomBlockStates.expandWithMetadata(block.properties())) {
                final CompoundTag tag = new CompoundTag();
                tag.putString("name", block.name());
                tag.put("states", expanded.properties());
                final BedrockBlockState state = new BedrockBlockState(tag);
                states.add(state);
                this.customStates.put(state, block);
                if (legacyId == null) continue;
                custom.put(state, new BlockItemDescriptor(legacyId, expanded.metadata()));
                // The legacy key keeps 6 bits of metadata, as BlockItemStates reads it.
                if (expanded.metadata() >= 0 && expanded.metadata() <= 63) legacyStates.put(legacyId << 6 | expanded.metadata(), state);
            }
        }
        // Runtime ids follow the FNV-1 64 hash of the block name compared unsigned (a uint64 on
        // Bedrock); states of one block keep their order. The vanilla file is stored in that order already.
        states.sort(Comparator.comparing(state -> Fnv1.fnv1_64(state.namespacedIdentifier().getBytes(StandardCharsets.UTF_8)), Long::compareUnsigned));
        if (hashedIdentifiers) {
            states.forEach(state -> state.blockStateTag().putInt("network_id", networkHash(state.blockStateTag())));
        }
        this.palette = new RuntimeBlockPalette(states, hashedIdentifiers);
        this.names = new BlockRegistryNames(states.stream().map(BlockState::namespacedIdentifier).distinct().toList());
        this.blockItemStates = new BlockItemStates(states, this.names, new BlockItemDescriptors(states, custom), legacyIds, legacyStates);
        // Each custom state takes the next free carrier in START_GAME's order; once they run out,
        // the rest have no Java state.
        if (!this.customStates.isEmpty()) {
            final Map<Integer, BlockState> javaStates = new HashMap<>();
            BedrockProtocol.MAPPINGS.getJavaBlockStates().forEach((javaState, id) -> javaStates.put(id, javaState));
            final Iterator<Integer> carriers = CustomBlockResourceRewriter.availableStates().iterator();
            for (final BedrockBlockState state : this.customStates.keySet()) {
                if (!carriers.hasNext()) break;
                this.customJavaStates.put(state, javaStates.get(carriers.next()));
            }
        }
    }

    /**
     * The custom states of START_GAME with their block's properties, in its order.
     */
    public Map<BedrockBlockState, BlockProperties> customStates() {
        return this.customStates;
    }

    /**
     * The carrier Java state of each custom state that got one.
     */
    public Map<BlockState, BlockState> customJavaStates() {
        return this.customJavaStates;
    }

    /**
     * FNV-1a 32 over the little-endian NBT of the name and the states with their keys sorted,
     * without the version, as the hashed network ids are computed.
     */
    private static int networkHash(final CompoundTag blockStateTag) {
        final CompoundTag states = new CompoundTag();
        final CompoundTag original = blockStateTag.getCompoundTag("states");
        if (original != null) new TreeMap<>(original.getValue()).forEach(states::put);
        final CompoundTag hashed = new CompoundTag();
        hashed.putString("name", blockStateTag.getString("name"));
        hashed.put("states", states);
        final ByteBuf buffer = Unpooled.buffer();
        BedrockTypes.TAG_LE.write(buffer, hashed);
        return Fnv1.fnv1a_32(ByteBufUtil.getBytes(buffer));
    }

    public BedrockBlockState state(final int runtimeId) {
        return this.palette.state(runtimeId);
    }

    /**
     * The runtime id of a state given as a block compound (name and states), or -1.
     */
    public int bedrockId(final CompoundTag blockTag) {
        return this.palette.identifier(new BedrockBlockState(blockTag));
    }

    public int bedrockId(final BlockState state) {
        return this.palette.identifier(state);
    }

    /**
     * The block-entity kind of a runtime id ("chest", "jigsaw", ...): a block whose bare name is a
     * tag, or ends in "_" and a tag (the longest such one, so "lit_blast_furnace" is
     * "blast_furnace"). Null for an unknown id or an untagged block.
     */
    public String tag(final int runtimeId) {
        final BedrockBlockState state = this.palette.state(runtimeId);
        if (state == null) return null;
        final String name = state.identifier();
        String tag = null;
        for (final String candidate : TAGS) {
            if (name.equals(candidate)) return candidate;
            if (name.endsWith('_' + candidate) && (tag == null || candidate.length() > tag.length())) tag = candidate;
        }
        return tag;
    }

    /**
     * The blocks an item's place or break restriction names, groups expanded and unknown names
     * dropped.
     */
    public Set<String> restrictionBlocks(final String[] identifiers) {
        return this.names.restrictionBlocks(identifiers);
    }

    public BedrockBlockState blockItemState(final String identifier, final short metadata) {
        return this.blockItemStates.resolve(identifier, metadata);
    }

    /**
     * The Java state a runtime id becomes, or null when there is none.
     */
    public BlockState javaBlockState(final int runtimeId) {
        final BedrockBlockState state = this.palette.state(runtimeId);
        if (state == null) return null;
        return this.customJavaStates.containsKey(state) ? this.customJavaStates.get(state) : BedrockProtocol.MAPPINGS.getBedrockToJavaBlockStates().get(state);
    }

    /**
     * The Java state id of a Java state, or -1.
     */
    public static int javaId(final BlockState javaState) {
        return javaState == null ? -1 : BedrockProtocol.MAPPINGS.getJavaBlockStates().getOrDefault(javaState, -1);
    }

    private static List<String> tags() {
        final List<String> tags = new ArrayList<>();
        for (final Field field : CustomBlockTags.class.getFields()) {
            try {
                tags.add((String) field.get(null));
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return List.copyOf(tags);
    }

    /**
     * The vanilla palette file lists each state as its name, its states (a JSON boolean is a byte
     * state, a number an int state, a string a string state) and its legacy block id.
     */
    private static List<CompoundTag> loadVanillaPalette() {
        try (Reader reader = new InputStreamReader(BlockStateRewriter.class.getResourceAsStream("/assets/viabedrock/data/bedrock/block_palette.json"), StandardCharsets.UTF_8)) {
            final JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Block palette does not match the target protocol");
            }
            final List<CompoundTag> palette = new ArrayList<>();
            for (final JsonElement element : data.getAsJsonArray("states")) {
                final JsonObject entry = element.getAsJsonObject();
                final CompoundTag states = new CompoundTag();
                entry.getAsJsonObject("states").entrySet().forEach(state -> states.put(state.getKey(), stateTag(state.getValue())));
                final CompoundTag tag = new CompoundTag();
                tag.putString("name", entry.get("name").getAsString());
                tag.put("states", states);
                tag.put("block_id", new IntTag(entry.get("block_id").getAsInt()));
                palette.add(tag);
            }
            return List.copyOf(palette);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Tag stateTag(final JsonElement value) {
        if (value.getAsJsonPrimitive().isBoolean()) return new ByteTag((byte) (value.getAsBoolean() ? 1 : 0));
        if (value.getAsJsonPrimitive().isNumber()) return new IntTag(value.getAsInt());
        return new StringTag(value.getAsString());
    }

}
