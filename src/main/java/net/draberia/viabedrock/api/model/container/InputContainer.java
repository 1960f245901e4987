/*
 * Returns items left in a container's input slots, and the cursor item, to the player's inventory
 * before the container closes. beginClose marks the container as closing and either queues the
 * close behind outstanding inventory requests or runs handleClose at once. handleClose sends one
 * Bedrock item stack request for the first non-empty item and then stops. The response reaches
 * handleResponse, which on success queues the close again so the next item is handled; once
 * nothing is left, handleClose sends the container close. The closing, closeQueued and
 * closingRequestId fields carry this sequence across calls.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction.DropAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction.PlaceAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public abstract class InputContainer extends Container {

    private boolean closing;
    private boolean closeQueued;
    /**
     * Id of the request currently returning an item; only its response continues or aborts the
     * close.
     */
    private Integer closingRequestId;
    protected InputContainer(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title, final BlockPosition validationPosition, final int size, final String... validBlockTags) {
        super(user, containerId, type, title, validationPosition, size, validBlockTags);
    }

    /**
     * Slots of this container whose items are returned on close, handled in array order.
     */
    protected abstract int[] inputSlots();

    /**
     * Always returns false. A failed return request kicks the player. Any other failed response
     * while closing clears closeQueued before queueing, so the close is queued again even if one
     * was already pending.
     */
    public boolean handleResponse(final int requestId, final boolean success) {
        if (this.closingRequestId != null && this.closingRequestId == requestId) {
            this.closingRequestId = null;
            if (success) {
                this.queueClose();
            } else {
                BedrockProtocol.kickForIllegalState(this.user, "Container items could not be returned. Reconnect to synchronize your inventory.");
            }
            return false;
        }
        if (this.closing && !success) {
            this.closeQueued = false;
            this.queueClose();
        }
        return false;
    }

    /**
     * Runs once per container. Screen interactions still queued are discarded first, and the close
     * waits in the tracker while requests are pending or the legacy offhand wait is active.
     */
    public void beginClose() {
        if (this.closing) return;
        this.closing = true;
        final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
        requestTracker.clearQueuedScreenInteractions();
        if (requestTracker.hasPending() || requestTracker.isWaitingForLegacyOffhand()) {
            this.queueClose();
        } else {
            this.handleClose();
        }
    }

    private void queueClose() {
        if (!this.closeQueued) {
            // closeQueued takes the tracker's answer, so a refused queue leaves it false and a
            // later call can try again.
            this.closeQueued = this.user.get(InventoryRequestTracker.class).queueContainerClose(this);
        }
    }

    /**
     * Always returns true and handles at most one item per call: it sends that item's request and
     * returns, leaving the next item to the call queued after the response.
     */
    public boolean handleClose() {
        this.closeQueued = false;
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final Container playerInventory = inventoryTracker.getInventoryContainer();
        final int[] inputSlots = this.inputSlots();
        // The extra iteration after the input slots covers the cursor item in the HUD container
        for (int sourceIndex = 0; sourceIndex <= inputSlots.length; sourceIndex++) {
            final Container source = sourceIndex == inputSlots.length ? inventoryTracker.getHudContainer() : this;
            final int slot = sourceIndex == inputSlots.length ? 0 : inputSlots[sourceIndex];
            final BedrockItem item = source.getItem(slot);
            if (item.isEmpty()) continue;

            // The returned transfers become place actions and the dropped count becomes a drop
            // action; a null result kicks the player.
            final InventoryPlacement.ReturnedInput returned = InventoryPlacement.returnInput(
                    item,
                    playerInventory.getItems(),
                    this.user.get(ItemRewriter.class)::maxStackSize,
                    true
            );
            if (returned == null) {
                BedrockProtocol.kickForIllegalState(this.user, "Container items could not be synchronized. Reconnect to refresh your inventory.");
                return true;
            }
            final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
            final int requestId = requestTracker.nextRequestId();
            final List<ItemStackRequestAction> actions = new ArrayList<>();
            // Once changed by this request, the source slot is named by its id.
            int sourceNetId = item.netId();
            for (final InventoryPlacement.ReturnTransfer transfer : returned.transfers()) {
                final BedrockItem target = playerInventory.getItem(transfer.destination());
                // Empty destination slots are addressed with net id 0.
                actions.add(new PlaceAction(
                        transfer.amount(),
                        source.requestSlotInfo(slot, sourceNetId),
                        playerInventory.requestSlotInfo(transfer.destination(), target.isEmpty() ? 0 : target.netId())
                ));
                sourceNetId = requestId;
            }
            if (returned.dropped() > 0) {
                actions.add(new DropAction(returned.dropped(), source.requestSlotInfo(slot, sourceNetId), false));
            }
            final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, actions, List.of(), TextProcessingEventOrigin.unknown);
            // The stored snapshot copies the HUD, this container and the player inventory before
            // the local changes below, so it must stay ahead of setItems and setItem.
            requestTracker.addRequest(new InventoryRequestStorage(request, 0, inventoryTracker.getHudContainer().copy(), List.of(this.copy(), playerInventory.copy())));
            this.closingRequestId = request.requestId();
            // Local state takes the planned result right away, before the request is sent.
            playerInventory.setItems(returned.inventory());
            source.setItem(slot, BedrockItem.empty());
            PacketFactory.sendBedrockInventoryRequest(this.user, request);
            return true;
        }
        // Reached only when every input slot and the cursor are empty; the container is marked as
        // pending close before the close packet goes out.
        inventoryTracker.markPendingClose(this);
        PacketFactory.sendBedrockContainerClose(this.user, this.containerId, ContainerType.NONE);
        return true;
    }

    public boolean isClosing() {
        return this.closing;
    }

}
