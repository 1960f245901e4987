/*
 * Plans how to fill the two input slots of a trade offer from the player's inventory, and returns
 * the planned moves together with the predicted inputs and inventory. plan first checks each
 * input. When an input holds an item the offer does not accept, returnInput sends it back to the
 * inventory and the plan ends there. Otherwise plan works out a target count for each input and
 * moves at most one inventory stack into each input per call. The repeat flag marks that this pass
 * did not finish the fill.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.TradeOffer;

public final class InventoryPlacement {

    private InventoryPlacement() {
    }

    public static Plan plan(final TradeOffer offer, final BedrockItem[] inputs, final BedrockItem[] inventory,
                            final ToIntFunction<BedrockItem> maxStackSize) {
        // Every move below is written into these new arrays, so the slots of the caller's input
        // and inventory arrays are left as they were.
        final BedrockItem[] nextInputs = copy(inputs);
        final BedrockItem[] nextInventory = copy(inventory);
        final List<Transfer> transfers = new ArrayList<>();
        for (int input = 0; input < 2; input++) {
            final TradeOffer.Ingredient ingredient = input == 0 ? offer.first() : offer.second();
            final BedrockItem item = inputs[input];
            // An input without a network id cannot be named in a move, so no plan is possible.
            if (!item.isEmpty() && item.netId() == null) {
                return null;
            }
            // A mismatched input is cleared before any filling. The returned plan holds only its
            // return moves, keeps the other input as it was, and sets repeat so the filling
            // happens on a later plan.
            if (!item.isEmpty() && (ingredient == null || !ingredient.matches(item))) {
                final ReturnedInput returned = returnInput(item, inventory, maxStackSize, false);
                if (returned == null) {
                    return null;
                }
                for (final ReturnTransfer transfer : returned.transfers()) {
                    transfers.add(new Transfer(false, input, transfer.destination(), transfer.amount()));
                }
                nextInputs[input] = BedrockItem.empty();
                return new Plan(List.copyOf(transfers), nextInputs, returned.inventory(), true);
            }
        }

        // Uses left, clamped to 0..255. For example, maxUses 12 with 5 uses gives 7, and a uses
        // count above maxUses gives 0.
        int limit = Math.min(255, Math.max(0, offer.maxUses() - offer.uses()));
        int crafts = limit;
        final int[] targets = new int[2];
        for (int input = 0; input < 2; input++) {
            final TradeOffer.Ingredient ingredient = input == 0 ? offer.first() : offer.second();
            if (ingredient == null) {
                continue;
            }
            // Counts the input's current stack plus every identified inventory stack that the
            // ingredient accepts and that could stack onto that input.
            int available = inputs[input].amount();
            for (final BedrockItem item : inventory) {
                if (item.netId() != null && matchesInto(ingredient, item, inputs[input])) {
                    available += item.amount();
                }
            }
            // Each target is the available count, capped at one full stack of the ingredient item.
            // crafts is also cut to the number of whole trades that the stock and one stack allow.
            targets[input] = Math.min(available, maxStackSize.applyAsInt(ingredient.item()));
            crafts = Math.min(crafts, available / ingredient.item().amount());
            crafts = Math.min(crafts, maxStackSize.applyAsInt(ingredient.item()) / ingredient.item().amount());
        }
        // When each ingredient accepts the other's item, both inputs draw on one pool, so the pool
        // is counted once and split by the trade ratio. Example: amounts 2 and 3, 26 matching
        // items and 7 uses left give 26 / 5 = 5 trades, so the targets are 10 and 15, never below
        // what each input already holds.
        if (offer.second() != null && offer.first().matches(offer.second().item()) && offer.second().matches(offer.first().item())) {
            int shared = inputs[0].amount() + inputs[1].amount();
            for (final BedrockItem item : inventory) {
                if (item.netId() != null && offer.first().matches(item)) {
                    shared += item.amount();
                }
            }
            crafts = Math.min(crafts, shared / (offer.first().item().amount() + offer.second().item().amount()));
            targets[0] = Math.max(inputs[0].amount(), crafts * offer.first().item().amount());
            targets[1] = Math.max(inputs[1].amount(), crafts * offer.second().item().amount());
        }

        boolean repeat = false;
        // The order decides which input gets first pick of shared stacks. A tagged second
        // ingredient paired with an untagged first is filled first; otherwise input 0 goes first.
        final int[] order = offer.second() != null
            && offer.second().item().tag() != null
            && offer.first().item().tag() == null
            ? new int[]{1, 0}
            : new int[]{0, 1};
        for (final int input : order) {
            final TradeOffer.Ingredient ingredient = input == 0 ? offer.first() : offer.second();
            if (ingredient == null) {
                continue;
            }
            final int required = targets[input];
            final int missing = required - nextInputs[input].amount();
            if (missing <= 0) {
                continue;
            }
            int source = -1;
            // Picks the largest eligible stack. On equal amounts the earlier slot wins, because
            // the comparison is strict.
            for (int slot = 0; slot < nextInventory.length; slot++) {
                final BedrockItem item = nextInventory[slot];
                if (item.netId() != null && matchesInto(ingredient, item, nextInputs[input]) && (source < 0 || item.amount() > nextInventory[source].amount())) {
                    source = slot;
                }
            }
            // When no eligible stack exists, the input stays short and repeat is not set.
            if (source < 0) {
                continue;
            }
            final BedrockItem item = nextInventory[source];
            final int amount = Math.min(missing, item.amount());
            transfers.add(new Transfer(true, source, input, amount));
            final BedrockItem placed = nextInputs[input].isEmpty() ? item.copy() : nextInputs[input].copy();
            placed.setAmount(nextInputs[input].amount() + amount);
            nextInputs[input] = placed;
            nextInventory[source] = remaining(item, amount);
            // Only one source stack is used per input, so a shortfall marks that another pass is
            // needed. For example, missing 20 from a stack of 12 moves 12 and sets repeat.
            repeat |= amount < missing;
        }
        return new Plan(List.copyOf(transfers), nextInputs, nextInventory, repeat);
    }

    /**
     * Places an item back into a copy of the inventory in two passes: first topping up identified
     * stacks of the same item, then filling empty slots, each up to the item's stack limit.
     * Example: 40 items with limit 64, where a slot holds 50 of the same item, puts 14 in that
     * slot and 26 in the first empty slot. Any leftover makes the result null unless dropOverflow
     * is set, in which case the leftover is reported as dropped.
     */
    public static ReturnedInput returnInput(final BedrockItem item, final BedrockItem[] inventory,
                                            final ToIntFunction<BedrockItem> maxStackSize,
                                            final boolean dropOverflow) {
        // Without a network id the item cannot be the source of a move.
        if (item.netId() == null) {
            return null;
        }
        final BedrockItem[] next = copy(inventory);
        final List<ReturnTransfer> transfers = new ArrayList<>();
        int remaining = item.amount();
        for (final boolean merge : new boolean[]{true, false}) {
            for (int slot = 0; slot < next.length && remaining > 0; slot++) {
                final BedrockItem target = next[slot];
                if (merge
                    ? target.isEmpty() || target.isDifferent(item) || target.netId() == null
                    : !target.isEmpty()) {
                    continue;
                }
                // A slot already at the item's limit gives zero or less here and is skipped.
                final int amount = Math.min(remaining, maxStackSize.applyAsInt(item) - target.amount());
                if (amount <= 0) {
                    continue;
                }
                transfers.add(new ReturnTransfer(slot, amount));
                final BedrockItem placed = target.isEmpty() ? item.copy() : target.copy();
                placed.setAmount(target.amount() + amount);
                next[slot] = placed;
                remaining -= amount;
            }
        }
        return remaining > 0 && !dropOverflow ? null : new ReturnedInput(List.copyOf(transfers), next, remaining);
    }

    /**
     * True when the ingredient accepts the item and the target slot is empty or holds the same
     * kind of item, that is, when the item could stack there.
     */
    private static boolean matchesInto(final TradeOffer.Ingredient ingredient, final BedrockItem item,
                                       final BedrockItem target) {
        return ingredient.matches(item) && (target.isEmpty() || !target.isDifferent(item));
    }

    private static BedrockItem[] copy(final BedrockItem[] items) {
        return Arrays.stream(items).map(BedrockItem::copy).toArray(BedrockItem[]::new);
    }

    /**
     * A fully used stack becomes BedrockItem.empty() rather than a copy with a count of zero.
     */
    private static BedrockItem remaining(final BedrockItem item, final int amount) {
        final BedrockItem copy = item.copy();
        copy.setAmount(item.amount() - amount);
        return copy.isEmpty() ? BedrockItem.empty() : copy;
    }

    /**
     * When Transfer.fromInventory is true, source is an inventory slot and destination an input
     * index 0 or 1; when false, it is the reverse. ReturnedInput.dropped is the count that found
     * no room.
     */
    public record Plan(List<Transfer> transfers, BedrockItem[] inputs, BedrockItem[] inventory, boolean repeat) {}
    public record ReturnedInput(List<ReturnTransfer> transfers, BedrockItem[] inventory, int dropped) {}
    public record Transfer(boolean fromInventory, int source, int destination, int amount) {}
    public record ReturnTransfer(int destination, int amount) {}
}
