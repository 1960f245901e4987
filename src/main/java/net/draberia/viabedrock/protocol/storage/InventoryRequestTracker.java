/*
 * Tracks the inventory requests this connection sends to the Bedrock server and keeps locally
 * predicted container state consistent with the server's responses. Requests enter through
 * addRequest or sendTransferBatch, keyed by request id. handleResponse either applies or rolls
 * back their predictions, then resends the affected containers to the Java client. While anything
 * is pending, Java clicks, closes and similar actions wait in a bounded FIFO queue, which
 * drainQueuedInteractions replays once the tracker is idle. tick checks elapsed time: it expires
 * legacy offhand transfers, inventory-open clicks and mining requests, and after a response
 * timeout starts a recovery that reopens the player inventory and waits for authoritative content
 * before dropping the request state.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.entity.MerchantContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackNetResult;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseContainerInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseSlotInfo;
import net.draberia.viabedrock.protocol.packet.InventoryPackets;
import net.draberia.viabedrock.protocol.packet.TradePackets;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public class InventoryRequestTracker extends StoredObject {
    /**
     * Requests, legacy offhand transfers, inventory-open clicks and mining requests older than
     * this are treated as lost. Crafted-item synchronization shares this limit because it restarts
     * pendingSinceNanos.
     */
    private static final long RESPONSE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
    /**
     * Once a recovery is active, tick kicks the player if the recovery has not completed within
     * this limit.
     */
    private static final long RECOVERY_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * Caps both the interaction queue and the inventory-open click queue. Reaching the cap drops
     * the queued entries and makes the queue call return false.
     */
    private static final int MAX_QUEUED_INTERACTIONS = 32;

    /**
     * Outstanding requests by request id. A response removes its entry unless the response is
     * being buffered for a transfer batch.
     */
    private final Int2ObjectOpenHashMap<InventoryRequestStorage> requests = new Int2ObjectOpenHashMap<>();
    private final InventoryRequestRecovery recovery = new InventoryRequestRecovery();
    /**
     * FIFO of Java actions held back while a request, legacy transfer, inventory open or pending
     * close is outstanding.
     */
    private final ArrayDeque<QueuedInteraction> queuedInteractions = new ArrayDeque<>();
    private final PendingInventoryOpenClicks pendingInventoryOpenClicks = new PendingInventoryOpenClicks();
    private int requestIdCounter = -1;
    private int legacyRequestIdCounter = -2;
    /**
     * Time of the last request registration or crafted-item synchronization. resetRecovery sets it
     * to zero, and tick compares it against RESPONSE_TIMEOUT_NANOS.
     */
    private long pendingSinceNanos;
    /**
     * Set by openPlayerInventoryTemporarily. While true, closeTemporaryInventoryIfIdle closes an
     * open player inventory once nothing is pending or queued.
     */
    private boolean closeTemporaryInventory;
    private boolean predictingClick;
    private CraftedItemSynchronization craftedItemSynchronization;
    /**
     * Non-null from the moment a batch is registered until each of its requests has a buffered
     * response.
     */
    private TransferBatch transferBatch;
    /**
     * Non-null only inside completeTransferBatch. It keeps hasPending true and makes
     * handleResponse collect changed containers here instead of sending them.
     */
    private Set<Container> batchChanges;
    private MineBlockRequest mineBlockRequest;
    private PendingLegacyOffhand pendingLegacyOffhand;
    private PendingLegacyCursorPlacement pendingLegacyCursorPlacement;
    /**
     * The item a legacy offhand take put on the cursor. It is cleared by a legacy placement, a
     * legacy cursor placement or a completed recovery.
     */
    private BedrockItem legacyOffhandCursor;
    /**
     * True from a legacy transfer timeout until the recovery completes. It lets authoritative
     * updates feed the recovery even when no request is pending.
     */
    private boolean recoveringLegacyOffhand;

    public InventoryRequestTracker(final UserConnection user) {
        super(user);
    }

    /**
     * Each call steps the counter down by two from -1, giving -3, -5, -7 and so on, all odd.
     */
    public int nextRequestId() {
        return this.requestIdCounter -= 2;
    }

    /**
     * The Math.min guard keeps the counter at or below -2 before stepping, so the first call
     * returns -4, then -6.
     */
    public int nextLegacyRequestId() {
        // Legacy IDs stay even and negative, so they never collide with the odd IDs handed out by nextRequestId.
        this.legacyRequestIdCounter = Math.min(this.legacyRequestIdCounter, -2) - 2;
        return this.legacyRequestIdCounter;
    }

    /**
     * Only one registration may be outstanding at a time. Registering a request also starts the
     * response timeout and clears any earlier recovery state.
     */
    public void addRequest(final InventoryRequestStorage info) {
        if (this.hasPending()) {
            throw new IllegalStateException("An inventory request is already pending");
        }
        this.requests.put(info.requestInfo().requestId(), info);
        this.pendingSinceNanos = System.nanoTime();
        this.recovery.reset();
    }

    /**
     * Registers the whole batch before sending it as one Bedrock request. If sending throws, every
     * prediction is rolled back, the tracker is emptied, the queue is cleared except for closes,
     * and the exception is rethrown.
     */
    public void sendTransferBatch(final List<InventoryRequestStorage> batch) {
        this.addTransferBatch(batch);
        try {
            PacketFactory.sendBedrockInventoryRequest(this.user(), batch.stream()
                .map(InventoryRequestStorage::requestInfo)
                .toArray(ItemStackRequestInfo[]::new));
        } catch (final RuntimeException error) {
            final boolean wasPredicting = this.predictingClick;
            this.predictingClick = true;
            try {
                // Reverse order writes the earliest request's snapshots last, so a container
                // touched by several requests ends at its state before the batch.
                for (final InventoryRequestStorage request : batch.reversed()) {
                    this.restoreRejectedRequest(request);
                }
            } finally {
                // The finally block empties the tracker even when a restore throws, so hasPending
                // cannot stay true for a batch that was never sent.
                this.predictingClick = wasPredicting;
                this.requests.clear();
                this.transferBatch = null;
                this.resetRecovery();
                this.clearQueuedInteractions();
            }
            throw error;
        }
    }

    /**
     * Accepts only a non-empty batch when nothing is pending. Every request must have a
     * prediction, target the current menu, have an id not seen earlier in the batch, and hold only
     * ordinary take, place or swap actions.
     */
    void addTransferBatch(final List<InventoryRequestStorage> batch) {
        if (this.hasPending() || batch.isEmpty()) {
            throw new IllegalStateException("An inventory transfer batch cannot start");
        }
        final Set<Integer> ids = new HashSet<>();
        for (final InventoryRequestStorage request : batch) {
            if (!request.hasPrediction()
                || !request.hasCurrentMenu(this.user().get(InventoryTracker.class))
                || !ids.add(request.requestInfo().requestId())
                || request.requestInfo().actions().isEmpty()
                || !request.requestInfo().actions().stream().allMatch(InventoryRequestTracker::ordinaryTransfer)) {
                throw new IllegalArgumentException("A transfer batch requires distinct, predicted ordinary requests");
            }
        }
        // The batch list is copied, and its response map starts empty for handleResponse to fill.
        this.transferBatch = new TransferBatch(List.copyOf(batch), new Int2ObjectOpenHashMap<>());
        for (final InventoryRequestStorage request : batch) {
            this.requests.put(request.requestInfo().requestId(), request);
        }
        this.pendingSinceNanos = System.nanoTime();
        this.recovery.reset();
    }

    /**
     * True only for a take, place or swap whose source and destination both lie outside the
     * created-output container. Any other kind of action makes the batch invalid.
     */
    private static boolean ordinaryTransfer(final ItemStackRequestAction action) {
        if (action instanceof ItemStackRequestAction.TakeAction take) {
            return take.source().container().name() != ContainerEnumName.CreatedOutputContainer
                && take.destination().container().name() != ContainerEnumName.CreatedOutputContainer;
        }
        if (action instanceof ItemStackRequestAction.PlaceAction place) {
            return place.source().container().name() != ContainerEnumName.CreatedOutputContainer
                && place.destination().container().name() != ContainerEnumName.CreatedOutputContainer;
        }
        return action instanceof ItemStackRequestAction.SwapAction swap
            && swap.source().container().name() != ContainerEnumName.CreatedOutputContainer
            && swap.destination().container().name() != ContainerEnumName.CreatedOutputContainer;
    }

    /**
     * A batch being completed counts as pending through batchChanges, even after its requests have
     * been removed from the map.
     */
    public boolean hasPending() {
        return !this.requests.isEmpty() || this.craftedItemSynchronization != null || this.batchChanges != null;
    }

    /**
     * Recipe placement needs the tracker fully idle: no request, recovery, inventory-open wait,
     * legacy transfer or legacy cursor item.
     */
    public boolean canStartRecipePlacement() {
        return !this.hasPending()
            && !this.recovery.isActive()
            && !this.isWaitingForInventoryOpen()
            && !this.isWaitingForLegacyOffhand()
            && !this.isRecoveringLegacyOffhand()
            && !this.hasLegacyOffhandCursor();
    }

    public boolean isPredictingClick() {
        return this.predictingClick;
    }

    public boolean isWaitingForLegacyOffhand() {
        return this.pendingLegacyOffhand != null || this.pendingLegacyCursorPlacement != null;
    }

    public boolean hasLegacyOffhandCursor() {
        return this.legacyOffhandCursor != null;
    }

    public boolean isRecoveringLegacyOffhand() {
        return this.recoveringLegacyOffhand;
    }

    /**
     * Records a copy of the item expected to land in the offhand slot, and
     * handleLegacyOffhandUpdate clears the record once the server shows it. Only one offhand
     * transfer may wait at a time.
     */
    public void awaitLegacyOffhand(final BedrockItem item) {
        if (this.pendingLegacyOffhand != null) {
            throw new IllegalStateException("An offhand transfer is already pending");
        }
        this.pendingLegacyOffhand = new PendingLegacyOffhand(item.copy(), false, System.nanoTime());
    }

    /**
     * Works like awaitLegacyOffhand, but the transfer is confirmed by the offhand slot becoming
     * empty, and confirmation moves the item onto the cursor.
     */
    public void awaitLegacyOffhandTake(final BedrockItem item) {
        if (this.pendingLegacyOffhand != null) {
            throw new IllegalStateException("An offhand transfer is already pending");
        }
        this.pendingLegacyOffhand = new PendingLegacyOffhand(item.copy(), true, System.nanoTime());
    }

    /**
     * Consumes an update only if it is for the offhand container and that container's slot 0
     * matches the awaited transfer. Otherwise it returns false and leaves the record in place.
     */
    public boolean handleLegacyOffhandUpdate(final Container container) {
        if (this.pendingLegacyOffhand == null
            || container != this.user().get(InventoryTracker.class).getOffhandContainer()
            || !this.pendingLegacyOffhand.matches(container.getItem(0))) {
            return false;
        }
        final PendingLegacyOffhand pending = this.pendingLegacyOffhand;
        this.pendingLegacyOffhand = null;
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        // A take puts the item into slot 0 of the HUD container only if that slot is still empty,
        // and remembers it as the legacy cursor item. A placement empties that slot.
        if (pending.taking()) {
            if (tracker.getHudContainer().getItem(0).isEmpty()) {
                tracker.getHudContainer().setItem(0, pending.item());
                this.legacyOffhandCursor = pending.item();
            }
        } else {
            tracker.getHudContainer().setItem(0, BedrockItem.empty());
            this.legacyOffhandCursor = null;
        }
        // The legacy wait blocked the queue, so queued actions may run now.
        this.drainQueuedInteractions();
        return true;
    }

    /**
     * Refused while a legacy offhand transfer or a cursor placement already waits. Records a copy
     * of the item and the inventory slot it should appear in.
     */
    public void awaitLegacyCursorPlacement(final BedrockItem item, final int inventorySlot) {
        if (this.pendingLegacyCursorPlacement != null || this.pendingLegacyOffhand != null) {
            throw new IllegalStateException("A legacy inventory transfer is already pending");
        }
        this.pendingLegacyCursorPlacement = new PendingLegacyCursorPlacement(item.copy(), inventorySlot, System.nanoTime());
    }

    /**
     * Matches only an update of the player inventory container whose awaited slot now holds the
     * same item and amount. Confirming it empties HUD slot 0 and forgets the legacy cursor item.
     */
    public boolean handleLegacyCursorPlacementUpdate(final Container container) {
        if (this.pendingLegacyCursorPlacement == null
            || container != this.user().get(InventoryTracker.class).getInventoryContainer()
            || !this.pendingLegacyCursorPlacement.matches(container.getItem(this.pendingLegacyCursorPlacement.inventorySlot()))) {
            return false;
        }
        this.pendingLegacyCursorPlacement = null;
        this.legacyOffhandCursor = null;
        this.user().get(InventoryTracker.class).getHudContainer().setItem(0, BedrockItem.empty());
        this.drainQueuedInteractions();
        return true;
    }

    public void setPredictingClick(final boolean predictingClick) {
        this.predictingClick = predictingClick;
    }

    public boolean hasPendingMineBlockRequest() {
        return this.mineBlockRequest != null;
    }

    /**
     * Only one mining request is tracked. Its hotbar slot and stack network id let
     * handleMineBlockResponse correct that slot when the response arrives.
     */
    public void addMineBlockRequest(final int requestId, final int hotbarSlot, final int stackNetworkId) {
        if (this.mineBlockRequest != null) {
            throw new IllegalStateException("A mining request is already pending");
        }
        this.mineBlockRequest = new MineBlockRequest(requestId, hotbarSlot, stackNetworkId, System.nanoTime());
    }

    /**
     * Returns false when the queue refuses the click, in which case the whole queue has already
     * been dropped.
     */
    public boolean queueClick(final Container container, final int revision, final short slot, final byte button, final ContainerInput action) {
        return this.queueInteraction(new QueuedClick(this.user(), container, revision, slot, button, action));
    }

    public boolean isWaitingForInventoryOpen() {
        return this.pendingInventoryOpenClicks.isWaiting();
    }

    /**
     * Returns false if a wait for the inventory to open is already running, and leaves that wait's
     * start time unchanged.
     */
    public boolean beginInventoryOpen() {
        return this.pendingInventoryOpenClicks.begin(System.nanoTime());
    }

    /**
     * Clicks made before the inventory screen opens are held apart from the main queue and
     * replayed by handleInventoryOpen. The first such click also starts the wait.
     */
    public boolean queueInventoryOpenClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        return this.pendingInventoryOpenClicks.add(new InventoryOpenClick(revision, slot, button, action), System.nanoTime());
    }

    public void openPlayerInventoryTemporarily() {
        this.closeTemporaryInventory = true;
    }

    public void keepPlayerInventoryOpen() {
        this.closeTemporaryInventory = false;
    }

    /**
     * Acts only when the flag is set, nothing is pending, no open wait runs, the queue is empty
     * and the player inventory is the current screen. Otherwise the flag stays set for a later
     * call.
     */
    private void closeTemporaryInventoryIfIdle() {
        if (!this.closeTemporaryInventory || this.hasPending() || this.isWaitingForInventoryOpen() || !this.queuedInteractions.isEmpty()) {
            return;
        }
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        if (tracker.getCurrentContainer() instanceof InventoryContainer) {
            this.closeTemporaryInventory = false;
            tracker.closeTemporaryPlayerInventory();
        }
    }

    /**
     * Replays the held clicks in order. An earlier replayed click can make a request pending, so
     * later clicks go to the main queue instead. If the queue refuses one, the queue is dropped
     * and the client gets the container contents again.
     */
    public void handleInventoryOpen(final Container container) {
        for (final InventoryOpenClick click : this.pendingInventoryOpenClicks.drain()) {
            if (this.hasPending() || this.isWaitingForLegacyOffhand()) {
                if (!this.queueClick(container, click.revision(), click.slot(), click.button(), click.action())) {
                    this.clearQueuedInteractions();
                    PacketFactory.sendJavaContainerSetContent(this.user(), container);
                    return;
                }
                continue;
            }

            // A click goes first to the legacy offhand handler, then to the container. If both
            // refuse it, the container contents are resent so the client shows the tracked state.
            if (!InventoryPackets.handleLegacyOffhandClick(this.user(), container, click.slot(), click.button(), click.action())
                && !container.handleClick(click.revision(), click.slot(), click.button(), click.action())) {
                PacketFactory.sendJavaContainerSetContent(this.user(), container);
            }
        }
        // Runs what the replayed clicks left queued, then closes the temporary inventory if that
        // left the tracker idle.
        this.drainQueuedInteractions();
        this.closeTemporaryInventoryIfIdle();
    }

    /**
     * apply always reports success, so a selection never empties the queue when it runs. Its
     * validity still requires the screen to be registered under its Java container id.
     */
    public boolean queueBundleSelection(final Container screen, final short slot, final int selectedItem) {
        return this.queueInteraction(new QueuedInteraction() {
            @Override
            public Container container() {
                return screen;
            }

            @Override
            public boolean apply() {
                screen.selectBundleItem(slot, selectedItem);
                return true;
            }
        });
    }

    public boolean queueContainerClose(final InputContainer container) {
        return this.queueInteraction(new QueuedContainerClose(container));
    }

    public boolean queueMerchantResult(final MerchantContainer container, final int networkId, final int revision) {
        return this.queueInteraction(new QueuedMerchantResult(container, networkId, revision));
    }

    public boolean queueButtonClick(final Container container, final int button) {
        return this.queueInteraction(new QueuedButtonClick(container, button));
    }

    public boolean queueCreativeSlot(final InventoryContainer inventory, final int javaSlot, final Item item) {
        return this.queueInteraction(new QueuedCreativeSlot(this.user(), inventory, javaSlot, item == null ? null : item.copy()));
    }

    /**
     * An action of the Java client that runs once nothing is pending; a close runs even after a
     * failed request.
     */
    public boolean queueAction(final Container container, final BooleanSupplier action, final boolean close) {
        return this.queueInteraction(new QueuedAction(container, action, close));
    }

    /**
     * A queue call fails when a recovery is active or 32 interactions already wait. In that case
     * the whole queue, closes included, is dropped and the caller gets false.
     */
    boolean queueInteraction(final QueuedInteraction interaction) {
        if (this.recovery.isActive() || this.queuedInteractions.size() >= MAX_QUEUED_INTERACTIONS) {
            this.queuedInteractions.clear();
            return false;
        }
        this.queuedInteractions.addLast(interaction);
        return true;
    }

    /**
     * Drops queued screen actions, which is everything except creative slot changes. If the queue
     * ends up empty, the inventory-open wait ends as well; otherwise only its held clicks are
     * dropped and the wait continues.
     */
    public void clearQueuedScreenInteractions() {
        this.queuedInteractions.removeIf(QueuedInteraction::isScreenInteraction);
        if (this.queuedInteractions.isEmpty()) {
            this.pendingInventoryOpenClicks.clear();
        } else {
            this.pendingInventoryOpenClicks.discardClicks();
        }
    }

    /**
     * Also drops the held inventory-open clicks and ends the wait for the inventory to open.
     */
    public void clearQueuedInteractions() {
        // A close the Java client made stays: its screen is shut either way.
        this.queuedInteractions.removeIf(interaction -> !(interaction instanceof QueuedAction action && action.close()));
        this.pendingInventoryOpenClicks.clear();
    }

    public InventoryRequestStorage getRequest(final int requestId) {
        return this.requests.get(requestId);
    }

    /**
     * Single removal is refused while a transfer batch is outstanding or being completed. When
     * nothing is left pending, the timeout start and recovery state are reset.
     */
    public void removeRequest(final int requestId) {
        if (this.transferBatch != null || this.batchChanges != null) {
            throw new IllegalStateException("A transfer batch must complete as a whole");
        }
        this.requests.remove(requestId);
        if (!this.hasPending()) {
            this.resetRecovery();
        }
    }

    /**
     * Runs the time checks in a fixed order: legacy transfer timeout, inventory-open timeout,
     * mining timeout, then the recovery and request timeouts.
     */
    public void tick() {
        // && binds tighter than ||, so this fires when either the offhand transfer or the cursor
        // placement has waited at least five seconds.
        if (this.pendingLegacyOffhand != null
            && System.nanoTime() - this.pendingLegacyOffhand.sentAtNanos() >= RESPONSE_TIMEOUT_NANOS
            || this.pendingLegacyCursorPlacement != null
            && System.nanoTime() - this.pendingLegacyCursorPlacement.sentAtNanos() >= RESPONSE_TIMEOUT_NANOS) {
            this.pendingLegacyOffhand = null;
            this.pendingLegacyCursorPlacement = null;
            this.clearQueuedInteractions();
            final InventoryTracker tracker = this.user().get(InventoryTracker.class);
            // Recovery begins with armor not flagged and offhand flagged, and the legacy flag
            // keeps it alive while no request is pending. An open-inventory interact for the
            // client player's runtime id, with no position, is then sent, followed by a refresh
            // request.
            this.recoveringLegacyOffhand = true;
            this.recovery.begin(System.nanoTime(), false, true);
            tracker.closeScreenForInventoryRecovery();
            final PacketWrapper interact = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, this.user());
            interact.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
            interact.write(BedrockTypes.UNSIGNED_VAR_LONG, this.user().get(EntityTracker.class).getClientPlayer().runtimeId());
            interact.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
            interact.sendToServer(BedrockProtocol.class);
            this.requestInventoryRefresh();
        }
        // Clicks held for an inventory that never opened are dropped, and the client gets the
        // player inventory contents again.
        if (this.pendingInventoryOpenClicks.expire(System.nanoTime(), RESPONSE_TIMEOUT_NANOS)) {
            this.clearQueuedInteractions();
            PacketFactory.sendJavaContainerSetContent(this.user(), this.user().get(InventoryTracker.class).getInventoryContainer());
        }
        // A lost mining response is forgotten without any correction of the hotbar slot.
        if (this.mineBlockRequest != null && System.nanoTime() - this.mineBlockRequest.sentAtNanos() >= RESPONSE_TIMEOUT_NANOS) {
            this.mineBlockRequest = null;
        }
        // With nothing pending, only a legacy offhand recovery can still time out here; the
        // ordinary recovery check below runs only while something is pending.
        if (!this.hasPending()) {
            if (this.recoveringLegacyOffhand && this.recovery.hasTimedOut(System.nanoTime(), RECOVERY_TIMEOUT_NANOS)) {
                BedrockProtocol.kickForIllegalState(this.user(), "Offhand state could not be synchronized with the Bedrock server. Reconnect to refresh your items.");
            }
            return;
        }

        final long now = System.nanoTime();
        if (this.recovery.isActive()) {
            if (this.recovery.hasTimedOut(now, RECOVERY_TIMEOUT_NANOS)) {
                BedrockProtocol.kickForIllegalState(this.user(), "Inventory state could not be synchronized with the Bedrock server. Reconnect to refresh your items.");
            }
            return;
        }
        // Example: a request registered at t=0 is left alone by a tick at 4.9 s. A tick at 5.0 s
        // or later starts the recovery, because the check uses a strict <.
        if (now - this.pendingSinceNanos < RESPONSE_TIMEOUT_NANOS) {
            return;
        }

        ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Inventory request timed out; reopening player inventory for authoritative state");
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        // When only a crafted-item synchronization or a batch completion is pending, requests is
        // empty, so armor and offhand both count as touched. Otherwise each one counts only if
        // some request snapshot has that container's id.
        final boolean armorTouched = this.requests.isEmpty()
            || this.requests.values().stream()
            .flatMap(request -> request.prevContainers().stream())
            .anyMatch(container -> container.containerId() == tracker.getArmorContainer().containerId());
        final boolean offhandTouched = this.requests.isEmpty()
            || this.requests.values().stream()
            .flatMap(request -> request.prevContainers().stream())
            .anyMatch(container -> container.containerId() == tracker.getOffhandContainer().containerId());
        this.recovery.begin(now, armorTouched, offhandTouched);
        // Same sequence as the legacy timeout above: queued actions except closes are dropped, the
        // screen is closed, and the open-inventory interact and refresh are sent.
        this.clearQueuedInteractions();
        tracker.closeScreenForInventoryRecovery();
        final PacketWrapper interact = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, this.user());
        interact.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
        interact.write(BedrockTypes.UNSIGNED_VAR_LONG, this.user().get(EntityTracker.class).getClientPlayer().runtimeId());
        interact.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
        interact.sendToServer(BedrockProtocol.class);
        this.requestInventoryRefresh();
    }

    /**
     * A full content update passes slot -1 to noteAuthoritativeUpdate.
     */
    public void handleAuthoritativeContent(final Container container) {
        this.noteAuthoritativeUpdate(container, true, -1);
    }

    public void handleAuthoritativeSlot(final Container container, final int slot) {
        this.noteAuthoritativeUpdate(container, false, slot);
    }

    /**
     * Authoritative updates serve two consumers: a crafted-item synchronization while no recovery
     * runs, and the recovery itself. Completing the synchronization resets the timeout, drains the
     * queue and may close the temporary inventory.
     */
    private void noteAuthoritativeUpdate(final Container container, final boolean fullContent, final int slot) {
        if (!this.recovery.isActive() && this.craftedItemSynchronization != null) {
            this.craftedItemSynchronization.observe(container, fullContent, slot);
            if (this.craftedItemSynchronization.isComplete()) {
                this.craftedItemSynchronization = null;
                this.resetRecovery();
                this.drainQueuedInteractions();
                this.closeTemporaryInventoryIfIdle();
            }
        }
        // The recovery only sees updates while it is active and either something is pending or a
        // legacy offhand recovery runs (&& binds before ||).
        if (!this.recovery.isActive() || !this.hasPending() && !this.recoveringLegacyOffhand) {
            return;
        }

        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        // The HUD container is passed along with the updated one. When observe reports completion,
        // all request, batch, synchronization and legacy cursor state is dropped, and the player
        // inventory is resent after its crafting output is recomputed.
        if (this.recovery.observe(container, tracker.getHudContainer(), fullContent, slot)) {
            this.requests.clear();
            this.transferBatch = null;
            this.craftedItemSynchronization = null;
            this.recoveringLegacyOffhand = false;
            this.legacyOffhandCursor = null;
            this.resetRecovery();
            tracker.getInventoryContainer().updateCraftingOutput();
            PacketFactory.sendJavaContainerSetContent(this.user(), tracker.getInventoryContainer());
        }
    }

    private void resetRecovery() {
        this.pendingSinceNanos = 0L;
        this.recovery.reset();
    }

    /**
     * Routing order matters: a mining response is matched first, responses to requests under
     * recovery are ignored, batch responses are buffered, and only then is a single request
     * resolved.
     */
    public void handleResponse(final ItemStackResponseInfo response) {
        if (this.mineBlockRequest != null && this.mineBlockRequest.requestId() == response.requestId()) {
            final MineBlockRequest request = this.mineBlockRequest;
            this.mineBlockRequest = null;
            this.handleMineBlockResponse(request, response);
            return;
        }

        // A late response for a request under recovery is not applied; the recovery clears these
        // requests when it completes.
        if (this.recovery.isActive() && this.requests.containsKey(response.requestId())) {
            return;
        }
        if (this.transferBatch != null && this.requests.containsKey(response.requestId())) {
            // Only the first response per id is kept. The batch completes once the number of
            // buffered responses equals its number of requests.
            this.transferBatch.responses().putIfAbsent(response.requestId(), this.captureTransferResponse(response));
            if (this.transferBatch.responses().size() == this.transferBatch.requests().size()) {
                this.completeTransferBatch();
            }
            return;
        }

        final InventoryRequestStorage request = this.requests.remove(response.requestId());
        if (request == null) {
            ViaBedrock.getPlatform().getLogger().warning("Received unknown inventory request response: " + response.requestId());
            return;
        }
        // A response for a known request resets the timeout start and any recovery before the
        // outcome is applied.
        this.resetRecovery();
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        final Set<Container> changed = new HashSet<>();
        if (response.result() != ItemStackNetResult.Success) {
            this.clearQueuedInteractions();
            ViaBedrock.getPlatform().getLogger().warning("Inventory request " + response.requestId() + " failed: " + response.result());
            // Inside a batch completion the predictions were already rolled back, so a failure
            // does no second restore.
            if (this.batchChanges == null) {
                changed.addAll(this.restoreRejectedRequest(request));
            }
        } else {
            changed.addAll(this.applySuccessfulResponse(response, request));
            // When the response starts a crafted-item synchronization, an inventory refresh is
            // requested. The synchronization then stays pending until authoritative updates
            // complete it.
            if (this.synchronizeCraftedItems(request, response)) {
                this.requestInventoryRefresh();
            }
        }

        // An open input container is told the outcome, and a true answer resends merchant offers.
        // A closing container is left out of the resend set; any other input container is resent.
        if (tracker.getCurrentContainer() instanceof InputContainer temporary) {
            if (temporary.handleResponse(response.requestId(), response.result() == ItemStackNetResult.Success)) {
                TradePackets.sendOffers(this.user(), (MerchantContainer) temporary);
            }
            if (temporary.isClosing()) {
                changed.remove(temporary);
            } else {
                changed.add(temporary);
            }
        }
        // During a batch completion, changes are collected so everything is resent once at the
        // end.
        if (this.batchChanges != null) {
            this.batchChanges.addAll(changed);
            return;
        }
        // Recomputing the crafting output first means the player inventory resend below carries
        // the new output.
        tracker.getInventoryContainer().updateCraftingOutput();

        // A failed request already cleared the queue above but for the closes.
        this.drainQueuedInteractions();
        for (final Container container : changed) {
            PacketFactory.sendJavaContainerSetContent(this.user(), container);
        }
        PacketFactory.sendJavaContainerSetContent(this.user(), tracker.getInventoryContainer());
        this.closeTemporaryInventoryIfIdle();
    }

    /**
     * Rolls back every prediction in reverse order, then replays the requests in order: a
     * successful one has its prediction applied again, and each response is then handled as a
     * single request. Clearing transferBatch first sends those nested handleResponse calls down
     * the ordinary path, while batchChanges defers their resends to the end.
     */
    private void completeTransferBatch() {
        final TransferBatch batch = this.transferBatch;
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final Set<Container> changed = new HashSet<>();
        this.transferBatch = null;
        this.batchChanges = changed;
        final boolean wasPredicting = this.predictingClick;
        this.predictingClick = true;
        try {
            for (final InventoryRequestStorage request : batch.requests().reversed()) {
                changed.addAll(this.restoreRejectedRequest(request));
            }
            for (final InventoryRequestStorage request : batch.requests()) {
                // Each id has a buffered response here, since only batch ids are buffered and
                // completion waits for one per request.
                final ItemStackResponseInfo response = batch.responses().get(request.requestInfo().requestId()).current(inventory);
                if (response.result() == ItemStackNetResult.Success) {
                    changed.addAll(request.applyPrediction(inventory));
                }
                this.handleResponse(response);
            }
        } finally {
            this.predictingClick = wasPredicting;
            this.batchChanges = null;
        }

        inventory.getInventoryContainer().updateCraftingOutput();
        // A failure already cleared the queue inside handleResponse but for the closes.
        this.drainQueuedInteractions();
        for (final Container container : changed) {
            PacketFactory.sendJavaContainerSetContent(this.user(), container);
        }
        PacketFactory.sendJavaContainerSetContent(this.user(), inventory.getInventoryContainer());
        this.closeTemporaryInventoryIfIdle();
    }

    /**
     * Records the current server revision of each container that owns a slot in the response, so
     * current can later drop slots whose container has changed since.
     */
    private BufferedTransferResponse captureTransferResponse(final ItemStackResponseInfo response) {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final Map<Container, Long> revisions = new HashMap<>();
        for (final ItemStackResponseContainerInfo info : response.containers()) {
            for (final ItemStackResponseSlotInfo slot : info.slots()) {
                final Container owner = inventory.getContainerFromName(info.containerName(), Byte.toUnsignedInt(slot.slot()));
                if (owner != null) {
                    revisions.put(owner, owner.serverRevision());
                }
            }
        }
        return new BufferedTransferResponse(response, Map.copyOf(revisions));
    }

    /**
     * Sends an inventory transaction of the mismatch type with id 0 and two empty lists,
     * serialized with the type InventoryTransactionRewriter provides.
     */
    private void requestInventoryRefresh() {
        final PacketWrapper refresh = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, this.user());
        refresh.write(this.user().get(InventoryTransactionRewriter.class).getInventoryTransactionType(), new BedrockInventoryTransaction(
            0,
            List.of(),
            List.of(),
            ComplexInventoryTransaction_Type.InventoryMismatch,
            new InventoryTransactionData.MismatchTransactionData()
        ));
        refresh.sendToServer(BedrockProtocol.class);
    }

    /**
     * Replaces any previous synchronization. If from returns null there is nothing to wait for;
     * otherwise the response timeout restarts from now.
     */
    boolean synchronizeCraftedItems(final InventoryRequestStorage request, final ItemStackResponseInfo response) {
        this.craftedItemSynchronization = CraftedItemSynchronization.from(request, response, this.user().get(InventoryTracker.class));
        if (this.craftedItemSynchronization == null) {
            return false;
        }
        this.pendingSinceNanos = System.nanoTime();
        return true;
    }

    /**
     * Puts a rejected request's snapshots back, touching only containers whose server revision
     * still equals the snapshot's, so newer authoritative data in them is left in place. The
     * player inventory is always in the returned set.
     */
    Set<Container> restoreRejectedRequest(final InventoryRequestStorage request) {
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        final Set<Container> changed = new HashSet<>();

        // Slot 0 of the HUD container holds the cursor in this class. With the request's menu gone
        // only that slot is restored; with the menu still current, the whole HUD container is
        // restored.
        final boolean cursorInventoryUnchanged = tracker.getHudContainer().serverRevision() == request.prevCursorContainer().serverRevision();
        if (cursorInventoryUnchanged) {
            if (request.hasCurrentMenu(tracker)) {
                tracker.getHudContainer().setItems(request.prevCursorContainer().getItems());
            } else {
                tracker.getHudContainer().setItem(0, request.prevCursorContainer().getItem(0).copy());
            }
        }

        changed.add(tracker.getInventoryContainer());

        for (final Container snapshot : request.prevContainers()) {
            final Container container = InventoryRequestStorage.resolveSnapshotContainer(tracker, snapshot);
            if (container != null && request.acceptsResponse(tracker, container)
                && container.serverRevision() == snapshot.serverRevision()
                && (container != tracker.getHudContainer() || request.hasCurrentMenu(tracker))) {
                container.setItems(snapshot.getItems());
                changed.add(container);
            }
        }
        return changed;
    }

    /**
     * Starts from whatever restoreUnconfirmedPredictions changed, then writes each slot the
     * response names. Unknown slots are logged and skipped; slots the request does not accept are
     * skipped silently.
     */
    Set<Container> applySuccessfulResponse(final ItemStackResponseInfo response, final InventoryRequestStorage request) {
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        final Set<Container> changed = new HashSet<>(request.restoreUnconfirmedPredictions(tracker, response));
        if (!changed.isEmpty()) {
            // Locally restored stacks make the queued interactions stale.
            this.clearQueuedInteractions();
        }
        for (final ItemStackResponseContainerInfo containerInfo : response.containers()) {
            for (final ItemStackResponseSlotInfo slotInfo : containerInfo.slots()) {
                final int requestSlot = Byte.toUnsignedInt(slotInfo.slot());
                final Container container = tracker.getContainerFromName(containerInfo.containerName(), requestSlot);
                if (container != null && !request.acceptsResponse(tracker, container)) {
                    continue;
                }
                if (container == null || !container.ownsBedrockSlot(containerInfo.containerName(), requestSlot)) {
                    ViaBedrock.getPlatform().getLogger().warning("Inventory response refers to unknown slot: " + containerInfo.containerName() + "/" + requestSlot);
                    continue;
                }
                final int slot = container.slotFromRequest(requestSlot);
                if (!request.acceptsResponse(tracker, container, slot)) {
                    continue;
                }
                final BedrockItem current = container.getItem(slot);
                final BedrockItem predicted = request.predictedItem(container, slot);
                // If the slot already holds the net id the server names, the current item is kept.
                // Otherwise a non-empty prediction supplies the item, and the current item is only
                // a fallback. Example: current net id 12, response net id 15, predicted stone
                // gives stone with the response amount and net id 15.
                final boolean authoritativeIdentity = current.netId() != null && current.netId() == slotInfo.itemNetId();
                final BedrockItem identity = !authoritativeIdentity && predicted != null && !predicted.isEmpty()
                    ? predicted : current;
                container.setItem(slot, reconcileResponseItem(identity, slotInfo));
                changed.add(container);
            }
        }
        return changed;
    }

    /**
     * An amount of zero means an empty slot. Otherwise the amount and net id come from the server,
     * and the display name follows the response: a non-empty custom name is set, while a missing
     * or empty one removes the name and any display compound left empty.
     */
    static BedrockItem reconcileResponseItem(final BedrockItem current, final ItemStackResponseSlotInfo slotInfo) {
        if (slotInfo.amount() == 0) {
            return BedrockItem.empty();
        }

        final BedrockItem item = current.copy();
        // The amount byte is read unsigned, so a byte value of -64 becomes 192.
        item.setAmount(Byte.toUnsignedInt(slotInfo.amount()));
        item.setNetId(slotInfo.itemNetId());

        final CompoundTag tag = item.tag() == null ? new CompoundTag() : item.tag();
        final CompoundTag display = tag.getCompoundTag("display");
        if (slotInfo.customName() != null && !slotInfo.customName().isEmpty()) {
            final CompoundTag updatedDisplay = display == null ? new CompoundTag() : display;
            updatedDisplay.putString("Name", slotInfo.customName());
            tag.put("display", updatedDisplay);
        } else if (display != null) {
            display.remove("Name");
            if (display.isEmpty()) {
                tag.remove("display");
            }
        }

        // A tag left with no entries is stored as null.
        item.setTag(tag.isEmpty() ? null : tag);
        return item;
    }

    /**
     * A failed mining response changes nothing. Only the first slot that matches the mined hotbar
     * slot in a hotbar or player inventory container is used, and only the player inventory is
     * resent.
     */
    private void handleMineBlockResponse(final MineBlockRequest request, final ItemStackResponseInfo response) {
        if (response.result() != ItemStackNetResult.Success) {
            return;
        }

        final InventoryContainer inventory = this.user().get(InventoryTracker.class).getInventoryContainer();
        final BedrockItem current = inventory.getItem(request.hotbarSlot());
        for (final ItemStackResponseContainerInfo containerInfo : response.containers()) {
            final ContainerEnumName name = containerInfo.containerName().name();
            if (name != ContainerEnumName.CombinedHotbarAndInventoryContainer
                && name != ContainerEnumName.HotbarContainer
                && name != ContainerEnumName.InventoryContainer) {
                continue;
            }
            for (final ItemStackResponseSlotInfo slotInfo : containerInfo.slots()) {
                if (Byte.toUnsignedInt(slotInfo.slot()) != request.hotbarSlot()) {
                    continue;
                }

                final BedrockItem corrected = correctedMineBlockItem(current, request.stackNetworkId(), slotInfo);
                if (corrected == null) {
                    return;
                }
                inventory.setItem(request.hotbarSlot(), corrected);
                PacketFactory.sendJavaContainerSetContent(this.user(), inventory);
                return;
            }
        }
    }

    /**
     * Returns null when the slot is empty or no longer holds the stack with the expected net id; a
     * null net id never matches. Otherwise amount and net id come from the response and a Damage
     * tag stores the durability, while an amount of zero empties the slot.
     */
    static BedrockItem correctedMineBlockItem(final BedrockItem current, final int expectedNetId, final ItemStackResponseSlotInfo slotInfo) {
        if (current.isEmpty() || !Objects.equals(current.netId(), expectedNetId)) {
            return null;
        }
        if (slotInfo.amount() == 0) {
            return BedrockItem.empty();
        }

        final BedrockItem corrected = current.copy();
        corrected.setAmount(Byte.toUnsignedInt(slotInfo.amount()));
        corrected.setNetId(slotInfo.itemNetId());
        final CompoundTag tag = corrected.tag() != null ? corrected.tag() : new CompoundTag();
        tag.put("Damage", new IntTag(slotInfo.durability()));
        corrected.setTag(tag);
        return corrected;
    }

    /**
     * Runs queued actions head first while nothing is pending and no legacy transfer, close or
     * inventory open waits. An action that starts a request stops the loop and leaves the rest for
     * a later drain.
     */
    void drainQueuedInteractions() {
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        while (!this.hasPending() && !this.isWaitingForLegacyOffhand() && tracker.getPendingCloseContainer() == null
            && !this.isWaitingForInventoryOpen() && !this.queuedInteractions.isEmpty()) {
            final QueuedInteraction interaction = this.queuedInteractions.removeFirst();
            if (!interaction.isValid(tracker) || !interaction.apply()) {
                // A stale or rejected interaction invalidates the rest of the queue but the closes,
                // which still run; resync the client.
                this.clearQueuedInteractions();
                final Container current = tracker.getCurrentContainer();
                // The resend targets the open screen, or the player inventory when no current
                // container is tracked.
                PacketFactory.sendJavaContainerSetContent(this.user(), current != null ? current : tracker.getInventoryContainer());
                continue;
            }
        }
    }

    /**
     * An action held back until the tracker is idle. apply returns false to reject it, and isValid
     * lets a stale action be discarded before it runs.
     */
    interface QueuedInteraction {
        Container container();

        default boolean isScreenInteraction() {
            return true;
        }

        default boolean isValid(final InventoryTracker tracker) {
            // By default an action is valid only while its container is still the one registered
            // under its Java container id.
            return tracker.getContainerServerbound(this.container().javaContainerId()) == this.container();
        }

        boolean apply();
    }

    /**
     * A creative slot change is not tied to a screen. It survives clearQueuedScreenInteractions
     * and stays valid while the same player inventory is tracked.
     */
    private record QueuedCreativeSlot(UserConnection user, InventoryContainer container, int javaSlot, Item item) implements QueuedInteraction {
        @Override
        public boolean isScreenInteraction() {
            return false;
        }

        @Override
        public boolean isValid(final InventoryTracker tracker) {
            return tracker.getInventoryContainer() == this.container;
        }

        @Override
        public boolean apply() {
            return InventoryPackets.handleCreativeSlot(this.user, this.javaSlot, this.item);
        }
    }

    /**
     * The legacy offhand handler gets the click first, and the container handles it only if that
     * handler declines.
     */
    private record QueuedClick(UserConnection user, Container container, int revision, short slot, byte button, ContainerInput action) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return InventoryPackets.handleLegacyOffhandClick(this.user, this.container, this.slot, this.button, this.action)
                || this.container.handleClick(this.revision, this.slot, this.button, this.action);
        }
    }

    private record QueuedContainerClose(InputContainer container) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return this.container.handleClose();
        }
    }

    private record QueuedMerchantResult(MerchantContainer container, int networkId, int revision) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return this.container.continueQuickMove(this.networkId, this.revision);
        }
    }

    /**
     * close marks an action that clearQueuedInteractions keeps.
     */
    private record QueuedAction(Container container, BooleanSupplier action, boolean close) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return this.action.getAsBoolean();
        }
    }

    private record QueuedButtonClick(Container container, int button) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return this.container.handleButtonClick(this.button);
        }
    }

    /**
     * A take is confirmed by an empty offhand slot. A placement is confirmed by a slot holding the
     * same item with the same amount.
     */
    record PendingLegacyOffhand(BedrockItem item, boolean taking, long sentAtNanos) {
        boolean matches(final BedrockItem observed) {
            if (this.taking) {
                return observed.isEmpty();
            }
            return !observed.isEmpty() && !this.item.isDifferent(observed) && this.item.amount() == observed.amount();
        }
    }

    /**
     * Confirmed only when the slot holds the same item with exactly the recorded amount, so a
     * partial stack does not match.
     */
    record PendingLegacyCursorPlacement(BedrockItem item, int inventorySlot, long sentAtNanos) {
        boolean matches(final BedrockItem observed) {
            return !observed.isEmpty() && !this.item.isDifferent(observed) && this.item.amount() == observed.amount();
        }
    }

    private record MineBlockRequest(int requestId, int hotbarSlot, int stackNetworkId, long sentAtNanos) {}

    /**
     * responses maps each request id to the first response buffered for it.
     */
    private record TransferBatch(List<InventoryRequestStorage> requests, Int2ObjectOpenHashMap<BufferedTransferResponse> responses) {}

    /**
     * revisions holds each owning container's server revision at the time the response arrived.
     */
    private record BufferedTransferResponse(ItemStackResponseInfo response, Map<Container, Long> revisions) {
        /**
         * Rebuilds the response, keeping only slots whose owner is now unknown or whose owner's
         * revision still equals the captured one. A slot whose owner was not captured is dropped,
         * and container entries left with no slots are removed. Example: a container at revision 7
         * when captured and 8 now loses all its slots.
         */
        private ItemStackResponseInfo current(final InventoryTracker inventory) {
            final List<ItemStackResponseContainerInfo> containers = this.response.containers().stream()
                .map(info -> new ItemStackResponseContainerInfo(info.containerName(), info.slots().stream()
                    .filter(slot -> {
                        final Container owner = inventory.getContainerFromName(info.containerName(), Byte.toUnsignedInt(slot.slot()));
                        return owner == null || Long.valueOf(owner.serverRevision()).equals(this.revisions.get(owner));
                    })
                    .toList()))
                .filter(info -> !info.slots().isEmpty())
                .toList();
            return new ItemStackResponseInfo(this.response.result(), this.response.requestId(), containers);
        }
    }

    /**
     * Holds Java clicks made before the player inventory opens. The wait starts with begin or the
     * first add and ends with clear, drain or expire; discardClicks drops the clicks but keeps the
     * wait running.
     */
    static final class PendingInventoryOpenClicks {
        private final ArrayDeque<InventoryOpenClick> clicks = new ArrayDeque<>();
        private long openedAtNanos;
        private boolean waiting;

        boolean begin(final long now) {
            if (this.waiting) {
                return false;
            }
            this.waiting = true;
            this.openedAtNanos = now;
            return true;
        }

        boolean isWaiting() {
            return this.waiting;
        }

        /**
         * The 33rd click resets the whole wait and returns false. begin records the start time
         * only for the first click of a wait.
         */
        boolean add(final InventoryOpenClick click, final long now) {
            if (this.clicks.size() >= MAX_QUEUED_INTERACTIONS) {
                this.clear();
                return false;
            }
            this.begin(now);
            this.clicks.addLast(click);
            return true;
        }

        boolean isEmpty() {
            return this.clicks.isEmpty();
        }

        /**
         * Returns the clicks in arrival order and ends the wait.
         */
        List<InventoryOpenClick> drain() {
            final List<InventoryOpenClick> pending = List.copyOf(this.clicks);
            this.clear();
            return pending;
        }

        /**
         * Expires only a running wait, and the timeout counts from the start of the wait, not from
         * the latest click.
         */
        boolean expire(final long now, final long timeoutNanos) {
            if (this.waiting && now - this.openedAtNanos >= timeoutNanos) {
                this.clear();
                return true;
            }
            return false;
        }

        void discardClicks() {
            this.clicks.clear();
        }

        void clear() {
            this.discardClicks();
            this.openedAtNanos = 0L;
            this.waiting = false;
        }
    }

    record InventoryOpenClick(int revision, short slot, byte button, ContainerInput action) {
    }
}
