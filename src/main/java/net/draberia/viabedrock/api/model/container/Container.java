package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * A Bedrock container as the Java client sees it. Items are kept by item index (itemIndex of the
 * Bedrock slot); Java slots are mapped through javaSlot and bedrockSlot. One id serves both sides.
 */
public abstract class Container implements Cloneable {

    /**
     * The Java slot id of a click outside the window.
     */
    private static final short OUTSIDE_SLOT = -999;

    protected final UserConnection user;
    protected final byte containerId;
    protected final ContainerType type;
    protected final TextComponent title;
    protected final BlockPosition position;
    protected BedrockItem[] items;
    private final Set<String> validBlockTags;
    private boolean blockBound;
    private long serverRevision;
    private long serverDataRevision;
    private Map<Integer, Integer> data = new HashMap<>();
    private List<Short> dragSlots;
    private int dragType;

    protected Container(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title, final BlockPosition position, final int size, final String... validBlockTags) {
        this.user = user;
        this.containerId = containerId;
        this.type = type;
        this.title = title;
        this.position = position;
        this.items = BedrockItem.emptyArray(size);
        this.validBlockTags = Set.of(validBlockTags);
    }

    public abstract FullContainerName getFullContainerName(final int slot);

    public byte containerId() {
        return this.containerId;
    }

    public byte javaContainerId() {
        return this.containerId;
    }

    public ContainerType type() {
        return this.type;
    }

    public TextComponent title() {
        return this.title;
    }

    public BlockPosition position() {
        return this.position;
    }

    public int size() {
        return this.items.length;
    }

    public boolean isBlockBound() {
        return this.blockBound;
    }

    /**
     * Binds the container to its block once the block at its position carries one of the valid
     * block tags; a container without a position or tags stays unbound.
     */
    public void resolveBlockBinding() {
        if (this.blockBound || this.position == null || this.validBlockTags.isEmpty()) return;
        final String tag = this.user.get(BlockStateRewriter.class).tag(this.user.get(ChunkTracker.class).getBlockState(this.position));
        this.blockBound = tag != null && this.validBlockTags.contains(tag);
    }

    public BedrockItem getItem(final int bedrockSlot) {
        return this.items[this.itemIndex(bedrockSlot)];
    }

    public void setItem(final int bedrockSlot, final BedrockItem item) {
        final int index = this.itemIndex(bedrockSlot);
        final BedrockItem oldItem = this.items[index];
        this.items[index] = item;
        if (!oldItem.equals(item)) {
            this.onSlotChanged(index, oldItem, item);
        }
    }

    /**
     * The items by item index, as a new array.
     */
    public BedrockItem[] getItems() {
        return Arrays.copyOf(this.items, this.items.length);
    }

    /**
     * Replaces all items (by item index) and fires onSlotChanged for each changed one. Returns
     * whether anything changed; an array of another length is rejected.
     */
    public boolean setItems(final BedrockItem[] newItems) {
        if (newItems.length != this.items.length) {
            throw new IllegalArgumentException("Expected " + this.items.length + " items for " + this.type + ", got " + newItems.length);
        }
        boolean changed = false;
        for (int i = 0; i < newItems.length; i++) {
            final BedrockItem oldItem = this.items[i];
            this.items[i] = newItems[i];
            if (!oldItem.equals(newItems[i])) {
                changed = true;
                this.onSlotChanged(i, oldItem, newItems[i]);
            }
        }
        return changed;
    }

    /**
     * The items in Java slot order, for the Java contents packet.
     */
    public BedrockItem[] getJavaItems() {
        return this.itemsInJavaOrder(this.getItems());
    }

    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] source) {
        final BedrockItem[] result = BedrockItem.emptyArray(this.javaSize());
        for (int javaSlot = 0; javaSlot < result.length; javaSlot++) {
            final int bedrockSlot = this.bedrockSlot(javaSlot);
            final int index = bedrockSlot < 0 ? -1 : this.itemIndex(bedrockSlot);
            if (index >= 0 && index < source.length) result[javaSlot] = source[index];
        }
        return result;
    }

    public int javaSize() {
        return this.size();
    }

    public int javaSlot(final int bedrockSlot) {
        return bedrockSlot >= 0 && bedrockSlot < this.javaSize() ? bedrockSlot : -1;
    }

    public int bedrockSlot(final int javaSlot) {
        return javaSlot >= 0 && javaSlot < this.javaSize() ? javaSlot : -1;
    }

    protected int itemIndex(final int bedrockSlot) {
        return bedrockSlot;
    }

    protected boolean canPlaceItem(final int bedrockSlot, final BedrockItem item) {
        return true;
    }

    protected void onSlotChanged(final int index, final BedrockItem oldItem, final BedrockItem newItem) {
    }

    /**
     * The most of that item a slot holds: a full stack unless the slot takes fewer.
     */
    protected int slotCapacity(final int bedrockSlot, final BedrockItem item) {
        return this.maxStackSize(item);
    }

    /**
     * Whether the request slot of that container name is one of this container's slots.
     */
    public boolean ownsBedrockSlot(final FullContainerName name, final int slot) {
        final int index = this.itemIndex(slot);
        if (index < 0 || index >= this.items.length) return false;
        try {
            return this.getFullContainerName(slot).equals(name);
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The Bedrock slot that a request or response slot names.
     */
    public int slotFromRequest(final int requestSlot) {
        return requestSlot;
    }

    public ItemStackRequestSlotInfo requestSlotInfo(final int slot, final Integer netId) {
        return new ItemStackRequestSlotInfo(this.getFullContainerName(slot), (byte) slot, netId == null ? 0 : netId);
    }

    /**
     * A copy with the amount lowered, or the empty item when nothing is left.
     */
    protected BedrockItem itemAfterRemovingAmount(final BedrockItem item, final int amount) {
        if (item.amount() - amount <= 0) return BedrockItem.empty();
        final BedrockItem remaining = item.copy();
        remaining.setAmount(item.amount() - amount);
        return remaining;
    }

    public long serverRevision() {
        return this.serverRevision;
    }

    /**
     * Called for each authoritative content or slot update from the server.
     */
    public void markServerUpdate() {
        this.serverRevision++;
    }

    public long serverDataRevision() {
        return this.serverDataRevision;
    }

    public Map<Integer, Integer> getData() {
        return this.data;
    }

    /**
     * Stores one Bedrock container data value from the server.
     */
    public void setData(final int id, final int value) {
        this.data.put(id, value);
        this.serverDataRevision++;
    }

    /**
     * The Java property id of a Bedrock container data id, or -1 when it has none.
     */
    public short translateContainerData(final int containerData) {
        return -1;
    }

    public boolean handleButtonClick(final int buttonId) {
        return false;
    }

    public void selectBundleItem(final short javaSlot, final int selectedItem) {
    }

    /**
     * A snapshot with its own item array; the items themselves are shared.
     */
    public Container copy() {
        try {
            final Container copy = (Container) super.clone();
            copy.items = this.getItems();
            copy.data = new HashMap<>(this.data);
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The slot a Java window slot refers to: this container's slots first, then the player's
     * main inventory rows and hotbar. Null for a slot with no Bedrock counterpart.
     */
    protected SlotRef slotRef(final short javaSlot) {
        if (javaSlot < 0) return null;
        if (javaSlot < this.javaSize()) {
            final int bedrockSlot = this.bedrockSlot(javaSlot);
            return bedrockSlot < 0 ? null : new SlotRef(this, bedrockSlot);
        }
        final int inventorySlot = javaSlot - this.javaSize();
        if (inventorySlot >= 36) return null;
        return new SlotRef(this.user.get(InventoryTracker.class).getInventoryContainer(), inventorySlot < 27 ? inventorySlot + 9 : inventorySlot - 27);
    }

    /**
     * Where a shift-click sends the item, in the Java slots of each range's container: from this
     * container into the player inventory (main rows first, hotbar last), from the player
     * inventory into this container.
     */
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        if (source.container() == inventory) {
            return List.of(new QuickMoveRange(this, 0, this.javaSize(), false));
        }
        return List.of(new QuickMoveRange(inventory, 9, 45, true));
    }

    /**
     * Turns a Java click into one item stack request, applies it locally and sends it. Returns
     * false when the click cannot be expressed, so the caller resends the contents.
     */
    public boolean handleClick(final int revision, final short javaSlot, final byte button, final ContainerInput action) {
        final InventoryTracker tracker = this.user.get(InventoryTracker.class);
        final Container hud = tracker.getHudContainer();
        final List<Transfer> transfers = new ArrayList<>();
        if (action == ContainerInput.PICKUP && javaSlot == OUTSIDE_SLOT) {
            final BedrockItem cursor = hud.getItem(0);
            if (cursor.isEmpty() || button != 0 && button != 1) return false;
            transfers.add(new Transfer(new SlotRef(hud, 0), null, button == 0 ? cursor.amount() : 1));
        } else if (action == ContainerInput.PICKUP) {
            final SlotRef slot = this.slotRef(javaSlot);
            if (slot == null || button != 0 && button != 1) return false;
            final BedrockItem cursor = hud.getItem(0);
            final BedrockItem item = slot.item();
            final SlotRef cursorRef = new SlotRef(hud, 0);
            if (cursor.isEmpty()) {
                if (item.isEmpty()) return false;
                // A right click takes the larger half.
                transfers.add(new Transfer(slot, cursorRef, button == 0 ? item.amount() : (item.amount() + 1) / 2));
            } else if (!slot.container().canPlaceItem(slot.bedrockSlot(), cursor)) {
                return false;
            } else if (item.isEmpty() || !item.isDifferent(cursor)) {
                final int room = slot.container().slotCapacity(slot.bedrockSlot(), cursor) - item.amount();
                final int amount = Math.min(room, button == 0 ? cursor.amount() : 1);
                if (amount <= 0) return false;
                transfers.add(new Transfer(cursorRef, slot, amount));
            } else {
                transfers.add(new Transfer(slot, cursorRef, -1));
            }
        } else if (action == ContainerInput.QUICK_MOVE) {
            final SlotRef source = this.slotRef(javaSlot);
            if (source == null || source.item().isEmpty()) return false;
            this.planQuickMove(javaSlot, source, transfers);
            if (transfers.isEmpty()) return false;
        } else if (action == ContainerInput.SWAP) {
            // Buttons 0-8 name a hotbar slot, 40 the offhand.
            final SlotRef slot = this.slotRef(javaSlot);
            final SlotRef hotbar = button >= 0 && button < 9 ? new SlotRef(tracker.getInventoryContainer(), button) : button == 40 ? new SlotRef(tracker.getOffhandContainer(), 0) : null;
            if (slot == null || hotbar == null || slot.equals(hotbar) || slot.item().isEmpty() && hotbar.item().isEmpty()) return false;
            if (hotbar.item().isEmpty()) {
                transfers.add(new Transfer(slot, hotbar, slot.item().amount()));
            } else if (!slot.container().canPlaceItem(slot.bedrockSlot(), hotbar.item())) {
                return false;
            } else {
                transfers.add(slot.item().isEmpty() ? new Transfer(hotbar, slot, hotbar.item().amount()) : new Transfer(slot, hotbar, -1));
            }
        } else if (action == ContainerInput.THROW) {
            // Q drops one item of the slot, Ctrl+Q the stack.
            final SlotRef slot = this.slotRef(javaSlot);
            if (slot == null || slot.item().isEmpty() || button != 0 && button != 1) return false;
            transfers.add(new Transfer(slot, null, button == 0 ? 1 : slot.item().amount()));
        } else if (action == ContainerInput.PICKUP_ALL) {
            // A double click with items on the cursor collects more of them.
            final SlotRef slot = this.slotRef(javaSlot);
            if (hud.getItem(0).isEmpty() || slot != null && !slot.item().isEmpty()) return false;
            this.planPickupAll(button, hud, transfers);
            if (transfers.isEmpty()) return false;
        } else if (action == ContainerInput.QUICK_CRAFT) {
            return this.handleDrag(revision, javaSlot, button, hud, transfers);
        } else {
            return false;
        }
        return this.sendTransfers(revision, hud, transfers);
    }

    private void planQuickMove(final short javaSlot, final SlotRef source, final List<Transfer> transfers) {
        final BedrockItem item = source.item();
        int remaining = item.amount();
        for (final QuickMoveRange range : this.quickMoveRanges(javaSlot, source)) {
            // Stacks of the same item are topped up first, then empty slots are filled.
            for (final boolean merge : new boolean[]{true, false}) {
                for (int i = 0; i < range.to() - range.from() && remaining > 0; i++) {
                    final int rangeSlot = range.reverse() ? range.to() - 1 - i : range.from() + i;
                    final int bedrockSlot = range.container().bedrockSlot(rangeSlot);
                    if (bedrockSlot < 0 || range.container() == source.container() && bedrockSlot == source.bedrockSlot()) continue;
                    final BedrockItem target = range.container().getItem(bedrockSlot);
                    if (merge == target.isEmpty() || merge && target.isDifferent(item) || !range.container().canPlaceItem(bedrockSlot, item)) continue;
                    final int amount = Math.min(remaining, range.container().slotCapacity(bedrockSlot, item) - target.amount());
                    if (amount <= 0) continue;
                    transfers.add(new Transfer(source, new SlotRef(range.container(), bedrockSlot), amount));
                    remaining -= amount;
                }
            }
        }
    }

    /**
     * Collects items of the cursor's kind into it, up to a full stack, in window slot order (the
     * reverse for button 1): stacks that are not full first, then full ones. Result previews
     * give nothing.
     */
    private void planPickupAll(final byte button, final Container hud, final List<Transfer> transfers) {
        final BedrockItem cursor = hud.getItem(0);
        final int slots = this.javaSize() + 36;
        int room = this.maxStackSize(cursor) - cursor.amount();
        for (final boolean full : new boolean[]{false, true}) {
            for (int i = 0; i < slots && room > 0; i++) {
                final SlotRef slot = this.slotRef((short) (button == 0 ? i : slots - 1 - i));
                if (slot == null || slot.item().isEmpty() || slot.item().isDifferent(cursor) || (slot.item().amount() >= this.maxStackSize(cursor)) != full
                        || slot.container().getFullContainerName(slot.bedrockSlot()).name().name().contains("Preview")) continue;
                final int amount = Math.min(room, slot.item().amount());
                transfers.add(new Transfer(slot, new SlotRef(hud, 0), amount));
                room -= amount;
            }
        }
    }

    /**
     * A drag comes as one click per step: a start, one per slot, an end. The button's low two
     * bits are the step, the next two the kind: 0 splits the cursor evenly, 1 puts one in each
     * slot (2, the middle button's creative copy, is refused). The end sends one request.
     */
    private boolean handleDrag(final int revision, final short javaSlot, final byte button, final Container hud, final List<Transfer> transfers) {
        final int step = button & 3;
        final BedrockItem cursor = hud.getItem(0);
        if (step == 0) {
            this.dragType = button >> 2 & 3;
            this.dragSlots = cursor.isEmpty() || this.dragType > 1 ? null : new ArrayList<>();
            return this.dragSlots != null;
        }
        final List<Short> dragged = this.dragSlots;
        if (dragged == null || step > 2) return false;
        if (step == 1) {
            // A slot joins when it can take the item and the cursor has one left for it.
            final SlotRef slot = this.slotRef(javaSlot);
            if (slot != null && !dragged.contains(javaSlot) && cursor.amount() > dragged.size() && (slot.item().isEmpty() || !slot.item().isDifferent(cursor))
                    && slot.container().canPlaceItem(slot.bedrockSlot(), cursor)) {
                dragged.add(javaSlot);
            }
            return true;
        }
        this.dragSlots = null;
        // A drag over one slot is a plain click with that button.
        if (dragged.size() == 1) return this.handleClick(revision, dragged.getFirst(), (byte) this.dragType, ContainerInput.PICKUP);
        for (final short dragSlot : dragged) {
            final SlotRef slot = this.slotRef(dragSlot);
            final int amount = Math.min(this.dragType == 0 ? cursor.amount() / dragged.size() : 1, slot.container().slotCapacity(slot.bedrockSlot(), cursor) - slot.item().amount());
            if (amount > 0) transfers.add(new Transfer(new SlotRef(hud, 0), slot, amount));
        }
        return !transfers.isEmpty() && this.sendTransfers(revision, hud, transfers);
    }

    /**
     * Builds the request from the transfers (a negative amount swaps, a null destination drops),
     * snapshots every container it touches, applies it locally and sends it.
     */
    private boolean sendTransfers(final int revision, final Container hud, final List<Transfer> transfers) {
        final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        final Set<Container> touched = new LinkedHashSet<>();
        // Net ids are read before the local update, since the request names the stacks as they are.
        for (final Transfer transfer : transfers) {
            final SlotRef source = transfer.source();
            final ItemStackRequestSlotInfo sourceInfo = source.container().requestSlotInfo(source.bedrockSlot(), source.item().isEmpty() ? 0 : source.item().netId());
            touched.add(source.container());
            if (transfer.destination() == null) {
                actions.add(new ItemStackRequestAction.DropAction(transfer.amount(), sourceInfo, false));
                continue;
            }
            final SlotRef destination = transfer.destination();
            touched.add(destination.container());
            final ItemStackRequestSlotInfo destinationInfo = destination.container().requestSlotInfo(destination.bedrockSlot(), destination.item().isEmpty() ? 0 : destination.item().netId());
            if (transfer.amount() < 0) {
                actions.add(new ItemStackRequestAction.SwapAction(sourceInfo, destinationInfo));
            } else if (destination.container() == hud && destination.bedrockSlot() == 0) {
                actions.add(new ItemStackRequestAction.TakeAction(transfer.amount(), sourceInfo, destinationInfo));
            } else {
                actions.add(new ItemStackRequestAction.PlaceAction(transfer.amount(), sourceInfo, destinationInfo));
            }
        }
        touched.remove(hud);
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestTracker.nextRequestId(), actions, List.of(), TextProcessingEventOrigin.unknown);
        requestTracker.addRequest(new InventoryRequestStorage(request, revision, hud.copy(), touched.stream().map(Container::copy).toList()));
        for (final Transfer transfer : transfers) {
            final SlotRef source = transfer.source();
            final BedrockItem sourceItem = source.item();
            if (transfer.destination() == null) {
                source.set(this.itemAfterRemovingAmount(sourceItem, transfer.amount()));
            } else if (transfer.amount() < 0) {
                final BedrockItem destinationItem = transfer.destination().item();
                transfer.destination().set(sourceItem);
                source.set(destinationItem);
            } else {
                final BedrockItem destinationItem = transfer.destination().item();
                final BedrockItem moved = destinationItem.isEmpty() ? sourceItem.copy() : destinationItem.copy();
                moved.setAmount(destinationItem.amount() + transfer.amount());
                transfer.destination().set(moved);
                source.set(this.itemAfterRemovingAmount(sourceItem, transfer.amount()));
            }
        }
        PacketFactory.sendBedrockInventoryRequest(this.user, request);
        return true;
    }

    private int maxStackSize(final BedrockItem item) {
        return this.user.get(ItemRewriter.class).maxStackSize(item);
    }

    /**
     * Java slots from (inclusive) to (exclusive) of a container; reverse fills from the end.
     */
    public record QuickMoveRange(Container container, int from, int to, boolean reverse) {
    }

    /**
     * One Bedrock slot of a container.
     */
    public record SlotRef(Container container, int bedrockSlot) {

        public BedrockItem item() {
            return this.container.getItem(this.bedrockSlot);
        }

        void set(final BedrockItem item) {
            this.container.setItem(this.bedrockSlot, item);
        }
    }

    private record Transfer(SlotRef source, SlotRef destination, int amount) {
    }

}
