/*
 * Turns a request to move one item out of an open storage container into a Bedrock inventory
 * transaction, for sessions where the inventory is not server-authoritative. create accepts a
 * message only when it matches the container currently tracked for the user. current re-checks
 * that match before any action runs, so an instance whose container has since closed or changed
 * does nothing. autoPlaceOne plans the single-item move with NativeContainerTransfer, sends the
 * transaction to the server, applies the same change to the local container and player inventory,
 * and then resends both to the Java client.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryActionData;
import net.draberia.viabedrock.protocol.model.inventory.InventorySource;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;

public final class NativeContainerLegacyActions implements NativeContainerUiState.Actions {

    private final UserConnection user;
    private final Container menu;
    private final int menuId;
    private final ContainerUi.Kind kind;
    private final String title;
    private final ContainerUi program;

    private NativeContainerLegacyActions(final UserConnection user, final Container menu, final NativeContainerMessage message) {
        this.user = user;
        this.menu = menu;
        this.menuId = message.menuId();
        this.kind = message.kind();
        this.title = message.conditionTitle();
        // JsonParser.parseString throws on malformed JSON, and getAsJsonObject throws when the
        // program is not a JSON object, so a bad program makes construction fail.
        this.program = ContainerUi.fromProgram(JsonParser.parseString(message.program()).getAsJsonObject());
    }

    /**
     * Returns null when the inventory is server-authoritative, the kind does not fit the
     * container, or the ids differ. A null current container is rejected by matches before
     * javaContainerId is read. The Java id is read as unsigned, so a byte of -1 compares equal to
     * a menuId of 255.
     */
    public static NativeContainerLegacyActions create(final UserConnection user, final NativeContainerMessage message) {
        final Container menu = user.get(InventoryTracker.class).getCurrentContainer();
        if (user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
                || !NativeStorageContainers.matches(menu, message.kind()) || Byte.toUnsignedInt(menu.javaContainerId()) != message.menuId()) {
            return null;
        }
        return new NativeContainerLegacyActions(user, menu, message);
    }

    /**
     * Containers are compared by reference, so a different container instance, even one with the
     * same contents, makes this instance stale.
     */
    @Override
    public boolean current() {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        return !this.user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
                && inventory.getCurrentContainer() == this.menu
                && inventory.getPendingCloseContainer() == null;
    }

    /**
     * A stale instance resolves to an empty set, so hasActions reports false and autoPlaceOne
     * refuses every slot.
     */
    private Set<Integer> actionSlots() {
        return this.current()
                ? NativeContainerActionSlots.resolve(this.user, this.menu, this.menuId, this.kind, this.title, this.program)
                : Set.of();
    }

    @Override
    public boolean hasActions() {
        return !this.actionSlots().isEmpty();
    }

    /**
     * Wires in the session's stack-size and merge rules and sends the transaction to the server.
     * After a successful move it resends the contents of both the menu and the player inventory,
     * so the Java client shows the locally applied state.
     */
    @Override
    public boolean autoPlaceOne(final int revision, final int sourceSlot) {
        final boolean sent = this.autoPlaceOne(
                sourceSlot,
                this.user.get(ItemRewriter.class)::maxStackSize,
                this.user.get(ItemRewriter.class)::canMerge,
                transaction -> {
                    final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, this.user);
                    packet.write(this.user.get(InventoryTransactionRewriter.class).getInventoryTransactionType(), transaction);
                    packet.sendToServer(BedrockProtocol.class);
                });
        if (sent) {
            PacketFactory.sendJavaContainerSetContent(this.user, this.menu);
            PacketFactory.sendJavaContainerSetContent(this.user, this.user.get(InventoryTracker.class).getInventoryContainer());
        }
        return sent;
    }

    /**
     * The stack-size, merge and send steps are passed in rather than looked up. The slot must be
     * an allowed action slot and lie inside the container. A null plan, caused by an empty source
     * or no free destination, returns false. NativeContainerTransfer.plan throws instead of
     * returning null for locked items. The transaction is handed to the sender before the local
     * slots are updated.
     */
    boolean autoPlaceOne(final int sourceSlot, final ToIntFunction<BedrockItem> maximumStackSize,
                         final BiPredicate<BedrockItem, BedrockItem> canMerge,
                         final Consumer<BedrockInventoryTransaction> sender) {
        if (!this.actionSlots().contains(sourceSlot) || sourceSlot < 0 || sourceSlot >= this.menu.size()) {
            return false;
        }
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        final BedrockItem source = this.menu.getItem(sourceSlot);
        final NativeContainerTransfer.Plan plan = NativeContainerTransfer.plan(
                source, inventory.getItems(), maximumStackSize.applyAsInt(source), canMerge, slot -> true);
        if (plan == null) {
            return false;
        }
        // The transaction has two actions: the container slot goes from sourceBefore to
        // sourceAfter, and the chosen inventory slot goes from destinationBefore to
        // destinationAfter.
        final BedrockInventoryTransaction transaction = new BedrockInventoryTransaction(
                0, List.of(), List.of(
                new InventoryActionData(source(this.menu), sourceSlot, plan.sourceBefore(), plan.sourceAfter()),
                new InventoryActionData(source(inventory), plan.destinationSlot(), plan.destinationBefore(), plan.destinationAfter())
        ), ComplexInventoryTransaction_Type.NormalTransaction,
                new InventoryTransactionData.NormalTransactionData());
        sender.accept(transaction);
        this.menu.setItem(sourceSlot, plan.sourceAfter());
        inventory.setItem(plan.destinationSlot(), plan.destinationAfter());
        return true;
    }

    /**
     * Uses the container's containerId, not the javaContainerId that create compares against.
     */
    private static InventorySource source(final Container container) {
        return new InventorySource(InventorySourceType.Container_Inventory, container.containerId(), InventorySourceFlags.No_Flag);
    }
}
