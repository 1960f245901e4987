/*
 * Records and restores the element types of empty NBT lists inside an item's user-data compound.
 * capture walks the tree depth-first with compound keys in sorted order, keeping a path of keys
 * and list indices as strings, and emits one entry holding "path" and "type" for each empty list
 * that has an element type. restore works on a copy of the compound, follows each entry's path
 * through compounds and lists, and swaps the empty list found there for a new empty list of the
 * recorded type. Malformed metadata, duplicate paths and paths that do not end at a compatible
 * empty list all throw IllegalArgumentException.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.io.TagRegistry;
import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

final class NativeItemListTypes {

    // Records the element type of every empty list, keyed by its path, so it can be restored later
    static ListTag<CompoundTag> capture(final CompoundTag compound) {
        final ListTag<CompoundTag> listTypes = new ListTag<>(CompoundTag.class);
        capture(compound, new ArrayList<>(), listTypes);
        return listTypes;
    }

    /**
     * The path is one shared mutable stack: each segment is pushed before recursing and popped
     * after, so siblings always start from the same prefix.
     */
    private static void capture(final Tag tag, final List<String> path, final ListTag<CompoundTag> listTypes) {
        if (tag instanceof CompoundTag compound) {
            // Sorting the keys makes the order of the emitted entries the same whatever order the
            // compound's key set iterates in.
            for (final String key : compound.keySet().stream().sorted().toList()) {
                path.add(key);
                capture(compound.get(key), path, listTypes);
                path.remove(path.size() - 1);
            }
        } else if (tag instanceof ListTag<?> list) {
            // Only empty lists with a known element type are recorded; non-empty lists are still
            // walked below so empty lists nested inside them are found.
            if (list.isEmpty() && list.getElementType() != null) {
                final int type = TagRegistry.getIdFor(list.getElementType());
                // TagRegistry ids outside 1..12 throw here; restore checks the same range, so
                // every captured entry can be read back.
                if (type <= 0 || type > 12) throw new IllegalArgumentException("Unregistered item list element type");
                final CompoundTag entry = new CompoundTag();
                // Because the public entry point always starts at a compound, every path has at
                // least one segment, as restore requires; an empty list at key "a" inside element
                // 0 of list "b" gets the path ["b", "0", "a"].
                entry.put("path", new ListTag<>(path.stream().map(StringTag::new).toList()));
                entry.putByte("type", (byte) type);
                listTypes.add(entry);
            }
            // List elements get their decimal index as the path segment, which index() parses back
            // on restore.
            for (int i = 0; i < list.size(); i++) {
                path.add(Integer.toString(i));
                capture(list.get(i), path, listTypes);
                path.remove(path.size() - 1);
            }
        }
    }

    static CompoundTag restore(final CompoundTag compound, final Tag listTypesTag) {
        // With no metadata the compound is returned as is, even when it is null.
        if (listTypesTag == null) return compound;
        // Metadata needs a compound to apply to and must be a list of compounds, though an empty
        // list of any element type is accepted.
        if (compound == null || !(listTypesTag instanceof ListTag<?> listTypes) || !listTypes.isEmpty() && listTypes.getElementType() != CompoundTag.class) {
            throw new IllegalArgumentException("Invalid item list type metadata");
        }
        // All changes go to the result of compound.copy(), so the input compound is left alone
        // even when a later entry throws.
        final CompoundTag restored = compound.copy();
        // List equality is by content, so two entries with the same segments count as duplicates.
        final HashSet<List<String>> paths = new HashSet<>();
        for (final Tag entryTag : listTypes) {
            if (!(entryTag instanceof CompoundTag entry)
                || !(entry.get("type") instanceof ByteTag typeTag)
                || !(entry.get("path") instanceof ListTag<?> pathTag)
                || pathTag.isEmpty() || pathTag.getElementType() != StringTag.class) {
                throw new IllegalArgumentException("Invalid item list type metadata");
            }
            if (typeTag.asByte() <= 0 || typeTag.asByte() > 12) throw new IllegalArgumentException("Unknown item list element type");
            final Class<? extends Tag> elementType = TagRegistry.getClassFor(typeTag.asByte());
            final List<String> path = new ArrayList<>();
            for (final Tag segmentTag : pathTag) {
                if (!(segmentTag instanceof StringTag segment)) throw new IllegalArgumentException("Invalid item list path");
                path.add(segment.getValue());
            }
            if (!paths.add(path)) throw new IllegalArgumentException("Duplicate item list path");
            Tag parent = restored;
            // Every segment but the last selects a container; child throws if a step reaches
            // something that is neither a compound nor a list.
            for (int i = 0; i < path.size() - 1; i++) {
                parent = child(parent, path.get(i));
            }
            final String key = path.get(path.size() - 1);
            final Tag target = child(parent, key);
            // The target must be an empty list whose element type is either unset or already equal
            // to the recorded one.
            if (!(target instanceof ListTag<?> emptyList) || !emptyList.isEmpty() || emptyList.getElementType() != null && emptyList.getElementType() != elementType) {
                throw new IllegalArgumentException("Item list type targets incompatible data");
            }
            final ListTag<?> restoredList = new ListTag<>(elementType);
            // child already required parent to be a compound or a list, so the else branch always
            // has a list parent.
            if (parent instanceof CompoundTag parentCompound) {
                parentCompound.put(key, restoredList);
            } else {
                replace((ListTag<?>) parent, index(key), restoredList);
            }
        }
        return restored;
    }

    private static Tag child(final Tag parent, final String key) {
        if (parent instanceof CompoundTag compound) return compound.get(key);
        if (parent instanceof ListTag<?> list) return list.get(index(key));
        throw new IllegalArgumentException("Invalid item list path");
    }

    // Only canonical non-negative decimal indices are accepted
    private static int index(final String key) {
        // A non-numeric key makes parseInt throw NumberFormatException, which is an
        // IllegalArgumentException; "+3" and "07" parse but fail the round-trip check against "3"
        // and "7".
        final int index = Integer.parseInt(key);
        if (index < 0 || !key.equals(Integer.toString(index))) throw new IllegalArgumentException("Invalid item list index");
        return index;
    }

    /**
     * The raw cast lets a ListTag<?> accept the replacement, which the wildcard type would not
     * allow.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void replace(final ListTag<?> list, final int index, final ListTag<?> replacement) {
        ((ListTag) list).set(index, replacement);
    }

    private NativeItemListTypes() {
    }

}
