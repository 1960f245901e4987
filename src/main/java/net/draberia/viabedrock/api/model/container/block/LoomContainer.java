/*
 * Models a loom for a Java client on a Bedrock server: Java slots 0 to 3 map to Bedrock slots 9,
 * 10, 11 and the result preview 50, and the result is predicted locally from banner, dye and a
 * chosen pattern. The pattern comes from the material slot or a Java pattern button, and
 * refreshOutput combines it with the inputs through LoomPatterns. Taking the result sends a
 * Bedrock item stack request and edits the slots ahead of the reply; pendingResult allows one such
 * request at a time, and handleResponse clears it and can repeat a shift-click.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.DyeColor;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class LoomContainer extends InputContainer {

    /**
     * Bedrock pattern code used by the next craft; set from the material slot or a button, null
     * when a material is removed.
     */
    private String selectedPattern;
    /**
     * Request id of the craft awaiting a response; while non-null, further result clicks are
     * refused.
     */
    private Integer pendingResult;
    /**
     * Set when the pending craft came from a shift-click, so a successful response queues another
     * quick move with resultRevision.
     */
    private boolean repeatQuickMove;
    private int resultRevision;

    public LoomContainer(UserConnection user, final byte bedrockWindowId, final TextComponent javaTitle, final BlockPosition position) {
        super(user, bedrockWindowId, ContainerType.LOOM, javaTitle, position, 4, "loom");
    }

    @Override
    protected int[] inputSlots() {
        return new int[]{9, 10, 11};
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        final ContainerEnumName containerName = switch (bedrockSlot) {
            case 9 -> ContainerEnumName.LoomInputContainer;
            case 10 -> ContainerEnumName.LoomDyeContainer;
            case 11 -> ContainerEnumName.LoomMaterialContainer;
            case 50 -> ContainerEnumName.LoomResultPreviewContainer;
            default -> throw new IllegalArgumentException("Invalid loom slot: " + bedrockSlot);
        };
        return new FullContainerName(containerName, null);
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        if (bedrockSlot >= 9 && bedrockSlot <= 11) return bedrockSlot - 9;
        if (bedrockSlot == 50) return 3;
        return -1;
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        if (javaSlot >= 0 && javaSlot <= 2) return javaSlot + 9;
        if (javaSlot == 3) return 50;
        return -1;
    }

    @Override
    protected int itemIndex(final int javaSlot) {
        // Passes the slot through javaSlot, so 9..11 become indices 0..2, 50 becomes 3, and
        // anything else -1.
        return this.javaSlot(javaSlot);
    }

    private String identifier(final BedrockItem item) {
        return this.user.get(ItemRewriter.class).getItems().inverse().get(item.identifier());
    }

    @Override
    protected void onSlotChanged(final int slot, final BedrockItem oldItem, final BedrockItem newItem) {
        // Index 3 holds the computed result, so its changes are ignored here. A new material
        // replaces the selected pattern even if a button chose one, and removing the material
        // clears it.
        if (slot >= 3) return;
        if (slot == 2 && oldItem.isDifferent(newItem)) {
            this.selectedPattern = newItem.isEmpty() ? null : LoomPatterns.material(this.identifier(newItem));
        }
        this.refreshOutput();
    }

    private void refreshOutput() {
        // A dye only counts when slot 0 holds a banner; without a dye or a pattern the preview is
        // empty.
        final DyeColor dye = !this.items[1].isEmpty() && "minecraft:banner".equals(this.identifier(this.items[0])) ? LoomPatterns.dye(this.identifier(this.items[1]), this.items[1].data()) : null;
        this.items[3] = dye == null || this.selectedPattern == null ? BedrockItem.empty() : LoomPatterns.result(this.items[0], dye, this.selectedPattern);
    }

    @Override
    public boolean handleButtonClick(final int buttonId) {
        if (this.isClosing()) return false;
        // The button index is resolved through the Java no_item_required tag list and the
        // banner_pattern registry, then turned into a Bedrock pattern code.
        final CompoundTag registry = BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag("minecraft:banner_pattern");
        final CompoundTag tags = BedrockProtocol.MAPPINGS.getJavaTags().getCompoundTag("minecraft:banner_pattern");
        final Tag value = tags.get("minecraft:no_item_required");
        final String requested = LoomPatterns.button(buttonId, registry, value instanceof final IntArrayTag ids ? ids : null, BedrockProtocol.MAPPINGS.getBedrockToJavaBannerPatterns().inverse());
        // An unknown button is refused, and so is any button while slot 2 holds an item.
        if (requested == null || !this.items[2].isEmpty()) return false;
        this.selectedPattern = requested;
        this.refreshOutput();
        // Content is resent so the client sees the new preview in slot 3.
        PacketFactory.sendJavaContainerSetContent(this.user, this);
        return true;
    }

    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short slot, final SlotRef sourceSlot) {
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        if (sourceSlot.container() != inventory) return super.quickMoveRanges(slot, sourceSlot);
        final BedrockItem item = sourceSlot.container().getItem(sourceSlot.bedrockSlot());
        final String identifier = this.identifier(item);
        // Items from the player inventory go to the slot that accepts them: banners to 0, dyes to
        // 1, pattern materials to 2. Anything else moves within the inventory: from a slot below 9
        // to the range 9 to the end, otherwise to 36 up to 45.
        final int javaSlot = "minecraft:banner".equals(identifier) ? 0 : LoomPatterns.dye(identifier, item.data()) != null ? 1 : LoomPatterns.material(identifier) != null ? 2 : -1;
        if (javaSlot >= 0) return List.of(new QuickMoveRange(this, javaSlot, javaSlot + 1, false));
        return sourceSlot.bedrockSlot() < 9 ? List.of(new QuickMoveRange(inventory, 9, inventory.size(), false)) : List.of(new QuickMoveRange(inventory, 36, 45, false));
    }

    @Override
    public boolean handleClick(final int revision, final short slot, final byte mouseButton, final ContainerInput action) {
        if (this.isClosing()) return false;
        if (slot != 3) return super.handleClick(revision, slot, mouseButton, action);
        // Only one craft may be pending, and only a left-button pickup or a quick move can take
        // the result.
        if (this.pendingResult != null || (action != ContainerInput.PICKUP && action != ContainerInput.QUICK_MOVE) || (action == ContainerInput.PICKUP && mouseButton != 0)) return false;
        this.refreshOutput();
        // The preview is recomputed first, and both consumed inputs need net ids because the
        // request names them.
        final BedrockItem result = this.items[3];
        if (result.isEmpty() || this.items[0].netId() == null || this.items[1].netId() == null) return false;

        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final boolean quickMove = action == ContainerInput.QUICK_MOVE;
        // A pickup puts the result in slot 0 of the HUD container; a quick move searches the
        // inventory container with destination.
        final Container target = quickMove ? inventory.getInventoryContainer() : inventory.getHudContainer();
        final int max = this.user.get(ItemRewriter.class).maxStackSize(result);
        final int destination = quickMove ? this.destination(target, result, max) : 0;
        if (destination < 0) return false;
        final BedrockItem current = target.getItem(destination);
        // The destination must be empty, or hold the same item with a known net id and room for
        // one more.
        if (!current.isEmpty() && (current.isDifferent(result) || current.netId() == null || current.amount() >= max)) {
            return false;
        }

        final InventoryRequestTracker requests = this.user.get(InventoryRequestTracker.class);
        final int requestId = requests.nextRequestId();
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, resultActions(this.selectedPattern, this.items[0], this.items[1], this.items[3], requestId, target.requestSlotInfo(destination, current.isEmpty() ? 0 : current.netId())), List.of(), TextProcessingEventOrigin.unknown);
        // The stored copies are taken before the local edits below, so they hold the slots as they
        // were before this craft.
        requests.addRequest(new InventoryRequestStorage(request, revision, inventory.getHudContainer().copy(), quickMove ? List.of(this.copy(), target.copy()) : List.of(this.copy())));
        this.pendingResult = requestId;
        this.repeatQuickMove = quickMove;
        this.resultRevision = revision;
        // The banner and dye each lose one right away, ahead of the server's answer.
        this.setItem(9, this.itemAfterRemovingAmount(this.items[0], 1));
        this.setItem(10, this.itemAfterRemovingAmount(this.items[1], 1));
        final BedrockItem placed = (current.isEmpty() ? result.copy() : current.copy());
        // Adds one to the existing stack or starts a new one from the result, e.g. a stack of 3
        // matching banners becomes 4.
        placed.setAmount(current.amount() + 1);
        // A new stack is known by the request that made it until a response names it.
        if (current.isEmpty()) placed.setNetId(requestId);
        target.setItem(destination, placed);
        PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{request});
        return true;
    }

    static List<ItemStackRequestAction> resultActions(final String pattern, final BedrockItem banner, final BedrockItem dye, final BedrockItem result, final int requestId, final ItemStackRequestSlotInfo resultSource) {
        // Crafts one pattern layer, lists the expected result, consumes one banner from slot 9 and
        // one dye from slot 10 by net id, and places one item from created output slot 50, named
        // by the request id, into resultSource. No action consumes slot 11.
        return List.of(
            new ItemStackRequestAction.CraftLoomAction(pattern, 1),
            new ItemStackRequestAction.CraftResultsDeprecatedAction(List.of(result.copy()), 1),
            new ItemStackRequestAction.ConsumeAction(1, new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.LoomInputContainer, null), (byte) 9, banner.netId())),
            new ItemStackRequestAction.ConsumeAction(1, new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.LoomDyeContainer, null), (byte) 10, dye.netId())),
            new ItemStackRequestAction.PlaceAction(1, new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId), resultSource)
        );
    }

    @Override
    public boolean handleResponse(final int requestId, final boolean success) {
        // The base handling runs for every response; only the pending craft's id goes further, and
        // false is returned in every case.
        super.handleResponse(requestId, success);
        if (this.pendingResult == null || this.pendingResult != requestId) return false;
        this.pendingResult = null;
        this.refreshOutput();
        // After a successful shift-click craft, another quick move on slot 3 is queued with the
        // same revision, so crafting repeats until a check in handleClick fails.
        if (success && this.repeatQuickMove && !this.isClosing()) {
            this.user.get(InventoryRequestTracker.class).queueClick(this, this.resultRevision, (short) 3, (byte) 0, ContainerInput.QUICK_MOVE);
        }
        return false;
    }

    private int destination(final Container inventory, final BedrockItem result, final int maxStack) {
        // Two passes: first the first partial stack of the same item with a net id and under
        // maxStack, then the first empty slot; -1 if neither exists. E.g. slot 0 empty and slot 5
        // holding 2 of the result gives 5.
        for (final boolean existing : new boolean[]{true, false}) {
            for (int slot = 0; slot < inventory.size(); slot++) {
                final BedrockItem item = inventory.getItem(slot);
                if (existing ? !item.isEmpty() && !item.isDifferent(result) && item.netId() != null && item.amount() < maxStack : item.isEmpty()) return slot;
            }
        }
        return -1;
    }

}
