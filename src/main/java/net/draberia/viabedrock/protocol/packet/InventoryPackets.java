/*
 * Translates the Bedrock server's container packets into Java screens, slot contents, properties
 * and recipe book entries. In the other direction it turns the Java client's clicks, closes,
 * creative slots, bundle selections and recipe placements into Bedrock item stack requests,
 * inventory transactions, interactions and close packets. The handlers share per-connection
 * storages: InventoryTracker holds the open, pending-close and player containers, and
 * InventoryRequestTracker holds requests still awaiting a response and the Java actions queued
 * behind them. A Java action that arrives while a request is pending, while the server has not yet
 * opened the player inventory, or while a legacy offhand move is unanswered is queued instead of
 * run, and a refused action resends the Java window so the client drops its own guess. A close the
 * Java client starts is remembered as pending, so the server's matching close is swallowed instead
 * of shutting a later screen.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.libs.mcstructs.text.components.TranslationComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.ContainerOpenContext;
import net.draberia.viabedrock.api.model.container.CraftingPlacement;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.NativeContainerActionBackend;
import net.draberia.viabedrock.api.model.container.NativeContainerLegacyActions;
import net.draberia.viabedrock.api.model.container.NativeStorageContainers;
import net.draberia.viabedrock.api.model.container.HorseContainer;
import net.draberia.viabedrock.api.model.container.block.BrewingStandContainer;
import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.block.EnchantingTableContainer;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.container.block.Generic3x3Container;
import net.draberia.viabedrock.api.model.container.block.HopperContainer;
import net.draberia.viabedrock.api.model.container.block.LecternContainer;
import net.draberia.viabedrock.api.model.container.block.LoomContainer;
import net.draberia.viabedrock.api.model.container.block.SmithingTableContainer;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.api.model.container.player.HudContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackNetResult;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.InventoryOptions;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryActionData;
import net.draberia.viabedrock.protocol.model.inventory.InventorySource;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseContainerInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.EnchantData;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryOptionsStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.NativeCookingUiState;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.array.ArrayType;
import net.draberia.viabedrock.protocol.types.recipe.CraftingDataReader;

/**
 * Bedrock containers, their contents, item stack requests and responses, recipes and recipe book
 * options, and the Java client's clicks on them.
 */
public final class InventoryPackets {

    /**
     * The hud slot that crafted and creative items come out of.
     */
    private static final int CREATED_OUTPUT_SLOT = 50;
    /**
     * The native container channels by format, 1 to 4, and their codecs.
     */
    private static final String[] NATIVE_CHANNELS = {NativeContainerMessage.CHANNEL, NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.FAMILIES_CHANNEL, NativeContainerMessage.WORKSTATIONS_CHANNEL};
    /**
     * Indexed in step with NATIVE_CHANNELS: format n uses entry n - 1 of both arrays. Java cannot
     * create a generic array, so a raw Type array is cast here, which is why the unchecked warning
     * is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static final Type<NativeContainerMessage>[] NATIVE_TYPES = new Type[]{NativeContainerMessage.TYPE, NativeContainerMessage.CURRENT_TYPE, NativeContainerMessage.FAMILIES_TYPE, NativeContainerMessage.WORKSTATIONS_TYPE};

    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private InventoryPackets() {
    }

    /**
     * Installs every handler on the protocol. Each registration with a null target packet cancels
     * its wrapper and emits what it needs itself. Handlers read fields strictly in wire order, so
     * a field can only be skipped by reading it with the same type.
     */
    public static void register(final BedrockProtocol protocol) {
        // The open horse screen learns which items each equipment slot accepts.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_EQUIP, null, wrapper -> {
            // Only an open horse screen uses this packet, so it never reaches the Java client; the
            // type and size fields are read past because the fields after them are needed.
            wrapper.cancel();
            final byte containerId = wrapper.read(Types.BYTE);
            wrapper.read(Types.BYTE); // container type
            wrapper.read(BedrockTypes.VAR_INT); // size
            final long entityUniqueId = wrapper.read(BedrockTypes.VAR_LONG);
            final Tag inventory = wrapper.read(BedrockTypes.NETWORK_TAG);
            // Applied only when the open screen is a horse screen for this same container id and
            // entity, and the tag is a compound; a packet for a closed or different horse is read
            // and dropped.
            if (wrapper.user().get(InventoryTracker.class).getCurrentContainer() instanceof HorseContainer horse && horse.matches(containerId, entityUniqueId) && inventory instanceof CompoundTag tag) {
                horse.updateEquipment(tag);
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_OPEN, ClientboundPackets26_3.OPEN_SCREEN, wrapper -> {
            final byte containerId = wrapper.read(Types.BYTE);
            // Java evaluates constructor arguments left to right, so the three reads happen in
            // wire order: type byte, block position, then the actor unique id.
            final ContainerOpenContext context = new ContainerOpenContext(wrapper.read(Types.BYTE), wrapper.read(BedrockTypes.BLOCK_POSITION), wrapper.read(BedrockTypes.VAR_LONG));
            openContainer(wrapper, containerId, context);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_CLOSE, ClientboundPackets26_3.CONTAINER_CLOSE, wrapper -> {
            final byte containerId = wrapper.read(Types.BYTE);
            wrapper.read(Types.BYTE); // container type
            final boolean serverInitiated = wrapper.read(Types.BOOLEAN);
            // A command block screen is tracked apart from the containers and handles its own
            // close, so it is checked before any container bookkeeping.
            if (CommandBlockPackets.closeFromServer(wrapper.user(), containerId)) {
                wrapper.cancel();
                return;
            }
            final InventoryTracker tracker = wrapper.user().get(InventoryTracker.class);
            final Container pending = tracker.getPendingCloseContainer();
            // The answer to the client's own close ends the wait; the Java screen is already shut.
            if (pending != null && pending.containerId() == containerId) {
                wrapper.cancel();
                tracker.clearPendingClose();
                return;
            }
            final Container current = tracker.getCurrentContainer();
            // A close for an id that is not the open screen, because it was already replaced or
            // never opened, is swallowed so it cannot shut whichever Java screen is showing now.
            if (current == null || current.containerId() != containerId) {
                wrapper.cancel();
                return;
            }
            // State is cleared before any packet goes out: the tracked screen, the companion mod's
            // pending actions, and screen clicks queued behind requests, which would otherwise run
            // against a closed container.
            tracker.setCurrentContainer(null);
            wrapper.user().get(NativeContainerUiState.class).clearActions();
            wrapper.user().get(InventoryRequestTracker.class).clearQueuedScreenInteractions();
            // When the server itself started the close, a close for the same id is sent back to
            // it; a close answering the client's own request was already handled by the pending
            // branch above.
            if (serverInitiated) {
                PacketFactory.sendBedrockContainerClose(wrapper.user(), containerId, ContainerType.NONE);
            }
            if (current instanceof InventoryContainer) {
                // The Java client opened its inventory itself and keeps it.
                wrapper.cancel();
                return;
            }
            // Bedrock container ids are signed bytes while Java window ids are unsigned; an id
            // stored as (byte) 200 reads as -56 and is written back here as 200.
            wrapper.write(Types.VAR_INT, Byte.toUnsignedInt(current.javaContainerId()));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final int containerId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            // The array's count prefix is an unsigned var int, read by ArrayType before the items
            // themselves.
            final BedrockItem[] items = wrapper.read(new ArrayType<>(user.get(ItemRewriter.class).itemType(), BedrockTypes.UNSIGNED_VAR_INT));
            final FullContainerName name = readContainerName(wrapper);
            final BedrockItem storageItem = wrapper.read(user.get(ItemRewriter.class).itemType());
            final InventoryTracker tracker = user.get(InventoryTracker.class);
            // Looked up by numeric id, full container name and storage item. A bundle's contents
            // arrive under the registry id with a dynamic name, and when no container is known yet
            // for that dynamic id, a bundle sized to the item count is created and registered.
            Container container = tracker.getContainerClientbound((byte) containerId, name, storageItem);
            if (container == null && containerId == ContainerID.CONTAINER_ID_REGISTRY.getValue() && name.name() == ContainerEnumName.DynamicContainer && name.dynamicId() != null) {
                final BundleContainer bundle = new BundleContainer(user, name.dynamicId(), items.length);
                tracker.putBundle(bundle);
                container = bundle;
            }
            if (container == null) {
                ViaBedrock.getPlatform().getLogger().warning("Inventory content for unknown container " + containerId + " (" + name.name() + ")");
                return;
            }
            // A content array the container rejects with IllegalArgumentException drops the whole
            // update: no slot, tracker state or Java packet changes.
            try {
                container.setItems(items);
            } catch (final IllegalArgumentException e) {
                ViaBedrock.getPlatform().getLogger().warning("Inventory content dropped: " + e.getMessage());
                return;
            }
            // Marked and handed to the request tracker before the Java resend, so its legacy
            // offhand, legacy cursor placement and authoritative content handling see the server's
            // items first.
            container.markServerUpdate();
            final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
            requestTracker.handleLegacyOffhandUpdate(container);
            requestTracker.handleLegacyCursorPlacementUpdate(container);
            requestTracker.handleAuthoritativeContent(container);
            // The open workstation's slots in the UI container are its own as well.
            Container workstation = null;
            // Starting at 1 matches workstation(), which rejects slot 0 anyway. workstation()
            // returns either the open screen or null, so once any slot belongs to the open
            // workstation the variable holds that screen, and each such slot is copied into it.
            for (int slot = 1; slot < items.length; slot++) {
                final Container owner = workstation(user, containerId, slot);
                if (owner != null) owner.setItem(slot, items[slot]);
                workstation = owner != null ? owner : workstation;
            }
            // The workstation gets its server-update mark and authoritative handling once, after
            // all its slots are copied, not once per slot.
            if (workstation != null) {
                workstation.markServerUpdate();
                requestTracker.handleAuthoritativeContent(workstation);
            }
            // sendContents decides which Java windows need resending; the cooking UI state then
            // refreshes the companion mod's cooking screen.
            sendContents(user, container);
            NativeCookingUiState.sendUpdate(user);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.INVENTORY_SLOT, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final int containerId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final int slot = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final FullContainerName name = readContainerName(wrapper);
            final BedrockItem storageItem = wrapper.read(user.get(ItemRewriter.class).itemType());
            final BedrockItem item = wrapper.read(user.get(ItemRewriter.class).itemType());
            // A UI container slot owned by the open workstation is written into that screen
            // instead, so the workstation's Java slot changes.
            final Container workstation = workstation(user, containerId, slot);
            final Container container = workstation != null ? workstation : user.get(InventoryTracker.class).getContainerClientbound((byte) containerId, name, storageItem);
            try {
                // A missing container throws the same exception as an out-of-range slot, so both
                // end in the one warning and return, skipping the update marks and the resend.
                if (container == null) throw new IndexOutOfBoundsException(slot);
                container.setItem(slot, item);
            } catch (final IndexOutOfBoundsException e) {
                ViaBedrock.getPlatform().getLogger().warning("Inventory slot for unknown container slot " + containerId + "/" + slot);
                return;
            }
            container.markServerUpdate();
            final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
            requestTracker.handleLegacyOffhandUpdate(container);
            requestTracker.handleLegacyCursorPlacementUpdate(container);
            requestTracker.handleAuthoritativeSlot(container, slot);
            sendContents(user, container);
            NativeCookingUiState.sendUpdate(user);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_SET_DATA, ClientboundPackets26_3.CONTAINER_SET_DATA, wrapper -> {
            final byte containerId = wrapper.read(Types.BYTE);
            final int property = wrapper.read(BedrockTypes.VAR_INT);
            final int value = wrapper.read(BedrockTypes.VAR_INT);
            // Data packets carry no container name, so the lookup uses the id alone; data for an
            // untracked container is dropped.
            final Container container = wrapper.user().get(InventoryTracker.class).getContainerClientbound(containerId, null, null);
            if (container == null) {
                wrapper.cancel();
                return;
            }
            // The raw Bedrock value is stored before translation, so the container keeps counters
            // Java has no property for. For those translateContainerData returns a negative
            // number, and only the companion mod's data can carry them.
            container.setData(property, value);
            final short javaProperty = container.translateContainerData(property);
            if (javaProperty < 0) {
                wrapper.cancel();
                NativeCookingUiState.after(wrapper);
                sendNativeData(wrapper, container);
                return;
            }
            // Java property packet: unsigned window id, the translated property, and the value
            // narrowed to a short.
            wrapper.write(Types.VAR_INT, Byte.toUnsignedInt(container.javaContainerId()));
            wrapper.write(Types.SHORT, javaProperty);
            wrapper.write(Types.SHORT, (short) value);
            NativeCookingUiState.after(wrapper);
            sendNativeData(wrapper, container);
        });
        // The options of the open enchanting table. Since 1.26.20 a cost is a byte and an
        // enchantment's type an unsigned var int.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_ENCHANT_OPTIONS, null, wrapper -> {
            wrapper.cancel();
            // Each option is an unsigned byte cost, the slot flags, three length-prefixed
            // enchantment lists flattened into one list, a skipped name, and a trailing unsigned
            // var int kept in EnchantData.
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final List<EnchantData> options = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final int cost = wrapper.read(Types.UNSIGNED_BYTE);
                wrapper.read(BedrockTypes.INT_LE); // slot flags
                final List<EnchantData.Enchantment> enchantments = new ArrayList<>();
                // Enchantments activated when equipped, held and by themselves, in that order.
                for (int list = 0; list < 3; list++) {
                    final int size = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                    for (int j = 0; j < size; j++) {
                        // Each enchantment is an unsigned var int type followed by an unsigned
                        // byte, read in that order as constructor arguments.
                        enchantments.add(new EnchantData.Enchantment(wrapper.read(BedrockTypes.UNSIGNED_VAR_INT), wrapper.read(Types.UNSIGNED_BYTE)));
                    }
                }
                wrapper.read(BedrockTypes.STRING); // name
                options.add(new EnchantData(cost, enchantments, wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)));
            }
            // Options are stored only on an open enchanting table; with any other screen they are
            // read and dropped.
            if (wrapper.user().get(InventoryTracker.class).getCurrentContainer() instanceof final EnchantingTableContainer table) {
                table.setOptions(options);
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, null, wrapper -> {
            wrapper.cancel();
            // The whole list is parsed before any response is applied, so a read error leaves
            // every pending request untouched; responses are then handled in packet order.
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final List<ItemStackResponseInfo> responses = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                responses.add(readResponse(wrapper));
            }
            final InventoryRequestTracker requestTracker = wrapper.user().get(InventoryRequestTracker.class);
            for (final ItemStackResponseInfo response : responses) {
                requestTracker.handleResponse(response);
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CRAFTING_DATA, null, wrapper -> {
            wrapper.cancel();
            final CraftingDataReader.Data data = CraftingDataReader.read(wrapper);
            // The tracker takes the recipes before the inventory recomputes its crafting output,
            // so the 2×2 result is matched against the new recipes; the Java recipe book is
            // rebuilt last from the same data.
            wrapper.user().get(CraftingDataTracker.class).update(data.recipes(), data.clearRecipes());
            wrapper.user().get(InventoryTracker.class).getInventoryContainer().updateCraftingOutput();
            sendRecipeBook(wrapper.user(), data.recipes(), data.clearRecipes());
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_PLAYER_INVENTORY_OPTIONS, ClientboundPackets26_3.RECIPE_BOOK_SETTINGS, wrapper -> {
            // Five values in wire order: two var int tabs, the filtering flag, then the inventory
            // and crafting layouts, the same order RECIPE_BOOK_CHANGE_SETTINGS writes back.
            final InventoryOptions options = new InventoryOptions(wrapper.read(BedrockTypes.VAR_INT), wrapper.read(BedrockTypes.VAR_INT), wrapper.read(Types.BOOLEAN), wrapper.read(BedrockTypes.VAR_INT), wrapper.read(BedrockTypes.VAR_INT));
            final InventoryOptionsStorage storage = wrapper.user().get(InventoryOptionsStorage.class);
            // Which Java book the options feed depends on whether a crafting table is open at this
            // moment.
            storage.applyInventory(options, craftingBook(wrapper.user()));
            storage.writeJavaSettings(wrapper);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_PLAYER_FURNACE_OPTIONS, ClientboundPackets26_3.RECIPE_BOOK_SETTINGS, wrapper -> {
            final FurnaceOptions options = wrapper.read(BedrockTypes.FURNACE_OPTIONS);
            final InventoryOptionsStorage storage = wrapper.user().get(InventoryOptionsStorage.class);
            // A type without a Java book only reaches the companion mod.
            if (storage.apply(options)) {
                storage.writeJavaSettings(wrapper);
            } else {
                wrapper.cancel();
            }
            // The companion mod is told of the options whether or not the Java book received them.
            InventoryOptionsStorage.sendNativeUpdate(wrapper.user(), options);
        });

        protocol.registerServerbound(ServerboundPackets26_3.CONTAINER_CLICK, null, wrapper -> {
            wrapper.cancel();
            // Java window ids arrive as var ints and are narrowed to a byte to match Bedrock
            // container ids; window 200 becomes -56 here, the same byte javaContainerId() holds.
            final byte containerId = (byte) (int) wrapper.read(Types.VAR_INT);
            final int revision = wrapper.read(Types.VAR_INT);
            final short slot = wrapper.read(Types.SHORT);
            final byte button = wrapper.read(Types.BYTE);
            // ContainerInput is indexed by the wire ordinal, so its constants must stay in the
            // Java protocol's order.
            final ContainerInput action = ContainerInput.values()[wrapper.read(Types.VAR_INT)];
            // The changed slots and the carried item that follow are the client's own guess.
            handleClick(wrapper.user(), containerId, revision, slot, button, action);
        });
        protocol.registerServerbound(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, null, wrapper -> {
            wrapper.cancel();
            final byte containerId = (byte) (int) wrapper.read(Types.VAR_INT);
            final int button = wrapper.read(Types.VAR_INT);
            final UserConnection user = wrapper.user();
            // A button click for an unknown window is ignored without a resend, unlike a slot
            // click.
            final Container container = user.get(InventoryTracker.class).getContainerServerbound(containerId);
            if (container == null) return;
            final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
            // During a legacy offhand recovery button clicks are dropped outright; behind a
            // pending request or an unanswered offhand move they are queued, and a queue refusal
            // resends the window so the Java client undoes its guess.
            if (requestTracker.isRecoveringLegacyOffhand()) return;
            if (requestTracker.hasPending() || requestTracker.isWaitingForLegacyOffhand()) {
                if (!requestTracker.queueButtonClick(container, button)) PacketFactory.sendJavaContainerSetContent(user, container);
                return;
            }
            // handleButtonClick returns false for a button it does not act on, which also resyncs
            // the Java screen.
            if (!container.handleButtonClick(button)) PacketFactory.sendJavaContainerSetContent(user, container);
        });
        protocol.registerServerbound(ServerboundPackets26_3.CONTAINER_CLOSE, null, wrapper -> {
            wrapper.cancel();
            closeContainer(wrapper.user(), (byte) (int) wrapper.read(Types.VAR_INT));
        });
        // The server choosing the hotbar slot moves the Java client's held slot.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_HOTBAR, ClientboundPackets26_3.SET_HELD_SLOT, wrapper -> {
            final int slot = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final byte containerId = wrapper.read(Types.BYTE);
            final boolean select = wrapper.read(Types.BOOLEAN);
            // Only a selecting update of the main inventory's hotbar, slots 0 to 8, maps to Java's
            // held slot; any other form is cancelled.
            if (!select || containerId != ContainerID.CONTAINER_ID_INVENTORY.getValue() || slot < 0 || slot >= 9) {
                wrapper.cancel();
                return;
            }
            // The tracker records the selection so later held-item packets use the same slot.
            wrapper.user().get(InventoryTracker.class).setSelectedHotbarSlot(slot);
            wrapper.write(Types.VAR_INT, slot);
        });
        protocol.registerServerbound(ServerboundPackets26_3.SET_CARRIED_ITEM, ServerboundBedrockPackets.MOB_EQUIPMENT, wrapper -> {
            final short slot = wrapper.read(Types.SHORT);
            final UserConnection user = wrapper.user();
            // Java hotbar slots 0 to 8 are also Bedrock inventory slots 0 to 8, which is why the
            // same number is written below as both inventory slot and hotbar slot.
            if (slot < 0 || slot >= 9) {
                wrapper.cancel();
                return;
            }
            user.get(InventoryTracker.class).setSelectedHotbarSlot(slot);
            // MOB_EQUIPMENT fields in order: the player's runtime id, the item tracked in that
            // inventory slot, inventory slot, hotbar slot, then the inventory container id.
            wrapper.write(BedrockTypes.UNSIGNED_VAR_LONG, user.get(EntityTracker.class).getClientPlayer().runtimeId());
            wrapper.write(user.get(ItemRewriter.class).itemType(), user.get(InventoryTracker.class).getInventoryContainer().getItem(slot));
            wrapper.write(Types.UNSIGNED_BYTE, slot); // inventory slot
            wrapper.write(Types.UNSIGNED_BYTE, slot); // hotbar slot
            wrapper.write(Types.BYTE, (byte) ContainerID.CONTAINER_ID_INVENTORY.getValue());
        });
        protocol.registerServerbound(ServerboundPackets26_3.SET_CREATIVE_MODE_SLOT, null, wrapper -> {
            wrapper.cancel();
            final short slot = wrapper.read(Types.SHORT);
            final Item item = wrapper.read(VersionedTypes.V26_3.item);
            final UserConnection user = wrapper.user();
            final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
            final InventoryContainer inventory = user.get(InventoryTracker.class).getInventoryContainer();
            // Gated like clicks: behind a pending request or an unanswered legacy offhand move the
            // creative slot is queued, and a refusal resends the player inventory.
            if (requestTracker.hasPending() || requestTracker.isWaitingForLegacyOffhand()) {
                if (!requestTracker.queueCreativeSlot(inventory, slot, item)) PacketFactory.sendJavaContainerSetContent(user, inventory);
                return;
            }
            if (!handleCreativeSlot(user, slot, item)) PacketFactory.sendJavaContainerSetContent(user, inventory);
        });
        protocol.registerServerbound(ServerboundPackets26_3.SELECT_BUNDLE_ITEM, null, wrapper -> {
            wrapper.cancel();
            // The slot arrives as a var int and is narrowed to the short slot type the other
            // handlers use.
            final short slot = (short) (int) wrapper.read(Types.VAR_INT);
            final int selected = wrapper.read(Types.VAR_INT);
            final InventoryTracker tracker = wrapper.user().get(InventoryTracker.class);
            // With no screen open the selection applies to the player inventory window.
            final Container screen = tracker.getCurrentContainer() != null ? tracker.getCurrentContainer() : tracker.getInventoryContainer();
            final InventoryRequestTracker requestTracker = wrapper.user().get(InventoryRequestTracker.class);
            // Only a pending request delays the selection; unlike clicks it is not held back by a
            // legacy offhand wait.
            if (requestTracker.hasPending()) {
                requestTracker.queueBundleSelection(screen, slot, selected);
            } else {
                screen.selectBundleItem(slot, selected);
            }
        });
        protocol.registerServerbound(ServerboundPackets26_3.PLACE_RECIPE, null, wrapper -> {
            wrapper.cancel();
            final byte containerId = (byte) (int) wrapper.read(Types.VAR_INT);
            final int recipeId = wrapper.read(Types.VAR_INT);
            final boolean useMaxItems = wrapper.read(Types.BOOLEAN);
            // A placement that is refused or cannot be planned resends the player inventory, so
            // the Java client drops any grid it filled locally.
            if (!placeRecipe(wrapper.user(), containerId, recipeId, useMaxItems)) {
                PacketFactory.sendJavaContainerSetContent(wrapper.user(), wrapper.user().get(InventoryTracker.class).getInventoryContainer());
            }
        });
        protocol.registerServerbound(ServerboundPackets26_3.RECIPE_BOOK_CHANGE_SETTINGS, ServerboundBedrockPackets.SET_PLAYER_INVENTORY_OPTIONS, wrapper -> {
            final int bookType = wrapper.read(Types.VAR_INT);
            final boolean open = wrapper.read(Types.BOOLEAN);
            final boolean filtering = wrapper.read(Types.BOOLEAN);
            final InventoryOptionsStorage storage = wrapper.user().get(InventoryOptionsStorage.class);
            // Book type 0 is the crafting book; any other is a furnace book, which the storage
            // turns into furnace options, or null when it has no Bedrock counterpart.
            if (bookType != 0) {
                final FurnaceOptions options = storage.changeJavaFurnaceBook(bookType, open, filtering);
                if (options == null) {
                    wrapper.cancel();
                    return;
                }
                // Furnace books travel as SET_PLAYER_FURNACE_OPTIONS, not the inventory options
                // this registration maps to, so the packet type is switched.
                wrapper.setPacketType(ServerboundBedrockPackets.SET_PLAYER_FURNACE_OPTIONS);
                wrapper.write(BedrockTypes.FURNACE_OPTIONS, options);
                InventoryOptionsStorage.sendNativeUpdate(wrapper.user(), options);
                return;
            }
            // Which inventory book changed depends on whether a crafting table is open; all five
            // fields are then written back in wire order.
            final InventoryOptions options = storage.changeJavaInventoryBook(craftingBook(wrapper.user()), open, filtering);
            wrapper.write(BedrockTypes.VAR_INT, options.leftTab());
            wrapper.write(BedrockTypes.VAR_INT, options.rightTab());
            wrapper.write(Types.BOOLEAN, options.filtering());
            wrapper.write(BedrockTypes.VAR_INT, options.inventoryLayout());
            wrapper.write(BedrockTypes.VAR_INT, options.craftingLayout());
        });
    }

    /**
     * Builds the container the Bedrock server opened and opens its Java screen. A type without a
     * Java screen is closed again on the Bedrock side.
     */
    private static void openContainer(final PacketWrapper wrapper, final byte containerId, final ContainerOpenContext context) {
        final UserConnection user = wrapper.user();
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final ContainerType type = ContainerType.getByValue(context.nativeType());
        if (type == ContainerType.INVENTORY) {
            // The Java client opens its own inventory; the server's open answers a click's request.
            wrapper.cancel();
            tracker.setCurrentContainer(tracker.getInventoryContainer());
            user.get(InventoryRequestTracker.class).handleInventoryOpen(tracker.getInventoryContainer());
            return;
        }
        final BlockPosition position = context.position();
        // Only a plain CONTAINER is matched to its block, by the tag of the block state at its
        // position. Minecart chests, chest boats and other types get null, and so the plain chest
        // title and menu.
        final String tag = type == ContainerType.CONTAINER ? user.get(BlockStateRewriter.class).tag(user.get(ChunkTracker.class).getBlockState(position)) : null;
        final Container container;
        final String menu;
        // && binds before ||, so this matches a hopper-tagged CONTAINER, a HOPPER or a
        // MINECART_HOPPER; testing the tag here keeps a hopper block opened as a plain container
        // from being built as a chest.
        if (type == ContainerType.CONTAINER && "hopper".equals(tag) || type == ContainerType.HOPPER || type == ContainerType.MINECART_HOPPER) {
            container = new HopperContainer(user, containerId, type, new TranslationComponent("container.hopper"), position);
            menu = "minecraft:hopper";
        } else if (type == ContainerType.DISPENSER || type == ContainerType.DROPPER) {
            container = new Generic3x3Container(user, containerId, type, new TranslationComponent(type == ContainerType.DISPENSER ? "container.dispenser" : "container.dropper"), position);
            menu = "minecraft:generic_3x3";
        } else if (type == ContainerType.CONTAINER || type == ContainerType.MINECART_CHEST || type == ContainerType.CHEST_BOAT) {
            // A chest paired with its neighbour (pairx in its block entity) is a double chest.
            final BedrockBlockEntity blockEntity = type == ContainerType.CONTAINER ? user.get(ChunkTracker.class).getBlockEntity(position) : null;
            // A double chest gets 54 slots and the 9×6 menu, a single one 27 and 9×3. The shulker
            // box tag is tested before size, so it always gets the shulker box menu.
            final boolean large = blockEntity != null && blockEntity.tag().contains("pairx");
            container = new ChestContainer(user, containerId, type, large ? new TranslationComponent("container.chestDouble") : chestTitle(tag), position, large ? 54 : 27);
            menu = "shulker_box".equals(tag) ? "minecraft:shulker_box" : large ? "minecraft:generic_9x6" : "minecraft:generic_9x3";
        } else if (type == ContainerType.FURNACE || type == ContainerType.BLAST_FURNACE || type == ContainerType.SMOKER) {
            // The block name builds the title key, the Java menu id and the name passed to the
            // container: BLAST_FURNACE gives container.blast_furnace and minecraft:blast_furnace.
            final String block = type == ContainerType.FURNACE ? "furnace" : type == ContainerType.BLAST_FURNACE ? "blast_furnace" : "smoker";
            container = new FurnaceContainer(user, containerId, type, new TranslationComponent("container." + block), position, block);
            menu = "minecraft:" + block;
        } else if (type == ContainerType.BREWING_STAND) {
            container = new BrewingStandContainer(user, containerId, new TranslationComponent("container.brewing"), position);
            menu = "minecraft:brewing_stand";
        } else if (type == ContainerType.CARTOGRAPHY) {
            container = new CartographyContainer(user, containerId, new TranslationComponent("container.cartography_table"), position);
            menu = "minecraft:cartography_table";
        } else if (type == ContainerType.WORKBENCH) {
            container = new CraftingTableContainer(user, containerId, new TranslationComponent("container.crafting"), position);
            menu = "minecraft:crafting";
        } else if (type == ContainerType.ENCHANTMENT) {
            container = new EnchantingTableContainer(user, containerId, new TranslationComponent("container.enchant"), position);
            menu = "minecraft:enchantment";
        } else if (type == ContainerType.LOOM) {
            container = new LoomContainer(user, containerId, new TranslationComponent("container.loom"), position);
            menu = "minecraft:loom";
        } else if (type == ContainerType.SMITHING_TABLE) {
            container = new SmithingTableContainer(user, containerId, new TranslationComponent("container.upgrade"), position);
            menu = "minecraft:smithing";
        } else if (type == ContainerType.LECTERN) {
            final BedrockBlockEntity blockEntity = user.get(ChunkTracker.class).getBlockEntity(position);
            // The lectern gets its block entity's tag, or null when no block entity is tracked at
            // the position.
            container = new LecternContainer(user, containerId, new TranslationComponent("container.lectern"), position, blockEntity == null ? null : blockEntity.tag());
            menu = "minecraft:lectern";
        } else if (type == ContainerType.HORSE) {
            // The horse screen is built from the entity tracked under the packet's actor unique
            // id; when create returns null the server's container is closed again instead.
            final HorseContainer horse = HorseContainer.create(user, containerId, user.get(EntityTracker.class).getEntityByUid(context.actorUniqueId()));
            if (horse == null) {
                wrapper.cancel();
                PacketFactory.sendBedrockContainerClose(user, containerId, ContainerType.NONE);
                return;
            }
            // The horse screen writes its own Java open packet and skips the block binding, menu
            // lookup and companion menu below.
            tracker.setCurrentContainer(horse);
            horse.writeJavaOpen(wrapper);
            return;
        } else if (type == ContainerType.COMMAND_BLOCK) {
            wrapper.cancel();
            // Command block screens are not containers here; their handler opens its own screen.
            CommandBlockPackets.open(user, containerId, position);
            return;
        } else {
            wrapper.cancel();
            // An unknown byte has no ContainerType, so the raw value is logged instead.
            ViaBedrock.getPlatform().getLogger().warning("Unsupported container type: " + (type == null ? context.nativeType() : type));
            PacketFactory.sendBedrockContainerClose(user, containerId, ContainerType.NONE);
            return;
        }
        // Tracked before the packet is written, so the block binding and everything after it see
        // this as the open screen.
        tracker.setCurrentContainer(container);
        container.resolveBlockBinding();
        wrapper.write(Types.VAR_INT, Byte.toUnsignedInt(container.javaContainerId()));
        // The Java menu id is looked up by name in the mappings; the title goes out as NBT text.
        wrapper.write(Types.VAR_INT, BedrockProtocol.MAPPINGS.getJavaMenuId(menu));
        wrapper.write(Types.TAG, TextUtil.textComponentToNbt(container.title()));
        // The companion mod's menu follows the Java screen it dresses.
        wrapper.send(BedrockProtocol.class);
        wrapper.cancel();
        sendNativeMenu(user, container, tag);
        if (container instanceof final FurnaceContainer furnace) {
            // Bedrock sends no total cook time (its data 3 is the stored experience); Java's arrow
            // needs it as property 3.
            PacketFactory.sendJavaContainerProperties(user, furnace, (short) 3, (short) (type == ContainerType.FURNACE ? 200 : 100));
            // The opening title key strips the namespace from the menu id: minecraft:smoker
            // becomes container.smoker.
            NativeCookingUiState.sendOpening(user, new ContainerUi.Title("container." + menu.substring("minecraft:".length()), true));
        } else if (container instanceof final CartographyContainer cartography) {
            // Cartography and lectern screens push their starting state once the Java screen
            // exists.
            cartography.sendState();
        } else if (container instanceof final LecternContainer lectern) {
            lectern.sendInitialState();
        }
    }

    /**
     * With a native container channel registered, the server pack's screen for a storage menu goes
     * to the companion mod on the newest channel the client has, with the actions that move items
     * for it: item stack requests, or inventory transactions on a legacy server. A brewing stand's
     * screen goes without actions, with its data.
     */
    private static void sendNativeMenu(final UserConnection user, final Container container, final String tag) {
        // The kind comes from the container type first. For any other type a five-slot container
        // counts as a hopper, a 54-slot one as a six-row chest whatever its tag, and otherwise the
        // block tag picks ender chest, shulker box, barrel or three-row chest; a 27-slot barrel
        // gives BARREL.
        final ContainerUi.Kind kind = switch (container.type()) {
            case BREWING_STAND -> ContainerUi.Kind.BREWING_STAND;
            case HOPPER, MINECART_HOPPER -> ContainerUi.Kind.HOPPER;
            case DISPENSER -> ContainerUi.Kind.DISPENSER;
            case DROPPER -> ContainerUi.Kind.DROPPER;
            default -> container.size() == 5 ? ContainerUi.Kind.HOPPER : container.size() == 54 ? ContainerUi.Kind.CHEST_6_ROWS : switch (tag == null ? "" : tag) {
                case "ender_chest" -> ContainerUi.Kind.ENDER_CHEST;
                case "shulker_box" -> ContainerUi.Kind.SHULKER_BOX;
                case "barrel" -> ContainerUi.Kind.BARREL;
                default -> ContainerUi.Kind.CHEST_3_ROWS;
            };
        };
        final boolean brewing = kind == ContainerUi.Kind.BREWING_STAND;
        // A storage screen is only replaced when NativeStorageContainers accepts this container
        // for the kind; the brewing stand skips that check.
        if (!brewing && !NativeStorageContainers.matches(container, kind)) return;
        final ChannelStorage channels = user.get(ChannelStorage.class);
        // Picks the highest format the client has a channel for, down to the kind's minimum. With
        // channels only for formats 1 and 2 and a minimum of 1, the loop tries 4, then 3, and
        // stops at 2; with a minimum of 3 it stops at 2 and the check below returns.
        int format = NATIVE_CHANNELS.length;
        while (format >= kind.minimumFormat() && !channels.hasChannel(NATIVE_CHANNELS[format - 1])) format--;
        if (format < kind.minimumFormat()) return;
        // Server-authoritative inventories get item stack request actions, others inventory
        // transaction actions; the factory below builds the chosen backend only when
        // prepareActions calls it.
        final boolean authoritative = user.get(GameSessionStorage.class).isInventoryServerAuthoritative();
        // Only a translation title has a key to send; any other title goes as an empty key.
        final String title = container.title() instanceof final TranslationComponent translation ? translation.getKey() : "";
        final NativeContainerUiState state = user.get(NativeContainerUiState.class);
        final int menuId = Byte.toUnsignedInt(container.javaContainerId());
        final ContainerUi.Title menuTitle = new ContainerUi.Title(title, true);
        final ContainerUi ui = new ContainerUi(user.get(ResourcePackStorage.class).getJsonUiProgram());
        // The brewing stand's message starts from its kind's initial data. A null message from the
        // state means nothing is sent.
        final NativeContainerMessage message = brewing ? state.prepare(menuId, kind, menuTitle, ui, kind.initialData()) : state.prepareActions(
                menuId,
                kind,
                menuTitle,
                ui,
                prepared -> authoritative ? NativeContainerActionBackend.create(user, prepared) : NativeContainerLegacyActions.create(user, prepared)
        );
        if (message == null) return;
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        // Channel and codec are both taken from index format - 1, so the payload matches the
        // format chosen above.
        payload.write(Types.STRING, NATIVE_CHANNELS[format - 1]);
        payload.write(NATIVE_TYPES[format - 1], message);
        payload.send(BedrockProtocol.class);
    }

    /**
     * A brewing stand's counters go to the companion mod's menu for it after the Java property, all
     * three at once; nothing goes when they did not change or no native menu is shown.
     */
    private static void sendNativeData(final PacketWrapper wrapper, final Container container) {
        final UserConnection user = wrapper.user();
        // Only a brewing stand's counters go out, and only when the client has the data channel.
        if (!(container instanceof final BrewingStandContainer brewing) || !user.get(ChannelStorage.class).hasChannel(NativeContainerData.CHANNEL)) return;
        // The counters are keyed by the unsigned Java window id and the brewing stand kind.
        final NativeContainerData data = user.get(NativeContainerUiState.class).updateData(Byte.toUnsignedInt(brewing.javaContainerId()), ContainerUi.Kind.BREWING_STAND, brewing.nativeData());
        if (data == null) return;
        // A Java property still in the wrapper is sent now and then cancelled, so it reaches the
        // client before the payload and is not sent twice; an already cancelled wrapper, with no
        // Java property, only gets the payload.
        if (!wrapper.isCancelled()) {
            wrapper.send(BedrockProtocol.class);
            wrapper.cancel();
        }
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        payload.write(Types.STRING, NativeContainerData.CHANNEL);
        payload.write(NativeContainerData.TYPE, data);
        payload.send(BedrockProtocol.class);
    }

    /**
     * The companion mod's furnace book options: stored, shown in the Java book and sent to the
     * server.
     */
    static void changeFurnaceOptions(final UserConnection user, final FurnaceOptions options) {
        final InventoryOptionsStorage storage = user.get(InventoryOptionsStorage.class);
        // apply reports whether the options have a Java book; only then is the Java book
        // refreshed, while the server always gets the options.
        if (storage.apply(options)) storage.sendJavaSettings(user);
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.SET_PLAYER_FURNACE_OPTIONS, user);
        packet.write(BedrockTypes.FURNACE_OPTIONS, options);
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * Title for a single chest-like container by block tag; a null or unknown tag gives the plain
     * chest title.
     */
    private static TextComponent chestTitle(final String tag) {
        return new TranslationComponent(switch (tag == null ? "" : tag) {
            case "barrel" -> "container.barrel";
            case "shulker_box" -> "container.shulkerBox";
            case "ender_chest" -> "container.enderchest";
            default -> "container.chest";
        });
    }

    /**
     * The player inventory and its parts go to Java window 0; the open menu is resent when it or
     * the cursor changed.
     */
    private static void sendContents(final UserConnection user, final Container container) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        // The player parts are the inventory, the hud container whose slot 0 is the cursor, armour
        // and offhand. All are shown through Java window 0, so a change to any resends the whole
        // inventory after recomputing its crafting output.
        final boolean player = container == tracker.getInventoryContainer() || container == tracker.getHudContainer()
                || container == tracker.getArmorContainer() || container == tracker.getOffhandContainer();
        if (player) {
            tracker.getInventoryContainer().updateCraftingOutput();
            PacketFactory.sendJavaContainerSetContent(user, tracker.getInventoryContainer());
        }
        final Container current = tracker.getCurrentContainer();
        // An open menu other than the inventory is resent when it changed itself, or when a player
        // part changed, because a Java menu also shows the player's slots and cursor.
        if (current != null && current != tracker.getInventoryContainer() && (current == container || player)) {
            PacketFactory.sendJavaContainerSetContent(user, current);
        }
    }

    /**
     * The UI container's slots 1 to 27 and 51 to 53 are the input slots of the open workstation
     * (such as the enchanting table's 14 and 15): that container, or null for any other slot.
     */
    private static Container workstation(final UserConnection user, final int containerId, final int slot) {
        final Container open = user.get(InventoryTracker.class).getCurrentContainer();
        // With an enchanting table open, UI container slot 14 is in range and maps to a Java slot,
        // so the table is returned; slot 30 is out of range and gives null, as does any slot when
        // the open screen is not an InputContainer.
        return containerId == ContainerID.CONTAINER_ID_PLAYER_ONLY_UI.getValue() && (slot > 0 && slot < 28 || slot > 50 && slot < 54) && open instanceof InputContainer && open.javaSlot(slot) >= 0 ? open : null;
    }

    /**
     * Reads a full container name: an unsigned byte enum value, then a flag and, when it is set, a
     * little-endian int dynamic id; otherwise the id is null.
     */
    private static FullContainerName readContainerName(final PacketWrapper wrapper) {
        final ContainerEnumName name = ContainerEnumName.getByValue(wrapper.read(Types.UNSIGNED_BYTE));
        final Integer dynamicId = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.INT_LE) : null;
        return new FullContainerName(name, dynamicId);
    }

    /**
     * Reads one response: result byte, request id and, on success only, its containers with their
     * slots.
     */
    private static ItemStackResponseInfo readResponse(final PacketWrapper wrapper) {
        final ItemStackNetResult result = ItemStackNetResult.getByValue(wrapper.read(Types.UNSIGNED_BYTE));
        final int requestId = wrapper.read(BedrockTypes.VAR_INT);
        final List<ItemStackResponseContainerInfo> containers = new ArrayList<>();
        // Only a successful response lists the slots.
        if (result == ItemStackNetResult.Success) {
            final int containerCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < containerCount; i++) {
                final FullContainerName name = readContainerName(wrapper);
                final int slotCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                final List<ItemStackResponseSlotInfo> slots = new ArrayList<>(slotCount);
                for (int j = 0; j < slotCount; j++) {
                    // Each slot is seven fields read in wire order as constructor arguments: three
                    // bytes, a var int, two strings and a var int.
                    slots.add(new ItemStackResponseSlotInfo(wrapper.read(Types.BYTE), wrapper.read(Types.BYTE), wrapper.read(Types.BYTE), wrapper.read(BedrockTypes.VAR_INT), wrapper.read(BedrockTypes.STRING), wrapper.read(BedrockTypes.STRING), wrapper.read(BedrockTypes.VAR_INT)));
                }
                containers.add(new ItemStackResponseContainerInfo(name, List.copyOf(slots)));
            }
        }
        // Lists are copied into unmodifiable ones; a failed response carries an empty container
        // list.
        return new ItemStackResponseInfo(result, requestId, List.copyOf(containers));
    }

    /**
     * The recipes the Java recipe book can place (crafting table recipes, and cooking recipes of
     * one ingredient) go to it as Java RECIPE_BOOK_ADD, under their network id as the display id.
     * Registry ids as Java 26.1 numbers them (none found for 26.3): slot displays empty 0, any fuel
     * 1, item 4, composite 10; displays shapeless 0, shaped 1, furnace 2; book categories
     * crafting misc 3, furnace misc 6, blast furnace misc 8, smoker food 9.
     */
    private static void sendRecipeBook(final UserConnection user, final List<CraftingDataStorage> recipes, final boolean replace) {
        // Caches each ingredient's Java ids for this call, so a descriptor shared by many recipes
        // is resolved once and the requirements below reuse the same arrays.
        final Map<ItemDescriptor, int[]> known = new HashMap<>();
        // Crafting table recipes pass when shaped or shapeless; any other tag passes only as a
        // one-ingredient shapeless recipe tagged furnace, blast_furnace or smoker.
        final List<CraftingDataStorage> placeable = recipes.stream().filter(data -> "crafting_table".equals(data.recipe().getRecipeTag()) ? data.recipe() instanceof ShapedRecipe || data.recipe() instanceof ShapelessRecipe
                : data.recipe() instanceof final ShapelessRecipe shapeless && shapeless.getIngredients().size() == 1 && List.of("furnace", "blast_furnace", "smoker").contains(shapeless.getRecipeTag())).toList();
        // An empty batch is still sent when it replaces the book, so clearing the recipes also
        // clears the Java book.
        if (placeable.isEmpty() && !replace) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.RECIPE_BOOK_ADD, user);
        packet.write(Types.VAR_INT, placeable.size());
        for (final CraftingDataStorage data : placeable) {
            final String tag = data.recipe().getRecipeTag();
            final boolean crafting = "crafting_table".equals(tag);
            final ShapedRecipe shaped = data.recipe() instanceof final ShapedRecipe recipe ? recipe : null;
            final List<ItemDescriptor> ingredients = shaped != null ? shaped.getIngredients() : ((ShapelessRecipe) data.recipe()).getIngredients();
            final BedrockItem result = (shaped != null ? shaped.getResults() : ((ShapelessRecipe) data.recipe()).getResults()).getFirst();
            packet.write(Types.VAR_INT, data.networkId());
            // Display type: shaped 1, shapeless crafting 0, cooking 2. A shaped recipe then adds
            // width and height, such as 2 and 2 for a 2×2 pattern.
            packet.write(Types.VAR_INT, shaped != null ? 1 : crafting ? 0 : 2);
            if (shaped != null) {
                packet.write(Types.VAR_INT, shaped.getWidth());
                packet.write(Types.VAR_INT, shaped.getHeight());
            }
            // Only crafting displays carry an ingredient count; a cooking display has its single
            // ingredient followed by the any-fuel display.
            if (crafting) packet.write(Types.VAR_INT, ingredients.size());
            for (final ItemDescriptor ingredient : ingredients) {
                writeSlotDisplay(packet, known.computeIfAbsent(ingredient, descriptor -> javaItems(user, descriptor)));
            }
            if (!crafting) packet.write(Types.VAR_INT, 1); // any fuel
            // The result is the recipe's first result item, shown as a single-item display.
            writeSlotDisplay(packet, new int[]{user.get(ItemRewriter.class).javaItem(result).identifier()});
            packet.write(Types.VAR_INT, 0); // no crafting station
            if (!crafting) {
                packet.write(Types.VAR_INT, "furnace".equals(tag) ? 200 : 100); // cooking time
                packet.write(Types.FLOAT, 0F); // experience
            }
            packet.write(Types.VAR_INT, 0); // no group
            // Book category: crafting 3, furnace 6, blast furnace 8, and 9 for the remaining
            // cooking tag, smoker.
            packet.write(Types.VAR_INT, crafting ? 3 : "furnace".equals(tag) ? 6 : "blast_furnace".equals(tag) ? 8 : 9);
            // Each ingredient's items, for the book to tell what the inventory can craft.
            final List<int[]> requirements = ingredients.stream().map(known::get).filter(ids -> ids.length > 0).toList();
            packet.write(Types.BOOLEAN, true);
            packet.write(Types.VAR_INT, requirements.size());
            for (final int[] ids : requirements) {
                // Each requirement's length is written as its id count plus one, so a requirement
                // of two ids writes 3 and then both ids.
                packet.write(Types.VAR_INT, ids.length + 1);
                for (final int id : ids) packet.write(Types.VAR_INT, id);
            }
            packet.write(Types.BYTE, (byte) 0); // no notification, no highlight
        }
        // The trailing flag tells the Java client whether this batch replaces its book or adds to
        // it.
        packet.write(Types.BOOLEAN, replace);
        packet.send(BedrockProtocol.class);
    }

    /**
     * The Java items an ingredient takes: a named item (its data, 0 for any), or every item of
     * the registry a tag or query matches.
     */
    private static int[] javaItems(final UserConnection user, final ItemDescriptor descriptor) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        // A named item resolves to zero or one Bedrock id, and the aux value 0x7FFF, any data,
        // becomes 0. Any other descriptor scans the whole item registry, and an InvalidDescriptor
        // matches nothing.
        final Stream<BedrockItem> bedrock = descriptor instanceof final ItemDescriptor.ItemNameDescriptor name
                ? Stream.ofNullable(items.getItems().get(name.fullName())).map(id -> new BedrockItem(id, (short) (name.auxValue() == 0x7FFF ? 0 : name.auxValue()), (byte) 1))
                : items.getItemRegistry().entries().stream().map(entry -> new BedrockItem(entry.id())).filter(item -> !(descriptor instanceof ItemDescriptor.InvalidDescriptor) && descriptor.matchesItem(user, item));
        // Java id 0 is dropped and duplicates removed, so Bedrock variants that map to the same
        // Java item appear once.
        return bedrock.mapToInt(item -> items.javaItem(item).identifier()).filter(id -> id != 0).distinct().toArray();
    }

    /**
     * A slot display: none, one item, or the items in turn.
     */
    private static void writeSlotDisplay(final PacketWrapper packet, final int[] ids) {
        // Example: [] writes 0; [7] writes 4, 7; [7, 9] writes 10, 2, 4, 7, 4, 9, each inner entry
        // being its own item display.
        packet.write(Types.VAR_INT, ids.length == 0 ? 0 : ids.length == 1 ? 4 : 10);
        if (ids.length > 1) packet.write(Types.VAR_INT, ids.length);
        for (final int id : ids) {
            if (ids.length > 1) packet.write(Types.VAR_INT, 4);
            packet.write(Types.VAR_INT, id);
        }
    }

    /**
     * A crafting table's recipe book is the crafting book; the player inventory shows the
     * inventory book.
     */
    private static boolean craftingBook(final UserConnection user) {
        final Container current = user.get(InventoryTracker.class).getCurrentContainer();
        // With no screen open the inventory book applies.
        return current != null && current.type() == ContainerType.WORKBENCH;
    }

    /**
     * A click in the player inventory while the Bedrock inventory is closed opens it first and
     * replays the click once it is open. Clicks behind a pending request are queued.
     */
    static void handleClick(final UserConnection user, final byte containerId, final int revision, final short slot, final byte button, final ContainerInput action) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
        final InventoryContainer inventory = tracker.getInventoryContainer();
        // A click in the player inventory window while the tracker does not have the inventory
        // open.
        if (containerId == inventory.javaContainerId() && tracker.getCurrentContainer() != inventory) {
            // Another Bedrock screen is open, so the inventory cannot be opened for this click;
            // the window is resent to undo the client's guess.
            if (tracker.getCurrentContainer() != null) {
                PacketFactory.sendJavaContainerSetContent(user, inventory);
                return;
            }
            // The open request goes out first and the click waits in the queue, with its revision,
            // until the server opens the inventory; a queue refusal resends the inventory.
            openInventory(user);
            if (!requestTracker.queueInventoryOpenClick(revision, slot, button, action)) {
                PacketFactory.sendJavaContainerSetContent(user, inventory);
            }
            return;
        }
        final Container container = tracker.getContainerServerbound(containerId);
        // An unknown window, a legacy offhand recovery in progress, or a companion-mod screen that
        // blocks vanilla clicks drops the click and resends the window, or the inventory when the
        // window is unknown.
        if (container == null || requestTracker.isRecoveringLegacyOffhand() || user.get(NativeContainerUiState.class).blocksVanillaClicks()) {
            PacketFactory.sendJavaContainerSetContent(user, container != null ? container : inventory);
            return;
        }
        // Behind a pending request, a legacy offhand wait or an inventory open the click is
        // queued, so it applies to the state the server confirms.
        if (requestTracker.hasPending() || requestTracker.isWaitingForLegacyOffhand() || requestTracker.isWaitingForInventoryOpen()) {
            if (!requestTracker.queueClick(container, revision, slot, button, action)) {
                PacketFactory.sendJavaContainerSetContent(user, container);
            }
            return;
        }
        // The legacy offhand path is tried first; when it does not take the click the container
        // handles it, and if neither acts the window is resent.
        if (!handleLegacyOffhandClick(user, container, slot, button, action) && !container.handleClick(revision, slot, button, action)) {
            PacketFactory.sendJavaContainerSetContent(user, container);
        }
    }

    /**
     * Asks the server, once, to open the player inventory for an action of the Java client; it
     * closes again when idle.
     */
    private static void openInventory(final UserConnection user) {
        final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
        // Marks the inventory as opened for an action so the request tracker can close it when
        // idle; beginInventoryOpen decides whether an open request still has to go out, and only
        // then is INTERACT sent.
        requestTracker.openPlayerInventoryTemporarily();
        if (requestTracker.beginInventoryOpen()) {
            final PacketWrapper interact = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, user);
            interact.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
            interact.write(BedrockTypes.UNSIGNED_VAR_LONG, user.get(EntityTracker.class).getClientPlayer().runtimeId());
            // The optional position is written as absent.
            interact.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
            interact.sendToServer(BedrockProtocol.class);
        }
    }

    /**
     * On a legacy (not server-authoritative) inventory a left click moves the cursor into the
     * empty offhand, or the offhand onto the empty cursor, and such a cursor into an empty
     * inventory slot, as inventory transactions; the server's update of that slot completes it.
     * Any other click goes on to the container.
     */
    public static boolean handleLegacyOffhandClick(final UserConnection user, final Container container, final short slot, final byte button, final ContainerInput action) {
        // Only a left PICKUP click in the player inventory on a non-authoritative server takes
        // this path; everything else returns false and goes to the container.
        if (user.get(GameSessionStorage.class).isInventoryServerAuthoritative() || !(container instanceof final InventoryContainer inventory)
                || action != ContainerInput.PICKUP || button != 0) {
            return false;
        }
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
        final BedrockItem cursor = tracker.getHudContainer().getItem(0);
        final BedrockItem offhand = tracker.getOffhandContainer().getItem(0);
        // In transactions the cursor is slot 0 of the UI container, matching slot 0 of the hud
        // container read above.
        final InventorySource cursorSource = new InventorySource(InventorySourceType.Container_Inventory, ContainerID.CONTAINER_ID_PLAYER_ONLY_UI.getValue(), InventorySourceFlags.No_Flag);
        // Java slot 45 is the offhand here, as in handleCreativeSlot.
        if (slot == 45) {
            final InventorySource offhandSource = new InventorySource(InventorySourceType.Container_Inventory, ContainerID.CONTAINER_ID_OFFHAND.getValue(), InventorySourceFlags.No_Flag);
            if (!cursor.isEmpty() && offhand.isEmpty()) {
                // Each action holds source, slot, old item and new item. With 5 torches on the
                // cursor and an empty offhand, offhand 0 goes from empty to torches and the cursor
                // from torches to empty; the tracker then waits for the server's offhand update.
                sendLegacyTransaction(user, new InventoryActionData(offhandSource, 0, offhand, cursor), new InventoryActionData(cursorSource, 0, cursor, BedrockItem.empty()));
                requestTracker.awaitLegacyOffhand(cursor);
                return true;
            }
            if (cursor.isEmpty() && !offhand.isEmpty()) {
                sendLegacyTransaction(user, new InventoryActionData(offhandSource, 0, offhand, BedrockItem.empty()), new InventoryActionData(cursorSource, 0, cursor, offhand));
                requestTracker.awaitLegacyOffhandTake(offhand);
                return true;
            }
            // With both filled or both empty there is no legacy move, and the container handles
            // the click.
            return false;
        }
        final int inventorySlot = inventory.bedrockSlot(slot);
        // Any other slot is only handled while the tracker holds a cursor taken from the offhand,
        // and only into a mapped, empty inventory slot.
        if (!requestTracker.hasLegacyOffhandCursor() || inventorySlot < 0 || !inventory.getItem(inventorySlot).isEmpty()) return false;
        final InventorySource inventorySource = new InventorySource(InventorySourceType.Container_Inventory, ContainerID.CONTAINER_ID_INVENTORY.getValue(), InventorySourceFlags.No_Flag);
        sendLegacyTransaction(user, new InventoryActionData(cursorSource, 0, cursor, BedrockItem.empty()), new InventoryActionData(inventorySource, inventorySlot, BedrockItem.empty(), cursor));
        // The move completes only when the server's update of that inventory slot arrives.
        requestTracker.awaitLegacyCursorPlacement(cursor, inventorySlot);
        return true;
    }

    /**
     * Sends one normal inventory transaction with legacy request id 0, no legacy slot changes and
     * the given actions, encoded with the type the transaction rewriter supplies.
     */
    private static void sendLegacyTransaction(final UserConnection user, final InventoryActionData... actions) {
        final PacketWrapper transaction = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, user);
        transaction.write(user.get(InventoryTransactionRewriter.class).getInventoryTransactionType(), new BedrockInventoryTransaction(
                0, List.of(), List.of(actions), ComplexInventoryTransaction_Type.NormalTransaction, new InventoryTransactionData.NormalTransactionData()));
        transaction.sendToServer(BedrockProtocol.class);
    }

    /**
     * Closes the Java screen on the Bedrock side: a container with input slots hands them back
     * first, the player inventory and a crafting table their crafting grid, any other its cursor;
     * behind a pending request, once it is answered.
     */
    private static void closeContainer(final UserConnection user, final byte containerId) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final Container container = tracker.getCurrentContainer();
        final InventoryContainer inventory = tracker.getInventoryContainer();
        // Before the server has opened the player inventory for a request, the close waits for it.
        if (container == null && containerId == inventory.javaContainerId() && user.get(InventoryRequestTracker.class).isWaitingForInventoryOpen()) {
            // The queued close runs closeScreen on the inventory once the server's open arrives.
            user.get(InventoryRequestTracker.class).queueAction(inventory, () -> closeScreen(user, inventory), true);
            return;
        }
        // Command block screens close through their own handler; otherwise a close for a window
        // that is not the tracked screen is ignored.
        if (CommandBlockPackets.closeFromClient(user, containerId) || container == null || container.javaContainerId() != containerId) return;
        user.get(NativeContainerUiState.class).clearActions();
        // A container with input slots runs its own close sequence to hand its inputs back, so the
        // generic path below is skipped.
        if (container instanceof final InputContainer input) {
            input.beginClose();
            return;
        }
        final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
        requestTracker.clearQueuedScreenInteractions();
        // With nothing pending the screen closes now. With a request pending the close is queued
        // behind it, and if the queue refuses, the screen closes at once anyway.
        if (!requestTracker.hasPending() || !requestTracker.queueAction(container, () -> closeScreen(user, container), true)) closeScreen(user, container);
    }

    /**
     * Unless the server closed the screen meanwhile: its grid and the cursor go back (when no
     * request still holds them), then the close.
     */
    private static boolean closeScreen(final UserConnection user, final Container container) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        // Returns true in every case, including when the server already replaced or closed the
        // screen and nothing is done.
        if (tracker.getCurrentContainer() != container) return true;
        final boolean table = container instanceof CraftingTableContainer;
        // A request the queue could not wait for keeps the items where they are.
        final boolean idle = !user.get(InventoryRequestTracker.class).hasPending();
        // The player inventory hands back its whole 2×2 grid and cursor.
        if (idle && container instanceof final InventoryContainer inventory) {
            inventory.returnCraftingGrid();
        } else if (idle && (table || !tracker.getHudContainer().getItem(0).isEmpty())) {
            // Any other screen has a grid of none: the cursor alone goes back.
            tracker.getInventoryContainer().returnCraftingGrid(CraftingTableContainer.GRID_SLOT, table ? 9 : 0);
        }
        // Marked as pending before the close is sent, so the clientbound close handler recognises
        // the server's answering close and swallows it.
        tracker.markPendingClose(container);
        PacketFactory.sendBedrockContainerClose(user, container.containerId(), ContainerType.NONE);
        return true;
    }

    /**
     * Fills the 2×2 grid, or an open crafting table's 3×3 grid, from the inventory for a recipe
     * the Java recipe book picked (its display id is the recipe's network id).
     */
    private static boolean placeRecipe(final UserConnection user, final byte containerId, final int recipeId, final boolean useMaxItems) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
        final InventoryContainer inventory = tracker.getInventoryContainer();
        final CraftingDataStorage recipe = user.get(CraftingDataTracker.class).recipe(recipeId);
        // A furnace's own recipe placement handles the book's request for its window.
        if (tracker.getCurrentContainer() instanceof final FurnaceContainer furnace && containerId == furnace.javaContainerId()) {
            return furnace.handleRecipePlacement(recipe, useMaxItems);
        }
        // As for a click, the inventory the server has not opened is opened first.
        if (containerId == inventory.javaContainerId() && tracker.getCurrentContainer() == null && recipe != null) {
            openInventory(user);
            return requestTracker.queueAction(inventory, () -> placeRecipe(user, containerId, recipeId, useMaxItems), false);
        }
        final boolean table = tracker.getCurrentContainer() instanceof CraftingTableContainer;
        // The grid is an open crafting table's, otherwise the inventory's 2×2.
        final Container window = table ? tracker.getCurrentContainer() : inventory;
        // Refused when the window is not the open screen, the recipe is unknown or the tracker
        // cannot start a placement now.
        if (containerId != window.javaContainerId() || tracker.getCurrentContainer() != window || recipe == null || !requestTracker.canStartRecipePlacement()) {
            return false;
        }
        final HudContainer hud = tracker.getHudContainer();
        final ItemRewriter itemRewriter = user.get(ItemRewriter.class);
        // Plans a 3×3 grid from GRID_SLOT for a table or a 2×2 grid from slot 28, drawing on the
        // hud and inventory, capped by each item's maximum stack size and matched by the recipe's
        // descriptors; null means the items cannot fill it.
        final CraftingPlacement.Placement placement = CraftingPlacement.plan(recipe, table ? 3 : 2, table ? CraftingTableContainer.GRID_SLOT : 28, hud, inventory, useMaxItems, itemRewriter::maxStackSize, (descriptor, item) -> descriptor.matchesItem(user, item));
        if (placement == null) return false;
        final int requestId = requestTracker.nextRequestId();
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, CraftingPlacement.actions(placement, hud, inventory, requestId), List.of(), TextProcessingEventOrigin.unknown);
        // The hud and inventory are copied before the placement is applied, so the stored request
        // holds the state from before the change.
        requestTracker.addRequest(new InventoryRequestStorage(request, 0, hud.copy(), List.of(inventory.copy())));
        // Applied locally at once and the crafting output recomputed, so the Java window shows the
        // filled grid without waiting for the response.
        CraftingPlacement.apply(placement, hud, inventory);
        inventory.updateCraftingOutput();
        PacketFactory.sendBedrockInventoryRequest(user, request);
        PacketFactory.sendJavaContainerSetContent(user, window);
        // The filled grid stays open until the Java close hands it back.
        requestTracker.keepPlayerInventoryOpen();
        return true;
    }

    /**
     * A creative player's new stack in a player inventory slot: the creative item is crafted and
     * placed there, an emptied slot is destroyed.
     */
    public static boolean handleCreativeSlot(final UserConnection user, final int javaSlot, final Item item) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final InventoryContainer inventory = tracker.getInventoryContainer();
        final Container target;
        final int slot;
        // Java slots 5 to 8 are armour slots 0 to 3 (slot 6 is armour 1) and 45 the offhand; any
        // other slot goes through the inventory's mapping, which is negative for a slot without a
        // Bedrock counterpart.
        if (javaSlot >= 5 && javaSlot <= 8) {
            target = tracker.getArmorContainer();
            slot = javaSlot - 5;
        } else if (javaSlot == 45) {
            target = tracker.getOffhandContainer();
            slot = 0;
        } else {
            target = inventory;
            slot = inventory.bedrockSlot(javaSlot);
        }
        if (slot < 0) return false;
        final BedrockItem current = target.getItem(slot);
        final InventoryRequestTracker requestTracker = user.get(InventoryRequestTracker.class);
        final int requestId = requestTracker.nextRequestId();
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        final BedrockItem placed;
        if (item == null || item.isEmpty()) {
            // Clearing an already empty slot needs no request and counts as handled.
            if (current.isEmpty()) return true;
            actions.add(new ItemStackRequestAction.DestroyAction(current.amount(), target.requestSlotInfo(slot, current.netId())));
            placed = BedrockItem.empty();
        } else {
            final CreativeCatalog catalog = user.get(ItemRewriter.class).getCreativeCatalog();
            final CreativeCatalog.Entry entry = catalog == null ? null : catalog.creativeEntry(item);
            // An item outside the creative catalog cannot be crafted, so the caller resends the
            // inventory.
            if (entry == null) return false;
            if (!current.isEmpty()) {
                actions.add(new ItemStackRequestAction.DestroyAction(current.amount(), target.requestSlotInfo(slot, current.netId())));
            }
            placed = entry.bedrockItem().copy();
            // The placed amount is the requested amount capped by the maximum stack size: asking
            // for 64 of an item that stacks to 16 places 16.
            placed.setAmount(Math.min(item.amount(), user.get(ItemRewriter.class).maxStackSize(placed)));
            actions.add(new ItemStackRequestAction.CraftCreativeAction(entry.netId(), 1));
            // Actions run in order: destroy the old stack, craft one creative entry, then place
            // from the created output slot into the target slot, whose net id is 0 because its old
            // stack is already gone.
            actions.add(new ItemStackRequestAction.PlaceAction(placed.amount(), new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) CREATED_OUTPUT_SLOT, requestId), target.requestSlotInfo(slot, 0)));
        }
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, actions, List.of(), TextProcessingEventOrigin.unknown);
        // The snapshots are taken before setItem, so the stored request holds the slot's state
        // from before the change; the slot is then set locally and the request sent.
        requestTracker.addRequest(new InventoryRequestStorage(request, 0, tracker.getHudContainer().copy(), List.of(target.copy())));
        target.setItem(slot, placed);
        PacketFactory.sendBedrockInventoryRequest(user, request);
        return true;
    }

}
