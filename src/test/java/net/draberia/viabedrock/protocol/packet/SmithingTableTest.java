/*
 * Drives a smithing table through an ExampleHost and checks the result slot the Java client sees
 * and the item stack requests sent to Bedrock. table() registers five items, sends crafting data
 * with one smithing transform, opens window 9 and fills the template and base slots. Each test
 * then places an addition item and clicks. The checks cover a result that keeps the base's damage
 * tag, the craft, consume and place steps of taking it, an addition that matches nothing, and
 * where shift-clicks send items.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.List;

import net.draberia.viabedrock.SpecialTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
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

class SmithingTableTest {

    /**
     * Item ids shared by the registry, the recipe ingredients and the test items; they only need
     * to agree with one another.
     */
    private static final int SWORD = 10, TEMPLATE = 11, INGOT = 12, NETHERITE_SWORD = 13, STICK = 14;
    /**
     * Container names that the expected request slots are built from, each with no dynamic id.
     */
    private static final FullContainerName TEMPLATE_SLOT = new FullContainerName(ContainerEnumName.SmithingTableTemplateContainer, null);
    private static final FullContainerName BASE_SLOT = new FullContainerName(ContainerEnumName.SmithingTableInputContainer, null);
    private static final FullContainerName ADDITION_SLOT = new FullContainerName(ContainerEnumName.SmithingTableMaterialContainer, null);
    private static final FullContainerName HOTBAR = new FullContainerName(ContainerEnumName.HotbarContainer, null);
    private static final FullContainerName CURSOR = new FullContainerName(ContainerEnumName.CursorContainer, null);

    /**
     * A smithing table (window 9) whose server knows one smithing transform (network id 7): the
     * netherite template, a diamond sword and a netherite ingot make a netherite sword. The template
     * (net id 40) and a diamond sword with 5 damage (net id 41) are in the UI container's slots 53
     * and 51.
     */
    private static ExampleHost table() throws Exception {
        // Starts from a host that InventoryPacketsTest.joined() has already joined, then swaps in
        // a registry of exactly these five items so recipe ids resolve to names.
        final ExampleHost host = InventoryPacketsTest.joined();
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{
            new ItemEntry("minecraft:diamond_sword", SWORD, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:netherite_upgrade_smithing_template", TEMPLATE, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:netherite_ingot", INGOT, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:netherite_sword", NETHERITE_SWORD, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:stick", STICK, false, ItemVersion.Legacy, null)}));
        host.bedrock(ClientboundBedrockPackets.CRAFTING_DATA, TestPackets.bytes(buffer -> {
            buffer.writeZero(6); // shaped, shapeless, multi, user data, chemistry sections
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1); // smithing transform
            BedrockTypes.STRING.write(buffer, "minecraft:smithing_netherite_sword");
            // Ingredients go in template, base, addition order, each as descriptor type byte 1, a
            // little-endian short id, the value 0x7FFF and a var-int count of 1.
            for (final int id : new int[]{TEMPLATE, SWORD, INGOT}) {
                buffer.writeByte(1).writeShortLE(id).writeShortLE(0x7FFF);
                BedrockTypes.VAR_INT.writePrimitive(buffer, 1);
            }
            // The result is written with the rewriter's own recipe result type so the host reads
            // it back with the same layout.
            host.user().get(ItemRewriter.class).recipeResultType().write(buffer, new BedrockItem(NETHERITE_SWORD, (short) 0, (byte) 1));
            BedrockTypes.STRING.write(buffer, "smithing_table");
            // Network id 7 is the id the later CraftRecipeAction must carry.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 7);
            buffer.writeZero(4); // trim, material reducers, ingredients, potions
            buffer.writeBoolean(true);
        }));
        // Drains what the crafting data produced so the next list holds only the packets from the
        // open.
        host.sent();
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(9, 33));
        final List<ExampleHost.Sent> opened = host.sent();
        // Window 9, menu smithing (registry id 21).
        assertEquals(List.of(ClientboundPackets26_3.OPEN_SCREEN), opened.stream().map(ExampleHost.Sent::type).toList());
        // Both values are below 128, so each var-int takes one byte and bytes 0 and 1 are the
        // window and the menu.
        assertEquals(List.of(9, 21), List.of((int) opened.getFirst().data()[0], (int) opened.getFirst().data()[1]));
        final BedrockItem sword = InventoryPacketsTest.item(SWORD, 1, 41);
        // Damage 5 on the base lets the tests check that the result copies the base's tag.
        sword.setTag(new CompoundTag());
        sword.tag().putInt("Damage", 5);
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 124, 53, InventoryPacketsTest.item(TEMPLATE, 1, 40)));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 124, 51, sword));
        // Setup must log nothing; the tests check this again after their own steps.
        assertTrue(host.logs().isEmpty());
        return host;
    }

    @Test
    void upgradeIsShownAndTaken() throws Exception {
        final ExampleHost host = table();
        // The ingot in slot 52 completes the three inputs, which fills the result.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 124, 52, InventoryPacketsTest.item(INGOT, 1, 42)));
        // Java slot 3 shows the netherite sword, which keeps the diamond sword's damage.
        final InventoryTracker tracker = host.user().get(InventoryTracker.class);
        final BedrockItem shown = tracker.getCurrentContainer().getJavaItems()[3];
        assertEquals(List.of(NETHERITE_SWORD, 5), List.of(shown.identifier(), shown.tag().getInt("Damage")));
        // Drains the packets about the result so the click below is checked on its own.
        host.sent();

        // Taking it: the recipe, the three inputs consumed, the result placed on the cursor.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(9, 3, 0, 0));
        // Request -3 takes the result from created output slot 50 under net id -3, the request's
        // own id, because the crafted item gets a net id only in the response.
        InventoryPacketsTest.assertRequest(host, -3,
            new ItemStackRequestAction.CraftRecipeAction(7, 1),
            new ItemStackRequestAction.ConsumeAction(1, InventoryPacketsTest.slot(TEMPLATE_SLOT, 53, 40)),
            new ItemStackRequestAction.ConsumeAction(1, InventoryPacketsTest.slot(BASE_SLOT, 51, 41)),
            new ItemStackRequestAction.ConsumeAction(1, InventoryPacketsTest.slot(ADDITION_SLOT, 52, 42)),
            new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), 50, -3), InventoryPacketsTest.slot(CURSOR, 0, 0)));
        // Status 0, the three inputs emptied, and the cursor holding one item under the new net id
        // 43.
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(0, -3,
            new Object[]{TEMPLATE_SLOT, 53, 0, 0}, new Object[]{BASE_SLOT, 51, 0, 0}, new Object[]{ADDITION_SLOT, 52, 0, 0}, new Object[]{CURSOR, 0, 1, 43}));
        // The cursor lives in slot 0 of the HUD container; its net id moves from -3 to 43 while
        // the damage tag stays 5.
        final BedrockItem cursor = tracker.getHudContainer().getItem(0);
        assertEquals(List.of(NETHERITE_SWORD, 43, 5), List.of(cursor.identifier(), cursor.netId(), cursor.tag().getInt("Damage")));
        assertTrue(List.of(tracker.getCurrentContainer().getJavaItems()).stream().allMatch(BedrockItem::isEmpty));
        // The emptied table is resent to Java as the full content of window 9.
        assertTrue(host.sent().stream().anyMatch(sent -> sent.type() == ClientboundPackets26_3.CONTAINER_SET_CONTENT && sent.data()[0] == 9));
        assertTrue(host.logs().isEmpty());
    }

    @Test
    void inputsMatchingNoRecipeShowNoResultAndShiftClicksFindTheirInput() throws Exception {
        final ExampleHost host = table();
        // A stick is no addition of any recipe: no result, and clicking the empty result sends nothing.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 124, 52, InventoryPacketsTest.item(STICK, 1, 42)));
        final InventoryTracker tracker = host.user().get(InventoryTracker.class);
        assertTrue(tracker.getCurrentContainer().getJavaItems()[3].isEmpty());
        host.sent();
        // Clicking the empty result must not build a request.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(9, 3, 0, 0));
        assertTrue(host.sent().stream().noneMatch(sent -> sent.type() == ServerboundBedrockPackets.ITEM_STACK_REQUEST));

        // The stick shift-clicked out goes to the end of the hotbar. With the template gone, an
        // ingot from the hotbar's first slot (Java slot 31) goes to the addition slot, not the first
        // free input.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(9, 2, 0, 1));
        InventoryPacketsTest.assertRequest(host, -3, new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(ADDITION_SLOT, 52, 42), InventoryPacketsTest.slot(HOTBAR, 8, 0)));
        // The response confirms both slots, so the tracker holds the stick at hotbar slot 8 with
        // net id 42.
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(0, -3, new Object[]{ADDITION_SLOT, 52, 0, 0}, new Object[]{HOTBAR, 8, 1, 42}));
        // Emptying the template slot leaves two free inputs, which shows whether the ingot is
        // routed by its type rather than to the first empty slot.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 124, 53, BedrockItem.empty()));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 0, 0, InventoryPacketsTest.item(INGOT, 1, 44)));
        host.sent();
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(9, 31, 0, 1));
        // The next request id is -5; the ingot keeps net id 44 and lands in addition slot 52.
        InventoryPacketsTest.assertRequest(host, -5, new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(HOTBAR, 0, 44), InventoryPacketsTest.slot(ADDITION_SLOT, 52, 0)));
    }

}
