/*
 * Plans and performs moving a recipe's ingredients from the player inventory into a square
 * crafting grid. plan() first reserves free inventory slots for anything already in the grid. It
 * then runs a backtracking search for one source slot per ingredient, trying 64 crafts (or 1) and
 * counting down until an assignment fits. actions() turns the Placement into place actions for an
 * item stack request and must run before apply(). apply() then mirrors the same moves on the local
 * containers, clears first and placements second. Planning works on a copy of the inventory.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;

public final class CraftingPlacement {

    public static Placement plan(final CraftingDataStorage recipe, final int gridWidth, final int firstGridSlot, final Container grid, final InventoryContainer inventory, final boolean fillStack, final ToIntFunction<BedrockItem> maxStackSize, final BiPredicate<ItemDescriptor, BedrockItem> descriptorMatches) {
        // Only recipes tagged crafting_table are placed.
        if (!"crafting_table".equals(recipe.recipe().getRecipeTag())) {
            return null;
        }
        final List<Ingredient> ingredients = ingredients(recipe, gridWidth, firstGridSlot);
        // Null means the shape does not fit the grid; empty means nothing to place, e.g. a shaped
        // recipe of only invalid descriptors or a recipe that is neither shaped nor shapeless.
        if (ingredients == null || ingredients.isEmpty()) {
            return null;
        }

        // Copies are used so planning never changes the real inventory.
        final BedrockItem[] availableInventory = Arrays.stream(inventory.getItems()).map(BedrockItem::copy).toArray(BedrockItem[]::new);
        // Marks slots that will receive cleared grid items; planSources never takes ingredients
        // from them.
        final boolean[] clearedSource = new boolean[availableInventory.length];
        // Indexed by grid slot minus firstGridSlot; -1 means the grid slot was empty and needs no
        // clearing.
        final int[] clearDestinations = new int[gridWidth * gridWidth];
        Arrays.fill(clearDestinations, -1);
        for (int i = 0; i < clearDestinations.length; i++) {
            final BedrockItem item = grid.getItem(firstGridSlot + i);
            if (item.isEmpty()) {
                continue;
            }
            // A grid item without a net id cannot be named in a request, so the whole placement is
            // abandoned.
            if (item.netId() == null) {
                return null;
            }
            final int destination = firstEmptySlot(availableInventory);
            if (destination < 0) {
                return null;
            }
            clearDestinations[i] = destination;
            // Filling the reserved slot in the copy makes the next grid item get a different free
            // slot.
            availableInventory[destination] = item.copy();
            clearedSource[destination] = true;
        }

        // Example: with fillStack and material for 3 crafts, attempts for 64 down to 4 fail and 3
        // succeeds, so each ingredient moves 3 times its descriptor amount.
        final int requestedCrafts = fillStack ? 64 : 1;
        for (int crafts = requestedCrafts; crafts >= 1; crafts--) {
            final SourcePlan sourcePlan = planSources(ingredients, availableInventory, clearedSource, maxStackSize, descriptorMatches, crafts);
            if (sourcePlan != null) {
                return new Placement(firstGridSlot, ingredients, clearDestinations, sourcePlan.sources(), sourcePlan.amounts());
            }
        }

        return null;
    }

    /**
     * Net ids are read from the current containers, so actions must be built before apply. Clears
     * come first, then placements, matching apply's order. A slot that an earlier action of the
     * request changed is named by the request id.
     */
    public static List<ItemStackRequestAction> actions(final Placement placement, final Container grid, final InventoryContainer inventory, final int requestId) {
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        for (int i = 0; i < placement.clearDestinations().length; i++) {
            final int destination = placement.clearDestinations()[i];
            if (destination < 0) {
                continue;
            }
            final int source = placement.firstGridSlot() + i;
            final BedrockItem item = grid.getItem(source);
            // Moves the whole grid stack to its reserved inventory slot; the destination net id is
            // 0 because that slot is empty.
            actions.add(new ItemStackRequestAction.PlaceAction(
                    item.amount(),
                    new ItemStackRequestSlotInfo(grid.getFullContainerName(source), (byte) source, item.netId()),
                    new ItemStackRequestSlotInfo(inventory.getFullContainerName(destination), (byte) destination, 0)
            ));
        }
        // The first action on a source slot uses its real net id; any later action on the same
        // slot uses requestId, because an earlier action of this request already changed it.
        final Set<Integer> takenSources = new HashSet<>();
        for (int i = 0; i < placement.ingredients().size(); i++) {
            final int source = placement.sources()[i];
            final int destination = placement.ingredients().get(i).gridSlot();
            final BedrockItem item = inventory.getItem(source);
            // A grid slot that was cleared earlier in this request is likewise named by requestId;
            // otherwise it was empty and gets 0.
            final boolean cleared = placement.clearDestinations()[destination - placement.firstGridSlot()] >= 0;
            actions.add(new ItemStackRequestAction.PlaceAction(
                    placement.amounts()[i],
                    new ItemStackRequestSlotInfo(inventory.getFullContainerName(source), (byte) source, takenSources.add(source) ? item.netId() : requestId),
                    new ItemStackRequestSlotInfo(grid.getFullContainerName(destination), (byte) destination, cleared ? requestId : 0)
            ));
        }
        return actions;
    }

    public static void apply(final Placement placement, final Container grid, final InventoryContainer inventory) {
        for (int i = 0; i < placement.clearDestinations().length; i++) {
            final int destination = placement.clearDestinations()[i];
            if (destination >= 0) {
                // Clears run before placements, so an occupied grid slot is emptied before an
                // ingredient is put there, in the same order as the actions.
                inventory.setItem(destination, grid.getItem(placement.firstGridSlot() + i).copy());
                grid.setItem(placement.firstGridSlot() + i, BedrockItem.empty());
            }
        }
        for (int i = 0; i < placement.ingredients().size(); i++) {
            final int source = placement.sources()[i];
            final BedrockItem item = inventory.getItem(source);
            final BedrockItem gridItem = item.copy();
            gridItem.setAmount(placement.amounts()[i]);
            grid.setItem(placement.ingredients().get(i).gridSlot(), gridItem);
            // The source keeps the leftover amount or becomes empty; when several ingredients
            // share one source, each reads the amount the previous one left.
            final int remaining = item.amount() - placement.amounts()[i];
            final BedrockItem rest = remaining > 0 ? item.copy() : BedrockItem.empty();
            if (remaining > 0) {
                rest.setAmount(remaining);
            }
            inventory.setItem(source, rest);
        }
    }

    static List<Ingredient> ingredients(final CraftingDataStorage recipe, final int gridWidth, final int firstGridSlot) {
        final List<Ingredient> ingredients = new ArrayList<>();
        if (recipe.recipe() instanceof final ShapedRecipe shapedRecipe) {
            // A shaped recipe must fit inside the gridWidth by gridWidth square, and zero width or
            // height is rejected.
            if (shapedRecipe.getWidth() == 0 || shapedRecipe.getHeight() == 0 || shapedRecipe.getWidth() > gridWidth || shapedRecipe.getHeight() > gridWidth) {
                return null;
            }
            for (int y = 0; y < shapedRecipe.getHeight(); y++) {
                for (int x = 0; x < shapedRecipe.getWidth(); x++) {
                    // Ingredients are row-major in the recipe's own width but mapped to grid slots
                    // with the grid's width; e.g. in a 3-wide grid, recipe cell x=1, y=1 lands at
                    // firstGridSlot+4.
                    final ItemDescriptor ingredient = shapedRecipe.getIngredients().get(y * shapedRecipe.getWidth() + x);
                    // InvalidDescriptor cells stay empty and are not part of the placement.
                    if (!(ingredient instanceof ItemDescriptor.InvalidDescriptor)) {
                        ingredients.add(new Ingredient(firstGridSlot + y * gridWidth + x, ingredient));
                    }
                }
            }
        } else if (recipe.recipe() instanceof final ShapelessRecipe shapelessRecipe) {
            if (shapelessRecipe.getIngredients().size() > gridWidth * gridWidth) {
                return null;
            }
            for (int i = 0; i < shapelessRecipe.getIngredients().size(); i++) {
                // Shapeless ingredients fill grid slots in order from the first, one slot per
                // listed ingredient.
                ingredients.add(new Ingredient(firstGridSlot + i, shapelessRecipe.getIngredients().get(i)));
            }
        }
        return ingredients;
    }

    private static int firstEmptySlot(final BedrockItem[] inventory) {
        // Slots 9 and up are searched before slots 0 to 8.
        for (int slot = 9; slot < inventory.length; slot++) {
            if (inventory[slot].isEmpty()) {
                return slot;
            }
        }
        for (int slot = 0; slot < 9; slot++) {
            if (inventory[slot].isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    static SourcePlan planSources(
        final List<Ingredient> ingredients,
        final BedrockItem[] availableInventory,
        final boolean[] clearedSource,
        final ToIntFunction<BedrockItem> maxStackSize,
        final BiPredicate<ItemDescriptor, BedrockItem> descriptorMatches,
        final int crafts
    ) {
        // Tracks how much of each slot is still unclaimed, so several ingredients can draw from
        // one stack during the search.
        final int[] remaining = Arrays.stream(availableInventory).mapToInt(BedrockItem::amount).toArray();
        final int[] sources = new int[ingredients.size()];
        final int[] amounts = new int[ingredients.size()];
        return assignSources(ingredients, availableInventory, clearedSource, maxStackSize, descriptorMatches, crafts, remaining, sources, amounts, 0)
                ? new SourcePlan(sources, amounts)
                : null;
    }

    private static boolean assignSources(
        final List<Ingredient> ingredients,
        final BedrockItem[] availableInventory,
        final boolean[] clearedSource,
        final ToIntFunction<BedrockItem> maxStackSize,
        final BiPredicate<ItemDescriptor, BedrockItem> descriptorMatches,
        final int crafts,
        final int[] remaining,
        final int[] sources,
        final int[] amounts,
        final int ingredientIndex
    ) {
        if (ingredientIndex == ingredients.size()) {
            return true;
        }
        final Ingredient ingredient = ingredients.get(ingredientIndex);
        // Computed as long so a large descriptor amount times crafts cannot overflow; more than
        // 255, or a non-positive amount, fails this attempt.
        final long required = (long) ingredient.descriptor().amount() * crafts;
        if (required <= 0 || required > 255L) {
            return false;
        }
        final int amount = (int) required;
        for (int source = 0; source < availableInventory.length; source++) {
            final BedrockItem sourceItem = availableInventory[source];
            // A source must not be a reserved clear slot, must have a net id, must hold enough
            // unclaimed items, must allow a stack of that size and must match the descriptor.
            if (clearedSource[source] || sourceItem.isEmpty() || sourceItem.netId() == null || remaining[source] < amount
                    || maxStackSize.applyAsInt(sourceItem) < amount
                    || !descriptorMatches.test(ingredient.descriptor(), sourceItem)) {
                continue;
            }
            remaining[source] -= amount;
            sources[ingredientIndex] = source;
            amounts[ingredientIndex] = amount;
            // Depth-first: if the later ingredients cannot be placed, the claim is undone and the
            // next slot is tried, so the first full assignment in slot order wins.
            if (assignSources(ingredients, availableInventory, clearedSource, maxStackSize, descriptorMatches, crafts, remaining, sources, amounts, ingredientIndex + 1)) {
                return true;
            }
            remaining[source] += amount;
        }
        return false;
    }

    /**
     * sources and amounts run parallel to ingredients, while clearDestinations is indexed by grid
     * slot minus firstGridSlot.
     */
    public record Placement(int firstGridSlot, List<Ingredient> ingredients, int[] clearDestinations, int[] sources, int[] amounts) {}

    public record Ingredient(int gridSlot, ItemDescriptor descriptor) {}

    record SourcePlan(int[] sources, int[] amounts) {}

    private CraftingPlacement() {
    }
}
