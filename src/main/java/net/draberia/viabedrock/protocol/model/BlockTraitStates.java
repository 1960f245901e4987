/*
 * Expands Bedrock block trait compounds into the lists of allowed values for each block state they
 * enable, stored in the caller's map under "minecraft:"-prefixed keys. append handles a single
 * trait. appendAll first filters the known traits, keeps one per exact name in a small
 * hash-ordered linked table, and then appends them in that order. Every property goes in with
 * putIfAbsent, so the first trait that produces a given state name decides its values.
 */
package net.draberia.viabedrock.protocol.model;

import com.google.common.base.Ascii;
import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BlockTraitStates {

    private BlockTraitStates() {
    }

    /**
     * Matching against the known trait names ignores ASCII case, but de-duplication uses the name
     * as written. So "minecraft:Connection" and "minecraft:connection" are both kept.
     */
    public static void appendAll(final Iterable<CompoundTag> traits, final Map<String, List<Tag>> properties) {
        // Known traits are stored in hash-table order and their states appended in that order.
        // Duplicate trait names keep the first trait.
        final TraitTable table = new TraitTable();
        for (final CompoundTag trait : traits) {
            if (trait.get("name") instanceof StringTag name && known(Ascii.toLowerCase(name.getValue()))) {
                table.register(name.getValue(), trait);
            }
        }
        // The walk ends on coming back round to head, whose trait is null and is never passed to
        // append.
        for (Entry entry = table.head.next; entry != table.head; entry = entry.next) {
            append(entry.trait, properties);
        }
    }

    private static boolean known(final String name) {
        return switch (name) {
            case "minecraft:connection", "minecraft:placement_direction", "minecraft:placement_position", "minecraft:multi_block" -> true;
            default -> false;
        };
    }

    public static void append(final CompoundTag trait, final Map<String, List<Tag>> properties) {
        if (!(trait.get("name") instanceof StringTag name)) return;
        switch (Ascii.toLowerCase(name.getValue())) {
            case "minecraft:placement_direction" -> {
                final CompoundTag enabled = trait.getCompoundTag("enabled_states");
                // corner_and_cardinal_direction switches on cardinal_direction too, so a trait
                // that enables only the corner flag still gets both properties.
                final boolean corner = enabled(enabled, "corner_and_cardinal_direction");
                if (corner || enabled(enabled, "cardinal_direction")) {
                    strings(properties, "cardinal_direction", "south", "west", "north", "east");
                }
                if (corner) strings(properties, "corner", "none", "inner_left", "inner_right", "outer_left", "outer_right");
                if (enabled(enabled, "facing_direction")) strings(properties, "facing_direction", "down", "up", "north", "south", "west", "east");
                if (enabled(enabled, "sixteen_way_rotation")) integers(properties, "sixteen_way_rotation", 16);
            }
            case "minecraft:connection" -> {
                // Only the low eight bits of enabled_states count, and a missing or non-int value
                // means no connection states. Bit 1 adds the four horizontal sides and bit 2 adds
                // up and down, each with byte values 0 and 1; for example, 3 adds all six.
                final int flags = trait.get("enabled_states") instanceof IntTag value ? value.asInt() & 0xFF : 0;
                if ((flags & 1) != 0) {
                    for (final String direction : new String[]{"north", "east", "south", "west"}) {
                        register(properties, "connection_" + direction, new ByteTag((byte) 0), new ByteTag((byte) 1));
                    }
                }
                if ((flags & 2) != 0) {
                    register(properties, "connection_up", new ByteTag((byte) 0), new ByteTag((byte) 1));
                    register(properties, "connection_down", new ByteTag((byte) 0), new ByteTag((byte) 1));
                }
            }
            case "minecraft:placement_position" -> {
                final CompoundTag enabled = trait.getCompoundTag("enabled_states");
                if (enabled(enabled, "block_face")) strings(properties, "block_face", "down", "up", "north", "south", "west", "east");
                if (enabled(enabled, "vertical_half")) strings(properties, "vertical_half", "bottom", "top");
            }
            case "minecraft:multi_block" -> {
                if (!enabled(trait.getCompoundTag("enabled_states"), "multi_block")) return;
                // part_count is read as an unsigned byte, and the list always has at least one
                // value. The first four values are the part index and later ones are 0. A count of
                // 6 gives 0,1,2,3,0,0, while a count of 0 or a missing tag gives just 0.
                final int count = trait.get("part_count") instanceof ByteTag value ? value.asByte() & 0xFF : 0;
                final Tag[] values = new Tag[Math.max(1, count)];
                for (int i = 0; i < values.length; i++) values[i] = new IntTag(i < 4 ? i : 0);
                register(properties, "multi_block_part", values);
            }
        }
    }

    private static boolean enabled(final CompoundTag states, final String name) {
        // A missing enabled_states compound, or an entry that is not a byte, reads as disabled.
        return states != null && states.get(name) instanceof ByteTag value && value.asByte() != 0;
    }

    private static void strings(final Map<String, List<Tag>> properties, final String name, final String... values) {
        final Tag[] tags = new Tag[values.length];
        for (int i = 0; i < values.length; i++) tags[i] = new StringTag(values[i]);
        register(properties, name, tags);
    }

    private static void integers(final Map<String, List<Tag>> properties, final String name, final int count) {
        final Tag[] tags = new Tag[count];
        for (int i = 0; i < count; i++) tags[i] = new IntTag(i);
        register(properties, name, tags);
    }

    private static void register(final Map<String, List<Tag>> properties, final String name, final Tag... values) {
        // putIfAbsent leaves an existing list untouched, and List.of makes the stored list
        // unmodifiable.
        properties.putIfAbsent("minecraft:" + name, List.of(values));
    }

    /**
     * buckets always has a power-of-two length, so masking the low hash bits picks a bucket.
     * Entries that share a bucket sit next to each other in the list, with the newest in front.
     */
    private static final class TraitTable {
        private final Entry head = new Entry(null, 0);
        private final Set<String> names = new HashSet<>();
        private Entry[] buckets = new Entry[8];

        private TraitTable() {
            head.next = head;
            head.previous = head;
        }

        private void register(final String name, final CompoundTag trait) {
            if (!names.add(name)) return;
            // Growth happens once the name count passes the bucket count: the ninth name grows 8
            // buckets to 64, and from 512 buckets upward each growth only doubles.
            if (names.size() > buckets.length) {
                // Rehashes by moving each entry in front of its bucket's current entry.
                buckets = new Entry[buckets.length * (buckets.length < 512 ? 8 : 2)];
                for (Entry entry = head.next; entry != head; ) {
                    final Entry next = entry.next;
                    final int bucket = (int) entry.hash & (buckets.length - 1);
                    if (buckets[bucket] != null) {
                        entry.previous.next = entry.next;
                        entry.next.previous = entry.previous;
                        insertBefore(entry, buckets[bucket]);
                    }
                    buckets[bucket] = entry;
                    entry = next;
                }
            }
            long hash = 0xcbf29ce484222325L;
            // This is a 64-bit FNV-1a hash over the name's UTF-8 bytes; its low bits choose the
            // bucket, and so the entry's place in iteration.
            for (final byte value : name.getBytes(StandardCharsets.UTF_8)) hash = (hash ^ (value & 0xFF)) * 0x100000001b3L;

            // map/order by hash; head is the sentinel.
            final Entry entry = new Entry(trait, hash);
            final int bucket = (int) hash & (buckets.length - 1);
            // When the bucket is empty, the entry goes before head, which is the end of the list.
            // Otherwise it goes just before the bucket's newest entry, and the bucket then points
            // at the new one.
            insertBefore(entry, buckets[bucket] != null ? buckets[bucket] : head);
            buckets[bucket] = entry;
        }

        private static void insertBefore(final Entry entry, final Entry next) {
            // The entry is wired to both neighbours before they are repointed at it, because
            // next.previous must still name the old predecessor when the third step reads it.
            entry.previous = next.previous;
            entry.next = next;
            next.previous.next = entry;
            next.previous = entry;
        }
    }

    private static final class Entry {
        private final CompoundTag trait;
        private final long hash;
        private Entry previous;
        private Entry next;

        private Entry(final CompoundTag trait, final long hash) {
            this.trait = trait;
            this.hash = hash;
        }
    }

}
