/*
 * Normalises a network item stack's id, metadata, amount and block, using a lookup that returns a
 * registered id or null. fromNetwork returns null when the id or the needed block item cannot be
 * resolved. The associated block is fetched only when the runtime block does not settle the
 * result.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.function.IntFunction;
import java.util.function.Supplier;

public record ItemStackHeader(int identifier, short metadata, byte amount, Block block) {

    public ItemStackHeader(final int identifier, final short metadata, final byte amount, final Block block) {
        // Ids must fit 16 unsigned bits; amount is not checked.
        if (identifier < 0 || identifier > 0xFFFF || metadata < 0) {
            throw new IllegalArgumentException("Expected an unsigned Item ID and nonnegative stack metadata");
        }
        this.identifier = identifier;
        this.metadata = metadata;
        this.amount = amount;
        this.block = block;
    }

    public static ItemStackHeader fromNetwork(
        final int identifier,
        final short metadata,
        final byte amount,
        final Block runtimeBlock,
        final Supplier<Block> resolveAssociatedBlock,
        final IntFunction<Integer> lookup
    ) {
        final Integer itemId = lookup.apply(identifier & 0xFFFF);
        if (itemId == null) {
            return null;
        }

        // The runtime block is only kept when it resolves to the same item id.
        if (runtimeBlock != null && runtimeBlock.runtimeId() != 0) {
            final var blockItemId = runtimeBlock.resolveItem(lookup);
            // Runtime id 0 is skipped, and a match also needs a nonzero amount; the header then
            // forces metadata to 0.
            if (amount != 0 && blockItemId != null && (blockItemId & 0xFFFF) == (itemId & 0xFFFF)) {
                return new ItemStackHeader(itemId & 0xFFFF, (short) 0, amount, runtimeBlock);
            }
        }

        final Block associatedBlock = resolveAssociatedBlock.get();
        // Zero amount gives an empty header with id 0; metadata 0x7FFF survives only for a
        // block-backed id of 255 or less that sent 0x7FFF.
        if (amount == 0) {
            final short emptyMetadata = associatedBlock != null
                && (short) itemId.intValue() <= 255 && metadata == 0x7FFF ? (short) 0x7FFF : (short) 0;
            return new ItemStackHeader(0, emptyMetadata, (byte) 0, null);
        }

        if (associatedBlock == null) {
            // Negative metadata clamps to 0 so the constructor accepts it.
            return new ItemStackHeader(itemId & 0xFFFF, (short) Math.max(0, metadata), amount, null);
        }

        // Ids up to 255 take the block's own item id; the test uses the short value, so 0x8001
        // (-32767) also passes.
        if ((short) itemId.intValue() <= 255) {
            final var blockItemId = associatedBlock.resolveItem(lookup);
            return blockItemId != null
                ? new ItemStackHeader(blockItemId & 0xFFFF, metadata == 0x7FFF ? (short) 0x7FFF : (short) 0, amount, associatedBlock)
                : null;
        }

        return new ItemStackHeader(itemId & 0xFFFF, (short) 0, amount, associatedBlock);
    }

    public record Block(int runtimeId, Integer numericItemId) {

        private Integer resolveItem(final IntFunction<Integer> lookup) {
            return this.numericItemId != null ? lookup.apply(this.numericItemId) : null;
        }

    }

}
