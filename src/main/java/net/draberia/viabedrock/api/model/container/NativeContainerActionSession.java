/*
 * Runs one automatic placement from a native container slot into the player inventory as a
 * predicted Bedrock item stack request. autoPlaceOne refuses unless the menu id, the allowed slot,
 * the binding, server authority and an idle request tracker all agree. It then asks
 * NativeContainerAutoPlacement for a plan and applies that plan to the local containers. Finally
 * it records the request with snapshots for rollback and sends it.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class NativeContainerActionSession {

    private final NativeContainerAutoPlacement.Binding binding;
    private final int menuId;
    private final Supplier<Set<Integer>> actionSlots;

    public NativeContainerActionSession(
        final NativeContainerAutoPlacement.Binding binding,
        final int menuId,
        final Supplier<Set<Integer>> actionSlots
    ) {
        // Menu ids must fit an unsigned byte, 0..255.
        if (menuId < 0 || menuId > 255 || actionSlots == null) {
            throw new IllegalArgumentException("Invalid native container action scope");
        }
        this.binding = binding;
        this.menuId = menuId;
        this.actionSlots = actionSlots;
    }

    public boolean hasActions() {
        // Works out the allowed slots again on every call.
        return !this.actionSlots.get().isEmpty();
    }

    public boolean autoPlaceOne(
        final UserConnection user,
        final int menuId,
        final long sequence,
        final int revision,
        final int sourceSlot
    ) {
        // Binds the stack size, merge test and packet sending to this connection. The request is
        // sent alone in a one-element array.
        final ItemRewriter items = user.get(ItemRewriter.class);
        return this.autoPlaceOne(
            user,
            menuId,
            sequence,
            revision,
            sourceSlot,
            items::maxStackSize,
            items::canMerge,
            request -> PacketFactory.sendBedrockInventoryRequest(user, new ItemStackRequestInfo[]{request})
        );
    }

    /**
     * Works like the public form, but takes the stack limit, merge test and sender as arguments.
     */
    boolean autoPlaceOne(
        final UserConnection user,
        final int menuId,
        final long sequence,
        final int revision,
        final int sourceSlot,
        final ToIntFunction<BedrockItem> maximumStackSize,
        final BiPredicate<BedrockItem, BedrockItem> canMerge,
        final Consumer<ItemStackRequestInfo> sender
    ) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        // Placement is refused while another request is pending or a click is being predicted, so
        // only one predicted change is outstanding at a time. The given sequence must still match
        // the binding.
        if (menuId != this.menuId
            || !this.actionSlots.get().contains(sourceSlot)
            || !this.binding.current(
                inventory.getCurrentContainer(),
                inventory.currentContainerGeneration(),
                sequence
            )
            || !user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
            || requests.hasPending()
            || requests.isPredictingClick()) {
            return false;
        }
        final Container source = inventory.getCurrentContainer();
        final InventoryContainer player = inventory.getInventoryContainer();
        final NativeContainerAutoPlacement.Plan plan = NativeContainerAutoPlacement.plan(
            this.binding,
            source,
            inventory.currentContainerGeneration(),
            sequence,
            sourceSlot,
            player,
            maximumStackSize.applyAsInt(source.getItem(sourceSlot)),
            canMerge
        );
        if (plan == null) {
            return false;
        }

        // Snapshots are taken before any change. The request storage keeps them so the prediction
        // can be undone, and the catch block restores from them.
        final Container previousSource = source.copy();
        final Container previousPlayer = player.copy();
        final Container previousCursor = inventory.getHudContainer().copy();
        final ItemStackRequestInfo request = new ItemStackRequestInfo(
            requests.nextRequestId(),
            List.of(plan.action()),
            List.of(),
            TextProcessingEventOrigin.unknown
        );
        // The flag stays set while the local containers change and the request is queued; finally
        // clears it on every path.
        requests.setPredictingClick(true);
        try {
            source.setItem(plan.sourceSlot(), plan.transfer().sourceAfter());
            player.setItem(plan.transfer().destinationSlot(), plan.transfer().destinationAfter());
            // The request is registered before the send, so a failing send can remove it in the
            // catch block.
            requests.addRequest(new InventoryRequestStorage(
                request,
                revision,
                previousCursor,
                List.of(previousSource, previousPlayer),
                InventoryRequestStorage.ResponsePolicy.REPORTED_SLOTS
            ));
            sender.accept(request);
        } catch (final RuntimeException error) {
            requests.removeRequest(request.requestId());
            source.setItems(previousSource.getItems());
            player.setItems(previousPlayer.getItems());
            throw error;
        } finally {
            requests.setPredictingClick(false);
        }
        return true;
    }
}
