/*
 * Exercises less common Bedrock containers through an ExampleHost: furnace and blast furnace,
 * command block, lectern, cartography table, loom, horse screen, and furnace recipe-book filling
 * both through Java's PLACE_RECIPE and through a resource pack's native cooking channel. Each test
 * joins or builds a host, sends Bedrock packets or Java clicks, then drains host.sent(). It
 * compares packet names, full toString output with hex payloads, or the records carried on custom
 * channels. Setup helpers put a host into a known state: cartography and loom drain the sent list
 * before returning, while horseAndSaddle does not, so its callers drain it themselves.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draberia.viabedrock.ResourcePackTestPacks;
import net.draberia.viabedrock.SpecialTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.CartographyState;
import net.draberia.viabedrock.api.model.CommandBlockOpen;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.recipe.MultiRecipe;
import net.draberia.viabedrock.protocol.model.recipe.RecipeType;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class SpecialContainersTest {

    /**
     * Block position the tests expect for opened containers: the command block record and its
     * edits use it, as do the lectern's block entity data and the horse screen open.
     */
    private static final BlockPosition POSITION = new BlockPosition(0, 64, 0);
    /**
     * Containers named by the expected request slots, with no dynamic id.
     */
    private static final FullContainerName CURSOR = new FullContainerName(ContainerEnumName.CursorContainer, null);
    private static final FullContainerName INVENTORY = new FullContainerName(ContainerEnumName.InventoryContainer, null);

    /**
     * Keeps the text before the last space, dropping the hex payload: "to java CONTAINER_SET_DATA
     * 03000300c8" becomes "to java CONTAINER_SET_DATA". This relies on the payload holding no
     * space.
     */
    private static List<String> names(final List<ExampleHost.Sent> sent) {
        return sent.stream().map(packet -> packet.toString().substring(0, packet.toString().lastIndexOf(' '))).toList();
    }

    @Test
    void furnaceShowsItsProgress() throws Exception {
        // joined() gives a host that has finished joining, so containers can open at once.
        final ExampleHost host = InventoryPacketsTest.joined();
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(3, 2));
        final List<ExampleHost.Sent> opened = host.sent();
        // The open alone yields a data packet besides the screen.
        assertEquals(List.of("to java OPEN_SCREEN", "to java CONTAINER_SET_DATA"), names(opened));
        // Java's arrow needs the total cook time, which Bedrock does not send: 200 ticks.
        assertEquals("to java CONTAINER_SET_DATA 03000300c8", opened.get(1).toString());

        // Planks as ingredient and fuel.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 3, 3,
            InventoryPacketsTest.item(5, 4, 7), InventoryPacketsTest.item(5, 2, 8)));
        assertEquals(List.of("to java CONTAINER_SET_CONTENT"), names(host.sent()));
        // Cook time 100 (Java property 2), lit time 250 of 300 (0 and 1); the stored experience
        // (Bedrock data 3) has no Java property.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 0, 100));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 1, 250));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 2, 300));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 3, 7));
        // Four Bedrock inputs give three Java outputs, in the order they arrived.
        assertEquals(List.of("to java CONTAINER_SET_DATA 0300020064", "to java CONTAINER_SET_DATA 03000000fa", "to java CONTAINER_SET_DATA 030001012c"),
            host.sent().stream().map(Object::toString).toList());
    }

    @Test
    void blastFurnaceNamesItsOwnIngredientSlot() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        // Window 3 again, this time opened as a blast furnace, so its slots need their own
        // container name.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(3, 27));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 3, 3, InventoryPacketsTest.item(5, 4, 7)));
        host.sent();
        // Taking the planks names the blast furnace's ingredient slot (45), and its answer is accepted.
        final FullContainerName ingredient = new FullContainerName(ContainerEnumName.BlastFurnaceIngredientContainer, null);
        // A plain click on Java slot 0, the ingredient.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(3, 0, 0, 0));
        // All 4 planks are taken from ingredient slot 0 (net id 7) to the cursor.
        InventoryPacketsTest.assertRequest(host, -3, new ItemStackRequestAction.TakeAction(4, InventoryPacketsTest.slot(ingredient, 0, 7), InventoryPacketsTest.slot(CURSOR, 0, 0)));
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(0, -3, new Object[]{ingredient, 0, 0, 0}, new Object[]{CURSOR, 0, 4, 8}));
        assertTrue(host.logs().isEmpty());
        // Net id 8 from the response replaces 7 on the cursor item.
        assertEquals(8, host.user().get(InventoryTracker.class).getHudContainer().getItem(0).netId());
    }

    @Test
    void commandBlockEditsOnlyItsOwnBlockUntilClosed() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        // Registers the CommandBlockOpen channel first; with it, the open below is reported as a
        // record on that channel.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(CommandBlockOpen.CHANNEL));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(5, 16));
        List<ExampleHost.Sent> sent = host.sent();
        // Only the record is sent for a command block open.
        assertEquals(1, sent.size());
        assertEquals(new CommandBlockOpen(true, (byte) 5, POSITION), sent.getFirst().record());

        // An edit for the open block at POSITION becomes a Bedrock COMMAND_BLOCK_UPDATE.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, SpecialTestPackets.commandBlockEdit(POSITION, "say hi"));
        sent = host.sent();
        assertEquals(List.of("to bedrock COMMAND_BLOCK_UPDATE"), names(sent));
        // A block, at 0 64 0, impulse, needs redstone, unconditional, the command, no last output
        // or name, output tracked, delay 3, not on the first tick.
        assertEquals("to bedrock COMMAND_BLOCK_UPDATE 0100400000010006736179206869000000010300000000", sent.getFirst().toString());

        // Another block than the one open is refused.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, SpecialTestPackets.commandBlockEdit(new BlockPosition(1, 64, 0), "say hi"));
        assertTrue(host.sent().isEmpty());

        // The client closes: the server is told, and edits stop until the server's close ends it.
        host.java(ServerboundPackets26_3.CONTAINER_CLOSE, new byte[]{5});
        assertEquals(List.of("to bedrock CONTAINER_CLOSE 051000"), host.sent().stream().map(Object::toString).toList());
        // An edit right after the client's close is dropped, even though the server has not closed
        // yet.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, SpecialTestPackets.commandBlockEdit(POSITION, "say hi"));
        assertTrue(host.sent().isEmpty());
        // The server's close for window 5 ends the session, reported as a closed record with no
        // position.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_CLOSE, new byte[]{5, 16, 0});
        assertEquals(new CommandBlockOpen(false, (byte) 5, null), host.sent().getFirst().record());
    }

    @Test
    void lecternTurnsPagesWithinTheBook() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        // Only the written book is registered.
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{new ItemEntry("minecraft:written_book", 7, false, ItemVersion.Legacy, null)}));
        // A book of 6 pages open at its second spread (Java page 2).
        host.bedrock(ClientboundBedrockPackets.BLOCK_ENTITY_DATA, SpecialTestPackets.blockEntityData(POSITION, SpecialTestPackets.lectern(1, 6)));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(4, 25));
        final List<ExampleHost.Sent> opened = host.sent();
        assertEquals(List.of("to java OPEN_SCREEN", "to java CONTAINER_SET_CONTENT", "to java CONTAINER_SET_DATA"), names(opened));
        // The open sends the screen, the book as content, and the current page as data.
        assertEquals("to java CONTAINER_SET_DATA 0400000002", opened.get(2).toString());

        // Page 3 is on the same spread: only the Java client turns; page 4 is the next spread.
        host.java(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, SpecialTestPackets.buttonClick(4, 2));
        assertEquals(List.of("to java CONTAINER_SET_DATA 0400000003"), host.sent().stream().map(Object::toString).toList());
        // 3 to 4 crosses to spread 2 (4 / 2 = 2), so a LECTERN_UPDATE follows the Java page.
        host.java(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, SpecialTestPackets.buttonClick(4, 2));
        assertEquals(List.of("to java CONTAINER_SET_DATA 0400000004", "to bedrock LECTERN_UPDATE 0206004000"), host.sent().stream().map(Object::toString).toList());
        // A jump beyond the book stops at its last page (5, the same spread).
        host.java(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, SpecialTestPackets.buttonClick(4, 109));
        assertEquals(List.of("to java CONTAINER_SET_DATA 0400000005"), host.sent().stream().map(Object::toString).toList());
        // Another reader turns back to the first spread.
        host.bedrock(ClientboundBedrockPackets.BLOCK_ENTITY_DATA, SpecialTestPackets.blockEntityData(POSITION, SpecialTestPackets.lectern(0, 6)));
        assertEquals(List.of("to java CONTAINER_SET_DATA 0400000000"), host.sent().stream().map(Object::toString).toList());
    }

    /**
     * Item ids for the cartography tests only.
     */
    private static final int FILLED_MAP = 8, GLASS_PANE = 9, EMPTY_MAP = 10;

    /**
     * A cartography table (window 6) whose server knows maps and glass panes, with the table's
     * clone and lock recipes, and map 42 (unlocked or locked).
     */
    private static ExampleHost cartography(final boolean locked) throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{
            new ItemEntry("minecraft:filled_map", FILLED_MAP, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:glass_pane", GLASS_PANE, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:empty_map", EMPTY_MAP, false, ItemVersion.Legacy, null)}));
        // Both multi recipes are stored directly in the tracker, with network ids 20 and 21,
        // instead of being sent as crafting data.
        host.user().get(CraftingDataTracker.class).update(List.of(
            new CraftingDataStorage(RecipeType.MULTI, 20, new MultiRecipe(UUID.fromString("442d85ed-8272-4543-a6f1-418f90ded05d")), true),
            new CraftingDataStorage(RecipeType.MULTI, 21, new MultiRecipe(UUID.fromString("602234e4-cac1-4353-8bb7-b1ebff70024b")), true)), true);
        // Map data comes before the open so the table knows whether map 42 is locked.
        host.bedrock(ClientboundBedrockPackets.CLIENTBOUND_MAP_ITEM_DATA, SpecialTestPackets.mapItemData(42L, locked, 0, null));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(6, 30));
        final List<ExampleHost.Sent> opened = host.sent();
        assertEquals(List.of("to java MAP_ITEM_DATA", "to java OPEN_SCREEN", "to java CUSTOM_PAYLOAD"), names(opened));
        // Nothing is in the inputs yet: operation "empty" with an empty name.
        assertEquals(new CartographyState(6, 0, "empty", ""), opened.get(2).record());
        // Map 42 (net id 11) in the input slot.
        final BedrockItem map = InventoryPacketsTest.item(FILLED_MAP, 1, 11);
        map.setTag(new CompoundTag());
        // The map_uuid tag ties this item to map 42 sent above.
        map.tag().putLong("map_uuid", 42L);
        // Slot 12 takes the map; the tests add the second input at slot 13.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 6, 12, map));
        // Drains so each test starts from an empty list.
        host.sent();
        return host;
    }

    @Test
    void cartographyLocksClonesAndRenamesAMap() throws Exception {
        final ExampleHost host = cartography(false);
        // A glass pane (net id 12) locks it: the server is asked once for the locked copy.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 6, 13, InventoryPacketsTest.item(GLASS_PANE, 1, 12)));
        List<ExampleHost.Sent> sent = host.sent();
        // The new state, the Java contents with the result, and a single request to Bedrock for
        // the locked copy.
        assertEquals(List.of("to java CUSTOM_PAYLOAD", "to java CONTAINER_SET_CONTENT", "to bedrock MAP_CREATE_LOCKED_COPY"), names(sent));
        assertEquals("lock", ((CartographyState) sent.getFirst().record()).operation());
        assertTrue(sent.get(2).toString().startsWith("to bedrock MAP_CREATE_LOCKED_COPY 54"), "from map 42");
        // Taking the result: the lock recipe (21), one map and one pane consumed, the copy to the cursor.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(6, 2, 0, 0));
        sent = host.sent();
        assertEquals(List.of("to java CUSTOM_PAYLOAD", "to bedrock ITEM_STACK_REQUEST"), names(sent));
        assertEquals("empty", ((CartographyState) sent.getFirst().record()).operation(), "the inputs are used up");
        // The answer does not list the cursor: the copy is known by its request's id (-3).
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(0, -3));
        host.sent();
        // Placing the cursor on Java slot 3 maps to inventory slot 9; the cursor item is still
        // named by net id -3 because the empty response gave it no new one.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(6, 3, 0, 0));
        InventoryPacketsTest.assertRequest(host, -5, new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(CURSOR, 0, -3), InventoryPacketsTest.slot(INVENTORY, 9, 0)));

        // An empty map beside a map clones it: two maps.
        final ExampleHost cloning = cartography(false);
        cloning.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(cloning, 6, 13, InventoryPacketsTest.item(EMPTY_MAP, 1, 12)));
        assertEquals("clone", ((CartographyState) cloning.sent().getFirst().record()).operation());

        // Shift right-click on the result asks for a name; saving it renames the result.
        cloning.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(6, 2, 1, 1));
        sent = cloning.sent();
        // Renaming starts with a content resend and a dialog; no request goes out yet.
        assertEquals(List.of("to java CONTAINER_SET_CONTENT", "to java SHOW_DIALOG"), names(sent));
        // ISO-8859-1 maps each payload byte to one char, so the dialog id can be found by regex
        // inside the binary packet; the 36 chars match a dashed UUID.
        final Matcher id = Pattern.compile("viabedrock:cartography_name/[0-9a-f-]{36}").matcher(new String(sent.get(1).data(), StandardCharsets.ISO_8859_1));
        assertTrue(id.find());
        final CompoundTag answer = new CompoundTag();
        answer.putBoolean("save", true);
        answer.putString("name", "Home");
        // Answers the dialog through CUSTOM_CLICK_ACTION with its id and a tag holding save and
        // the new name.
        cloning.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, TestPackets.bytes(buffer -> {
            Types.STRING.write(buffer, id.group());
            Types.TAG.write(buffer, answer);
        }));
        sent = cloning.sent();
        // The state keeps "clone", now carries the name "Home", and its second field has moved
        // from 0 to 1.
        assertEquals(new CartographyState(6, 1, "clone", "Home"), sent.getFirst().record());
        assertEquals("to java CONTAINER_SET_CONTENT", names(sent).get(1));
    }

    @Test
    void lockedMapIsNotLockedAgain() throws Exception {
        // Map 42 is already locked here.
        final ExampleHost host = cartography(true);
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 6, 13, InventoryPacketsTest.item(GLASS_PANE, 1, 12)));
        final List<ExampleHost.Sent> sent = host.sent();
        // No MAP_CREATE_LOCKED_COPY goes out and the operation stays "empty", since a locked map
        // gives no lock result.
        assertEquals(List.of("to java CUSTOM_PAYLOAD", "to java CONTAINER_SET_CONTENT"), names(sent));
        assertEquals("empty", ((CartographyState) sent.getFirst().record()).operation());
    }

    /**
     * Each test registers its own items, so these ids may share numbers with the ones above.
     */
    private static final int BANNER = 12, RED_DYE = 13, STICK = 11;

    /**
     * A loom (window 7) with a white banner (net id 14) and, when asked, a red dye (net id 15).
     */
    private static ExampleHost loom(final boolean dye) throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{
            new ItemEntry("minecraft:banner", BANNER, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:red_dye", RED_DYE, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:stick", STICK, false, ItemVersion.Legacy, null)}));
        // Window 7, with the banner in slot 9 and, when asked, the dye in slot 10.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(7, 24));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 7, 9, InventoryPacketsTest.item(BANNER, 1, 14)));
        if (dye) host.bedrock(ClientboundBedrockPackets.INVENTORY_SLOT, SpecialTestPackets.inventorySlot(host, 7, 10, InventoryPacketsTest.item(RED_DYE, 1, 15)));
        host.sent();
        return host;
    }

    @Test
    void loomWeavesTheChosenPattern() throws Exception {
        final ExampleHost host = loom(true);
        // The first pattern the Java loom offers without an item.
        host.java(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, SpecialTestPackets.buttonClick(7, 0));
        assertEquals(List.of("to java CONTAINER_SET_CONTENT"), names(host.sent()));
        // Taking the result from Java slot 3 sends a request.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(7, 3, 0, 0));
        assertEquals(List.of("to bedrock ITEM_STACK_REQUEST"), names(host.sent()));
        // The answer does not list the cursor: the banner is known by its request's id (-3).
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, InventoryPacketsTest.response(0, -3));
        host.sent();
        // Java slot 4 holds inventory slot 9, as the expected PlaceAction shows.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(7, 4, 0, 0));
        InventoryPacketsTest.assertRequest(host, -5, new ItemStackRequestAction.PlaceAction(1, InventoryPacketsTest.slot(CURSOR, 0, -3), InventoryPacketsTest.slot(INVENTORY, 9, 0)));

        // Without a dye there is nothing to take: the client's screen is put back.
        final ExampleHost undyed = loom(false);
        undyed.java(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, SpecialTestPackets.buttonClick(7, 0));
        undyed.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(7, 3, 0, 0));
        // Both the button and the refused click give a content resend and no request.
        assertEquals(List.of("to java CONTAINER_SET_CONTENT", "to java CONTAINER_SET_CONTENT"), names(undyed.sent()));

        // A stick from the first main row (Java slot 4) is no loom item: a shift-click moves it to
        // the hotbar.
        final BedrockItem[] items = BedrockItem.emptyArray(36);
        items[9] = InventoryPacketsTest.item(STICK, 1, 16);
        // Window 0 content of 36 slots: index 9 is the first main row, which appears as Java slot
        // 4 in the loom.
        undyed.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(undyed, 0, 36, items));
        undyed.sent();
        undyed.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(7, 4, 0, 1));
        assertEquals(List.of("to bedrock ITEM_STACK_REQUEST"), names(undyed.sent()));
        // Before any response, the tracker already shows the stick in inventory slot 0, at the
        // start of the hotbar.
        assertEquals(STICK, undyed.user().get(InventoryTracker.class).getInventoryContainer().getItem(0).identifier());
    }

    /**
     * A horse (unique id 60) and a saddle (net id 17) in the first main inventory slot.
     */
    private static ExampleHost horseAndSaddle() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        // The saddle is registered as id 16.
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{new ItemEntry("minecraft:saddle", 16, false, ItemVersion.Legacy, null)}));
        // A horse with unique id 60, the id the screen open names.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(60, 61, "minecraft:horse", new Position3f(1, 64, 0), List.of()));
        final BedrockItem[] items = BedrockItem.emptyArray(36);
        // Index 9, the first main inventory slot, holds the saddle with net id 17.
        items[9] = InventoryPacketsTest.item(16, 1, 17);
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, items));
        return host;
    }

    @Test
    void horseTakesASaddleFromTheInventory() throws Exception {
        final ExampleHost host = horseAndSaddle();
        // The Java entity id is looked up so the expected packet can name the horse.
        final int javaId = host.user().get(EntityTracker.class).getEntityByUid(60).javaId();
        host.sent();
        // Window 8 opened for entity 60 at POSITION.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, SpecialTestPackets.containerOpen(8, 12, POSITION, 60));
        // The horse's screen: window 8, no storage columns, the horse.
        assertEquals(List.of("to java MOUNT_SCREEN_OPEN 0800" + String.format("%08x", javaId)), host.sent().stream().map(Object::toString).toList());
        // A shift-click on the saddle (Java slot 2 + 0) puts it on the horse.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(8, 2, 0, 1));
        assertEquals(List.of("to bedrock ITEM_STACK_REQUEST"), names(host.sent()));
        // Slot 0 of the horse container holds the saddle, id 16, before any response.
        assertEquals(16, host.user().get(InventoryTracker.class).getCurrentContainer().getItem(0).identifier());
    }

    @Test
    void numberKeyPutsOnlyWhatTheHorseTakesInItsSaddleSlot() throws Exception {
        final ExampleHost host = horseAndSaddle();
        // The saddle in the second hotbar slot: key 2 over the armor slot is refused, over the saddle slot sent.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, BedrockItem.empty(), InventoryPacketsTest.item(16, 1, 17)));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, SpecialTestPackets.containerOpen(8, 12, POSITION, 60));
        host.sent();
        // Mode 2 with button 1 is key 2 pressed over Java slot 1; a refusal shows up only as a
        // content resend.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(8, 1, 1, 2));
        assertEquals(List.of("to java CONTAINER_SET_CONTENT"), names(host.sent()));
        // The same key over Java slot 0 goes out as a request.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(8, 0, 1, 2));
        assertEquals(List.of("to bedrock ITEM_STACK_REQUEST"), names(host.sent()));
    }

    @Test
    void serverEquipmentListDecidesWhatTheHorseTakes() throws Exception {
        final ExampleHost host = horseAndSaddle();
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, SpecialTestPackets.containerOpen(8, 12, POSITION, 60));
        // The server's list: slot 0 takes only a chest, so the saddle stays in the inventory.
        final CompoundTag slotItem = new CompoundTag();
        slotItem.putString("Name", "minecraft:chest");
        final CompoundTag accepted = new CompoundTag();
        accepted.put("slotItem", slotItem);
        final CompoundTag slot = new CompoundTag();
        slot.putInt("slotNumber", 0);
        slot.put("acceptedItems", new ListTag<>(List.of(accepted)));
        final CompoundTag inventory = new CompoundTag();
        inventory.put("slots", new ListTag<>(List.of(slot)));
        // UPDATE_EQUIP with bytes 8 and 12, a var-int 0, the horse's unique id 60, and the slot
        // list as a network tag.
        host.bedrock(ClientboundBedrockPackets.UPDATE_EQUIP, TestPackets.bytes(buffer -> {
            buffer.writeByte(8).writeByte(12);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
            BedrockTypes.VAR_LONG.writePrimitive(buffer, 60);
            BedrockTypes.NETWORK_TAG.write(buffer, inventory);
        }));
        host.sent();
        // The same shift-click that saddles the horse in the earlier test now leaves slot 0 empty.
        host.java(ServerboundPackets26_3.CONTAINER_CLICK, InventoryPacketsTest.click(8, 2, 0, 1));
        assertTrue(host.user().get(InventoryTracker.class).getCurrentContainer().getItem(0).isEmpty());
    }

    @Test
    void recipeBookFillsTheFurnace() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{
            new ItemEntry("minecraft:beef", 20, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:cooked_beef", 21, false, ItemVersion.Legacy, null)}));
        // A furnace recipe built from beef and item 21, which is cooked beef in the registry.
        host.bedrock(ClientboundBedrockPackets.CRAFTING_DATA, SpecialTestPackets.furnaceRecipe(host, "minecraft:beef", 21));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(3, 2));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 3, 3));
        host.sent();
        // PLACE_RECIPE body: var-int window 3, var-int recipe 1 and a false flag, reused for both
        // attempts.
        final byte[] placeBeef = TestPackets.bytes(buffer -> {
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 1);
            buffer.writeBoolean(false);
        });
        // Without beef there is nothing to place: the client's inventory is put back.
        host.java(ServerboundPackets26_3.PLACE_RECIPE, placeBeef);
        assertEquals(List.of("to java CONTAINER_SET_CONTENT"), names(host.sent()));
        // Five beef (net id 30) in the first main inventory slot, found past a locked one in the hotbar.
        final BedrockItem[] items = BedrockItem.emptyArray(36);
        // Hotbar slot 0 holds beef tagged minecraft:item_lock, which the placement must pass over.
        items[0] = InventoryPacketsTest.item(20, 1, 29);
        items[0].setTag(new CompoundTag());
        items[0].tag().putByte("minecraft:item_lock", (byte) 1);
        items[9] = InventoryPacketsTest.item(20, 5, 30);
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, items));
        host.sent();
        host.java(ServerboundPackets26_3.PLACE_RECIPE, placeBeef);
        // Two content resends, then one request.
        assertEquals(List.of("to java CONTAINER_SET_CONTENT", "to java CONTAINER_SET_CONTENT", "to bedrock ITEM_STACK_REQUEST"), names(host.sent()));
        // One beef goes in: furnace slot 0 holds 1, the locked stack stays at 1, and slot 9 drops
        // from 5 to 4.
        assertEquals(1, host.user().get(InventoryTracker.class).getCurrentContainer().getItem(0).amount());
        assertEquals(List.of(1, 4), List.of(host.user().get(InventoryTracker.class).getInventoryContainer().getItem(0).amount(), host.user().get(InventoryTracker.class).getInventoryContainer().getItem(9).amount()));
    }

    @Test
    void nativeRecipeBookFillsTheFurnace() throws Exception {
        // A fresh host runs the whole resource pack exchange so the furnace UI pack is loaded
        // before START_GAME.
        final ExampleHost host = new ExampleHost();
        final byte[] pack = ResourcePackTestPacks.furnaceUiPack();
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, ResourcePackTestPacks.info(ResourcePackTestPacks.FURNACE_UI_PACK, "1.0.0", ""));
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO, ResourcePackTestPacks.dataInfo(ResourcePackTestPacks.FURNACE_UI_PACK, pack.length, pack));
        // One chunk at offset 0 carries the whole pack, matching the total length given in the
        // data info.
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA, ResourcePackTestPacks.chunk(ResourcePackTestPacks.FURNACE_UI_PACK, pack.length, pack, 0));
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_STACK, ResourcePackTestPacks.stack(ResourcePackTestPacks.FURNACE_UI_PACK, ""));
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        host.user().get(ItemRewriter.class).setItemRegistry(new ItemRegistry(new ItemEntry[]{
            new ItemEntry("minecraft:beef", 20, false, ItemVersion.Legacy, null),
            new ItemEntry("minecraft:cooked_beef", 21, false, ItemVersion.Legacy, null)}));
        // Registers the three channels the native book needs.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeCookingMessage.CHANNEL, NativeCookingProgress.CHANNEL, "viabedrock:native_cooking_action_result_v5"));
        host.bedrock(ClientboundBedrockPackets.CRAFTING_DATA, SpecialTestPackets.furnaceRecipe(host, "minecraft:beef", 21));
        final BedrockItem[] items = BedrockItem.emptyArray(36);
        items[9] = InventoryPacketsTest.item(20, 5, 30);
        // Five beef with net id 30 sit in inventory slot 9 before the furnace opens.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, items));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(3, 2));
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 3, 3));
        // Both cooking channels and the action result channel: the menu's contents publish the book.
        final NativeCookingMessage message = (NativeCookingMessage) host.sent().stream()
            .filter(sent -> NativeCookingMessage.CHANNEL.equals(sent.channel())).findFirst().orElseThrow().record();
        // The first recipe of the published book becomes the target of the action.
        final int recipe = message.view().book().recipes().getFirst().id();
        // The action copies the message's sequence, update sequence and revisions, names window 3
        // and the recipe, and uses PRIMARY mode.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.payload(NativeCookingAction.CHANNEL, TestPackets.bytes(buffer -> NativeCookingAction.TYPE.write(buffer,
            new NativeCookingAction(3, message.sequence(), message.updateSequence(), message.menuRevision(), message.inventoryRevision(), message.cursorRevision(),
                recipe, NativeCookingAction.Mode.PRIMARY, 0, 0, 1L)))));
        // The pack's recipe cell selects the recipe: the whole beef stack goes in.
        assertTrue(names(host.sent()).contains("to bedrock ITEM_STACK_REQUEST"));
        // Unlike PLACE_RECIPE above, the whole stack of 5 moves into furnace slot 0.
        assertEquals(5, host.user().get(InventoryTracker.class).getCurrentContainer().getItem(0).amount());
    }

}
