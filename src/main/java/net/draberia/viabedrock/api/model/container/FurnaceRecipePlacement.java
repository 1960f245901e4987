/*
 * Plans how to fill a furnace's input slot (slot 0) for a shapeless cooking recipe from a 36-slot
 * player inventory, working only on copies so nothing changes until the result is applied. plan
 * first moves any item in the input slot that is not a recipe input back into the inventory. It
 * then picks one item style found by CookingRecipeSources and pulls matching stacks into the input
 * slot, up to a whole number of crafts. The resulting Plan holds the ordered place actions, the
 * final input stack and each changed inventory slot. Its actions method renames slots already
 * touched within a request, and apply writes the simulated state into the containers.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.container.CookingRecipeSources.Source;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction.PlaceAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;

public final class FurnaceRecipePlacement {

    private FurnaceRecipePlacement() {
    }

    /**
     * Returns null if the furnace rejects the recipe, the inventory is not 36 slots, an involved
     * stack lacks a positive net id, or the exact amount cannot be reached. With target set, it
     * aims for as many crafts as the inventory and the stack size allow. Otherwise it aims for one
     * craft more than the input slot already holds.
     */
    public static Plan plan(
            final CraftingDataStorage data,
            final FurnaceContainer furnace,
            final InventoryContainer inventory,
            final boolean target,
            final ToIntFunction<BedrockItem> stackSize,
            final Function<BedrockItem, ItemRecipeKey> key,
            final BiPredicate<BedrockItem, BedrockItem> compatible,
            final Predicate<BedrockItem> recipeInput
    ) {
        if (!furnace.acceptsRecipe(data) || inventory.size() != 36) return null;

        final ShapelessRecipe recipe = (ShapelessRecipe) data.recipe();
        final ItemDescriptor ingredient = recipe.getIngredients().get(0);
        // Ingredient counts outside 1 to 255 are refused, because the count is used as a divisor
        // below and stacks are capped at 255.
        if (ingredient.amount() < 1 || ingredient.amount() > 255) return null;

        // simulated is the inventory as it will look after each planned action, and input tracks
        // the furnace input slot's stack.
        final BedrockItem[] simulated = Arrays.stream(inventory.getItems()).map(BedrockItem::copy).toArray(BedrockItem[]::new);
        BedrockItem input = furnace.getItem(0).copy();
        if (!input.isEmpty() && !hasServerId(input)) return null;
        final List<PlaceAction> actions = new ArrayList<>();
        final Map<Integer, BedrockItem> inventoryUpdates = new HashMap<>();

        // A foreign item in the input slot must leave first. The first pass tops up compatible
        // stacks that have net ids, and the second pass fills empty slots, each step limited by
        // the stack cap. Example: 10 of it with a cap of 64, next to a compatible stack of 60,
        // moves 4 there and then 6 into the first empty slot.
        if (!input.isEmpty() && !recipeInput.test(input)) {
            final int maxStack = Math.min(255, stackSize.applyAsInt(input));
            if (maxStack < 1) return null;

            for (final boolean merge : new boolean[]{true, false}) {
                for (int slot = 0; slot < simulated.length && !input.isEmpty(); slot++) {
                    final BedrockItem existing = simulated[slot];
                    if (!inventory.canPlaceItem(slot, input)) continue;
                    // In the merge pass only non-empty compatible stacks with net ids qualify; in
                    // the second pass only empty slots do.
                    if (merge ? existing.isEmpty() || !hasServerId(existing) || !compatible.test(input, existing) : !existing.isEmpty()) continue;

                    final int amount = Math.min(input.amount(), maxStack - existing.amount());
                    if (amount < 1) continue;

                    // Empty destination slots are addressed with net id 0.
                    actions.add(new PlaceAction(
                            amount,
                            furnace.requestSlotInfo(0, input.netId()),
                            inventory.requestSlotInfo(slot, existing.isEmpty() ? 0 : existing.netId())
                    ));
                    final BedrockItem next = existing.isEmpty() ? input.copy() : existing.copy();
                    next.setAmount(existing.amount() + amount);
                    simulated[slot] = next;
                    inventoryUpdates.put(slot, next);
                    // remainder keeps the same stack minus what moved, or an empty item once all
                    // of it is gone, which ends the slot loop.
                    input = remainder(input, amount);
                }
            }
            // The plan fails if the inventory cannot hold the whole foreign stack.
            if (!input.isEmpty()) return null;
        }

        final List<Source<BedrockItem[]>> searchSources = CookingRecipeSources.collect(
                List.<BedrockItem[]>of(simulated), Function.identity(), key, recipeInput
        ).sources();
        // When the input slot still holds a recipe input, only its style can be added to;
        // otherwise every source slot's stack is a candidate style.
        final List<BedrockItem> inputStyles = !input.isEmpty()
                ? List.of(input)
                : searchSources.stream().map(item -> simulated[item.slot()]).toList();

        BedrockItem chosenStyle = null;
        int chosenAmount = 0;
        for (final BedrockItem style : inputStyles) {
            if (style.isEmpty() || !hasServerId(style) || !recipeInput.test(style) || !furnace.canPlaceItem(0, style)) continue;

            final int maxAmount = Math.min(255, stackSize.applyAsInt(style));
            // The available amount counts the input slot plus every source stack of the same style
            // that has a net id and fits the furnace.
            int availableAmount = input.amount();
            for (final Source<BedrockItem[]> source : searchSources) {
                final BedrockItem item = simulated[source.slot()];
                if (item.isEmpty() || !hasServerId(item) || item.isDifferent(style) || !furnace.canPlaceItem(0, item)) continue;
                availableAmount += item.amount();
            }

            // Target mode wants every available craft; otherwise it wants one craft more than the
            // input holds. Both are capped at the whole crafts a stack of maxAmount can hold.
            // Example: with ingredient amount 2, maxAmount 64, an empty input and 9 available,
            // target gives min(32, 4) * 2 = 8 and non-target gives min(32, 1) * 2 = 2.
            final int desiredCraftCount = target ? availableAmount / ingredient.amount() : input.amount() / ingredient.amount() + 1;
            final int desiredAmount = Math.min(maxAmount / ingredient.amount(), desiredCraftCount) * ingredient.amount();
            if (desiredAmount < ingredient.amount()) continue;
            // Skip styles that cannot supply the desired amount, or that would need fewer items
            // than the input slot already holds.
            if (availableAmount < desiredAmount || desiredAmount < input.amount()) continue;
            // Target mode keeps the style with the largest amount, and the earlier style wins
            // ties; otherwise the first usable style is taken.
            if (chosenStyle == null || desiredAmount > chosenAmount) {
                chosenStyle = style;
                chosenAmount = desiredAmount;
            }
            if (!target) break;
        }
        if (chosenStyle == null) return null;

        // Pull from source slots in order until the input reaches the chosen amount. Each move
        // goes from a hotbar slot (below 9) or an inventory slot into furnace slot 0.
        for (final Source<BedrockItem[]> searchSource : searchSources) {
            if (input.amount() >= chosenAmount) break;

            final int slot = searchSource.slot();
            final BedrockItem item = simulated[slot];
            if (item.isEmpty() || !hasServerId(item) || item.isDifferent(chosenStyle) || !furnace.canPlaceItem(0, item)) continue;

            final int amount = Math.min(item.amount(), chosenAmount - input.amount());
            actions.add(new PlaceAction(
                    amount,
                    new ItemStackRequestSlotInfo(
                            new FullContainerName(slot < 9 ? ContainerEnumName.HotbarContainer : ContainerEnumName.InventoryContainer, null),
                            (byte) slot,
                            item.netId()
                    ),
                    furnace.requestSlotInfo(0, input.isEmpty() ? 0 : input.netId())
            ));
            final BedrockItem nextInput = input.isEmpty() ? item.copy() : input.copy();
            nextInput.setAmount(input.amount() + amount);
            input = nextInput;
            simulated[slot] = remainder(item, amount);
            inventoryUpdates.put(slot, simulated[slot]);
        }

        // Only an exact fill yields a plan; falling short returns null.
        return input.amount() == chosenAmount ? new Plan(actions, input, inventoryUpdates) : null;
    }

    private static boolean hasServerId(final BedrockItem item) {
        // A net id counts only when it is present and positive.
        return item.netId() != null && item.netId() > 0;
    }

    private static BedrockItem remainder(final BedrockItem item, final int amount) {
        // Taking the whole stack leaves an empty item rather than a copy with a count of zero.
        if (item.amount() == amount) return BedrockItem.empty();

        final BedrockItem remainder = item.copy();
        remainder.setAmount(item.amount() - amount);
        return remainder;
    }

    /**
     * The constructor takes immutable copies of the action list and the update map, plus a copy of
     * the input stack, so later edits to the arguments do not reach the plan.
     */
    public static final class Plan {
        private final List<PlaceAction> actions;
        private final BedrockItem input;
        private final Map<Integer, BedrockItem> inventoryUpdates;

        private Plan(final List<PlaceAction> actions, final BedrockItem input, final Map<Integer, BedrockItem> inventoryUpdates) {
            this.actions = List.copyOf(actions);
            this.input = input.copy();
            this.inventoryUpdates = Map.copyOf(inventoryUpdates);
        }

        /**
         * False only when the input slot already held exactly the chosen amount, so no action was
         * planned.
         */
        public boolean hasTransfers() {
            return !this.actions.isEmpty();
        }

        /**
         * Builds the request actions in order. Once a slot has been the source or destination of
         * an earlier action, later actions address it by sourceNetId instead of its stored net id.
         * Example: after a foreign stack moves from furnace slot 0 to inventory slot 5, a later
         * action into furnace slot 0 names that slot with sourceNetId.
         */
        public List<ItemStackRequestAction> actions(final int sourceNetId) {
            final Set<SlotKey> renamedSources = new HashSet<>();
            final List<ItemStackRequestAction> result = new ArrayList<>(this.actions.size());
            for (final PlaceAction inputAction : this.actions) {
                result.add(new PlaceAction(
                        inputAction.count(),
                        requestSlot(inputAction.source(), renamedSources, sourceNetId),
                        requestSlot(inputAction.destination(), renamedSources, sourceNetId)
                ));
                // Both ends are recorded only after this action is built, so the first action
                // keeps its original ids.
                renamedSources.add(SlotKey.of(inputAction.source()));
                renamedSources.add(SlotKey.of(inputAction.destination()));
            }
            return List.copyOf(result);
        }

        private static ItemStackRequestSlotInfo requestSlot(final ItemStackRequestSlotInfo slot, final Set<SlotKey> changed, final int sourceNetId) {
            return changed.contains(SlotKey.of(slot)) ? new ItemStackRequestSlotInfo(slot.container(), slot.slot(), sourceNetId) : slot;
        }

        /**
         * Writes copies, so the plan can be applied more than once without sharing item instances
         * with the containers.
         */
        public void apply(final FurnaceContainer furnace, final InventoryContainer inventory) {
            furnace.setItem(0, this.input.copy());
            this.inventoryUpdates.forEach((slot, item) -> inventory.setItem(slot, item.copy()));
        }

        /**
         * Hotbar, inventory and combined container names fold into one key, so the same player
         * slot is recognised however an action names it; other containers keep their own name.
         */
        private record SlotKey(FullContainerName container, byte slot) {
            private static SlotKey of(final ItemStackRequestSlotInfo slot) {
                final FullContainerName container = switch (slot.container().name()) {
                    case HotbarContainer, InventoryContainer, CombinedHotbarAndInventoryContainer -> new FullContainerName(
                            ContainerEnumName.CombinedHotbarAndInventoryContainer,
                            slot.container().dynamicId()
                    );
                    default -> slot.container();
                };
                return new SlotKey(container, slot.slot());
            }
        }
    }
}
