/*
 * Plans moving exactly one item from a source stack into a 36-slot inventory. The first pass looks
 * for a stack that accepts a merge and is below the maximum stack size. Only if none exists does
 * the second pass look for an empty slot. The returned Plan stores copies of the two stacks as
 * they were, and computes the after-states each time they are asked for.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.ByteTag;

import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class NativeContainerTransfer {

    public static Plan plan(final BedrockItem source, final BedrockItem[] inventory, final int maximumStackSize,
                            final BiPredicate<BedrockItem, BedrockItem> canMerge, final IntPredicate destinationAllowed) {
        // Throws rather than returns null for an inventory that is not 36 slots or a maximum stack
        // size outside 1 to 255.
        if (inventory.length != 36 || maximumStackSize < 1 || maximumStackSize > 0xFF) {
            throw new IllegalArgumentException("Unsupported native inventory provider");
        }
        if (source.isEmpty()) {
            return null;
        }
        // A locked source throws. A locked destination throws only once it has been chosen.
        requireUnlocked(source);
        // First pass merges into existing stacks, second pass uses empty slots
        for (final boolean merge : new boolean[]{true, false}) {
            for (int slot = 0; slot < inventory.length; slot++) {
                final BedrockItem destination = inventory[slot];
                if (!destinationAllowed.test(slot)) {
                    continue;
                }
                final boolean candidate = merge
                        ? !destination.isEmpty() && canMerge.test(source, destination) && destination.amount() < maximumStackSize
                        : destination.isEmpty();
                if (candidate) {
                    requireUnlocked(destination);
                    // Storing copies keeps the plan unchanged when the caller later writes into
                    // the inventory array.
                    return new Plan(slot, source.copy(), destination.copy());
                }
            }
        }
        return null;
    }

    private static void requireUnlocked(final BedrockItem item) {
        if (item.tag() != null && item.tag().get("minecraft:item_lock") instanceof ByteTag lock && lock.asByte() != 0) {
            throw new IllegalArgumentException("Native locked-item transfer permission is not supported");
        }
    }

    private NativeContainerTransfer() {
    }

    /**
     * sourceAfter: a stack of 5 becomes 4, and a stack of 1 becomes empty. destinationAfter adds
     * one to destinationBefore's amount. An empty destination takes a copy of the source, so it
     * carries the source's identity and tag. For example, 63 becomes 64.
     */
    public record Plan(int destinationSlot, BedrockItem sourceBefore, BedrockItem destinationBefore) {

        public BedrockItem sourceAfter() {
            if (this.sourceBefore.amount() == 1) {
                return BedrockItem.empty();
            }
            final BedrockItem result = this.sourceBefore.copy();
            result.setAmount(result.amount() - 1);
            return result;
        }

        public BedrockItem destinationAfter() {
            final BedrockItem result = this.destinationBefore.isEmpty() ? this.sourceBefore.copy() : this.destinationBefore.copy();
            result.setAmount(this.destinationBefore.amount() + 1);
            return result;
        }
    }
}
