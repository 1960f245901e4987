/*
 * Keeps the player's 36 Bedrock inventory slots and presents them as Java's 46-slot player window,
 * pulling the grid from the hud container and the armor and offhand slots from their own
 * containers. It caches the 2×2 grid's matching recipe in the crafting field, recomputed by
 * updateCraftingOutput. takeCraftingOutput and returnCraftingGrid take a grid start and size, so a
 * crafting table's 3×3 grid in the hud also uses them. Each request follows the same order: take
 * an id, build the actions, register storage with copies made before local changes, apply the
 * changes locally, then send.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.CraftingOutputPlan;
import net.draberia.viabedrock.api.model.container.InventoryPlacement;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * The player's 36 slots: 0..8 hotbar, 9..35 main inventory. As the Java player window (id 0) it
 * also shows the 2×2 crafting grid and its result, the armor and the offhand.
 */
public class InventoryContainer extends Container {

    /**
     * The 2×2 grid's first slot in the hud container.
     */
    private static final int GRID_SLOT = 28;

    /**
     * Null when the 2×2 grid matches no recipe. It is refreshed only by updateCraftingOutput, so
     * grid changes made elsewhere leave it stale until the next call.
     */
    private Crafting crafting;

    public InventoryContainer(final UserConnection user) {
        // Bedrock slots 0..8 are the hotbar and 9..35 the main rows.
        super(user, (byte) ContainerID.CONTAINER_ID_INVENTORY.getValue(), ContainerType.INVENTORY, null, null, 36);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Hotbar slots carry the hotbar name; all others carry the inventory name.
        return new FullContainerName(slot < 9 ? ContainerEnumName.HotbarContainer : ContainerEnumName.InventoryContainer, null);
    }

    /**
     * Whichever name is used, the slot must lie within 0..35.
     */
    @Override
    public boolean ownsBedrockSlot(final FullContainerName name, final int slot) {
        // Responses may name the slots by the combined container as well.
        return slot >= 0 && slot < this.size() && (name.name() == ContainerEnumName.CombinedHotbarAndInventoryContainer || super.ownsBedrockSlot(name, slot));
    }

    @Override
    public int javaSize() {
        // 46 = 1 result + 4 grid + 4 armor + 27 main + 9 hotbar + 1 offhand.
        return 46;
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        if (bedrockSlot < 0 || bedrockSlot >= this.size()) return -1;
        // The hotbar moves to the end of the Java window: Bedrock 3 gives Java 39, and Bedrock 20
        // stays 20.
        return bedrockSlot < 9 ? bedrockSlot + 36 : bedrockSlot;
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        if (javaSlot >= 9 && javaSlot < 36) return javaSlot;
        // Java 40 gives Bedrock 4. Java 0..8 and 45 give -1 because they live in other containers.
        return javaSlot >= 36 && javaSlot < 45 ? javaSlot - 36 : -1;
    }

    /**
     * Java window 0: crafting result, 2×2 grid, armor, main inventory, hotbar, offhand.
     */
    @Override
    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] source) {
        // The base ordering is used first; the slots that live in other containers are overwritten
        // below.
        final BedrockItem[] result = super.itemsInJavaOrder(source);
        final InventoryTracker tracker = this.user.get(InventoryTracker.class);
        // The result comes from the cached crafting, so it reflects the last updateCraftingOutput.
        result[0] = this.craftingOutput();
        for (int i = 0; i < 4; i++) {
            // For i in 0..3, Java 1..4 map to hud 28..31 and Java 5..8 map to armor 0..3.
            result[1 + i] = tracker.getHudContainer().getItem(GRID_SLOT + i);
            result[5 + i] = tracker.getArmorContainer().getItem(i);
        }
        result[45] = tracker.getOffhandContainer().getItem(0);
        return result;
    }

    @Override
    protected SlotRef slotRef(final short javaSlot) {
        final InventoryTracker tracker = this.user.get(InventoryTracker.class);
        if (javaSlot >= 1 && javaSlot <= 4) return new SlotRef(tracker.getHudContainer(), GRID_SLOT + javaSlot - 1);
        if (javaSlot >= 5 && javaSlot <= 8) return new SlotRef(tracker.getArmorContainer(), javaSlot - 5);
        if (javaSlot == 45) return new SlotRef(tracker.getOffhandContainer(), 0);
        // Java 0, the result, maps to -1 here and so yields null; handleClick deals with it
        // separately.
        final int bedrockSlot = this.bedrockSlot(javaSlot);
        return bedrockSlot < 0 ? null : new SlotRef(this, bedrockSlot);
    }

    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        // Main rows go to the hotbar, the hotbar to the main rows, anything else into both.
        if (source.container() != this) return List.of(new QuickMoveRange(this, 9, 45, false));
        return List.of(this.otherSection(source));
    }

    /**
     * Where a shift-click sends an item of this inventory that no screen slot takes: from the
     * main rows to the hotbar, from the hotbar to the main rows.
     */
    public QuickMoveRange otherSection(final SlotRef source) {
        // These are Java slots with an exclusive end. Bedrock 12 (main rows) targets Java 36..44,
        // the hotbar; Bedrock 3 targets Java 9..35.
        return source.bedrockSlot() >= 9 ? new QuickMoveRange(this, 36, 45, false) : new QuickMoveRange(this, 9, 36, false);
    }

    @Override
    public boolean handleClick(final int revision, final short javaSlot, final byte button, final ContainerInput action) {
        if (javaSlot != 0) return super.handleClick(revision, javaSlot, button, action);
        // The cache is refreshed first so the take acts on the grid as it is now.
        this.updateCraftingOutput();
        return this.takeCraftingOutput(revision, button, action, GRID_SLOT, this.crafting);
    }

    /**
     * A click on the result of the hud's grid from firstGridSlot (the 2×2 grid's, or a crafting
     * table's) crafts once onto the cursor, a shift-click as often as the grid and the inventory
     * allow.
     */
    public boolean takeCraftingOutput(final int revision, final byte button, final ContainerInput action, final int firstGridSlot, final Crafting crafting) {
        // Refused when there is no recipe, for actions other than pickup or quick move, and for
        // pickup with a button other than 0.
        if (crafting == null || action != ContainerInput.PICKUP && action != ContainerInput.QUICK_MOVE || action == ContainerInput.PICKUP && button != 0) {
            return false;
        }
        final InventoryTracker tracker = this.user.get(InventoryTracker.class);
        final HudContainer hud = tracker.getHudContainer();
        final BedrockItem output = crafting.output();
        final int maxStackSize = this.user.get(ItemRewriter.class).maxStackSize(output);
        final boolean quickMove = action == ContainerInput.QUICK_MOVE;
        // A quick move asks the plan how many crafts the grid and the inventory allow. A pickup
        // plans a single craft onto the cursor. A null plan means there is no room.
        final CraftingOutputPlan plan = quickMove
                ? CraftingOutputPlan.plan(this, output, hud, firstGridSlot, crafting.amounts(), maxStackSize)
                : CraftingOutputPlan.pickup(hud, output, maxStackSize);
        if (plan == null) return false;
        // The plan's destination slot belongs to this inventory for a quick move, or to the hud
        // (cursor) for a pickup.
        final Container target = quickMove ? this : hud;

        final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
        final int requestId = requestTracker.nextRequestId();
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        // Both craft actions carry the same craft count from the plan.
        actions.add(new ItemStackRequestAction.CraftRecipeAction(crafting.recipe().networkId(), plan.crafts()));
        actions.add(new ItemStackRequestAction.CraftResultsDeprecatedAction(List.of(output.copy()), plan.crafts()));
        for (int i = 0; i < crafting.amounts().length; i++) {
            if (crafting.amounts()[i] <= 0) continue;
            // Cells with amount 0 (empty cells) are skipped. Each other cell loses its per-craft
            // amount times the crafts, for example 1 × 4 = 4.
            actions.add(new ItemStackRequestAction.ConsumeAction(crafting.amounts()[i] * plan.crafts(), hud.requestSlotInfo(firstGridSlot + i, hud.getItem(firstGridSlot + i).netId())));
        }
        // The result comes out of the created-output slot 50, named by this request's id.
        final ItemStackRequestSlotInfo created = new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId);
        final ItemStackRequestSlotInfo destination = target.requestSlotInfo(plan.destination(), plan.destinationNetId());
        // A quick move places into the inventory; a pickup takes onto the cursor.
        actions.add(quickMove ? new ItemStackRequestAction.PlaceAction(plan.outputAmount(), created, destination) : new ItemStackRequestAction.TakeAction(plan.outputAmount(), created, destination));
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, actions, List.of(), TextProcessingEventOrigin.unknown);
        // The hud copy is always kept, and the inventory copy only for a quick move, since a
        // pickup leaves the inventory untouched.
        requestTracker.addRequest(new InventoryRequestStorage(request, revision, hud.copy(), quickMove ? List.of(this.copy()) : List.of()));

        for (int i = 0; i < crafting.amounts().length; i++) {
            if (crafting.amounts()[i] <= 0) continue;
            // The same amounts as the consume actions are removed locally.
            hud.setItem(firstGridSlot + i, this.itemAfterRemovingAmount(hud.getItem(firstGridSlot + i), crafting.amounts()[i] * plan.crafts()));
        }
        plan.apply(target, output);
        // This recomputes the 2×2 grid's cache whichever grid was used, so a crafting table's
        // result is not cached here.
        this.updateCraftingOutput();
        PacketFactory.sendBedrockInventoryRequest(this.user, request);
        return true;
    }

    public void returnCraftingGrid() {
        // The 2×2 grid: hud slots 28..31.
        this.returnCraftingGrid(GRID_SLOT, 4);
    }

    /**
     * Before the inventory (or a crafting table) closes, the items of the hud's grid from
     * firstGridSlot and the cursor go back into the inventory in one request; what does not fit
     * is dropped. Slots the request already changed are named by its id.
     */
    public void returnCraftingGrid(final int firstGridSlot, final int gridSize) {
        // The grid's slots, then the cursor (slot 0).
        final int[] slots = new int[gridSize + 1];
        for (int i = 0; i < gridSize; i++) {
            // The last element stays 0, the cursor. For gridSize 4 from 28 the array is {28, 29,
            // 30, 31, 0}.
            slots[i] = firstGridSlot + i;
        }
        final HudContainer hud = this.user.get(InventoryTracker.class).getHudContainer();
        final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
        final int requestId = requestTracker.nextRequestId();
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        final Set<Integer> changed = new HashSet<>();
        // This working array is replaced after each slot by returnInput's result, so later slots
        // see earlier placements.
        BedrockItem[] inventory = this.getItems();
        for (final int slot : slots) {
            final BedrockItem item = hud.getItem(slot);
            if (item.isEmpty()) continue;
            final InventoryPlacement.ReturnedInput returned = InventoryPlacement.returnInput(item, inventory, this.user.get(ItemRewriter.class)::maxStackSize, true);
            // A null result leaves no actions for this slot.
            if (returned == null) continue;
            int sourceNetId = item.netId();
            for (final InventoryPlacement.ReturnTransfer transfer : returned.transfers()) {
                final BedrockItem target = inventory[transfer.destination()];
                // The first transfer into a destination names it by its current net id (0 when
                // empty); later transfers into a destination this request already changed name it
                // by the request id.
                final int netId = changed.add(transfer.destination()) ? target.isEmpty() ? 0 : target.netId() : requestId;
                actions.add(new ItemStackRequestAction.PlaceAction(transfer.amount(), hud.requestSlotInfo(slot, sourceNetId), this.requestSlotInfo(transfer.destination(), netId)));
                // After the first transfer the source slot has been changed by this request, so it
                // too is named by the request id.
                sourceNetId = requestId;
            }
            if (returned.dropped() > 0) {
                // Whatever did not fit is dropped from the same source slot.
                actions.add(new ItemStackRequestAction.DropAction(returned.dropped(), hud.requestSlotInfo(slot, sourceNetId), false));
            }
            inventory = returned.inventory();
        }
        // With nothing to return, no request is made and no state changes.
        if (actions.isEmpty()) return;
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, actions, List.of(), TextProcessingEventOrigin.unknown);
        // The revision is 0 because no click drives this request; the copies are taken before the
        // local changes below.
        requestTracker.addRequest(new InventoryRequestStorage(request, 0, hud.copy(), List.of(this.copy())));
        this.setItems(inventory);
        for (final int slot : slots) {
            // Every grid slot and the cursor are emptied locally.
            hud.setItem(slot, BedrockItem.empty());
        }
        this.updateCraftingOutput();
        PacketFactory.sendBedrockInventoryRequest(this.user, request);
    }

    public BedrockItem craftingOutput() {
        // An empty item, never null, when nothing matches.
        return this.crafting == null ? BedrockItem.empty() : this.crafting.output();
    }

    /**
     * Keeps the crafting of the 2×2 grid as the crafting output.
     */
    public void updateCraftingOutput() {
        // Only the 2×2 grid is cached; a crafting table calls findCrafting directly.
        this.crafting = this.findCrafting(GRID_SLOT, 2);
    }

    /**
     * Finds the crafting-table recipe that the hud's width×width grid from firstGridSlot holds:
     * its first result, with the amount each grid slot gives per craft. Null for none.
     */
    public Crafting findCrafting(final int firstGridSlot, final int width) {
        final HudContainer hud = this.user.get(InventoryTracker.class).getHudContainer();
        final BedrockItem[] grid = new BedrockItem[width * width];
        for (int i = 0; i < grid.length; i++) {
            // The grid is read row-major: cell = row × width + column.
            grid[i] = hud.getItem(firstGridSlot + i);
        }
        for (final CraftingDataStorage data : this.user.get(CraftingDataTracker.class).getCraftingDataList()) {
            // Only recipes tagged crafting_table are tried, for both grid sizes.
            if (!"crafting_table".equals(data.recipe().getRecipeTag())) continue;
            final int[] amounts = switch (data.recipe()) {
                case final ShapedRecipe shaped -> this.matchShaped(shaped, grid, width);
                case final ShapelessRecipe shapeless -> this.matchShapeless(shapeless.getIngredients(), grid, new int[grid.length], 0, new boolean[shapeless.getIngredients().size()]);
                // Recipe types other than shaped and shapeless never match.
                default -> null;
            };
            if (amounts == null) continue;
            final List<BedrockItem> results = data.recipe() instanceof final ShapedRecipe shaped ? shaped.getResults() : ((ShapelessRecipe) data.recipe()).getResults();
            // The first matching recipe in list order wins, and only its first result is used, as
            // a copy.
            return new Crafting(data, amounts, results.getFirst().copy());
        }
        return null;
    }

    /**
     * Tries the pattern at every offset in the grid, also mirrored when the recipe allows it.
     * Cells outside the pattern must be empty.
     */
    private int[] matchShaped(final ShapedRecipe recipe, final BedrockItem[] grid, final int width) {
        // A recipe larger than the grid in either direction cannot fit.
        if (recipe.getWidth() > width || recipe.getHeight() > width) return null;
        // The unmirrored pattern is tried first, so it wins when both match.
        for (final boolean mirrored : recipe.isMirrored() ? new boolean[]{false, true} : new boolean[]{false}) {
            for (int offsetY = 0; offsetY + recipe.getHeight() <= width; offsetY++) {
                // A 2-wide recipe in a 3-wide grid tries offsetX 0 and 1.
                for (int offsetX = 0; offsetX + recipe.getWidth() <= width; offsetX++) {
                    final int[] amounts = new int[grid.length];
                    boolean matches = true;
                    for (int cell = 0; cell < grid.length && matches; cell++) {
                        final int x = cell % width - offsetX;
                        // For example, cell 5 in a 3-wide grid at offset (1, 0) gives x = 1, y =
                        // 1.
                        final int y = cell / width - offsetY;
                        if (x < 0 || y < 0 || x >= recipe.getWidth() || y >= recipe.getHeight()) {
                            matches = grid[cell].isEmpty();
                            continue;
                        }
                        // Mirroring reads the pattern column from the right: with width 3, x = 0
                        // uses column 2.
                        final ItemDescriptor descriptor = recipe.getIngredients().get(y * recipe.getWidth() + (mirrored ? recipe.getWidth() - 1 - x : x));
                        // An empty cell needs amount 0, so it matches only if the descriptor
                        // accepts an empty item.
                        matches = descriptor.matchesItem(this.user, grid[cell]) && grid[cell].amount() >= (grid[cell].isEmpty() ? 0 : descriptor.amount());
                        // Empty cells give 0, and that 0 is what lets takeCraftingOutput skip
                        // them.
                        amounts[cell] = grid[cell].isEmpty() ? 0 : descriptor.amount();
                    }
                    if (matches) return amounts;
                }
            }
        }
        return null;
    }

    /**
     * Gives every non-empty cell its own ingredient, trying each free one in turn; all
     * ingredients must be used.
     */
    private int[] matchShapeless(final List<ItemDescriptor> ingredients, final BedrockItem[] grid, final int[] amounts, final int cell, final boolean[] used) {
        if (cell == grid.length) {
            for (final boolean ingredientUsed : used) {
                if (!ingredientUsed) return null;
            }
            // The amounts array is shared across branches and later overwritten, so a copy is
            // returned.
            return amounts.clone();
        }
        // Empty cells take no ingredient and keep amount 0.
        if (grid[cell].isEmpty()) return this.matchShapeless(ingredients, grid, amounts, cell + 1, used);
        for (int i = 0; i < ingredients.size(); i++) {
            final ItemDescriptor descriptor = ingredients.get(i);
            // Ingredients already taken, not matching, or needing more than the cell holds are
            // skipped.
            if (used[i] || !descriptor.matchesItem(this.user, grid[cell]) || grid[cell].amount() < descriptor.amount()) continue;
            used[i] = true;
            amounts[cell] = descriptor.amount();
            final int[] result = this.matchShapeless(ingredients, grid, amounts, cell + 1, used);
            // The ingredient is freed after each try so later branches can use it. amounts[cell]
            // is simply overwritten by the next try.
            used[i] = false;
            if (result != null) return result;
        }
        return null;
    }

    /**
     * A grid's recipe, the amount each grid slot gives per craft and the result.
     */
    public record Crafting(CraftingDataStorage recipe, int[] amounts, BedrockItem output) {
    }

}
