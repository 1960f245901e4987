package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.api.model.container.player.ArmorContainer;
import net.draberia.viabedrock.api.model.container.player.HudContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.container.player.OffhandContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * The player's own containers, the open menu and the one whose close awaits the server's answer.
 * Each opened menu gets a new generation, so a menu reopened under the same id is told apart.
 */
public class InventoryTracker extends StoredObject {

    private final InventoryContainer inventoryContainer;
    private final HudContainer hudContainer;
    private final ArmorContainer armorContainer;
    private final OffhandContainer offhandContainer;
    private final Map<Integer, BundleContainer> bundles = new HashMap<>();
    private Container currentContainer;
    private Container pendingCloseContainer;
    private long latestContainerGeneration;
    private long currentContainerGeneration;
    private int selectedHotbarSlot;

    public InventoryTracker(final UserConnection user) {
        super(user);
        this.inventoryContainer = new InventoryContainer(user);
        this.hudContainer = new HudContainer(user);
        this.armorContainer = new ArmorContainer(user);
        this.offhandContainer = new OffhandContainer(user);
    }

    /**
     * The hotbar slot the Java client holds (its last SET_CARRIED_ITEM).
     */
    public int getSelectedHotbarSlot() {
        return this.selectedHotbarSlot;
    }

    public void setSelectedHotbarSlot(final int selectedHotbarSlot) {
        this.selectedHotbarSlot = selectedHotbarSlot;
    }

    public InventoryContainer getInventoryContainer() {
        return this.inventoryContainer;
    }

    public HudContainer getHudContainer() {
        return this.hudContainer;
    }

    public ArmorContainer getArmorContainer() {
        return this.armorContainer;
    }

    public OffhandContainer getOffhandContainer() {
        return this.offhandContainer;
    }

    public Container getCurrentContainer() {
        return this.currentContainer;
    }

    /**
     * Opens a menu (a new generation) or, with null, leaves none open.
     */
    public void setCurrentContainer(final Container container) {
        this.currentContainer = container;
        if (container != null) {
            this.currentContainerGeneration = ++this.latestContainerGeneration;
        } else {
            this.currentContainerGeneration = 0L;
        }
    }

    public long latestContainerGeneration() {
        return this.latestContainerGeneration;
    }

    /**
     * The open menu's generation, 0 while none is open.
     */
    public long currentContainerGeneration() {
        return this.currentContainerGeneration;
    }

    public Container getPendingCloseContainer() {
        return this.pendingCloseContainer;
    }

    /**
     * The menu is closed on the client's side; the server's close answer is still awaited.
     */
    public void markPendingClose(final Container container) {
        this.pendingCloseContainer = container;
        if (this.currentContainer == container) this.setCurrentContainer(null);
    }

    /**
     * The server answered the close; interactions queued behind it can run.
     */
    public void clearPendingClose() {
        this.pendingCloseContainer = null;
        this.user().get(InventoryRequestTracker.class).drainQueuedInteractions();
    }

    public boolean isAnyScreenOpen() {
        return this.currentContainer != null || this.pendingCloseContainer != null;
    }

    public void putBundle(final BundleContainer bundle) {
        this.bundles.put(bundle.dynamicId(), bundle);
    }

    /**
     * The container a Bedrock packet names by its container id; the registry's dynamic
     * containers by their full name. Null when none is known.
     */
    public Container getContainerClientbound(final byte containerId, final FullContainerName containerName, final BedrockItem storageItem) {
        if (containerId == ContainerID.CONTAINER_ID_INVENTORY.getValue()) return this.inventoryContainer;
        if (containerId == ContainerID.CONTAINER_ID_OFFHAND.getValue()) return this.offhandContainer;
        if (containerId == ContainerID.CONTAINER_ID_ARMOR.getValue()) return this.armorContainer;
        if (containerId == (byte) ContainerID.CONTAINER_ID_PLAYER_ONLY_UI.getValue()) return this.hudContainer;
        if (containerId == ContainerID.CONTAINER_ID_REGISTRY.getValue()) {
            return containerName != null && containerName.name() == ContainerEnumName.DynamicContainer && containerName.dynamicId() != null ? this.bundles.get(containerName.dynamicId()) : null;
        }
        if (this.currentContainer != null && this.currentContainer.containerId() == containerId) return this.currentContainer;
        return this.pendingCloseContainer != null && this.pendingCloseContainer.containerId() == containerId ? this.pendingCloseContainer : null;
    }

    /**
     * The container a Java packet names by its window id.
     */
    public Container getContainerServerbound(final byte javaContainerId) {
        if (javaContainerId == this.inventoryContainer.javaContainerId()) return this.inventoryContainer;
        return this.currentContainer != null && this.currentContainer.javaContainerId() == javaContainerId ? this.currentContainer : null;
    }

    /**
     * The container that owns a slot named in an item stack request or response.
     */
    public Container getContainerFromName(final FullContainerName name, final int slot) {
        return switch (name.name()) {
            case CombinedHotbarAndInventoryContainer, HotbarContainer, InventoryContainer -> this.inventoryContainer;
            case ArmorContainer -> this.armorContainer;
            case OffhandContainer -> this.offhandContainer;
            case CursorContainer, CraftingInputContainer, CreatedOutputContainer -> this.hudContainer;
            case DynamicContainer -> name.dynamicId() == null ? null : this.bundles.get(name.dynamicId());
            default -> this.currentContainer != null && this.currentContainer.ownsBedrockSlot(name, slot) ? this.currentContainer : null;
        };
    }

    /**
     * Closes the player inventory that was opened on the Bedrock side only for a request.
     */
    public void closeTemporaryPlayerInventory() {
        if (this.currentContainer != this.inventoryContainer) return;
        this.markPendingClose(this.inventoryContainer);
        PacketFactory.sendBedrockContainerClose(this.user(), this.inventoryContainer.containerId(), ContainerType.NONE);
    }

    /**
     * Closes whatever the Java client shows, before the player inventory is reopened for the
     * server's authoritative contents.
     */
    public void closeScreenForInventoryRecovery() {
        final Container open = this.currentContainer;
        this.setCurrentContainer(null);
        this.pendingCloseContainer = null;
        if (open == null || open == this.inventoryContainer) return;
        final PacketWrapper close = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_CLOSE, this.user());
        close.write(Types.VAR_INT, Byte.toUnsignedInt(open.javaContainerId()));
        close.send(BedrockProtocol.class);
        PacketFactory.sendBedrockContainerClose(this.user(), open.containerId(), ContainerType.NONE);
    }

}
