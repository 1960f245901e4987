/*
 * Checks crafting through a Bedrock crafting table from the Java side. A CRAFTING_DATA packet
 * registers one shaped recipe. The recipe book's PLACE_RECIPE becomes PlaceActions into the
 * Bedrock crafting grid. Taking the Java result slot becomes a craft request, and closing the
 * window hands the grid and cursor back in one request before the close goes out. planks() builds
 * the joined host with that recipe and the planks; placeRow places a row and confirms it with a
 * response that gives the grid fresh net ids. A second test checks that the inventory's own grid
 * refuses the row.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class CraftingTableTest {

    private static final int PLANKS = 5, STICK = 6;
    /**
     * The Bedrock crafting grid; the requests and responses here use its slots 32 to 34.
     */
    private static final FullContainerName GRID = new FullContainerName(ContainerEnumName.CraftingInputContainer, null);
    private static final FullContainerName INVENTORY = new FullContainerName(ContainerEnumName.InventoryContainer, null);
    private static final FullContainerName CURSOR = new FullContainerName(ContainerEnumName.CursorContainer, null);
    /**
     * The recipe's result, compared against both the Java result slot and the craft request.
     */
    private static final BedrockItem SIX_STICKS = new BedrockItem(STICK, (short) 0, (byte) 6);

    /**
     * The only recipe (network id 2), which only a 3×3 grid holds: three planks in a row make 6
     * sticks; and 9 planks (net id 9) in the first main slot.
     */
    private static ExampleHost planks() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.bedrock(ClientboundBedrockPackets.CRAFTING_DATA, TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1); // shaped
            BedrockTypes.STRING.write(buffer, "minecraft:plank_row");
            // The 3 and 1 give the row's shape, and three ingredient entries follow.
            BedrockTypes.VAR_INT.writePrimitive(buffer, 3);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 3);
            for (int i = 0; i < 3; i++) {
                buffer.writeByte(1).writeShortLE(PLANKS).writeShortLE(0x7FFF); // plank, any aux
                BedrockTypes.VAR_INT.writePrimitive(buffer, 1);
            }
            // Written with the host's own recipe result array type, so the bytes match what it
            // reads back.
            host.user().get(ItemRewriter.class).recipeResultArrayType().write(buffer, new BedrockItem[]{SIX_STICKS});
            // The recipe's UUID, which these tests do not check; the requests use the network id
            // written below.
            BedrockTypes.UUID.write(buffer, new UUID(0, 2));
            BedrockTypes.STRING.write(buffer, "crafting_table");
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // priority
            buffer.writeBoolean(false).writeBoolean(false); // not mirrored, always unlocked
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 2); // network id
            buffer.writeZero(10); // the other ten sections, empty
            buffer.writeBoolean(true); // clear earlier recipes
        }));
        // Slot 9 is the first main slot after the nine hotbar slots, and every other slot stays
        // empty.
        final BedrockItem[] items = BedrockItem.emptyArray(36);
        items[9] = InventoryPacketsTest.item(PLANKS, 9, 9);
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, items));
        // Discard the setup's output.
        host.sent();
        return host;
    }

    /**
     * Java PLACE_RECIPE body: the window id, recipe 2, and false for a single placement rather
     * than the shift-click maximum.
     */
    private static byte[] placeRecipe(final int containerId) {
        return TestPackets.bytes(buffer -> {
            Types.VAR_INT.writePrimitive(buffer, containerId);
            Types.VAR_INT.writePrimitive(buffer, 2);
            buffer.writeBoolean(false);
        });
    }

    /**
     * The recipe book places the row from the first main slot (named by the request's id once
     * changed), and the server gives the grid's planks net ids from the given one on.
     */
    private static void placeRow(final ExampleHost host, final int requestId, final int netId) throws Exception {
        // Window 2 is the crafting table that the calling test opened.
        host.java(ServerboundPackets26_3.PLACE_RECIPE, placeRecipe(2));
        final ItemStackRequestAction[] actions = new ItemStackRequestAction[3];
        for (int i = 0; i < 3; i++) {
            // Each of the empty grid slots 32 + i, named by net id 0, gets one plank.
            actions[i] = new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(INVENTORY, 9, i == 0 ? 9 : requestId), InventoryPacketsTest.slot(GRID, 32 + i, 0));
        }
        InventoryPacketsTest.assertRequest(host, requestId, actions);
        // Read the remainder the tracker predicted, e.g. 9 - 3 = 6 on the first row, so that the
        // response confirms it.
        final int left = host.user().get(InventoryTracker.class).getInventoryContainer().getItem(9).amount();
        // The response hands net id 9 back to slot 9, which is why the next placeRow's first
        // action names 9 again. The grid slots get netId, netId + 1 and netId + 2, e.g. 10 to 12.
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(0, requestId,
            new Object[]{GRID, 32, 1, netId}, new Object[]{GRID, 33, 1, netId + 1}, new Object[]{GRID, 34, 1, netId + 2}, new Object[]{INVENTORY, 9, left, 9}));
        host.sent();
    }

    @Test
    void tableCraftsByRecipeBookAndHandsTheGridBack() throws Exception {
        final ExampleHost host = planks();
        // Window 2, menu crafting (registry id 12).
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(2, 1));
        final List<ExampleHost.Sent> opened = host.sent();
        // Opening the Bedrock crafting table produces exactly one Java OPEN_SCREEN.
        assertEquals(List.of(ClientboundPackets26_3.OPEN_SCREEN), opened.stream().map(ExampleHost.Sent::type).toList());
        // The first two bytes are the window id and the menu type as one-byte var ints, which both
        // values fit.
        assertEquals(List.of(2, 12), List.of((int) opened.getFirst().data()[0], (int) opened.getFirst().data()[1]));
        // The title carries the translation key of the crafting screen.
        assertTrue(new String(opened.getFirst().data()).contains("container.crafting"));

        placeRow(host, -3, 10);
        final InventoryTracker tracker = host.user().get(InventoryTracker.class);
        // With the row in the grid, the Java result slot 0 shows the recipe's 6 sticks before any
        // request is made.
        assertEquals(SIX_STICKS, tracker.getCurrentContainer().getJavaItems()[0]);
        // Taking the result crafts once onto the cursor.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(2, 0, 0, 0));
        // Recipe network id 2 is crafted once and its results are listed. One plank is consumed
        // from each grid slot, under net ids 10, 11 and 12. Then all 6 sticks are taken onto the
        // empty cursor from created-output slot 50, whose net id is the request's own -5.
        InventoryPacketsTest.assertRequest(host, -5,
            new ItemStackRequestAction.CraftRecipeAction(2, 1),
            new ItemStackRequestAction.CraftResultsDeprecatedAction(List.of(SIX_STICKS), 1),
            new ItemStackRequestAction.ConsumeAction(1, InventoryPacketsTest.slot(GRID, 32, 10)),
            new ItemStackRequestAction.ConsumeAction(1, InventoryPacketsTest.slot(GRID, 33, 11)),
            new ItemStackRequestAction.ConsumeAction(1, InventoryPacketsTest.slot(GRID, 34, 12)),
            new ItemStackRequestAction.TakeAction(6, InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), 50, -5), InventoryPacketsTest.slot(CURSOR, 0, 0)));
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(0, -5, new Object[]{CURSOR, 0, 6, 13}));
        // The cursor, in HUD slot 0, now holds 6 sticks under the server's net id 13.
        assertEquals(List.of(6, 13), List.of(tracker.getHudContainer().getItem(0).amount(), tracker.getHudContainer().getItem(0).netId()));
        // The grid's planks are consumed, so the Java result slot clears.
        assertTrue(tracker.getCurrentContainer().getJavaItems()[0].isEmpty());
        host.sent();

        // Closing with a row in the grid hands it and the cursor back in one request, then closes.
        placeRow(host, -7, 14);
        // Java CONTAINER_CLOSE for window 2.
        host.java(ServerboundPackets26_3.CONTAINER_CLOSE, TestPackets.bytes(buffer -> Types.VAR_INT.writePrimitive(buffer, 2)));
        final List<ExampleHost.Sent> sent = host.sent();
        // The return request goes out before the close.
        assertEquals(List.of(ServerboundBedrockPackets.ITEM_STACK_REQUEST, ServerboundBedrockPackets.CONTAINER_CLOSE), sent.stream().map(ExampleHost.Sent::type).toList());
        // The planks go back onto the first main slot (named by the request's id once changed), the
        // sticks into the first empty hotbar slot.
        final ItemStackRequestSlotInfo main = InventoryPacketsTest.slot(INVENTORY, 9, -9);
        // Sends the expected request through PacketFactory so its bytes can be compared with the
        // ones the close produced. Hotbar slot 0 is the first empty one, since only main slot 9
        // held anything.
        PacketFactory.sendBedrockInventoryRequest(host.user(), new ItemStackRequestInfo(-9, List.of(
            new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(GRID, 32, 14), InventoryPacketsTest.slot(INVENTORY, 9, 9)),
            new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(GRID, 33, 15), main),
            new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(GRID, 34, 16), main),
            new ItemStackRequestAction.PlaceAction(6, InventoryPacketsTest.slot(CURSOR, 0, 13), InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.HotbarContainer, null), 0, 0))
        ), List.of(), TextProcessingEventOrigin.unknown));
        // The request that the close produced matches the expected one byte for byte.
        assertArrayEquals(host.sent().getFirst().data(), sent.getFirst().data());
        // Afterwards slot 9 holds 3 + 3 = 6 planks, and hotbar slot 0 holds the 6 sticks.
        assertEquals(List.of(6, 6), List.of(tracker.getInventoryContainer().getItem(9).amount(), tracker.getInventoryContainer().getItem(0).amount()));
    }

    @Test
    void aRowIsNotPlacedInTheInventoryGrid() throws Exception {
        final ExampleHost host = planks();
        // Window 0 is the player's own inventory.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(0, -1));
        host.java(ServerboundPackets26_3.PLACE_RECIPE, placeRecipe(0));
        // Refused: nothing goes to the server, the Java inventory is resent.
        assertEquals(List.of(ClientboundPackets26_3.CONTAINER_SET_CONTENT), host.sent().stream().map(ExampleHost.Sent::type).toList());
    }

}
