/*
 * Models a villager-style trade window for a Java client while the Bedrock server owns the trade.
 * Java slots 0, 1 and 2 map to Bedrock slots 4, 5 and 50: the two ingredients and the result
 * preview. The class keeps the offer list, tier, experience and selected offer, and recomputes the
 * preview whenever an ingredient changes. Taking the result, or choosing an offer that auto-fills
 * the ingredients, builds a Bedrock item stack request, applies its effect locally at once and
 * sends it. Only one result request may be pending; its response marks the offer used and may
 * queue the next quick-move round.
 */
package net.draberia.viabedrock.api.model.container.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.InventoryPlacement;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.TradeOffer;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.packet.TradePackets;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class MerchantContainer extends InputContainer {

    private final long traderId;
    /**
     * Picks the Trade2 container names over the older trade names in getFullContainerName.
     */
    private final boolean newTradeUi;
    private final boolean economy;
    /**
     * Always an immutable list; it is replaced as a whole, never edited in place.
     */
    private List<TradeOffer> offers;
    /**
     * Kept at zero or above and passed to each offer's crafts and available checks.
     */
    private int tier;
    private int experience;
    /**
     * Index into offers; selectedOffer reads it without a bounds check, so every writer keeps it
     * in range.
     */
    private int selected;
    /**
     * Bumped on each replaceOffers call. A pending trade records it so that a response arriving
     * after the list was swapped does not mark an offer in the new list as used.
     */
    private long offerRevision;
    /**
     * At most one result request is tracked; takeResult refuses while this is set.
     */
    private PendingTrade pendingTrade;

    public MerchantContainer(final UserConnection user, final byte bedrockId, final TextComponent title, final long traderId, final boolean newTradeUi, final boolean economy, final int tier, final List<TradeOffer> offers) {
        // The container holds three items, one per Java slot. replaceOffers then clamps the tier,
        // copies the offers, raises the revision from 0 to 1 and fills the preview.
        super(user, bedrockId, ContainerType.TRADE, title, null, 3);
        this.traderId = traderId;
        this.newTradeUi = newTradeUi;
        this.economy = economy;
        this.replaceOffers(tier, offers);
    }

    @Override
    protected int[] inputSlots() {
        // Only the two ingredient slots are inputs; Bedrock slot 50 is the result preview.
        return new int[]{4, 5};
    }

    @Override
    public FullContainerName getFullContainerName(final int containerSlot) {
        // Only 4, 5 and 50 are valid; for example slot 50 under the new UI gives
        // Trade2ResultPreviewContainer, and slot 3 throws.
        return new FullContainerName(switch (containerSlot) {
            case 4 -> this.newTradeUi ? ContainerEnumName.Trade2Ingredient1Container : ContainerEnumName.TradeIngredient1Container;
            case 5 -> this.newTradeUi ? ContainerEnumName.Trade2Ingredient2Container : ContainerEnumName.TradeIngredient2Container;
            case 50 -> this.newTradeUi ? ContainerEnumName.Trade2ResultPreviewContainer : ContainerEnumName.TradeResultPreviewContainer;
            default -> throw new IllegalArgumentException("Invalid trade slot: " + containerSlot);
        }, null);
    }

    @Override
    public int javaSlot(final int containerSlot) {
        // Any slot outside the trade window maps to -1.
        return switch (containerSlot) {
            case 4 -> 0;
            case 5 -> 1;
            case 50 -> 2;
            default -> -1;
        };
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        // Exact inverse of javaSlot for Java slots 0 to 2.
        return switch (javaSlot) {
            case 0 -> 4;
            case 1 -> 5;
            case 2 -> 50;
            default -> -1;
        };
    }

    @Override
    protected int itemIndex(final int javaSlot) {
        // The argument goes through javaSlot, so slot 5 gives items index 1 and any value other
        // than 4, 5 or 50 gives -1.
        return this.javaSlot(javaSlot);
    }

    @Override
    protected void onSlotChanged(final int slot, final BedrockItem oldItem, final BedrockItem newItem) {
        // Only ingredient changes (indices 0 and 1) recompute the preview; a change to the result
        // slot itself does not.
        if (slot < 2) {
            this.refreshOutput();
        }
    }

    private void refreshOutput() {
        final TradeOffer offer = this.selectedOffer();
        // The preview shows a copy of the result only when the selected offer can be crafted at
        // least once from the current ingredients at the current tier; otherwise the slot is
        // emptied.
        this.items[2] = offer != null && offer.crafts(this.items[0], this.items[1], this.tier) > 0 ? offer.result().copy() : BedrockItem.empty();
    }

    public void replaceOffers(final int tier, final List<TradeOffer> offers) {
        // A negative tier is stored as 0.
        this.tier = Math.max(0, tier);
        this.offers = List.copyOf(offers);
        this.offerRevision++;
        // Keeps the selection only while it still fits: with selected 5 and three new offers it
        // falls back to 0.
        if (this.selected >= this.offers.size()) this.selected = 0;
        this.refreshOutput();
    }

    public void updateActorState(final Entity actor) {
        boolean changed = false;
        final EntityData tierData = actor.entityData().get(ActorDataIds.TRADE_TIER);
        // Updates only when the data is present, numeric and different from the stored tier.
        if (tierData != null && tierData.value() instanceof Number n && this.tier != n.intValue()) {
            this.tier = Math.max(0, n.intValue());
            this.refreshOutput();
            changed = true;
        }
        final EntityData experienceData = actor.entityData().get(ActorDataIds.TRADE_EXPERIENCE);
        if (experienceData != null && experienceData.value() instanceof Number n && this.experience != n.intValue()) {
            this.experience = Math.max(0, n.intValue());
            changed = true;
        }
        // One offer packet covers a change to tier, experience or both.
        if (changed) TradePackets.sendOffers(this.user, this);
    }

    @Override
    public boolean handleClick(final int stateId, final short slot, final byte button, final ContainerInput type) {
        // Clicks during closing are ignored.
        if (this.isClosing()) return false;
        // The result slot never goes through the generic click logic; taking it is a trade
        // request.
        if (slot == 2) return this.takeResult(stateId, button, type);
        final boolean changed = super.handleClick(stateId, slot, button, type);
        // The preview depends on the ingredients, so it is recomputed and the whole Java container
        // is resent.
        if (changed) {
            this.refreshOutput();
            PacketFactory.sendJavaContainerSetContent(this.user, this);
        }
        return changed;
    }

    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        // Moves that start outside the player inventory keep the default ranges; moves from the
        // inventory may only go to ingredient slots the selected offer wants.
        if (source.container() != inventoryTracker.getInventoryContainer()) return super.quickMoveRanges(javaSlot, source);
        final TradeOffer offer = this.selectedOffer();
        // With no offer, or one locked at this tier, a quick move from the inventory has nowhere
        // to go.
        if (offer == null || !offer.available(this.tier)) return List.of();
        final BedrockItem item = source.container().getItem(source.bedrockSlot());
        final List<QuickMoveRange> ranges = new ArrayList<>(2);
        // Range 0 to 1 is the first ingredient, 1 to 2 the second; an item matching both gets both
        // ranges, first one first.
        if (offer.first().matches(item)) ranges.add(new QuickMoveRange(this, 0, 1, false));
        if (offer.second() != null && offer.second().matches(item)) ranges.add(new QuickMoveRange(this, 1, 2, false));
        return ranges;
    }

    @Override
    public boolean handleButtonClick(final int buttonId) {
        // Ids outside the offer list are rejected without changing the selection.
        if (this.isClosing() || buttonId < 0 || buttonId >= this.offers.size()) return false;
        this.selected = buttonId;
        this.refreshOutput();
        final TradeOffer offer = this.selectedOffer();
        // The selection still changes for a locked offer; the resend shows its empty preview.
        if (!offer.available(this.tier)) {
            PacketFactory.sendJavaContainerSetContent(this.user, this);
            return true;
        }
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final Container inventory = inventoryTracker.getInventoryContainer();
        // The plan fits the offer's ingredients from the current inputs and inventory using each
        // item's maximum stack size; null means they cannot be placed, so only the selection is
        // resent.
        final var plan = InventoryPlacement.plan(offer, new BedrockItem[]{this.items[0], this.items[1]}, inventory.getItems(), this.user.get(ItemRewriter.class)::maxStackSize);
        if (plan == null) {
            PacketFactory.sendJavaContainerSetContent(this.user, this);
            return true;
        }
        if (!plan.transfers().isEmpty()) {
            final List<ItemStackRequestAction> actions = new ArrayList<>();
            for (var transfer : plan.transfers()) {
                // A transfer runs either inventory to input or input to inventory. The plan
                // numbers inputs by Java slot, converted with bedrockSlot, and numbers inventory
                // slots directly.
                final Container from = transfer.fromInventory() ? inventory : this;
                final Container to = transfer.fromInventory() ? this : inventory;
                final int fromSlot = transfer.fromInventory() ? transfer.source() : this.bedrockSlot(transfer.source());
                final int toSlot = transfer.fromInventory() ? this.bedrockSlot(transfer.destination()) : transfer.destination();
                // An empty destination is addressed with net id 0.
                final var destination = to.getItem(toSlot);
                actions.add(new ItemStackRequestAction.PlaceAction(
                    transfer.amount(),
                    from.requestSlotInfo(fromSlot, from.getItem(fromSlot).netId()),
                    to.requestSlotInfo(toSlot, destination.isEmpty() ? 0 : destination.netId())
                ));
            }
            final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
            final ItemStackRequestInfo request = new ItemStackRequestInfo(requestTracker.nextRequestId(), actions, List.of(), TextProcessingEventOrigin.unknown);
            // Copies of the HUD, this container and the inventory, taken before the local changes,
            // are stored with the request under state id 0.
            requestTracker.addRequest(new InventoryRequestStorage(request, 0, inventoryTracker.getHudContainer().copy(), List.of(this.copy(), inventory.copy())));
            // The local state is changed before the request is sent, so the client sees the result
            // at once.
            inventory.setItems(plan.inventory());
            this.setItem(4, plan.inputs()[0]);
            this.setItem(5, plan.inputs()[1]);
            PacketFactory.sendBedrockInventoryRequest(this.user, request);
            // When the plan asks to repeat, the same button click is queued for a later round.
            if (plan.repeat()) requestTracker.queueButtonClick(this, buttonId);
        }
        PacketFactory.sendJavaContainerSetContent(this.user, this);
        return true;
    }

    private boolean takeResult(final int stateId, final byte button, final ContainerInput type) {
        // Accepts a left-click pickup (button 0) or a quick move, and nothing while another trade
        // awaits its response.
        if ((type != ContainerInput.PICKUP && type != ContainerInput.QUICK_MOVE) || (type == ContainerInput.PICKUP && button != 0) || this.pendingTrade != null)
            return false;
        final TradeOffer offer = this.selectedOffer();
        if (offer == null) return false;
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        // A quick move targets a chosen inventory slot; a pickup always targets slot 0 of the HUD
        // container.
        final Container target = type == ContainerInput.QUICK_MOVE ? inventoryTracker.getInventoryContainer() : inventoryTracker.getHudContainer();
        final int maxStackSize = this.user.get(ItemRewriter.class).maxStackSize(offer.result());
        final int destination = type == ContainerInput.QUICK_MOVE ? this.resultDestination(target, offer.result(), maxStackSize) : 0;
        if (destination < 0) return false;
        final BedrockItem current = target.getItem(destination);
        // An occupied destination must hold the same item and already have a server net id.
        if (!current.isEmpty() && (current.isDifferent(offer.result()) || current.netId() == null)) return false;
        final int maxCrafts = offer.crafts(this.items[0], this.items[1], this.tier);
        // Example: max 64, 10 already there, result amount 4 gives (64 - 10) / 4 = 13 crafts of
        // room.
        final int stackRoom = (maxStackSize - current.amount()) / offer.result().amount();
        // A pickup takes one craft; a quick move takes up to 255. With 20 possible crafts and room
        // for 13, it takes 13.
        final int crafts = Math.min(Math.min(maxCrafts, stackRoom), type == ContainerInput.QUICK_MOVE ? 255 : 1);
        // Each ingredient the offer uses must have a net id, because the consume actions name it.
        if (crafts <= 0 || this.items[0].netId() == null || (offer.second() != null && this.items[1].netId() == null)) return false;

        final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
        final int requestId = requestTracker.nextRequestId();
        final List<ItemStackRequestAction> actions = this.resultActions(offer, crafts, requestId, target.requestSlotInfo(destination, current.isEmpty() ? 0 : current.netId()));
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, actions, List.of(), TextProcessingEventOrigin.unknown);
        // A quick move also stores a copy of the target inventory, since the result lands there.
        requestTracker.addRequest(new InventoryRequestStorage(request, stateId, inventoryTracker.getHudContainer().copy(), type == ContainerInput.QUICK_MOVE ? List.of(this.copy(), target.copy()) : List.of(this.copy())));
        // Recorded before the request is sent, so the response can always be matched.
        this.trackResultRequest(requestId, offer, crafts, stateId, type == ContainerInput.QUICK_MOVE);
        // Example: a first ingredient of 2 per trade over 13 crafts removes 26 items.
        this.setItem(4, itemAfterRemovingAmount(this.items[0], offer.first().item().amount() * crafts));
        if (offer.second() != null) this.setItem(5, itemAfterRemovingAmount(this.items[1], offer.second().item().amount() * crafts));
        final BedrockItem output = current.isEmpty() ? offer.result().copy() : current.copy();
        // Continuing the example, 10 + 4 × 13 = 62 items end up in the destination.
        output.setAmount(current.amount() + offer.result().amount() * crafts);
        // A new stack is known by the request that made it until a response names it.
        if (current.isEmpty()) output.setNetId(requestId);
        target.setItem(destination, output);
        PacketFactory.sendBedrockInventoryRequest(this.user, request);
        return true;
    }

    /**
     * Builds, in this order: the recipe craft for the offer's network id, the result listing, a
     * consume from slot 4 and, when present, from slot 5, then a place from created output slot 50
     * into the destination. That source slot carries the request id as its net id, matching the id
     * given to a new stack in takeResult.
     */
    public List<ItemStackRequestAction> resultActions(final TradeOffer offer, final int crafts, final int requestId, final ItemStackRequestSlotInfo destination) {
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        actions.add(new ItemStackRequestAction.CraftRecipeAction(offer.networkId(), crafts));
        actions.add(new ItemStackRequestAction.CraftResultsDeprecatedAction(List.of(offer.result().copy()), crafts));
        actions.add(new ItemStackRequestAction.ConsumeAction(offer.first().item().amount() * crafts, this.requestSlotInfo(4, this.items[0].netId())));
        if (offer.second() != null) actions.add(new ItemStackRequestAction.ConsumeAction(offer.second().item().amount() * crafts, this.requestSlotInfo(5, this.items[1].netId())));
        actions.add(new ItemStackRequestAction.PlaceAction(offer.result().amount() * crafts, new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId), destination));
        return List.copyOf(actions);
    }

    void trackResultRequest(final int requestId, final TradeOffer offer, final int crafts, final int stateId, final boolean quickMove) {
        // Captures the offer revision at request time; the state id is kept as javaRevision.
        this.pendingTrade = new PendingTrade(requestId, offer.networkId(), crafts, this.offerRevision, stateId, quickMove);
    }

    @Override
    public boolean handleResponse(final int requestId, final boolean success) {
        // The superclass sees every response before the pending-trade match below.
        super.handleResponse(requestId, success);
        final PendingTrade trade = this.pendingTrade;
        // Responses for other requests change nothing here and return false.
        if (trade == null || trade.requestId() != requestId) return false;
        this.pendingTrade = null;
        // Usage is applied only on success with an unchanged offer list; each offer with that
        // network id is replaced by its used copy.
        final boolean changed = success && trade.offerRevision() == this.offerRevision;
        if (changed) {
            this.offers = this.offers.stream().map(offer -> offer.networkId() == trade.networkId() ? offer.used(trade.crafts()) : offer).toList();
        }
        // Runs on failure too, so the preview follows the restored ingredients and offers.
        this.refreshOutput();
        // A successful quick move queues another round while the window stays open, carrying the
        // offer id and stored state id.
        if (success && trade.quickMove() && !this.isClosing())
            this.user.get(InventoryRequestTracker.class).queueMerchantResult(this, trade.networkId(), trade.javaRevision());
        return changed;
    }

    /**
     * Continues only if the selected offer is still the one traded; the result is true either way.
     */
    public boolean continueQuickMove(final int tradeNetworkId, final int stateId) {
        final TradeOffer offer = this.selectedOffer();
        if (offer != null && offer.networkId() == tradeNetworkId) this.takeResult(stateId, (byte) 0, ContainerInput.QUICK_MOVE);
        return true;
    }

    // First pass looks for a matching stack with enough room, second pass for an empty slot
    private int resultDestination(final Container inventory, final BedrockItem result, final int maxStackSize) {
        // The first pass wants a known, matching stack with room for one result batch; the second
        // takes the first empty slot. Example: a stack of 62 with max 64 cannot take a batch of 4,
        // so an empty slot is used.
        for (final boolean matching : new boolean[]{true, false}) {
            for (int i = 0; i < inventory.size(); i++) {
                final BedrockItem item = inventory.getItem(i);
                if (matching ? !item.isEmpty() && !item.isDifferent(result) && item.netId() != null && maxStackSize - item.amount() >= result.amount() : item.isEmpty()) return i;
            }
        }
        return -1;
    }

    public TradeOffer selectedOffer() {
        // Returns null when there are no offers.
        return this.offers.isEmpty() ? null : this.offers.get(this.selected);
    }

    public long traderId() {
        return this.traderId;
    }

    public List<TradeOffer> offers() {
        return this.offers;
    }

    public int tier() {
        return this.tier;
    }

    public int experience() {
        return this.experience;
    }

    public boolean economy() {
        return this.economy;
    }

    /**
     * javaRevision holds the Java state id of the click that started the trade.
     */
    private record PendingTrade(int requestId, int networkId, int crafts, long offerRevision, int javaRevision, boolean quickMove) {
    }

}
