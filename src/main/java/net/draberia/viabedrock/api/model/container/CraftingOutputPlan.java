/*
 * Decides where a craft's result lands and how many crafts fit. plan() first computes how many
 * crafts the grid ingredients allow. It then looks for an inventory slot: a stack that can take
 * the result on the first pass, an empty slot on the second, scanning from slot 9 and wrapping to
 * slots 0 to 8. pickup() instead targets slot 0 of the given hud container with a single craft.
 * apply() adds outputAmount to the chosen slot; destinationNetId is the existing stack's net id,
 * or 0 for an empty destination.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.Arrays;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.model.BedrockItem;

public record CraftingOutputPlan(int destination, int crafts, int outputAmount, int destinationNetId) {

    public static CraftingOutputPlan plan(final InventoryContainer inventory, final BedrockItem result, final Container grid, final int firstGridSlot, final int[] amountsPerCraft, final int maxStackSize) {
        // No plan for an empty result, an empty per-slot amount array, or a result larger than one
        // stack.
        if (result.isEmpty() || amountsPerCraft.length == 0 || maxStackSize < result.amount()) {
            return null;
        }

        // Crafts are capped at 255, the same bound applied to destination capacity.
        int maxCrafts = 255;
        boolean hasIngredient = false;
        for (int i = 0; i < amountsPerCraft.length; i++) {
            final int perCraft = amountsPerCraft[i];
            if (perCraft <= 0) {
                continue;
            }
            hasIngredient = true;
            final BedrockItem input = grid.getItem(firstGridSlot + i);
            // Every used grid slot must hold an item with a net id, since the request has to name
            // it.
            if (input.isEmpty() || input.netId() == null) {
                return null;
            }
            // Example: 10 items with 4 needed per craft allow 2 crafts; the smallest quotient over
            // all used slots wins.
            maxCrafts = Math.min(maxCrafts, input.amount() / perCraft);
        }
        if (!hasIngredient || maxCrafts == 0) {
            return null;
        }

        // Pass 0 only tops up matching stacks and pass 1 only uses empty slots, so existing stacks
        // are preferred over starting a new one.
        for (int pass = 0; pass < 2; pass++) {
            for (int offset = 9; offset < inventory.size() + 9; offset++) {
                // Offsets 9 to size+8 map to slots 9 to size-1 and then 0 to 8; e.g. with 36
                // slots, offset 36 is slot 0.
                final int destination = offset % inventory.size();
                final BedrockItem destinationItem = inventory.getItem(destination);
                final int destinationNetId;
                final int baseCapacity;
                if (pass == 0) {
                    if (destinationItem.isEmpty() || !canStack(destinationItem, result)
                            || destinationItem.netId() == null) {
                        continue;
                    }
                    destinationNetId = destinationItem.netId();
                    baseCapacity = Math.min(255, maxStackSize - destinationItem.amount());
                } else {
                    if (!destinationItem.isEmpty()) {
                        continue;
                    }
                    destinationNetId = 0;
                    baseCapacity = Math.min(255, maxStackSize);
                }

                // Example: a result amount of 4 and an existing stack of 60 with a maximum of 64
                // leave capacity 4, so 1 craft; a slot where no whole craft fits is skipped.
                final int crafts = Math.min(maxCrafts, baseCapacity / result.amount());
                if (crafts > 0) {
                    return new CraftingOutputPlan(destination, crafts, crafts * result.amount(), destinationNetId);
                }
            }
        }
        return null;
    }

    public static CraftingOutputPlan pickup(final Container hud, final BedrockItem result, final int maxStackSize) {
        final BedrockItem cursor = hud.getItem(0);
        // The whole result must fit on top of the cursor in one pickup, with the cap at 255.
        if (result.isEmpty() || result.amount() > Math.min(255, maxStackSize) - cursor.amount()) {
            return null;
        }
        if (!cursor.isEmpty() && (!canStack(cursor, result) || cursor.netId() == null)) {
            return null;
        }
        return new CraftingOutputPlan(0, 1, result.amount(), cursor.isEmpty() ? 0 : cursor.netId());
    }

    private static boolean canStack(final BedrockItem source, final BedrockItem result) {
        // Stacking requires isDifferent to report no difference, equal can-place and can-break
        // arrays, and equal blocking ticks.
        return !source.isDifferent(result)
                && Arrays.equals(source.canPlace(), result.canPlace())
                && Arrays.equals(source.canBreak(), result.canBreak())
                && source.blockingTicks() == result.blockingTicks();
    }

    public void apply(final Container inventory, final BedrockItem result) {
        final BedrockItem destinationItem = inventory.getItem(destination);
        // An empty destination starts from a copy of the result, otherwise from a copy of the
        // existing stack; either way the amount becomes the old amount plus outputAmount.
        final BedrockItem updated = destinationItem.isEmpty() ? result.copy() : destinationItem.copy();
        updated.setAmount(destinationItem.amount() + outputAmount);
        inventory.setItem(destination, updated);
    }
}
