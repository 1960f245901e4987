/*
 * Decides when the client's view of the player inventory has caught up after a crafting request.
 * from scans the request's take and place actions that move items out of the crafting output
 * container. For each one it records the destination container, the slot, and the item network id
 * and amount reported in the server response. observe is fed container updates as they arrive and
 * marks each target matched or unmatched. isComplete turns true once every target matches and each
 * of the four player containers has received a full-content update.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseContainerInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseSlotInfo;

final class CraftedItemSynchronization {

    private final Set<Target> targets;
    /**
     * The inventory, hud, armor and offhand containers that still await a full-content update;
     * each one is removed on its first full update.
     */
    private final Set<Container> inventories;
    /**
     * Targets whose slot currently holds the expected item; entries can drop out again if a later
     * update disagrees.
     */
    private final Set<Target> refreshedTargets = new HashSet<>();

    private CraftedItemSynchronization(final Set<Target> targets, final InventoryTracker inventory) {
        this.targets = new HashSet<>(targets);
        this.inventories = new HashSet<>(List.of(inventory.getInventoryContainer(), inventory.getHudContainer(), inventory.getArmorContainer(), inventory.getOffhandContainer()));
    }

    /**
     * Returns null for requests with any creative craft action, or when no response slot matched a
     * crafting destination.
     */
    static CraftedItemSynchronization from(final InventoryRequestStorage request, final ItemStackResponseInfo response, final InventoryTracker inventory) {
        if (request.requestInfo().actions().stream().anyMatch(ItemStackRequestAction.CraftCreativeAction.class::isInstance)) {
            return null;
        }
        final Set<Target> targets = new HashSet<>();
        for (final ItemStackRequestAction action : request.requestInfo().actions()) {
            final ItemStackRequestSlotInfo source;
            final ItemStackRequestSlotInfo destination;
            if (action instanceof final ItemStackRequestAction.TakeAction take) {
                source = take.source();
                destination = take.destination();
            } else if (action instanceof final ItemStackRequestAction.PlaceAction place) {
                source = place.source();
                destination = place.destination();
            } else {
                continue;
            }
            if (source.container().name() != ContainerEnumName.CreatedOutputContainer) continue;

            // Slots travel as signed bytes, so they are widened unsigned; byte -1 becomes slot
            // 255.
            final int requestSlot = Byte.toUnsignedInt(destination.slot());
            final Container target = inventory.getContainerFromName(destination.container(), requestSlot);
            if (target == null || !target.ownsBedrockSlot(destination.container(), requestSlot)) continue;
            final int slot = target.slotFromRequest(requestSlot);
            if (!request.acceptsResponse(inventory, target, slot)) continue;
            final BedrockItem acknowledged = target.getItem(slot);
            // Skips destinations that already hold an item with no tag or an empty tag; empty
            // slots and tagged items are still tracked.
            if (!acknowledged.isEmpty() && (acknowledged.tag() == null || acknowledged.tag().isEmpty())) continue;

            for (final ItemStackResponseContainerInfo containerInfo : response.containers()) {
                for (final ItemStackResponseSlotInfo slotInfo : containerInfo.slots()) {
                    final int responseSlot = Byte.toUnsignedInt(slotInfo.slot());
                    final Container container = inventory.getContainerFromName(containerInfo.containerName(), responseSlot);
                    // Keeps only response slots that resolve to the same container and local slot
                    // as the destination and carry a non-zero amount.
                    if (container != target || !container.ownsBedrockSlot(containerInfo.containerName(), responseSlot) || container.slotFromRequest(responseSlot) != slot || slotInfo.amount() == 0) continue;

                    targets.add(new Target(target, slot, slotInfo.itemNetId(), Byte.toUnsignedInt(slotInfo.amount())));
                }
            }
        }
        return targets.isEmpty() ? null : new CraftedItemSynchronization(targets, inventory);
    }

    /**
     * A full-content update re-checks every target in that container, while a single-slot update
     * re-checks only targets on that slot.
     */
    void observe(final Container container, final boolean fullContent, final int slot) {
        if (fullContent) inventories.remove(container);
        for (final Target target : targets) {
            if (target.container() != container || !fullContent && target.slot() != slot) continue;
            if (target.matches()) {
                refreshedTargets.add(target);
            } else {
                refreshedTargets.remove(target);
            }
        }
    }

    boolean isComplete() {
        return refreshedTargets.containsAll(targets) && inventories.isEmpty();
    }

    private record Target(Container container, int slot, int networkId, int amount) {
        /**
         * Requires a non-empty item with a non-null net id equal to the response's id and the
         * exact amount.
         */
        boolean matches() {
            final BedrockItem item = container.getItem(slot);
            return !item.isEmpty() && item.netId() != null && item.netId() == networkId && item.amount() == amount;
        }
    }

}
