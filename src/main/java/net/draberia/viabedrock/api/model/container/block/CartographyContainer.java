/*
 * Bridges a Java cartography table screen to a Bedrock cartography container, mapping Java slots
 * 0, 1 and 2 to Bedrock slots 12, 13 and 50. Whenever an input slot changes, refreshOutput asks
 * CartographyRecipes for a selection, puts its result in the preview slot and pushes a
 * custom-payload state to the client. Taking the result sends a Bedrock item stack request,
 * applies the consumption and placement locally at once, and refuses further takes until
 * handleResponse clears pendingResult. Renaming goes through a Java dialog whose reply reaches
 * handleNameResponse and then setRenameText.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.mcstructs.converter.impl.v1_21_5.NbtConverter_v1_21_5;
import com.viaversion.viaversion.libs.mcstructs.core.Identifier;
import com.viaversion.viaversion.libs.mcstructs.dialog.ActionButton;
import com.viaversion.viaversion.libs.mcstructs.dialog.AfterAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.Input;
import com.viaversion.viaversion.libs.mcstructs.dialog.action.CustomAllAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.MultiActionDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.TextInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.serializer.DialogSerializer;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.draberia.viabedrock.api.model.CartographyState;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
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
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.MapTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class CartographyContainer extends InputContainer {

    /**
     * Prefix of the dialog action identifier; a random UUID is appended for each opened dialog so
     * that a reply to an older dialog can be told apart.
     */
    public static final String NAME_RESPONSE_PREFIX = "viabedrock:cartography_name/";

    /**
     * Last state sent to the client; sendState compares against it to skip identical payloads.
     */
    private CartographyState sentState;
    /**
     * Incremented on each accepted rename, so the state differs even when the text returns to an
     * earlier value.
     */
    private int editAcknowledgements;
    /**
     * True while setItems applies a bulk update, so per-slot callbacks leave the output refresh to
     * a single call at the end.
     */
    private boolean updatingContent;
    private String renameText = "";
    /**
     * Identifier of the open name dialog, or null when none is open.
     */
    private String nameResponseId;
    /**
     * Source map id for which a locked copy was last requested, and the id chosen for that copy; a
     * new request goes out only when the source id changes.
     */
    private Long lockedSourceId;
    private Long lockedPreviewId;
    /**
     * Request id of the in-flight result take; while it is non-null, clicks on the result slot are
     * refused.
     */
    private Integer pendingResult;
    private CartographyRecipes.Selection selection;

    public CartographyContainer(final UserConnection user, final byte javaContainerId, final TextComponent title, final BlockPosition pos) {
        super(user, javaContainerId, ContainerType.CARTOGRAPHY, title, pos, 3, "cartography_table");
    }

    @Override
    protected int[] inputSlots() {
        // Only 12 and 13 are inputs; slot 50 holds the result preview.
        return new int[]{12, 13};
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        // Any slot other than 12, 13 or 50 throws.
        return new FullContainerName(switch (bedrockSlot) {
            case 12 -> ContainerEnumName.CartographyInputContainer;
            case 13 -> ContainerEnumName.CartographyAdditionalContainer;
            case 50 -> ContainerEnumName.CartographyResultPreviewContainer;
            default -> throw new IllegalArgumentException("Invalid cartography slot: " + bedrockSlot);
        }, null);
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // Unmapped slots give -1 in both directions.
        return bedrockSlot == 12 ? 0 : bedrockSlot == 13 ? 1 : bedrockSlot == 50 ? 2 : -1;
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        return javaSlot == 0 ? 12 : javaSlot == 1 ? 13 : javaSlot == 2 ? 50 : -1;
    }

    @Override
    protected int itemIndex(final int bedrockSlot) {
        // The items array is indexed like Java slots: items[0] input, items[1] additional,
        // items[2] result.
        return this.javaSlot(bedrockSlot);
    }

    private String identifier(final BedrockItem item) {
        // Reverse lookup from a Bedrock item id to its identifier string; it can be null, which
        // the literal-first equals checks below simply treat as no match.
        return this.user.get(ItemRewriter.class).getItems().inverse().get(item.identifier());
    }

    @Override
    public boolean setItems(final BedrockItem[] newItems) {
        // Cleared in finally so a throwing update cannot leave later single-slot changes unable to
        // refresh.
        this.updatingContent = true;
        final boolean changed;
        try {
            changed = super.setItems(newItems);
        } finally {
            this.updatingContent = false;
        }
        // One refresh after all slots are set, and only when something changed.
        if (changed) this.refreshOutput();
        return changed;
    }

    @Override
    protected void onSlotChanged(final int index, final BedrockItem oldItem, final BedrockItem newItem) {
        // Only the two input slots matter; writes to the result slot at index 2 must not trigger a
        // recompute.
        if (index >= 2) return;
        final var identifier = this.identifier(newItem);
        // When a map lands in an empty input (the second slot counts only while the first is
        // empty), its display name seeds the rename text; a map named "Base" sets renameText to
        // "Base", an unnamed one resets it to "".
        if (oldItem.isEmpty() && !newItem.isEmpty() && (index == 0 || this.items[0].isEmpty())
            && ("minecraft:filled_map".equals(identifier) || "minecraft:empty_map".equals(identifier))) {
            final var display = newItem.tag() == null ? null : newItem.tag().getCompoundTag("display");
            this.renameText = display == null ? "" : display.getString("Name", "");
        }
        if (!this.updatingContent) this.refreshOutput();
    }

    private void refreshOutput() {
        final var maps = this.user.get(MapTracker.class);
        // The map id comes from the first slot, or from the second when the first is empty,
        // matching the slot swap CartographyRecipes.select performs.
        final var sourceId = CartographyRecipes.mapId(this.items[0].isEmpty() ? this.items[1] : this.items[0]);
        // Map data and the creation id list are looked up only when a map id is known; otherwise
        // null and an empty list are passed.
        this.selection = CartographyRecipes.select(this.user.get(CraftingDataTracker.class).getCraftingDataList(), this.items[0], this.identifier(this.items[0]), this.items[1], this.identifier(this.items[1]), sourceId == null ? null : maps.mapData(sourceId), sourceId == null ? List.of() : maps.creationMapIds(sourceId), this.renameText, (ingredient, item) -> ingredient.matchesItem(this.user, item));
        this.items[2] = this.selection == null ? BedrockItem.empty() : this.selection.result();
        if (this.selection != null && this.selection.operation() == CartographyRecipes.Operation.LOCK) {
            // Request a locked copy from the server once per source map so the preview can show it
            if (!sourceId.equals(this.lockedSourceId)) {
                this.lockedSourceId = sourceId;
                // Random id from 1 up to 2^32 - 1 for the locked copy the server is asked to
                // create.
                this.lockedPreviewId = ThreadLocalRandom.current().nextLong(1, 1L << 32);
                final var create = PacketWrapper.create(ServerboundBedrockPackets.MAP_CREATE_LOCKED_COPY, this.user);
                create.write(BedrockTypes.VAR_LONG, sourceId);
                create.write(BedrockTypes.VAR_LONG, this.lockedPreviewId);
                create.sendToServer(BedrockProtocol.class);
            }
            // Stamped again on every refresh, because select builds the preview as a fresh copy of
            // the source map each time.
            this.items[2].tag().putLong("map_uuid", this.lockedPreviewId);
        }
        // sendState skips the send when nothing changed, so calling it on every refresh costs no
        // packet.
        this.sendState();
    }

    public void sendState() {
        // The operation name is lowercased, or "empty" without a selection.
        final var state = new CartographyState(this.javaContainerId(), this.editAcknowledgements, this.selection == null ? "empty" : this.selection.operation().name().toLowerCase(Locale.ROOT), this.renameText);
        if (state.equals(this.sentState)) return;
        final var packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user);
        packet.write(Types.STRING, "viabedrock:cartography");
        packet.write(CartographyState.TYPE, state);
        packet.send(BedrockProtocol.class);
        this.sentState = state;
    }

    public void refresh() {
        // The full content is resent only when the preview item or its count changed.
        final var previous = this.items[2].copy();
        this.refreshOutput();
        if (previous.isDifferent(this.items[2]) || previous.amount() != this.items[2].amount()) {
            PacketFactory.sendJavaContainerSetContent(this.user, this);
        }
    }

    public void setRenameText(final String value) {
        // Ignored while closing or when longer than 30 characters, the same cap the name dialog's
        // text field uses.
        if (this.isClosing() || value.length() > 30) return;
        this.renameText = value;
        this.editAcknowledgements++;
        this.refreshOutput();
        // Resent after every accepted rename, since the preview's display name has changed.
        PacketFactory.sendJavaContainerSetContent(this.user, this);
    }

    @Override
    protected java.util.List<QuickMoveRange> quickMoveRanges(final short slot, final SlotRef source) {
        final var tracker = this.user.get(InventoryTracker.class);
        final var inventory = tracker.getInventoryContainer();
        if (source.container() != inventory) return super.quickMoveRanges(slot, source);
        final int input = switch (this.identifier(source.container().getItem(source.bedrockSlot())) == null ? "" : this.identifier(source.container().getItem(source.bedrockSlot()))) {
            case "minecraft:filled_map", "minecraft:paper" -> 0;
            case "minecraft:empty_map", "minecraft:glass_pane", "minecraft:compass" -> 1;
            default -> -1;
        };
        // The end is exclusive, so each item targets exactly one slot.
        if (input >= 0) return java.util.List.of(new QuickMoveRange(this, input, input + 1, false));
        return source.bedrockSlot() < 9 ? java.util.List.of(new QuickMoveRange(inventory, 9, inventory.size(), false)) : java.util.List.of(new QuickMoveRange(inventory, 36, 45, false));
    }

    @Override
    public boolean handleClick(final int stateId, final short slot, final byte button, final ContainerInput action) {
        if (this.isClosing()) return false;
        // Only the result slot is handled here; a shift-right-click on it opens the name dialog
        // instead of taking.
        if (slot != 2) return super.handleClick(stateId, slot, button, action);
        if (action == ContainerInput.QUICK_MOVE && button == 1) {
            this.openNameDialog();
            return true;
        }
        // One take at a time, only by pickup or quick move, and only with button 0 or 1.
        if (this.pendingResult != null || (action != ContainerInput.PICKUP && action != ContainerInput.QUICK_MOVE) || (button != 0 && button != 1)) return false;
        // Recomputed right before taking so the selection matches the current inputs.
        this.refreshOutput();
        // Refused without a selection, on button 1 unless the result is exactly one item, or when
        // a consumed input has no net id to name in the request.
        if (this.selection == null || button == 1 && this.items[2].amount() != 1 || this.selection.inputCount() > 0 && this.items[0].netId() == null || this.selection.additionalCount() > 0 && this.items[1].netId() == null) return false;
        final var tracker = this.user.get(InventoryTracker.class);
        final boolean quickMove = action == ContainerInput.QUICK_MOVE;
        // A normal click targets slot 0 of the hud container; a quick move searches the player
        // inventory.
        final var target = quickMove ? tracker.getInventoryContainer() : tracker.getHudContainer();
        final var result = this.items[2];
        final int maximum = this.user.get(ItemRewriter.class).maxStackSize(result);
        final int destinationSlot = quickMove ? CartographyContainer.destination(target, result, maximum) : 0;
        if (destinationSlot < 0) return false;
        final var destinationItem = target.getItem(destinationSlot);
        // An occupied destination must hold the same item with a known net id and room for the
        // whole result; with a maximum of 64, a stack of 63 refuses a 2-item result.
        if (!destinationItem.isEmpty() && (destinationItem.isDifferent(result) || destinationItem.netId() == null || destinationItem.amount() + result.amount() > maximum)) return false;
        final var requests = this.user.get(InventoryRequestTracker.class);
        final int requestId = requests.nextRequestId();
        final var request = new ItemStackRequestInfo(requestId, CartographyContainer.resultActions(this.selection, this.items[0], this.items[1], requestId, target.requestSlotInfo(destinationSlot, destinationItem.isEmpty() ? 0 : destinationItem.netId()), quickMove), java.util.List.of(this.renameText), TextProcessingEventOrigin.CartographyText);
        // The request is recorded with the click's state id and copies of the hud container and
        // affected containers, taken before the local changes below.
        requests.addRequest(new InventoryRequestStorage(request, stateId, tracker.getHudContainer().copy(), quickMove ? java.util.List.of(this.copy(), target.copy()) : java.util.List.of(this.copy())));
        this.pendingResult = requestId;
        final int inputAmount = this.selection.inputCount(), additionalAmount = this.selection.additionalCount();
        // Inputs shrink locally before the server answers.
        if (inputAmount > 0) this.setItem(12, this.itemAfterRemovingAmount(this.items[0], inputAmount));
        if (additionalAmount > 0) this.setItem(13, this.itemAfterRemovingAmount(this.items[1], additionalAmount));
        final var resultCopy = destinationItem.isEmpty() ? result.copy() : destinationItem.copy();
        // Existing plus result: 3 maps in the destination plus a 2-map clone gives 5.
        resultCopy.setAmount(destinationItem.amount() + result.amount());
        // A new stack is known by the request that made it until a response names it.
        if (destinationItem.isEmpty()) resultCopy.setNetId(requestId);
        target.setItem(destinationSlot, resultCopy);
        PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{request});
        return true;
    }

    /**
     * Builds the request actions: craft by the recipe network id, consume from each used input by
     * its net id, then move the whole result out of the created output slot, as a place for quick
     * move and a take otherwise. The created slot is named by the request id, the same provisional
     * net id given to a new stack.
     */
    static java.util.List<ItemStackRequestAction> resultActions(final CartographyRecipes.Selection selection, final BedrockItem input, final BedrockItem additional, final int requestId, final ItemStackRequestSlotInfo destination, final boolean quickMove) {
        final var actions = new java.util.ArrayList<ItemStackRequestAction>();
        actions.add(new ItemStackRequestAction.CraftRecipeOptionalAction(selection.networkId(), 0));
        if (selection.inputCount() > 0) actions.add(new ItemStackRequestAction.ConsumeAction(selection.inputCount(), new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CartographyInputContainer, null), (byte) 12, input.netId())));
        if (selection.additionalCount() > 0) actions.add(new ItemStackRequestAction.ConsumeAction(selection.additionalCount(), new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CartographyAdditionalContainer, null), (byte) 13, additional.netId())));
        final var createdSlot = new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId);
        actions.add(quickMove ? new ItemStackRequestAction.PlaceAction(selection.result().amount(), createdSlot, destination) : new ItemStackRequestAction.TakeAction(selection.result().amount(), createdSlot, destination));
        return actions;
    }

    @Override
    public boolean handleResponse(final int requestId, final boolean success) {
        // The parent always runs; the pending take clears only when this response matches it, and
        // the output is then recomputed from the updated inputs.
        super.handleResponse(requestId, success);
        if (this.pendingResult != null && this.pendingResult == requestId) {
            this.pendingResult = null;
            this.refreshOutput();
        }
        return false;
    }

    /**
     * Returns the first slot that can take the whole result, or -1 when none can.
     */
    static int destination(final Container target, final BedrockItem result, final int maximum) {
        // First pass merges into a matching stack, second pass takes the first empty slot
        for (final boolean prefer : new boolean[] {true, false}) {
            for (int slot = 0; slot < target.size(); slot++) {
                final var destination = target.getItem(slot);
                // Merging needs the same item, a known net id and room; with a maximum of 64 a
                // stack of 62 accepts a 2-item result but not a 3-item one.
                if (prefer ? !destination.isEmpty() && !destination.isDifferent(result) && destination.netId() != null && destination.amount() + result.amount() <= maximum : destination.isEmpty()) {
                    return slot;
                }
            }
        }
        return -1;
    }

    @Override
    public void beginClose() {
        // The dialog is cleared before the parent close logic runs.
        this.closeNameDialog();
        super.beginClose();
    }

    public void closeNameDialog() {
        // Clearing the id first means a reply arriving for this dialog afterwards is ignored.
        if (this.nameResponseId == null) return;
        this.nameResponseId = null;
        PacketWrapper.create(ClientboundPackets26_3.CLEAR_DIALOG, this.user).send(BedrockProtocol.class);
    }

    private void openNameDialog() {
        PacketFactory.sendJavaContainerSetContent(this.user, this);
        // A fresh id per dialog; both buttons report to it, Cancel with an empty payload and Save
        // with save set to true, which handleNameResponse tells apart.
        this.nameResponseId = NAME_RESPONSE_PREFIX + UUID.randomUUID();
        final var id = Identifier.of(this.nameResponseId);
        final var dialog = new MultiActionDialog(TextUtil.stringToTextComponent("Map name"), true, false, AfterAction.CLOSE, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ActionButton(TextUtil.stringToTextComponent("Cancel"), 150, new CustomAllAction(id, new CompoundTag())), 1);
        final var name = new TextInput(TextUtil.stringToTextComponent("Map name"));
        name.setMaxLength(30);
        // Starts from the current rename text.
        name.setInitial(this.renameText);
        dialog.getInputs().add(new Input("name", name));
        final var payload = new CompoundTag();
        payload.putBoolean("save", true);
        dialog.getActions().add(new ActionButton(TextUtil.stringToTextComponent("Save name"), 150, new CustomAllAction(id, payload)));
        final var packet = PacketWrapper.create(ClientboundPackets26_3.SHOW_DIALOG, this.user);
        // Serialized to NBT with the 1.21.6 dialog codec and written as a compound holder.
        packet.write(Types.TRUSTED_COMPOUND_TAG_HOLDER, Holder.of((CompoundTag) DialogSerializer.V1_21_6.getDirectCodec().serialize(NbtConverter_v1_21_5.INSTANCE, dialog).get()));
        packet.send(BedrockProtocol.class);
    }

    public void handleNameResponse(final String identifier, final CompoundTag payload) {
        // Replies for any dialog but the current one are dropped; clearing the id makes each
        // dialog answerable once.
        if (!identifier.equals(this.nameResponseId)) return;
        this.nameResponseId = null;
        // Only a save carrying a name renames; a cancel or nameless save just resends the content,
        // and while closing nothing is sent.
        if (!this.isClosing() && payload != null && payload.getBoolean("save") && payload.getString("name") != null) {
            this.setRenameText(payload.getString("name"));
        } else if (!this.isClosing()) {
            PacketFactory.sendJavaContainerSetContent(this.user, this);
        }
    }
}
