/*
 * Keys a recipe item by a 16-bit item id and its metadata. Keys are built from definitions through
 * an id lookup and compared with wildcard and block-state rules.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.function.IntFunction;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;

public record ItemRecipeKey(int identifier, short metadata) {
    public ItemRecipeKey {
        // Accepts ids 0..0xFFFF and metadata 0..32767, where Short.MAX_VALUE serves as the
        // wildcard.
        if (identifier < 0 || identifier > 0xFFFF || metadata < 0) {
            throw new IllegalArgumentException("Expected an unsigned item ID and nonnegative descriptor metadata");
        }
    }

    public static ItemRecipeKey fromDefinition(
        final int identifier,
        final short metadata,
        final BlockItemDescriptor block,
        final IntFunction<Integer> lookup
    ) {
        // Keeps only the low 16 bits, so -1 becomes 0xFFFF and 0x10005 becomes 5.
        final int original = identifier & 0xFFFF;

        if (block != null) {
            final Integer resolved = lookup.apply(block.numericItemId());

            // Short.MAX_VALUE metadata acts as a wildcard
            if (metadata == Short.MAX_VALUE) {
                return resolved == null
                    ? null
                    : new ItemRecipeKey(resolved & 0xFFFF, Short.MAX_VALUE);
            }

            // When the item of the block resolves to the same id, the aux value of the block
            // replaces the given metadata, after negatives are clamped to 0.
            if (resolved != null && (resolved & 0xFFFF) == original) {
                return new ItemRecipeKey(original, normalize(block.auxiliary()));
            }

            // An unresolvable block with id 0xFFFF yields no key; every other case falls through
            // and resolves the id itself.
            if (resolved == null && original == 0xFFFF) {
                return null;
            }
        }

        // Without a block, metadata Short.MAX_VALUE survives normalize, so this path can also
        // yield a wildcard key.
        final Integer resolved = lookup.apply(original);
        return resolved == null
            ? null
            : new ItemRecipeKey(resolved & 0xFFFF, normalize(metadata));
    }

    /**
     * Clamps negative metadata to 0, so -1 becomes 0 and the nonnegative check in the constructor
     * holds.
     */
    private static short normalize(final short metadata) {
        return (short) Math.max(0, metadata);
    }

    public boolean matches(final ItemRecipeKey candidate, final IntFunction<?> blockStates) {
        if (candidate == null || this.identifier != candidate.identifier) {
            return false;
        }

        // A wildcard on either side matches any metadata once the ids agree.
        if (this.metadata == Short.MAX_VALUE || candidate.metadata == Short.MAX_VALUE) {
            return true;
        }

        // Treats metadata as a block-state index: if the query value maps to a state, the
        // candidate must map to the very same object; otherwise the raw values must be equal.
        final Object queryBlock = blockStates.apply(this.metadata);
        return queryBlock != null
            ? queryBlock == blockStates.apply(candidate.metadata)
            : this.metadata == candidate.metadata;
    }

    /**
     * Puts the id in the high 16 bits and the metadata in the low ones; for example, id 3 with
     * metadata 2 gives 0x30002.
     */
    public int descriptorHash() {
        return (this.identifier << 16) | this.metadata;
    }
}
