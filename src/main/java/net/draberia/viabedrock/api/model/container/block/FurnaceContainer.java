/*
 * Models a three-slot cooking station (furnace, blast furnace or smoker) and moves recipe
 * ingredients into it from the player inventory when a recipe is picked. Two entry points exist:
 * handleRecipePlacement builds one Bedrock item stack request for a whole plan, while
 * handleNativeRecipeSelection sends one place request per transfer and predicts each result
 * locally. Both refuse to act unless this container is open, no close is pending and the request
 * tracker allows a new placement. On success they change local slots, push the new contents to the
 * Java client and send the Bedrock request. recipeAvailability scores a recipe against the
 * ingredient, fuel, inventory and, optionally, cursor stacks.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.CookingRecipeAvailability;
import net.draberia.viabedrock.api.model.container.CookingRecipeCatalog;
import net.draberia.viabedrock.api.model.container.CookingRecipeInputs;
import net.draberia.viabedrock.api.model.container.CookingRecipeSources;
import net.draberia.viabedrock.api.model.container.FurnaceRecipePlacement;
import net.draberia.viabedrock.api.model.container.NativeCookingRecipeSelection;
import net.draberia.viabedrock.api.model.container.player.HudContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public class FurnaceContainer extends Container {

    /**
     * Selection state fed into each native plan. It is replaced by the plan's selection only when
     * handleNativeRecipeSelection succeeds, so refused or failed attempts leave it as it was.
     */
    private NativeCookingRecipeSelection.Selection nativeSelection =
        new NativeCookingRecipeSelection.Selection();

    /**
     * Defaults to a plain furnace with three slots and passes the "furnace" block tag to the base
     * container.
     */
    public FurnaceContainer(UserConnection user, byte containerId, TextComponent title, BlockPosition pos) {
        super(user, containerId, ContainerType.FURNACE, title, pos, 3, "furnace");
    }

    /**
     * Used for blast furnaces and smokers, whose type and block tags the caller supplies; the slot
     * count stays three.
     */
    public FurnaceContainer(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title, final BlockPosition pos, final String... validBlockTags) {
        super(user, containerId, type, title, pos, 3, validBlockTags);
    }

    /**
     * Accepts only a shapeless recipe with exactly one ingredient, at least one result and a
     * recipe tag equal to this container type's tag, for example "blast_furnace" for
     * BLAST_FURNACE. Null and wrongly shaped recipes are rejected before the type switch, so a
     * container of any other type throws only once a recipe passes those checks.
     */
    public boolean acceptsRecipe(final CraftingDataStorage recipe) {
        if (recipe == null) return false;
        if (!(recipe.recipe() instanceof ShapelessRecipe shapelessRecipe)) return false;
        if (shapelessRecipe.getIngredients().size() != 1 || shapelessRecipe.getResults().isEmpty()) return false;
        final String tag = switch (this.type()) {
            case FURNACE -> "furnace";
            case BLAST_FURNACE -> "blast_furnace";
            case SMOKER -> "smoker";
            default -> throw new IllegalStateException("Not a cooking container");
        };

        return tag.equals(shapelessRecipe.getRecipeTag());
    }

    public boolean handleRecipePlacement(final CraftingDataStorage selectedRecipe, final boolean maxItems) {
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final InventoryRequestTracker inventoryRequestTracker = this.user.get(InventoryRequestTracker.class);
        // Placement is refused unless this is the open container, nothing is waiting to close and
        // the tracker allows a new placement.
        if (inventoryTracker.getCurrentContainer() != this || inventoryTracker.getPendingCloseContainer() != null || !inventoryRequestTracker.canStartRecipePlacement()) {
            return false;
        }
        // The cursor slot must be empty before ingredients are moved.
        if (!inventoryTracker.getHudContainer().getItem(0).isEmpty()) {
            return false;
        }

        final List<BedrockItem> inputStacks = this.recipeInputs(selectedRecipe);
        // Null means recipeInputs rejected the recipe. Availability results of 2 or more also stop
        // placement, while 0 and 1 let it proceed.
        if (inputStacks == null || this.recipeAvailability(inputStacks, false, false) >= 2) return false;

        final InventoryContainer sourceContainer = inventoryTracker.getInventoryContainer();
        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        // The last predicate limits planning to stacks that match at least one expanded input
        // stack.
        final FurnaceRecipePlacement.Plan plan = FurnaceRecipePlacement.plan(
                selectedRecipe, this, sourceContainer, maxItems,
                itemRewriter::maxStackSize,
                itemRewriter::recipeKey,
                itemRewriter::canMerge,
                item -> inputStacks.stream().anyMatch(inputStack -> itemRewriter.matchesRecipeStack(inputStack, item)));
        if (plan == null) return false;
        // A plan with no transfers counts as success, but nothing is sent and no slot changes.
        if (!plan.hasTransfers()) return true;

        final int requestId = inventoryRequestTracker.nextRequestId();
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, plan.actions(requestId), List.of(), TextProcessingEventOrigin.unknown);
        // The stored copies of cursor, station and inventory are taken before plan.apply, so they
        // hold the state from before this request.
        inventoryRequestTracker.addRequest(new InventoryRequestStorage(request, 0, inventoryTracker.getHudContainer().copy(), List.of(this.copy(), sourceContainer.copy())));
        plan.apply(this, sourceContainer);
        // Java contents are refreshed for both changed containers before the Bedrock request goes
        // out.
        PacketFactory.sendJavaContainerSetContent(this.user, this);
        PacketFactory.sendJavaContainerSetContent(this.user, sourceContainer);
        PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{request});
        return true;
    }

    public CookingRecipeCatalog recipeCatalog() {
        return new CookingRecipeCatalog(this.user, this);
    }

    /**
     * Unlike handleRecipePlacement, this path requires server-authoritative inventory, refuses
     * while a click prediction is running, and allows a non-empty cursor when categoryFocused is
     * true. It snapshots every input that shaped the plan and revalidates them before touching any
     * slot.
     */
    public boolean handleNativeRecipeSelection(
            final CookingRecipeCatalog recipeCatalog,
            final CraftingDataStorage selectedRecipe,
            final boolean categoryFocused) {
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
        final GameSessionStorage gameSession = this.user.get(GameSessionStorage.class);
        if (gameSession == null || !gameSession.isInventoryServerAuthoritative()) return false;
        if (inventoryTracker.getCurrentContainer() != this
                || inventoryTracker.getPendingCloseContainer() != null
                || !requestTracker.canStartRecipePlacement()
                || requestTracker.isPredictingClick()) {
            return false;
        }
        if (!categoryFocused && !inventoryTracker.getHudContainer().getItem(0).isEmpty()) return false;
        if (!this.acceptsRecipe(selectedRecipe)) return false;

        final List<BedrockItem> inputStacks = recipeCatalog.inputs(selectedRecipe);
        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        // The cast holds because acceptsRecipe above only passes ShapelessRecipe instances with a
        // non-empty result list.
        final BedrockItem output = ((ShapelessRecipe) selectedRecipe.recipe()).getResults().getFirst();
        final InventoryContainer sourceContainer = inventoryTracker.getInventoryContainer();
        // Copies of the station, inventory and cursor stacks, plus the cursor revision, are the
        // baseline for the revalidation below and for restoring slots when building the batch
        // throws.
        final BedrockItem[] stationBefore = Arrays.stream(this.getItems()).map(BedrockItem::copy).toArray(BedrockItem[]::new);
        final BedrockItem[] sourceBefore = Arrays.stream(sourceContainer.getItems()).map(BedrockItem::copy).toArray(BedrockItem[]::new);
        final HudContainer cursor = inventoryTracker.getHudContainer();
        final long cursorRevision = cursor.serverRevision();
        final BedrockItem[] cursorBefore = Arrays.stream(cursor.getItems()).map(BedrockItem::copy).toArray(BedrockItem[]::new);
        final NativeCookingRecipeSelection.Plan plan = NativeCookingRecipeSelection.plan(
                this,
                sourceContainer,
                inputStacks,
                output,
                this.nativeSelection,
                itemRewriter::maxStackSize,
                itemRewriter::recipeKey,
                itemRewriter::matchesRecipeStack,
                itemRewriter::matchesStackQuery,
                itemRewriter::canMerge);
        // Revalidate every object and stack that influenced the plan immediately
        // before its first observable mutation.
        if (plan == null
                || !recipeCatalog.current(this.user.get(CraftingDataTracker.class))
                || inventoryTracker != this.user.get(InventoryTracker.class)
                || inventoryTracker.getCurrentContainer() != this
                || inventoryTracker.getPendingCloseContainer() != null
                || !requestTracker.canStartRecipePlacement()
                || !Arrays.equals(stationBefore, this.getItems())
                || !Arrays.equals(sourceBefore, sourceContainer.getItems())
                || cursor.serverRevision() != cursorRevision
                || !Arrays.equals(cursorBefore, cursor.getItems())) {
            return false;
        }
        // Each slot the plan touches must be empty or carry a positive net id, because the
        // requests below reference stacks by net id. This runs before any change, so refusing here
        // leaves every slot untouched.
        for (final NativeCookingRecipeSelection.Transfer transfer : plan.transfers()) {
            for (final NativeCookingRecipeSelection.Slot slot : List.of(transfer.source(), transfer.destination())) {
                final BedrockItem current = slot.owner().getItem(slot.index());
                if (!current.isEmpty() && (current.netId() == null || current.netId() <= 0)) {
                    return false;
                }
            }
        }
        // With nothing to move, only the selection advances.
        if (plan.transfers().isEmpty()) {
            this.nativeSelection = plan.selection();
            return true;
        }

        final ArrayList<InventoryRequestStorage> pending = new ArrayList<>();
        // Maps a slot already changed in this batch to the request id written as its predicted net
        // id.
        final HashMap<PhysicalSlot, Integer> currentNetIds = new HashMap<>();
        // The predicting flag stays set while the batch is built and sent, and the finally block
        // clears it on every exit.
        requestTracker.setPredictingClick(true);
        try {
            for (final NativeCookingRecipeSelection.Transfer transfer : plan.transfers()) {
                final int requestId = requestTracker.nextRequestId();
                final NativeCookingRecipeSelection.Slot source = transfer.source();
                final NativeCookingRecipeSelection.Slot destination = transfer.destination();
                final BedrockItem sourceBeforeTransfer = source.owner().getItem(source.index());
                final BedrockItem destinationBeforeTransfer = destination.owner().getItem(destination.index());
                // A slot changed by an earlier transfer in this batch is referenced by that
                // transfer's request id instead of its original net id. For example, if request 7
                // filled the ingredient slot, the next transfer into it names net id 7.
                final ItemStackRequestAction.PlaceAction action = new ItemStackRequestAction.PlaceAction(
                        transfer.count(),
                        nativeSlot(source, currentNetIds.get(new PhysicalSlot(source.owner(), source.index()))),
                        nativeSlot(destination, currentNetIds.get(new PhysicalSlot(destination.owner(), destination.index()))));
                // Snapshot copies are taken before this transfer's slots change, while the
                // prediction captured below sees them afterwards.
                final InventoryRequestStorage storage = new InventoryRequestStorage(
                        new ItemStackRequestInfo(requestId, List.of(action), List.of(), TextProcessingEventOrigin.unknown),
                        0,
                        inventoryTracker.getHudContainer().copy(),
                        List.of(this.copy(), sourceContainer.copy()));
                // An empty destination takes a copy of the source stack. The amount is the old
                // destination amount plus the count, so 5 already there plus a count of 3 gives 8.
                final BedrockItem destinationAfter = destinationBeforeTransfer.isEmpty()
                        ? sourceBeforeTransfer.copy() : destinationBeforeTransfer.copy();
                destinationAfter.setAmount(destinationBeforeTransfer.amount() + transfer.count());
                destinationAfter.setNetId(requestId);
                // Both changed slots are stamped with the request id, which is what later
                // transfers reference through currentNetIds.
                final BedrockItem sourceAfter = NativeCookingRecipeSelection.remainder(sourceBeforeTransfer, transfer.count());
                sourceAfter.setNetId(requestId);
                source.owner().setItem(source.index(), sourceAfter);
                destination.owner().setItem(destination.index(), destinationAfter);
                currentNetIds.put(new PhysicalSlot(source.owner(), source.index()), requestId);
                currentNetIds.put(new PhysicalSlot(destination.owner(), destination.index()), requestId);
                storage.capturePrediction(inventoryTracker);
                pending.add(storage);
            }
            // All requests reach the tracker in one batch, and only after every prediction is in
            // place.
            requestTracker.sendTransferBatch(pending);
        } catch (final RuntimeException exception) {
            // Restore the predicted slots before rethrowing.
            this.setItems(stationBefore);
            sourceContainer.setItems(sourceBefore);
            throw exception;
        } finally {
            requestTracker.setPredictingClick(false);
        }
        // Java sees the predicted contents only after the batch was sent without an exception.
        PacketFactory.sendJavaContainerSetContent(this.user, this);
        PacketFactory.sendJavaContainerSetContent(this.user, sourceContainer);
        this.nativeSelection = plan.selection();
        return true;
    }

    /**
     * Builds the Bedrock slot reference for one end of a transfer. The net id is the one predicted
     * earlier in the batch if there is one, otherwise 0 for an empty slot or the stack's own net
     * id.
     */
    private static ItemStackRequestSlotInfo nativeSlot(
            final NativeCookingRecipeSelection.Slot slot, final Integer predictedNetId) {
        final BedrockItem item = slot.owner().getItem(slot.index());
        return new ItemStackRequestSlotInfo(
                new FullContainerName(slot.collection(), null),
                (byte) slot.index(), predictedNetId != null ? predictedNetId : item.isEmpty() ? 0 : item.netId());
    }

    /**
     * Convenience overload that builds a fresh catalog on each call.
     */
    public int recipeAvailability(final CraftingDataStorage selectedRecipe, final boolean recipeBookFiltered, final boolean includeCursor) {
        return this.recipeAvailability(this.recipeCatalog(), selectedRecipe, recipeBookFiltered, includeCursor);
    }

    /**
     * Input stacks are used only when this container accepts the recipe and the catalog is still
     * current for the crafting data tracker. Otherwise the result is 3 when recipeBookFiltered is
     * set and 2 when it is not.
     */
    public int recipeAvailability(
            final CookingRecipeCatalog recipeCatalog,
            final CraftingDataStorage selectedRecipe,
            final boolean recipeBookFiltered,
            final boolean includeCursor) {
        final List<BedrockItem> inputStacks = this.acceptsRecipe(selectedRecipe)
                && recipeCatalog.current(this.user.get(CraftingDataTracker.class))
                ? recipeCatalog.inputs(selectedRecipe) : null;
        return inputStacks != null
                ? this.recipeAvailability(inputStacks, recipeBookFiltered, includeCursor)
                : recipeBookFiltered ? 3 : 2;
    }

    /**
     * Returns null when the recipe is not accepted, or when its first result is empty, has no
     * registry definition or resolves to "minecraft:air". Otherwise the single ingredient is
     * expanded into the stacks that can satisfy it.
     */
    private List<BedrockItem> recipeInputs(final CraftingDataStorage selectedRecipe) {
        if (!this.acceptsRecipe(selectedRecipe)) return null;
        final ShapelessRecipe recipe = (ShapelessRecipe) selectedRecipe.recipe();
        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        final BedrockItem output = recipe.getResults().getFirst();
        final ItemEntry definition = itemRewriter.getItemRegistry().definition(output.identifier());
        if (output.isEmpty() || definition == null || "minecraft:air".equals(definition.identifier())) {
            return null;
        }
        return CookingRecipeInputs.expand(this.user, recipe.getIngredients().getFirst());
    }

    /**
     * Sources are grouped in a fixed order: slot 0, slot 1, player inventory indices 0 to 8,
     * indices 9 to 35, then the cursor slot only when includeCursor is true, else an empty group.
     * Each input stack is matched against these groups with matchesRecipeStack.
     */
    private int recipeAvailability(
            final List<BedrockItem> inputStacks,
            final boolean recipeBookFiltered,
            final boolean includeCursor) {
        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final BedrockItem[] playerItems = inventoryTracker.getInventoryContainer().getItems();
        final List<BedrockItem[]> providers = List.of(
                new BedrockItem[]{this.getItem(0)},
                new BedrockItem[]{this.getItem(1)},
                Arrays.copyOfRange(playerItems, 0, 9),
                Arrays.copyOfRange(playerItems, 9, 36),
                includeCursor
                        ? new BedrockItem[]{inventoryTracker.getHudContainer().getItem(0)}
                        : new BedrockItem[0]);
        return CookingRecipeAvailability.evaluate(true, recipeBookFiltered, inputStacks, inputStack ->
                CookingRecipeSources.collect(providers, stack -> stack, itemRewriter::recipeKey,
                        stack -> itemRewriter.matchesRecipeStack(inputStack, stack)));
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Slots 0, 1 and 2 map to ingredient, fuel and result. Any other slot throws. A blast
        // furnace and a smoker have an ingredient slot of their own; fuel and result are shared.
        return switch (slot) {
            case 0 -> new FullContainerName(switch (this.type()) {
                case BLAST_FURNACE -> ContainerEnumName.BlastFurnaceIngredientContainer;
                case SMOKER -> ContainerEnumName.SmokerIngredientContainer;
                default -> ContainerEnumName.FurnaceIngredientContainer;
            }, null);
            case 1 -> new FullContainerName(ContainerEnumName.FurnaceFuelContainer, null);
            case 2 -> new FullContainerName(ContainerEnumName.FurnaceResultContainer, null);
            default -> throw new IllegalArgumentException("Invalid slot for Furnace Container: " + slot);
        };
    }

    /**
     * Maps a Bedrock container data index to the Java furnace property index. -1 marks data with
     * no Java counterpart, including any index outside 0 to 3.
     */
    @Override
    public short translateContainerData(final int containerData) {
        return switch (containerData) {
            case 0 -> 2; // Cook Time
            case 1 -> 0; // Lit Time Remaining
            case 2 -> 1; // Lit Time Max
            case 3 -> -1; // Stored XP: no Java property
            default -> -1;
        };
    }

    /**
     * Identifies a physical slot by its owning container and index, so currentNetIds can find
     * slots changed earlier in the same batch.
     */
    private record PhysicalSlot(Container owner, int slot) {
    }

}
