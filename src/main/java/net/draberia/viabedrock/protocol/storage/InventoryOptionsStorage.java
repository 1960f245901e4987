/*
 * Keeps the per-connection recipe book and furnace preferences and translates them between Bedrock
 * layout values and the Java client's recipe book settings. Bedrock updates arrive through
 * applyInventory and apply, which turn layouts into open and filtering flags in a four-entry book
 * array. Java-side toggles go the other way through changeJavaInventoryBook and
 * changeJavaFurnaceBook, which rebuild the Bedrock option records. writeJavaSettings and
 * sendJavaSettings emit the book array as eight booleans, while the native methods push furnace
 * options over a plugin channel once the client has registered it.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.draberia.viabedrock.api.model.NativeFurnaceOptions;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.FurnaceLayout;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.FurnaceLeftTabIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventoryLayout;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetPlayerFurnaceOptionsPacketPayload_FurnaceType;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.InventoryOptions;

public final class InventoryOptionsStorage implements StorableObject {

    /**
     * Last furnace options received or built, keyed by Bedrock furnace type value; a later entry
     * for the same type replaces the earlier one.
     */
    private final Map<Integer, FurnaceOptions> options = new HashMap<>();
    /**
     * Null until the first applyInventory or changeJavaInventoryBook call; projectInventory does
     * nothing while it is null.
     */
    private InventoryOptions inventoryOptions;
    /**
     * Java book slots in packet order: index 0 is the inventory or crafting book, and 1 to 3 are
     * furnace, blast furnace and smoker as mapped by javaBook. All start closed and unfiltered.
     */
    private final BookSettings[] javaBooks = {
        new BookSettings(false, false),
        new BookSettings(false, false),
        new BookSettings(false, false),
        new BookSettings(false, false)
    };

    public InventoryOptions inventoryOptions() {
        return this.inventoryOptions;
    }

    public void applyInventory(final InventoryOptions options, final boolean craftingBook) {
        this.inventoryOptions = Objects.requireNonNull(options);
        // The result of projectInventory is dropped here; callers that need to know whether the
        // Java book changed call projectInventory directly.
        projectInventory(craftingBook);
    }

    /**
     * Reports whether the Java inventory book flags actually changed, so a caller can skip
     * resending settings; returns false when no Bedrock options are stored yet.
     */
    public boolean projectInventory(final boolean craftingBook) {
        if (this.inventoryOptions == null) return false;

        final int bedrockLayout = craftingBook ? this.inventoryOptions.craftingLayout() : this.inventoryOptions.inventoryLayout();
        // Unknown layout values fall back to None, which keeps the book's current open state;
        // RecipeBookOnly is shown as an open book.
        final boolean open = switch (InventoryLayout.getByValue(bedrockLayout, InventoryLayout.None)) {
            case Default, RecipeBookOnly -> true;
            case InventoryOnly -> false;
            case None -> this.javaBooks[0].open;
        };
        // Filtering is always copied from Bedrock, so only the open flag can be kept. Example: old
        // book (true, false) with Bedrock Default and filtering true gives (true, true), and
        // changed is true.
        final BookSettings next = new BookSettings(open, this.inventoryOptions.filtering());
        final boolean changed = !next.equals(this.javaBooks[0]);
        this.javaBooks[0] = next;
        return changed;
    }

    /**
     * Builds and stores the Bedrock options matching a Java book toggle and returns the new
     * record.
     */
    public InventoryOptions changeJavaInventoryBook(final boolean craftingBook, final boolean open, final boolean filtering) {
        final int bookOpenLayout = (open ? InventoryLayout.Default : InventoryLayout.InventoryOnly).getValue();
        final boolean missing = this.inventoryOptions == null;
        // Without prior Bedrock options every field starts at zero, and the layout is then always
        // taken from the Java open flag.
        final InventoryOptions current = missing ? new InventoryOptions(0, 0, false, 0, 0) : this.inventoryOptions;
        final int previousLayout = craftingBook ? current.craftingLayout() : current.inventoryLayout();
        // If the open state did not change, the previous Bedrock layout is kept, so a value such
        // as RecipeBookOnly survives a filter-only toggle; otherwise it becomes Default when
        // opening and InventoryOnly when closing. The comparison uses book 0 whichever layout
        // craftingBook selects.
        final int bedrockLayout = !missing && this.javaBooks[0].open == open ? previousLayout : bookOpenLayout;
        this.inventoryOptions = new InventoryOptions(
                current.leftTab(),
                current.rightTab(),
                filtering,
                craftingBook ? current.inventoryLayout() : bedrockLayout,
                craftingBook ? bedrockLayout : current.craftingLayout()
        );
        // Book 0 is set directly rather than through projectInventory, so the stored Java flags
        // equal the request.
        this.javaBooks[0] = new BookSettings(open, filtering);
        return this.inventoryOptions;
    }

    public void sendJavaSettings(final UserConnection connection) {
        // Outside the PLAY state the settings are dropped, not queued.
        if (connection.getProtocolInfo().getClientState() != State.PLAY) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.RECIPE_BOOK_SETTINGS, connection);
        writeJavaSettings(packet);
        packet.send(BedrockProtocol.class);
    }

    public FurnaceOptions options(final int furnaceType) {
        return this.options.get(furnaceType);
    }

    /**
     * Sorted by furnace type so the snapshot order does not depend on HashMap iteration.
     */
    public List<FurnaceOptions> snapshot() {
        return this.options.values().stream()
                .sorted(Comparator.comparingInt(FurnaceOptions::furnaceType))
                .toList();
    }

    public void sendNativeSnapshot(final UserConnection connection) {
        // The register announcement and every update are sent only if the client has already
        // registered the channel; updates then follow in furnace-type order.
        if (!canSend(connection)) return;
        sendNativeCapability(connection, true);
        for (final FurnaceOptions options : snapshot()) {
            sendNativeUpdate(connection, options);
        }
    }

    public static void sendNativeCapability(final UserConnection connection, final boolean register) {
        if (connection.getProtocolInfo().getClientState() != State.PLAY) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, connection);
        // Announces or withdraws the furnace options channel; the payload is the channel name as
        // raw UTF-8 bytes with no length prefix.
        packet.write(Types.STRING, register ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:furnace_options".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
    }

    private static boolean canSend(final UserConnection connection) {
        return connection.getProtocolInfo().getClientState() == State.PLAY
                && connection.get(ChannelStorage.class).hasChannel("viabedrock:furnace_options");
    }

    public static void sendNativeUpdate(final UserConnection connection, final FurnaceOptions options) {
        if (!canSend(connection)) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, connection);
        packet.write(Types.STRING, "viabedrock:furnace_options");
        packet.write(NativeFurnaceOptions.TYPE, options);
        packet.send(BedrockProtocol.class);
    }

    /**
     * Stores the options even for furnace types with no Java book, returning false then so the
     * caller knows no Java settings changed; otherwise returns true even when the flags are
     * unchanged.
     */
    public boolean apply(final FurnaceOptions options) {
        this.options.put(options.furnaceType(), options);
        final int bookType = javaBook(options.furnaceType());
        if (bookType < 0) return false;

        // Same fallback as the inventory book: unknown layouts act as None and keep the current
        // open flag.
        final boolean open = switch (FurnaceLayout.getByValue(options.layout(), FurnaceLayout.None)) {
            case Default -> true;
            case InventoryOnly -> false;
            case None -> this.javaBooks[bookType].open;
        };
        this.javaBooks[bookType] = new BookSettings(open, options.filtering());
        return true;
    }

    /**
     * Converts a Java book index back to Bedrock furnace options; for index 0 or anything outside
     * 1 to 3 it returns null and changes nothing.
     */
    public FurnaceOptions changeJavaFurnaceBook(final int bookType, final boolean open, final boolean filtering) {
        final SetPlayerFurnaceOptionsPacketPayload_FurnaceType type = switch (bookType) {
            case 1 -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.Furnace;
            case 2 -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.BlastFurnace;
            case 3 -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.Smoker;
            default -> null;
        };
        if (type == null) return null;

        this.javaBooks[bookType] = new BookSettings(open, filtering);
        // Only the left tab is carried over from earlier options; with none stored it becomes
        // FurnaceLeftTabIndex.None.
        final FurnaceOptions previous = options(type.getValue());
        final FurnaceOptions options = new FurnaceOptions(
                type.getValue(),
                previous == null ? FurnaceLeftTabIndex.None.getValue() : previous.leftTab(),
                filtering,
                (open ? FurnaceLayout.Default : FurnaceLayout.InventoryOnly).getValue()
        );
        // apply stores the record and rewrites the same book entry with identical flags, keeping
        // the map and the book array in step.
        apply(options);
        return options;
    }

    /**
     * Writes open then filtering for each of the four books, eight booleans in index order, which
     * is the layout the RECIPE_BOOK_SETTINGS packet carries.
     */
    public void writeJavaSettings(final PacketWrapper packet) {
        for (final BookSettings book : this.javaBooks) {
            packet.write(Types.BOOLEAN, book.open);
            packet.write(Types.BOOLEAN, book.filtering);
        }
    }

    /**
     * Maps a Bedrock furnace type to its Java book index, with -1 for None or unknown values.
     */
    private static int javaBook(final int type) {
        final SetPlayerFurnaceOptionsPacketPayload_FurnaceType furnace = SetPlayerFurnaceOptionsPacketPayload_FurnaceType.getByValue(type);
        if (furnace == null) return -1;
        return switch (furnace) {
            case Furnace -> 1;
            case BlastFurnace -> 2;
            case Smoker -> 3;
            case None -> -1;
        };
    }

    private record BookSettings(boolean open, boolean filtering) {
    }
}
