/*
 * Plans the move of one source container slot into the player inventory and builds the matching
 * place action. plan throws on a stale binding or an unsupported setup. It returns null when the
 * source has no server net id or no transfer is planned, and otherwise wraps
 * NativeContainerTransfer's plan in a request action. Binding ties this work to one container
 * object, generation and presentation sequence.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.function.BiPredicate;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;

public final class NativeContainerAutoPlacement {

    private NativeContainerAutoPlacement() {
    }

    public static Plan plan(
        final Binding binding,
        final Container current,
        final long generation,
        final long presentationSequence,
        final int sourceSlot,
        final InventoryContainer inventory,
        final int maximumStackSize,
        final BiPredicate<BedrockItem, BedrockItem> canMerge
    ) {
        if (!binding.current(current, generation, presentationSequence)) {
            throw new IllegalArgumentException("Native container action belongs to a stale menu");
        }
        // The stack size must fall within 1..255, the inventory must have exactly 36 slots, and
        // the source slot must lie inside the container.
        if (!supported(current) || inventory.size() != 36 || maximumStackSize < 1 || maximumStackSize > 255
            || sourceSlot < 0 || sourceSlot >= current.size()) {
            throw new IllegalArgumentException("Unsupported native container action provider");
        }
        final var source = current.getItem(sourceSlot);
        // An empty or unidentified source gives null rather than an exception.
        if (source.isEmpty() || !hasServerIdentity(source)) return null;
        final var transfer = NativeContainerTransfer.plan(
            source,
            inventory.getItems(),
            maximumStackSize,
            canMerge,
            slot -> inventory.canPlaceItem(slot, source)
                && (inventory.getItem(slot).isEmpty() || hasServerIdentity(inventory.getItem(slot)))
        );
        if (transfer == null) return null;
        final var request = new ItemStackRequestAction.PlaceAction(
            NativeTransferQuantity.ONE.count(source.amount()),
            current.requestSlotInfo(sourceSlot, source.netId()),
            inventory.requestSlotInfo(
                transfer.destinationSlot(),
                transfer.destinationBefore().isEmpty() ? 0 : transfer.destinationBefore().netId()
            )
        );
        return new Plan(sourceSlot, transfer, request);
    }

    static boolean supported(final Container container) {
        if (!NativeStorageContainers.supported(container)) return false;
        final var requestName = container.getFullContainerName(0).name();
        // Because && binds before ||, LevelEntityContainer is accepted for any type, while barrels
        // and shulker boxes are accepted only with type CONTAINER.
        return requestName == ContainerEnumName.LevelEntityContainer
            || container.type() == ContainerType.CONTAINER
            && (requestName == ContainerEnumName.BarrelContainer
            || requestName == ContainerEnumName.ShulkerBoxContainer);
    }

    private static boolean hasServerIdentity(final BedrockItem item) {
        // A net id of zero or below counts as no server identity.
        return item.netId() != null && item.netId() > 0;
    }

    public record Binding(Container menu, long generation, long presentationSequence) {
        public Binding {
            // The generation and the sequence must both be positive.
            if (menu == null || generation <= 0L || presentationSequence <= 0L) {
                throw new IllegalArgumentException("Invalid native container lifetime");
            }
        }

        public boolean current(
            final Container current,
            final long currentGeneration,
            final long currentSequence
        ) {
            // The menu is compared by reference, so a different Container object with the same
            // contents is not current.
            return this.menu == current
                && this.generation == currentGeneration
                && this.presentationSequence == currentSequence;
        }
    }

    public record Plan(
        int sourceSlot,
        NativeContainerTransfer.Plan transfer,
        ItemStackRequestAction.PlaceAction action
    ) {}
}
