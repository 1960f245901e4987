package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.HexFormat;
import java.util.List;

import net.draberia.viabedrock.SpecialTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Enchant_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class EnchantingTableTest {

    private static final FullContainerName INPUT = new FullContainerName(ContainerEnumName.EnchantingInputContainer, null);
    private static final FullContainerName MATERIAL = new FullContainerName(ContainerEnumName.EnchantingMaterialContainer, null);

    /**
     * PLAYER_ENCHANT_OPTIONS: each option is {cost, enchantment type, level, recipe net id}, its
     * one enchantment activated when held.
     */
    private static byte[] options(final int[]... options) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, options.length);
            for (final int[] option : options) {
                buffer.writeByte(option[0]).writeIntLE(0).writeByte(0).writeByte(1);
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, option[1]);
                buffer.writeByte(option[2]).writeByte(0);
                BedrockTypes.STRING.write(buffer, "elder free of inside");
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, option[3]);
            }
        });
    }

    /**
     * An enchanting table (window 9) given an iron sword (net id 40) and 3 lapis (net id 41) in
     * the UI container's slots 14 and 15.
     */
    private static ExampleHost table() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{
            new ItemEntry("minecraft:iron_sword", 7, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:lapis_lazuli", 8, false, ItemVersion.Legacy, null)}));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(9, 3));
        final List<ExampleHost.Sent> opened = host.sent();
        // Window 9, menu enchantment (registry id 13).
        assertEquals(List.of(ClientboundPackets26_3.OPEN_SCREEN), opened.stream().map(ExampleHost.Sent::type).toList());
        assertEquals(List.of(9, 13), List.of((int) opened.getFirst().data()[0], (int) opened.getFirst().data()[1]));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 124, 14, InventoryPacketsTest.item(7, 1, 40)));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 124, 15, InventoryPacketsTest.item(8, 3, 41)));
        assertEquals(List.of(ClientboundPackets26_3.CONTAINER_SET_CONTENT, ClientboundPackets26_3.CONTAINER_SET_CONTENT), host.sent().stream().map(ExampleHost.Sent::type).toList());
        assertEquals(3, host.user().get(InventoryTracker.class).getCurrentContainer().getItem(15).amount());
        assertTrue(host.logs().isEmpty());
        return host;
    }

    @Test
    void optionsBecomeTheJavaProperties() throws Exception {
        final ExampleHost host = table();
        // Sharpness I for 1 level, an enchantment Java does not know (type 200) II for 5 levels.
        host.bedrock(ClientboundBedrockPackets.PLAYER_ENCHANT_OPTIONS, options(new int[]{1, Enchant_Type.Sharpness.getValue(), 1, 100}, new int[]{5, 200, 2, 101}));
        // Window 9: the seed 0, then per option its cost, its hint (sharpness is entry 33 of the
        // Java registry; the unknown one -1) and the hint's level; the third option is missing.
        assertEquals(List.of("090003 0000", "090000 0001", "090004 0021", "090007 0001", "090001 0005", "090005 ffff", "090008 0002", "090002 0000", "090006 ffff", "090009 ffff"),
            host.sent().stream().map(sent -> HexFormat.of().formatHex(sent.data()).replaceFirst("(......)", "$1 ")).toList());
    }

    @Test
    void buttonEnchantsWithItsOption() throws Exception {
        final ExampleHost host = table();
        host.bedrock(ClientboundBedrockPackets.PLAYER_ENCHANT_OPTIONS, options(new int[]{1, Enchant_Type.Sharpness.getValue(), 1, 100}, new int[]{5, 200, 2, 101}));
        host.sent();
        // The third button has no option: nothing goes to the server, the Java menu is resent.
        host.java(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, SpecialTestPackets.buttonClick(9, 2));
        assertEquals(List.of(ClientboundPackets26_3.CONTAINER_SET_CONTENT), host.sent().stream().map(ExampleHost.Sent::type).toList());

        // The first: its recipe, the sword and one lapis consumed, the enchanted sword back in slot 14.
        host.java(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, SpecialTestPackets.buttonClick(9, 0));
        InventoryPacketsTest.assertRequest(host, -3,
            new ItemStackRequestAction.CraftRecipeAction(100, 1),
            new ItemStackRequestAction.ConsumeAction(1, InventoryPacketsTest.slot(INPUT, 14, 40)),
            new ItemStackRequestAction.ConsumeAction(1, InventoryPacketsTest.slot(MATERIAL, 15, 41)),
            new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), 50, -3), InventoryPacketsTest.slot(INPUT, 14, 0)));
        // The server accepts: the sword (now net id 42) keeps the option's Sharpness I, 2 lapis are left.
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(0, -3, new Object[]{INPUT, 14, 1, 42}, new Object[]{MATERIAL, 15, 2, 41}));
        final BedrockItem sword = host.user().get(InventoryTracker.class).getCurrentContainer().getItem(14);
        assertEquals(List.of(42, 1), List.of(sword.netId(), sword.enchantmentLevel(Enchant_Type.Sharpness)));
        assertEquals(2, host.user().get(InventoryTracker.class).getCurrentContainer().getItem(15).amount());
        assertTrue(host.sent().stream().anyMatch(sent -> sent.type() == ClientboundPackets26_3.CONTAINER_SET_CONTENT && sent.data()[0] == 9));
        // The UI container's contents from the server reach the table too: one lapis left.
        final BedrockItem[] ui = BedrockItem.emptyArray(16);
        ui[15] = InventoryPacketsTest.item(8, 1, 43);
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 124, 54, ui));
        assertEquals(1, host.user().get(InventoryTracker.class).getCurrentContainer().getItem(15).amount());
    }

    @Test
    void shiftClickPutsLapisInTheLapisSlot() throws Exception {
        final ExampleHost host = table();
        // The server empties the table; 7 lapis (net id 44) in the first main inventory slot (Java 2).
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 124, 54));
        final BedrockItem[] items = BedrockItem.emptyArray(36);
        items[9] = InventoryPacketsTest.item(8, 7, 44);
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, items));
        host.sent();
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(9, 2, 0, 1));
        InventoryPacketsTest.assertRequest(host, -3, new ItemStackRequestAction.PlaceAction(7,
            InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.InventoryContainer, null), 9, 44), InventoryPacketsTest.slot(MATERIAL, 15, 0)));
    }

}
