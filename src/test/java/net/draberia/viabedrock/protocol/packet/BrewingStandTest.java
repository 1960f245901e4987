/*
 * Drives an ExampleHost through a Bedrock brewing stand opened as window 3 and checks what reaches
 * each side: the Java screen and its slot order, Java clicks turned into Bedrock item stack
 * requests, and brewing counters sent both as Java container data and to a native menu channel.
 * Each test feeds Bedrock packets with host.bedrock and Java packets with host.java, then reads
 * what was sent. Calling host.sent() and dropping the result clears earlier output, so later
 * assertions see only new packets. Bedrock keeps the ingredient in slot 0, bottles in 1 to 3 and
 * fuel in 4, while Java lists the three bottles first, then the ingredient and the fuel.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.Arrays;
import java.util.List;

import net.draberia.viabedrock.SpecialTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import org.junit.jupiter.api.Test;

class BrewingStandTest {

    /**
     * Bedrock container type passed to containerOpen in every test here; the host answers it with
     * the Java brewing_stand menu.
     */
    private static final int BREWING_STAND = 4;
    /**
     * Inventory and hotbar containers with no dynamic id, used as request endpoints in the
     * shift-click test.
     */
    private static final FullContainerName INVENTORY = new FullContainerName(ContainerEnumName.InventoryContainer, null);
    private static final FullContainerName HOTBAR = new FullContainerName(ContainerEnumName.HotbarContainer, null);

    @Test
    void brewingStandOpensWithItsSlotsInJavaOrder() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(3, BREWING_STAND));
        final List<ExampleHost.Sent> opened = host.sent();
        assertEquals(List.of(ClientboundPackets26_3.OPEN_SCREEN), opened.stream().map(ExampleHost.Sent::type).toList());
        // Window 3, menu brewing_stand (registry id 11).
        assertEquals(List.of(3, 11), List.of((int) opened.getFirst().data()[0], (int) opened.getFirst().data()[1]));
        assertTrue(host.logs().isEmpty());

        // Bedrock: a plank as ingredient (0), a stick in the first bottle slot (1), planks as fuel (4).
        final BedrockItem ingredient = InventoryPacketsTest.item(5, 1, 7), bottle = InventoryPacketsTest.item(6, 1, 8), fuel = InventoryPacketsTest.item(5, 2, 9);
        // Window 3 gets five stand slots; item takes id, count and net id, so the plank has net id
        // 7, the stick 8 and the fuel stack 9.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 3, 5, ingredient, bottle, BedrockItem.empty(), BedrockItem.empty(), fuel));
        // Java: the bottles first, then the ingredient and the fuel.
        final ItemRewriter items = host.user().get(ItemRewriter.class);
        final byte[] javaOrder = TestPackets.bytes(buffer -> {
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 0);
            // The Java slot count is the five stand slots plus the 36 player slots, so 41.
            Types.VAR_INT.writePrimitive(buffer, 5 + 36);
            // These are Bedrock slots 1, 2, 3, 0 and 4 in that order; the 36 player slots that
            // follow are outside the prefix compared below.
            for (final BedrockItem item : List.of(bottle, BedrockItem.empty(), BedrockItem.empty(), ingredient, fuel)) {
                VersionedTypes.V26_3.item.write(buffer, items.javaItem(item));
            }
        });
        final byte[] content = InventoryPacketsTest.of(host.sent(), ClientboundPackets26_3.CONTAINER_SET_CONTENT).getFirst().data();
        // Only the prefix up to the fifth stand item is compared, so the player inventory part of
        // the packet is not checked.
        assertArrayEquals(javaOrder, Arrays.copyOf(content, javaOrder.length));

        // A click on Java slot 0 takes the stick from the result part's slot 1; a shift-click on
        // Java slot 3 moves the plank from the input part's slot 0.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(3, 0, 0, 0));
        // Net id 8 is the stick's; the cursor end has net id 0 because it is empty, and the host
        // numbers this first request -3.
        InventoryPacketsTest.assertRequest(host, -3, new ItemStackRequestAction.TakeAction(1,
                InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.BrewingStandResultContainer, null), 1, 8), InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.CursorContainer, null), 0, 0)));
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(1, -3));
        // Dropped so the next assertion sees only the request from the shift-click.
        host.sent();
        host.logs();
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(3, 3, 0, 1));
        // The next request is numbered -5, and the plank goes to hotbar slot 8 with net id 0
        // there.
        InventoryPacketsTest.assertRequest(host, -5, new ItemStackRequestAction.PlaceAction(1,
                InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.BrewingStandInputContainer, null), 0, 7), InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.HotbarContainer, null), 8, 0)));
    }

    @Test
    void brewingDataGoesToJavaAndToTheNativeMenuUntilRefused() throws Exception {
        // The UI pack enables the workstation and data channels, so opening the stand also sends
        // the native menu as a custom payload.
        final ExampleHost host = InventoryPacketsTest.withUiPack(NativeContainerMessage.WORKSTATIONS_CHANNEL, NativeContainerData.CHANNEL);
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(3, BREWING_STAND));
        final List<ExampleHost.Sent> opened = host.sent();
        assertEquals(List.of(ClientboundPackets26_3.OPEN_SCREEN, ClientboundPackets26_3.CUSTOM_PAYLOAD), opened.stream().map(ExampleHost.Sent::type).toList());
        final NativeContainerMessage menu = (NativeContainerMessage) opened.get(1).record();
        // The first menu for window 3 has sequence 1 and starts with all three counters at zero.
        assertEquals(List.of(3, 1L, ContainerUi.Kind.BREWING_STAND, "container.brewing", List.of(0, 0, 0)), List.of(menu.menuId(), menu.sequence(), menu.kind(), menu.conditionTitle(), menu.data()));

        // Brew time 400 (Java property 0), fuel 20 (property 1); the fuel total has no Java
        // property. Each change sends the mod all three counters; an unchanged one sends nothing.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 0, 400));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 1, 20));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 2, 20));
        // Repeats value 20 for property 2 to show that an unchanged counter sends nothing at all.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 2, 20));
        final List<ExampleHost.Sent> sent = host.sent();
        // Each string is varint window 03, short property, short value: 0x0190 is 400 and 0x0014
        // is 20.
        assertEquals(List.of("to java CONTAINER_SET_DATA 0300000190", "to java CONTAINER_SET_DATA 0300010014"),
                InventoryPacketsTest.of(sent, ClientboundPackets26_3.CONTAINER_SET_DATA).stream().map(Object::toString).toList());
        // Property 2 yields only a payload, so five packets arrive: two Java data packets, each
        // followed by a payload, then the lone payload.
        assertEquals(List.of(ClientboundPackets26_3.CONTAINER_SET_DATA, ClientboundPackets26_3.CUSTOM_PAYLOAD, ClientboundPackets26_3.CONTAINER_SET_DATA, ClientboundPackets26_3.CUSTOM_PAYLOAD, ClientboundPackets26_3.CUSTOM_PAYLOAD),
                sent.stream().map(ExampleHost.Sent::type).toList());
        // Each payload carries all three current values, so they build up from 400, 0, 0 to 400,
        // 20, 20 while the sequence stays 1 for the same menu.
        assertEquals(List.of(new NativeContainerData(3, 1L, ContainerUi.Kind.BREWING_STAND, List.of(400, 0, 0)), new NativeContainerData(3, 1L, ContainerUi.Kind.BREWING_STAND, List.of(400, 20, 0)),
                new NativeContainerData(3, 1L, ContainerUi.Kind.BREWING_STAND, List.of(400, 20, 20))), List.of(sent.get(1).record(), sent.get(3).record(), sent.get(4).record()));

        // The mod refuses the menu: the vanilla screen alone gets the data from then on.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.payload(NativeContainerStatus.CHANNEL, TestPackets.bytes(NativeContainerStatus.TYPE, new NativeContainerStatus(3, 1L, false))));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 0, 399));
        // 0x018f is 399, and no payload follows it once the menu is refused.
        assertEquals(List.of("to java CONTAINER_SET_DATA 030000018f"), host.sent().stream().map(Object::toString).toList());
    }

    @Test
    void shiftClickSendsEachItemWhereTheStandTakesIt() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        // The test registers only these two items: runtime id 7 as diamond and 8 as glass bottle,
        // the ids the items below use.
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{
            new ItemEntry("minecraft:diamond", 7, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:glass_bottle", 8, false, ItemVersion.Legacy, null)}));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(3, BREWING_STAND));
        // 2 diamonds (net id 9) and 3 glass bottles (net id 10) in the first main inventory slots (Java 5 and 6).
        final BedrockItem[] items = BedrockItem.emptyArray(36);
        // Bedrock inventory index 9 is the first slot after the nine hotbar slots; Java shows it
        // at slot 5, right behind the five stand slots, and index 10 at slot 6.
        items[9] = InventoryPacketsTest.item(7, 2, 9);
        items[10] = InventoryPacketsTest.item(8, 3, 10);
        // Container 0 is the player inventory; all 36 slots are sent, the other 34 empty.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, items));
        host.sent();
        // No stand slot takes diamonds: they go to the hotbar.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(3, 5, 0, 1));
        // Both diamonds move in a single action of count 2 to the empty hotbar slot 0.
        InventoryPacketsTest.assertRequest(host, -3, new ItemStackRequestAction.PlaceAction(2, InventoryPacketsTest.slot(INVENTORY, 9, 9), InventoryPacketsTest.slot(HOTBAR, 0, 0)));
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(1, -3));
        host.sent();
        host.logs();
        // One bottle in each bottle slot.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(3, 6, 0, 1));
        final FullContainerName bottles = new FullContainerName(ContainerEnumName.BrewingStandResultContainer, null);
        // The three bottles split into three single-item actions in one request -5, filling result
        // slots 1, 2 and 3 in order, and each action still names source net id 10.
        InventoryPacketsTest.assertRequest(host, -5, new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(INVENTORY, 10, 10), InventoryPacketsTest.slot(bottles, 1, 0)),
            new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(INVENTORY, 10, 10), InventoryPacketsTest.slot(bottles, 2, 0)),
            new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(INVENTORY, 10, 10), InventoryPacketsTest.slot(bottles, 3, 0)));
    }

}
