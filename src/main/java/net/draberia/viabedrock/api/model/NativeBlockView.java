/*
 * Keeps the latest native block state of one dimension as per-chunk section arrays plus a map from
 * state id to name, all built from NativeBlockIdentifiers messages passed to accept. A Reset
 * message starts a fresh Snapshot. Section, Update, Dictionary and Forget messages then change
 * that snapshot, but only when their dimension matches it. Writers are serialised by synchronized
 * accept, while block, state and fluidJavaId read the volatile snapshot without locking. Chunk
 * arrays are replaced by edited copies instead of being changed in place, and positions in unknown
 * chunks, unsent sections or outside the world height read as air.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains the latest native block sections and names of one dimension.
 * Section arrays are copied on update instead of being changed in place.
 */
public final class NativeBlockView {

    /**
     * Null until the first Reset and again after clear. Each public query loads it once, so one
     * call sees a single snapshot even if a Reset lands meanwhile.
     */
    private volatile Snapshot snapshot;

    public synchronized void clear() {
        this.snapshot = null;
    }

    public boolean ready() {
        return this.snapshot != null;
    }

    /**
     * A Reset replaces the whole snapshot, dropping every chunk and name. Any other message is
     * ignored while no snapshot exists or when its dimension differs from the current world.
     */
    public synchronized void accept(final NativeBlockIdentifiers message) {
        if (message instanceof final NativeBlockIdentifiers.Reset reset) {
            this.snapshot = new Snapshot(reset);
            return;
        }
        final Snapshot current = this.snapshot;
        if (current == null || message.dimension() != current.world.dimension()) {
            return;
        }
        if (message instanceof final NativeBlockIdentifiers.Section section) {
            // Turns an absolute section Y into a slot of the chunk array, using long arithmetic so
            // extreme values cannot wrap. Example with minY -64 and height 384: minY >> 4 is -4,
            // giving 24 slots, so sectionY -4 maps to 0, 19 maps to 23 and 20 throws.
            final long sectionIndex = (long) section.sectionY() - (current.world.minY() >> 4);
            if (sectionIndex < 0 || sectionIndex >= (current.world.height() >> 4)) {
                throw new IllegalArgumentException("Native section lies outside the world");
            }
            final long key = key(section.chunkX(), section.chunkZ());
            // At most 8192 distinct chunks are kept; replacing a section of a chunk already held
            // is still allowed at the limit.
            if (!current.chunks.containsKey(key) && current.chunks.size() >= 8192) {
                throw new IllegalArgumentException("Native block view exceeds its chunk limit");
            }
            final NativeBlockSection[][] source = current.chunks.get(key);
            // A new chunk gets two layers of height >> 4 slots, where null means the section was
            // never sent. An existing chunk is copied so that an array a reader may hold is never
            // written.
            final NativeBlockSection[][] chunk = source == null ? new NativeBlockSection[2][current.world.height() >> 4] : copyLayers(source, section.layer());
            chunk[section.layer()][(int) sectionIndex] = section.blocks();
            current.chunks.put(key, chunk);
        } else if (message instanceof final NativeBlockIdentifiers.Update update) {
            final BlockPosition position = update.position();
            // Updates are applied only to chunks already present and to heights inside the world;
            // otherwise they are silently dropped.
            final NativeBlockSection[][] source = current.chunks.get(key(position.x() >> 4, position.z() >> 4));
            final int sectionIndex = sectionIndex(current.world, position.y());
            if (source != null && sectionIndex >= 0 && sectionIndex < source[update.layer()].length) {
                final NativeBlockSection[][] chunk = copyLayers(source, update.layer());
                final NativeBlockSection[] layer = chunk[update.layer()];
                // A section that was never sent is treated as a single-entry palette holding the
                // world's air id with no index bits, so one block can be set in it.
                final NativeBlockSection base = layer[sectionIndex] != null ? layer[sectionIndex] : new NativeBlockSection(new int[]{current.world.air()}, new long[0]);
                layer[sectionIndex] = base.with(NativeBlockSection.index(position.x(), position.y(), position.z()), update.state());
                current.chunks.put(key(position.x() >> 4, position.z() >> 4), chunk);
            }
        } else if (message instanceof final NativeBlockIdentifiers.Dictionary dictionary) {
            // Collapses duplicate states within one message, with the last entry for a state
            // winning.
            final HashMap<Integer, NativeBlockIdentifiers.Name> updates = new HashMap<>();
            for (NativeBlockIdentifiers.Name name : dictionary.names()) {
                updates.put(name.state(), name);
            }
            // The new totals are computed before anything is changed, so a message that would
            // exceed the limits leaves the dictionary untouched. Example: replacing a 20-byte name
            // with a 30-byte one adds 10 bytes and no count.
            int dictionaryBytes = current.dictionaryBytes;
            int names = current.names.size();
            for (NativeBlockIdentifiers.Name name : updates.values()) {
                final NativeBlockIdentifiers.Name replaced = current.names.get(name.state());
                dictionaryBytes += name.encodedSize() - (replaced == null ? 0 : replaced.encodedSize());
                names += replaced == null ? 1 : 0;
            }
            if (names > 1000000 || dictionaryBytes > 67108864) {
                throw new IllegalArgumentException("Native block dictionary exceeds its retained limits");
            }
            current.names.putAll(updates);
            current.dictionaryBytes = dictionaryBytes;
        } else if (message instanceof final NativeBlockIdentifiers.Forget forget) {
            // Later reads inside the forgotten chunk return air.
            current.chunks.remove(key(forget.chunkX(), forget.chunkZ()));
        }
    }

    /**
     * Reads layer 0 and returns null when the state has no name or its identifier is empty.
     */
    public String block(final int x, final int y, final int z) {
        final NativeBlockIdentifiers.Name name = state(x, y, z, 0);
        return name == null || name.identifier().isEmpty() ? null : name.identifier();
    }

    public NativeBlockIdentifiers.Name state(final int x, final int y, final int z, final int layer) {
        NativeBlockIdentifiers.layer(layer);
        return state(this.snapshot, x, y, z, layer);
    }

    /**
     * Looks at layer 1 first and falls back to layer 0 when layer 1 is air, which includes unknown
     * chunks and unsent sections.
     */
    public Integer fluidJavaId(final int x, final int y, final int z) {
        // Loaded once so both layer lookups use the same snapshot.
        final Snapshot current = this.snapshot;
        final NativeBlockIdentifiers.Name layer = state(current, x, y, z, 1);
        if (layer == null || layer.identifier().isEmpty()) return null;
        final NativeBlockIdentifiers.Name state = layer.identifier().equals("minecraft:air") ? state(current, x, y, z, 0) : layer;
        return state == null || state.identifier().isEmpty() ? null : state.fluidJavaId();
    }

    /**
     * Returns null only when there is no snapshot or the state id has no name. The world's air id
     * always maps to the synthesized air name, even if the dictionary lacks it.
     */
    private static NativeBlockIdentifiers.Name state(final Snapshot snapshot, final int x, final int y, final int z, final int layer) {
        if (snapshot == null) return null;
        final NativeBlockSection[][] chunk = snapshot.chunks.get(key(x >> 4, z >> 4));
        final int sectionIndex = sectionIndex(snapshot.world, y);
        if (chunk == null || sectionIndex < 0 || sectionIndex >= chunk[layer].length || chunk[layer][sectionIndex] == null) {
            return snapshot.air;
        }
        final int state = chunk[layer][sectionIndex].state(NativeBlockSection.index(x, y, z));
        return state == snapshot.world.air() ? snapshot.air : snapshot.names.get(state);
    }

    private static int sectionIndex(final NativeBlockIdentifiers.Reset world, final int y) {
        // Example with minY -64 and height 384: y -64 gives 0, y -1 gives offset 63 and section 3,
        // and y 320 gives offset 384, which is out of range and yields -1.
        final long offset = y - (long) world.minY();
        return offset < 0 || offset >= world.height() ? -1 : (int) (offset >> 4);
    }

    private static NativeBlockSection[][] copyLayers(final NativeBlockSection[][] source, final int replacedLayer) {
        // Shallow copy: only the outer array and the layer being edited are new. The other layer
        // stays shared with the source because it is not written.
        final NativeBlockSection[][] result = source.clone();
        result[replacedLayer] = source[replacedLayer].clone();
        return result;
    }

    private static long key(final int x, final int z) {
        // Puts x in the high 32 bits and z in the low 32 bits. The mask stops a negative z from
        // sign-extending over x; for example, x 1 and z -1 give 0x00000001_FFFFFFFF.
        return (long) x << 32 | z & 0xFFFF_FFFFL;
    }

    /**
     * Holds everything learned since one Reset. A new Reset discards it as a whole.
     */
    private static final class Snapshot {

        private final NativeBlockIdentifiers.Reset world;
        private final NativeBlockIdentifiers.Name air;
        private final Map<Long, NativeBlockSection[][]> chunks = new ConcurrentHashMap<>();
        private final Map<Integer, NativeBlockIdentifiers.Name> names = new ConcurrentHashMap<>();
        /**
         * Running total of encodedSize over the names retained. It is changed only inside accept,
         * under the lock.
         */
        private int dictionaryBytes;

        private Snapshot(final NativeBlockIdentifiers.Reset world) {
            this.world = world;
            // Air is synthesized from the world's air id so that air reads do not depend on the
            // dictionary.
            this.air = new NativeBlockIdentifiers.Name(world.air(), "minecraft:air", Map.of(), -1);
        }

    }

}
