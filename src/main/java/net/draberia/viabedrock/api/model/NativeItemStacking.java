/*
 * Decides whether two Bedrock item stacks may merge and compares NBT tags structurally. canMerge
 * requires non-empty stacks with the same id, stackable per the supplied properties, and, when
 * stacking is by data, equal auxiliary values from the caller's function. It then requires equal
 * user data, equal blocking ticks and equal placement and breaking restriction sets. tagsEqual
 * recurses through lists and compounds and compares floats and doubles by value.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.DoubleTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemStackingProperties;

public final class NativeItemStacking {

    public static boolean canMerge(
        final BedrockItem source,
        final BedrockItem destination,
        final ItemStackingProperties properties,
        final Function<BedrockItem, Short> auxiliary,
        final Function<String[], Set<String>> restrictions
    ) {
        // Null or empty stacks never merge.
        if (source == null || destination == null || source.isEmpty() || destination.isEmpty()) return false;
        // Stackability is checked on the destination stack only.
        if (source.identifier() != destination.identifier() || properties == null || !properties.stackable(destination)) return false;
        if (properties.stackedByData()) {
            final Short sourceAuxiliary = auxiliary.apply(source);
            final Short destinationAuxiliary = auxiliary.apply(destination);
            // A null source auxiliary value blocks the merge; Short.equals compares values, not
            // boxes.
            if (sourceAuxiliary == null || !sourceAuxiliary.equals(destinationAuxiliary)) return false;
        }
        // The restriction arrays are compared after the caller maps them to sets, so Set.equals
        // ignores their order.
        return userDataEqual(source.tag(), destination.tag())
            && source.blockingTicks() == destination.blockingTicks()
            && restrictions.apply(source.canPlace()).equals(restrictions.apply(destination.canPlace()))
            && restrictions.apply(source.canBreak()).equals(restrictions.apply(destination.canBreak()));
    }

    // A missing tag is treated the same as an empty one
    public static boolean userDataEqual(final CompoundTag first, final CompoundTag second) {
        // A null tag equals another null tag or an empty compound, and nothing else.
        if (first == null) return second == null || second.isEmpty();
        return second == null ? first.isEmpty() : tagsEqual(first, second);
    }

    // Floating point values compare numerically, so 0.0 and -0.0 are equal
    public static boolean tagsEqual(final Tag first, final Tag second) {
        // Differing tag classes are never equal, so an IntTag of 1 and a LongTag of 1 do not
        // match.
        if (first == null || second == null || first.getClass() != second.getClass()) return false;
        return switch (first) {
            // Because == is used, a tag holding NaN is not equal even to a copy of itself.
            case FloatTag value -> value.asFloat() == ((FloatTag) second).asFloat();
            case DoubleTag value -> value.asDouble() == ((DoubleTag) second).asDouble();
            case ListTag<?> list -> {
                final ListTag<?> other = (ListTag<?>) second;
                // Lists must agree on element type and size, then match element by element in
                // order.
                boolean equal = Objects.equals(list.getElementType(), other.getElementType()) && list.size() == other.size();
                for (int i = 0; equal && i < list.size(); i++) {
                    equal = tagsEqual(list.get(i), other.get(i));
                }
                yield equal;
            }
            case CompoundTag compound -> {
                final CompoundTag other = (CompoundTag) second;
                // Key sets must match first; then every value is compared recursively, stopping at
                // the first mismatch.
                boolean equal = compound.keySet().equals(other.keySet());
                for (final String key : compound.keySet()) {
                    if (!equal || !tagsEqual(compound.get(key), other.get(key))) {
                        equal = false;
                        break;
                    }
                }
                yield equal;
            }
            // All other tag types fall back to their own equals.
            default -> first.equals(second);
        };
    }

    private NativeItemStacking() {
    }

}
