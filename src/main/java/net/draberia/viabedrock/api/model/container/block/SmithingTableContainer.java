/*
 * Runs a smithing menu whose three inputs and computed result live in the inherited items array,
 * indexed by Java slot 0..3. Each change to an input triggers refreshOutput, which scans the
 * tracked crafting data for the first matching smithing recipe and derives the shown result. A
 * click on the result recomputes it, builds one item stack request, registers it with pre-change
 * snapshots, applies the outcome locally and sends it. The pendingResult field blocks a second
 * take until handleResponse sees that request's id, clears it and recomputes.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.SmithingRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * Java slots 0..3 are template, base, addition and result. The inputs are the Bedrock UI slots 53,
 * 51 and 52; the result (shown as slot 50) is computed locally from the smithing recipes.
 */
public final class SmithingTableContainer extends InputContainer {

    /**
     * Order is template, base, addition: position i is Java slot i, and its value is the Bedrock
     * UI slot.
     */
    private static final int[] INPUTS = {53, 51, 52};

    /**
     * The recipe the inputs match, or null.
     */
    private CraftingDataStorage recipe;
    /**
     * Request id of the one outstanding result take, or null.
     */
    private Integer pendingResult;

    public SmithingTableContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        // Four local slots: the three inputs plus the result at index 3.
        super(user, containerId, ContainerType.SMITHING_TABLE, title, position, 4, "smithing_table");
    }

    @Override
    protected int[] inputSlots() {
        // The array is cloned so callers cannot change INPUTS, which javaSlot, bedrockSlot and
        // handleClick index into.
        return INPUTS.clone();
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Slot 50 is named as well, although the result is never placed into it.
        return new FullContainerName(switch (slot) {
            case 53 -> ContainerEnumName.SmithingTableTemplateContainer;
            case 51 -> ContainerEnumName.SmithingTableInputContainer;
            case 52 -> ContainerEnumName.SmithingTableMaterialContainer;
            case 50 -> ContainerEnumName.SmithingTableResultPreviewContainer;
            default -> throw new IllegalArgumentException("Invalid smithing table slot: " + slot);
        }, null);
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // This is the inverse of bedrockSlot; any other Bedrock slot has no Java slot.
        return switch (bedrockSlot) {
            case 53 -> 0;
            case 51 -> 1;
            case 52 -> 2;
            case 50 -> 3;
            default -> -1;
        };
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        // For example, Java 1 gives INPUTS[1] = 51, Java 3 gives 50, and Java 4 gives -1.
        return javaSlot >= 0 && javaSlot < 3 ? INPUTS[javaSlot] : javaSlot == 3 ? 50 : -1;
    }

    @Override
    protected int itemIndex(final int bedrockSlot) {
        // The items index equals the Java slot, so items[3] is the result.
        return this.javaSlot(bedrockSlot);
    }

    @Override
    protected void onSlotChanged(final int index, final BedrockItem oldItem, final BedrockItem newItem) {
        // Only input changes recompute the result. refreshOutput writes items[3] directly rather
        // than through setItem.
        if (index < 3) this.refreshOutput();
    }

    /**
     * The first smithing recipe whose template, base and addition match the inputs. Bedrock keeps
     * the base's user data (enchantments, name, damage) on the upgraded item: the result has the
     * recipe's item, data and amount and the base's tag. A trim recipe has no result on the wire,
     * so it shows none.
     */
    private void refreshOutput() {
        // Both fields are reset first, so when no recipe matches, the result is empty and recipe
        // is null.
        this.recipe = null;
        this.items[3] = BedrockItem.empty();
        for (final CraftingDataStorage data : this.user.get(CraftingDataTracker.class).getCraftingDataList()) {
            // A recipe with an empty result, such as a trim, is skipped and can never be selected.
            if (!(data.recipe() instanceof final SmithingRecipe smithing) || smithing.getResult().isEmpty()) continue;
            // The first match in the tracker's list order wins.
            if (this.matches(smithing.getTemplate(), this.items[0]) && this.matches(smithing.getBaseIngredient(), this.items[1]) && this.matches(smithing.getAdditionIngredient(), this.items[2])) {
                this.recipe = data;
                this.items[3] = smithing.getResult();
                // The result's tag is replaced by a copy of the base's tag; without a base tag,
                // the recipe result's own tag stays.
                if (this.items[1].tag() != null) this.items[3].setTag(this.items[1].tag().copy());
                return;
            }
        }
    }

    private boolean matches(final ItemDescriptor descriptor, final BedrockItem item) {
        // The amount check applies only to filled slots; an empty slot matches only if the
        // descriptor itself accepts an empty item.
        return descriptor.matchesItem(this.user, item) && (item.isEmpty() || item.amount() >= descriptor.amount());
    }

    @Override
    protected boolean canPlaceItem(final int bedrockSlot, final BedrockItem item) {
        // Every input accepts any item; whether the inputs form a recipe is decided only by
        // refreshOutput.
        return bedrockSlot != 50;
    }

    /**
     * From the player inventory an item goes to the first input that some smithing recipe takes
     * it in (template, base, addition); anything else moves between the hotbar and the main rows.
     */
    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        // Shift-clicks from the table's own slots keep the base behaviour.
        if (source.container() != inventory) return super.quickMoveRanges(javaSlot, source);
        // The first recipe in list order and the first role it matches decide the slot. Descriptor
        // amounts are not checked here.
        for (final CraftingDataStorage data : this.user.get(CraftingDataTracker.class).getCraftingDataList()) {
            if (!(data.recipe() instanceof final SmithingRecipe smithing)) continue;
            final ItemDescriptor[] descriptors = {smithing.getTemplate(), smithing.getBaseIngredient(), smithing.getAdditionIngredient()};
            for (int i = 0; i < 3; i++) {
                if (descriptors[i].matchesItem(this.user, source.item())) return List.of(new QuickMoveRange(this, i, i + 1, false));
            }
        }
        // No recipe takes the item, so it moves between the hotbar and the main rows.
        return List.of(inventory.otherSection(source));
    }

    @Override
    public boolean handleClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        // No click is handled while the menu is closing.
        if (this.isClosing()) return false;
        if (slot != 3) return super.handleClick(revision, slot, button, action);
        // A take is refused while one is pending, for any action other than pickup or quick move,
        // and for pickup with a button other than 0.
        if (this.pendingResult != null || action != ContainerInput.PICKUP && action != ContainerInput.QUICK_MOVE || action == ContainerInput.PICKUP && button != 0) return false;
        // The result is recomputed so the take acts on the current inputs, not a stale preview.
        this.refreshOutput();
        final BedrockItem result = this.items[3];
        if (this.recipe == null) return false;
        for (int i = 0; i < 3; i++) {
            // Each filled input needs a net id, since the consume action names it by that id.
            if (!this.items[i].isEmpty() && this.items[i].netId() == null) return false;
        }
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final boolean quickMove = action == ContainerInput.QUICK_MOVE;
        // A pickup goes to the cursor (hud slot 0); a quick move goes into the inventory.
        final Container target = quickMove ? inventory.getInventoryContainer() : inventory.getHudContainer();
        final int max = this.user.get(ItemRewriter.class).maxStackSize(result);
        final int destination = quickMove ? CartographyContainer.destination(target, result, max) : 0;
        // A negative destination means the inventory has no room for the result.
        if (destination < 0) return false;
        final BedrockItem current = target.getItem(destination);
        // An occupied destination must hold the same item, have a net id and have room. With max
        // 64, a current 60 plus a result of 8 gives 68, which is refused.
        if (!current.isEmpty() && (current.isDifferent(result) || current.netId() == null || current.amount() + result.amount() > max)) return false;

        // No public reference gives the client's sequence; the plainest is chosen: the recipe is
        // crafted once, each filled input consumed (template, base, addition), then the result is
        // placed from the created output (slot 50, stack id = request id), as the loom does.
        final InventoryRequestTracker requests = this.user.get(InventoryRequestTracker.class);
        // The request id doubles as the stack id of the created output in the place action.
        final int requestId = requests.nextRequestId();
        final SmithingRecipe smithing = (SmithingRecipe) this.recipe.recipe();
        final ItemDescriptor[] descriptors = {smithing.getTemplate(), smithing.getBaseIngredient(), smithing.getAdditionIngredient()};
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        actions.add(new ItemStackRequestAction.CraftRecipeAction(this.recipe.networkId(), 1));
        for (int i = 0; i < 3; i++) {
            // Empty inputs get no consume action; each filled one loses its descriptor's amount.
            if (!this.items[i].isEmpty()) actions.add(new ItemStackRequestAction.ConsumeAction(descriptors[i].amount(), this.requestSlotInfo(INPUTS[i], this.items[i].netId())));
        }
        // An empty destination is named with net id 0, an occupied one by its own net id.
        actions.add(new ItemStackRequestAction.PlaceAction(result.amount(), new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId), target.requestSlotInfo(destination, current.isEmpty() ? 0 : current.netId())));
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, actions, List.of(), TextProcessingEventOrigin.unknown);
        // Snapshots before the local changes below.
        requests.addRequest(new InventoryRequestStorage(request, revision, inventory.getHudContainer().copy(), quickMove ? List.of(this.copy(), target.copy()) : List.of(this.copy())));
        // Set before the local changes, so a click arriving before the response is refused.
        this.pendingResult = requestId;
        final BedrockItem placed = current.isEmpty() ? result.copy() : current.copy();
        // The placed amount is the current amount plus the result's; for example, 3 plus 1 gives
        // 4.
        placed.setAmount(current.amount() + result.amount());
        for (int i = 0; i < 3; i++) {
            if (!this.items[i].isEmpty()) this.setItem(INPUTS[i], this.itemAfterRemovingAmount(this.items[i], descriptors[i].amount()));
        }
        // The destination is updated locally before the request is sent.
        target.setItem(destination, placed);
        PacketFactory.sendBedrockInventoryRequest(this.user, request);
        return true;
    }

    @Override
    public boolean handleResponse(final int requestId, final boolean success) {
        // The base handling runs first.
        super.handleResponse(requestId, success);
        // On success or failure alike, the lock is cleared only for the matching request id and
        // the result recomputed from the inputs now held.
        if (this.pendingResult != null && this.pendingResult == requestId) {
            this.pendingResult = null;
            this.refreshOutput();
        }
        return false;
    }

}
