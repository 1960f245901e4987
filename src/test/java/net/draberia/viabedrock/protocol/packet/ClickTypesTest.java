/*
 * Drives a joined example host through Java container clicks in the modes beyond a plain pickup,
 * and checks the Bedrock item stack requests each one becomes. Bedrock packets go in through
 * bedrock(), Java packets through java(), and sent() reads what the host emitted. assertRequest
 * and the item, slot, click and response helpers come from InventoryPacketsTest. Responses are fed
 * back through accept, so the tracker's stacks and net ids match the server's before the next
 * click. In these tests each later request id sits two below the one before, starting at -3.
 */
package net.draberia.viabedrock.protocol.packet;

import static net.draberia.viabedrock.protocol.packet.InventoryPacketsTest.assertRequest;
import static net.draberia.viabedrock.protocol.packet.InventoryPacketsTest.click;
import static net.draberia.viabedrock.protocol.packet.InventoryPacketsTest.item;
import static net.draberia.viabedrock.protocol.packet.InventoryPacketsTest.response;
import static net.draberia.viabedrock.protocol.packet.InventoryPacketsTest.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.List;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction.DropAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction.PlaceAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction.SwapAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction.TakeAction;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import org.junit.jupiter.api.Test;

class ClickTypesTest {

    private static final int PLANKS = 5, STICK = 6;
    /**
     * Java container click mode numbers as the vanilla client sends them; the plain pickup mode 0
     * is written inline.
     */
    private static final int SWAP = 2, THROW = 4, QUICK_CRAFT = 5, PICKUP_ALL = 6;
    private static final FullContainerName CHEST = new FullContainerName(ContainerEnumName.LevelEntityContainer, null);
    private static final FullContainerName CURSOR = new FullContainerName(ContainerEnumName.CursorContainer, null);
    private static final FullContainerName HOTBAR = new FullContainerName(ContainerEnumName.HotbarContainer, null);
    private static final FullContainerName OFFHAND = new FullContainerName(ContainerEnumName.OffhandContainer, null);

    /**
     * Feeds a successful ITEM_STACK_RESPONSE for the request and then discards whatever the host
     * emitted for it. Each slot array is container, slot, amount and net id, so {CURSOR, 0, 10, 7}
     * says the cursor now holds 10 items under net id 7.
     */
    private static void accept(final ExampleHost host, final int requestId, final Object[]... slots) throws Exception {
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, response(0, requestId, slots));
        host.sent();
    }

    /**
     * A chest with 10 planks (net id 7), 4 sticks (8) and 64 planks (11) in slots 0 to 2, 5 planks
     * (9) in the hotbar's first slot, and the chest's 10 planks taken onto the cursor (request -3).
     */
    private static ExampleHost plankOnCursor() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(2, 0));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 2, 27, item(PLANKS, 10, 7), item(STICK, 4, 8), item(PLANKS, 64, 11)));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, item(PLANKS, 5, 9)));
        // Plain pickup (mode 0, button 0) of chest slot 0 in window 2 takes the whole 10-plank
        // stack onto the cursor.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, click(2, 0, 0, 0));
        // The server confirms an empty slot 0 and 10 planks on the cursor, still under net id 7.
        accept(host, -3, new Object[]{CHEST, 0, 0, 0}, new Object[]{CURSOR, 0, 10, 7});
        return host;
    }

    @Test
    void numberKeysSwapWithTheHotbarAndTheOffhand() throws Exception {
        final ExampleHost host = InventoryPacketsTest.openChest();
        final InventoryTracker tracker = host.user().get(InventoryTracker.class);
        // Discard the setup's output so that assertRequest sees only the click's request.
        host.sent();
        // Key 4 over the planks moves them into the empty fourth hotbar slot.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, click(2, 0, 3, SWAP));
        // The empty target slot carries net id 0, and all 10 planks move in one PlaceAction.
        assertRequest(host, -3, new PlaceAction(10, slot(CHEST, 0, 7), slot(HOTBAR, 3, 0)));
        accept(host, -3, new Object[]{CHEST, 0, 0, 0}, new Object[]{HOTBAR, 3, 10, 7});
        // Key 4 over the sticks swaps them with the planks.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, click(2, 1, 3, SWAP));
        // The hotbar slot's planks now carry net id 7 from the confirmed response, so one
        // SwapAction names both stacks.
        assertRequest(host, -5, new SwapAction(slot(CHEST, 1, 8), slot(HOTBAR, 3, 7)));
        // The tracker applies the swap before any response: hotbar slot 3 already holds the 4
        // sticks (net id 8) and chest slot 1 the 10 planks (net id 7).
        assertEquals(List.of(item(STICK, 4, 8), item(PLANKS, 10, 7)), List.of(tracker.getInventoryContainer().getItem(3), tracker.getCurrentContainer().getItem(1)));
        accept(host, -5, new Object[]{CHEST, 1, 10, 7}, new Object[]{HOTBAR, 3, 4, 8});
        // F over the empty slot 0 with planks in the offhand takes them out of it.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 119, 1, item(PLANKS, 2, 12)));
        host.sent();
        // Button 40 selects the offhand, as Java's F key sends it.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, click(2, 0, 40, SWAP));
        assertRequest(host, -7, new PlaceAction(2, slot(OFFHAND, 0, 12), slot(CHEST, 0, 0)));
        // The offhand empties in the tracker without waiting for a response.
        assertEquals(BedrockItem.empty(), tracker.getOffhandContainer().getItem(0));
    }

    @Test
    void qDropsOneAndCtrlQTheStack() throws Exception {
        final ExampleHost host = InventoryPacketsTest.openChest();
        host.sent();
        // Button 0 is Q alone, so only one of the 10 planks goes.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, click(2, 0, 0, THROW));
        assertRequest(host, -3, new DropAction(1, slot(CHEST, 0, 7), false));
        // Confirm 9 left, so that the next drop names the whole remainder.
        accept(host, -3, new Object[]{CHEST, 0, 9, 7});
        // Button 1 is Ctrl+Q, so the DropAction takes all 9 remaining.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, click(2, 0, 1, THROW));
        assertRequest(host, -5, new DropAction(9, slot(CHEST, 0, 7), false));
        // The slot clears in the tracker before the server answers.
        assertEquals(BedrockItem.empty(), host.user().get(InventoryTracker.class).getCurrentContainer().getItem(0));
    }

    @Test
    void doubleClickCollectsStacksThatAreNotFullFirst() throws Exception {
        final ExampleHost host = plankOnCursor();
        // PICKUP_ALL on slot 0 while the cursor holds 10 planks, which can grow by 54 to reach 64.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, click(2, 0, 0, PICKUP_ALL));
        // The hotbar's 5 planks, then 49 of the chest's full stack.
        assertRequest(host, -5, new TakeAction(5, slot(HOTBAR, 0, 9), slot(CURSOR, 0, 7)), new TakeAction(49, slot(CHEST, 2, 11), slot(CURSOR, 0, 7)));
        // The cursor lives in slot 0 of the HUD container and keeps its net id 7 at 64.
        assertEquals(item(PLANKS, 64, 7), host.user().get(InventoryTracker.class).getHudContainer().getItem(0));
    }

    @Test
    void dragSplitsTheCursorEvenly() throws Exception {
        final ExampleHost host = plankOnCursor();
        // Start, three empty slots (the second twice), end: 3 planks each, 1 left.
        for (final int[] step : new int[][]{{-999, 0}, {3, 1}, {4, 1}, {4, 1}, {5, 1}, {-999, 2}}) {
            host.java(ServerboundPackets26_3.CONTAINER_CLICK, click(2, step[0], step[1], QUICK_CRAFT));
        }
        // One request with a PlaceAction for each of slots 3, 4 and 5, all drawing on the cursor's
        // net id 7.
        assertRequest(host, -5, new PlaceAction(3, slot(CURSOR, 0, 7), slot(CHEST, 3, 0)), new PlaceAction(3, slot(CURSOR, 0, 7), slot(CHEST, 4, 0)),
                new PlaceAction(3, slot(CURSOR, 0, 7), slot(CHEST, 5, 0)));
        // The remaining 1 plank stays on the cursor.
        assertEquals(1, host.user().get(InventoryTracker.class).getHudContainer().getItem(0).amount());
    }

    @Test
    void qAndFInTheWorldUseTheSelectedHotbarSlot() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        // Five planks under net id 9 go into the first hotbar slot, which is the selected one
        // here.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, item(PLANKS, 5, 9)));
        host.sent();
        for (final int action : new int[]{5, 7}) { // DROP_ITEM, SWAP_ITEM_WITH_OFFHAND
            // Java PLAYER_ACTION body: the action, packed block position 0, face byte 1 and
            // sequence 0.
            host.java(ServerboundPackets26_3.PLAYER_ACTION, TestPackets.bytes(buffer -> {
                Types.VAR_INT.writePrimitive(buffer, action);
                buffer.writeLong(0).writeByte(1);
                Types.VAR_INT.writePrimitive(buffer, 0);
            }));
            // The inventory opens on the server first.
            assertEquals(List.of(ServerboundBedrockPackets.INTERACT), host.sent().stream().map(ExampleHost.Sent::type).toList());
            // The queued request goes out only once the server opens window 0.
            host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(0, -1));
            if (action == 5) {
                // Q drops one of the 5 planks.
                assertRequest(host, -3, new DropAction(1, slot(HOTBAR, 0, 9), false));
                accept(host, -3, new Object[]{HOTBAR, 0, 4, 9});
                // Close the inventory again, so that the next action has to reopen it and send
                // INTERACT once more.
                host.bedrock(ClientboundBedrockPackets.CONTAINER_CLOSE, new byte[]{0, 0, 0});
                host.sent();
            } else {
                // F moves the 4 planks left after the drop into the empty offhand. It uses request
                // -5 because -3 is already taken.
                assertRequest(host, -5, new PlaceAction(4, slot(HOTBAR, 0, 9), slot(OFFHAND, 0, 0)));
            }
        }
    }
}
