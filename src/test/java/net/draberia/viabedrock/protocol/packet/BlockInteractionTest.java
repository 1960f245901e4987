/*
 * Drives an ExampleHost with Java serverbound interaction packets and checks the Bedrock packets
 * it sends back. A block placement becomes one item-use INVENTORY_TRANSACTION. Survival mining
 * becomes block actions plus a tool-wearing stack request inside PLAYER_AUTH_INPUT, creative
 * mining finishes on the start, and food is used only when hunger allows. holding() builds the
 * joined session each case starts from and drains its setup output. The reading helpers parse a
 * sent packet field by field in wire order, so they must be called in the order the fields appear;
 * expected() builds the UseItemTransactionData a parsed item use is compared with.
 */
package net.draberia.viabedrock.protocol.packet;

import static net.draberia.viabedrock.BlockTestPackets.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.BlockTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.HandSlot;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseClientCooldownState;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUsePredictedResult;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseTriggerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData.UseItemTransactionData;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class BlockInteractionTest {

    /**
     * Bedrock numeric item ids registered by holding(); InventoryPacketsTest.item takes one as its
     * first argument, then a count and a network id.
     */
    private static final int PLANKS = 5, PICKAXE = 6, APPLE = 7;
    // Java player actions by PlayerActionAction ordinal.
    private static final int START = 0, STOP = 3, RELEASE = 6;
    /**
     * The stone that holding() places at cell 0 of its chunk; every click and break here targets
     * it, and expected() uses it as the block position.
     */
    private static final BlockPosition STONE = new BlockPosition(0, 64, 0);

    /**
     * Spawned, with a stone at 0 64 0 and the item in the selected hotbar slot 0; the server
     * knows planks, a diamond pickaxe and an apple that is food.
     */
    private static ExampleHost holding(final BedrockItem item) throws Exception {
        // Each call builds a fresh host, so the cases share no state.
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        // Only the apple gets a components tag holding minecraft:food, which is what lets the
        // eating case treat it as food.
        final CompoundTag food = new CompoundTag();
        food.put("minecraft:food", new CompoundTag());
        final CompoundTag apple = new CompoundTag();
        apple.put("components", food);
        // Three registry entries, each written as name, little-endian short id, a flag and a
        // var-int that are true and 1 only for the apple, then the NBT; the identity check against
        // apple picks those values.
        host.bedrock(ClientboundBedrockPackets.ITEM_REGISTRY, TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 3);
            for (final Object[] entry : new Object[][]{{"minecraft:oak_planks", PLANKS, new CompoundTag()}, {"minecraft:diamond_pickaxe", PICKAXE, new CompoundTag()}, {"minecraft:apple", APPLE, apple}}) {
                BedrockTypes.STRING.write(buffer, (String) entry[0]);
                buffer.writeShortLE((int) entry[1]).writeBoolean(entry[2] == apple);
                BedrockTypes.VAR_INT.writePrimitive(buffer, entry[2] == apple ? 1 : 0);
                BedrockTypes.NETWORK_TAG.write(buffer, (CompoundTag) entry[2]);
            }
        }));
        host.bedrock(ClientboundBedrockPackets.PLAY_STATUS, TestPackets.bytes(Types.INT, 3));
        // A column at 0 0 whose only block is the stone at cell 0.
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, BlockTestPackets.levelChunk(0, 0, 4, Map.of(0, id("minecraft:stone")), Map.of()));
        // Fills the 36-slot inventory with the held item in the first slot, which the cases treat
        // as the selected hotbar slot 0.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 0, 36, item));
        // Discards the setup output so each case's reads see only the packets its own steps cause.
        host.sent();
        return host;
    }

    /**
     * Java PLAYER_ACTION body: action ordinal, position, face and the block-change sequence.
     */
    private static byte[] playerAction(final int action, final BlockPosition position, final int sequence) {
        return TestPackets.bytes(buffer -> {
            Types.VAR_INT.writePrimitive(buffer, action);
            Types.BLOCK_POSITION1_14.write(buffer, position);
            buffer.writeByte(1); // up
            Types.VAR_INT.writePrimitive(buffer, sequence);
        });
    }

    /**
     * The body of the one INVENTORY_TRANSACTION sent, after its legacy request id (0), its type
     * (checked) and its item actions (none).
     */
    private static ByteBuf transaction(final ExampleHost host, final int type) {
        // Asserting exactly one packet makes a missing or duplicated transaction fail here rather
        // than further on.
        final List<ExampleHost.Sent> sent = InventoryPacketsTest.of(host.sent(), ServerboundBedrockPackets.INVENTORY_TRANSACTION);
        assertEquals(1, sent.size());
        // Reads advance this buffer's reader index, so the returned buffer is left at the
        // type-specific data; callers check 2 for an item use and 4 for a release.
        final ByteBuf body = Unpooled.wrappedBuffer(sent.getFirst().data());
        assertEquals(0, BedrockTypes.VAR_INT.readPrimitive(body));
        assertEquals(type, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(body));
        assertEquals(0, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(body));
        return body;
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads follow wire order:
     * action, trigger, block position, two var-ints that expected() fills with face 1 and hotbar
     * slot 0, item, player position, click position, block runtime id, predicted result, cooldown
     * state. Reordering the arguments would misparse. HandSlot.Mainhand is passed rather than
     * read, so equality never depends on it.
     */
    private static UseItemTransactionData useItem(final ExampleHost host, final ByteBuf body) {
        return new UseItemTransactionData(ItemUseActionType.getByValue(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(body)), ItemUseTriggerType.getByValue(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(body)),
            BedrockTypes.BLOCK_POSITION.read(body), BedrockTypes.VAR_INT.readPrimitive(body), BedrockTypes.VAR_INT.readPrimitive(body), HandSlot.Mainhand,
            host.user().get(ItemRewriter.class).itemType().read(body), BedrockTypes.POSITION_3F.read(body), BedrockTypes.POSITION_3F.read(body),
            BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(body), ItemUsePredictedResult.getByValue(body.readByte()), ItemUseClientCooldownState.getByValue(body.readByte()));
    }

    /**
     * The item use expected for a click on the top face (1) of STONE from hotbar slot 0, with the
     * player's tracked position and the stone's runtime id. Only action, held item and click
     * position vary between cases: (0.5, 0.5, 0.5) for a placement, ZERO for a destroy.
     */
    private static UseItemTransactionData expected(final ExampleHost host, final ItemUseActionType action, final BedrockItem item, final Position3f click) {
        return new UseItemTransactionData(action, ItemUseTriggerType.Player_Input, STONE, 1, 0, HandSlot.Mainhand, item, host.user().get(EntityTracker.class).getClientPlayer().position(),
            click, id("minecraft:stone"), ItemUsePredictedResult.Success, ItemUseClientCooldownState.Off);
    }

    /**
     * The one PLAYER_AUTH_INPUT sent, read up to its optional parts; its input flags go to flags.
     */
    private static ByteBuf authInput(final ExampleHost host, final Set<PlayerAuthInputData> flags) {
        final List<ExampleHost.Sent> sent = InventoryPacketsTest.of(host.sent(), ServerboundBedrockPackets.PLAYER_AUTH_INPUT);
        assertEquals(1, sent.size());
        final ByteBuf buffer = Unpooled.wrappedBuffer(sent.getFirst().data());
        // These fixed fields total 32 bytes; the skip relies on their sizes.
        buffer.skipBytes(4 + 4 + 12 + 8 + 4); // rotation, position, move vector, head yaw
        assertTrue(buffer.readBoolean());
        // A count, then that many var-int flag values; flags is a set, so a repeated flag is
        // stored once.
        for (int i = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); i > 0; i--) {
            flags.add(PlayerAuthInputData.getByValue(BedrockTypes.VAR_INT.readPrimitive(buffer)));
        }
        BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); // input mode
        BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); // play mode
        BedrockTypes.VAR_INT.readPrimitive(buffer); // interaction model
        buffer.skipBytes(8); // interact rotation
        BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(buffer); // tick
        // The returned buffer sits at the optional parts, which the cases read in this order, each
        // behind a presence boolean: item interaction, item stack request, block actions.
        return buffer.skipBytes(12); // delta
    }

    /**
     * The block actions of an input, each as action, x, y, z and face.
     */
    private static List<List<Integer>> blockActions(final ByteBuf buffer) {
        // The presence boolean must be true, so an input without block actions fails here.
        assertTrue(buffer.readBoolean());
        // Boxed Integer rows let each row become a List<Integer> that compares with List.of
        // literals, e.g. [0, 0, 64, 0, 1] for a start break on the top face of 0 64 0.
        final Integer[][] actions = new Integer[BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer)][5];
        for (final Integer[] action : actions) {
            for (int i = 0; i < 5; i++) action[i] = BedrockTypes.VAR_INT.readPrimitive(buffer);
        }
        // List::of on a five-element Integer[] makes a five-element list, not a list holding the
        // array.
        return java.util.Arrays.stream(actions).map(List::of).toList();
    }

    @Test
    void placementIsAnItemUseOnTheClickedBlock() throws Exception {
        // Ten planks with network id 7.
        final BedrockItem planks = InventoryPacketsTest.item(PLANKS, 10, 7);
        final ExampleHost host = holding(planks);
        // Sequence 5 on the top face of the stone.
        host.java(ServerboundPackets26_3.USE_ITEM_ON, BlockTestPackets.useItemOn(STONE, 1, 5));
        assertEquals(expected(host, ItemUseActionType.Place, planks, new Position3f(0.5F, 0.5F, 0.5F)), useItem(host, transaction(host, 2)));
        // The Java client's second try with the offhand is not sent.
        final byte[] offhand = BlockTestPackets.useItemOn(STONE, 1, 6);
        // The first byte is the hand var-int, and 1 marks the offhand.
        offhand[0] = 1;
        host.java(ServerboundPackets26_3.USE_ITEM_ON, offhand);
        // Comparing with an empty list proves the offhand retry produced no transaction at all.
        assertEquals(List.of(), InventoryPacketsTest.of(host.sent(), ServerboundBedrockPackets.INVENTORY_TRANSACTION));
    }

    @Test
    void survivalBreakGoesAsBlockActionsAndTheMiningRequestWearsTheTool() throws Exception {
        // Network id 9 and Damage 3, so the mining request below should predict damage 4.
        final BedrockItem pickaxe = InventoryPacketsTest.item(PICKAXE, 1, 9);
        final CompoundTag damage = new CompoundTag();
        damage.put("Damage", new IntTag(3));
        pickaxe.setTag(damage);
        final ExampleHost host = holding(pickaxe);
        // The start goes out inside the next tick's PLAYER_AUTH_INPUT, which is why a tick
        // follows.
        host.java(ServerboundPackets26_3.PLAYER_ACTION, playerAction(START, STONE, 5));
        host.tick(1);
        final Set<PlayerAuthInputData> flags = EnumSet.noneOf(PlayerAuthInputData.class);
        ByteBuf input = authInput(host, flags);
        // The optional parts come as item interaction, stack request, block actions, so these two
        // reads must precede blockActions.
        assertFalse(input.readBoolean(), "no item interaction");
        assertFalse(input.readBoolean(), "no item stack request");
        // Action 0 at 0 64 0, face 1.
        assertEquals(List.of(List.of(0, 0, 64, 0, 1)), blockActions(input), "start break");
        assertTrue(flags.contains(PlayerAuthInputData.PerformBlockActions));

        // Stopping completes the break, so the next input carries all three optional parts.
        host.java(ServerboundPackets26_3.PLAYER_ACTION, playerAction(STOP, STONE, 6));
        host.tick(1);
        flags.clear();
        input = authInput(host, flags);
        assertTrue(flags.containsAll(EnumSet.of(PlayerAuthInputData.PerformItemInteraction, PlayerAuthInputData.PerformItemStackRequest, PlayerAuthInputData.PerformBlockActions)));
        assertTrue(input.readBoolean());
        assertEquals(0, BedrockTypes.VAR_INT.readPrimitive(input)); // legacy request id
        assertEquals(0, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(input)); // item actions
        // After the legacy id and empty action list, the item interaction has the layout useItem
        // reads; a destroy has a zero click position.
        assertEquals(expected(host, ItemUseActionType.Destroy, pickaxe, Position3f.ZERO), useItem(host, input));
        // The request: id -3, one MineBlock action (slot 0, damage 4 predicted, net id 9).
        assertTrue(input.readBoolean());
        assertEquals(-3, BedrockTypes.VAR_INT.readPrimitive(input));
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(input));
        assertEquals(11, input.readUnsignedByte());
        // The predicted damage 4 is the pickaxe's Damage 3 plus one.
        assertEquals(List.of(0, 4, 9), List.of(BedrockTypes.VAR_INT.readPrimitive(input), BedrockTypes.VAR_INT.readPrimitive(input), BedrockTypes.VAR_INT.readPrimitive(input)));
        input.skipBytes(1 + 4); // no text to filter, origin
        // 26 marks the block the client predicts it destroyed.
        assertEquals(List.of(List.of(26, 0, 64, 0, 1)), blockActions(input), "predicted destruction");

        // The server's response sets the tool's damage.
        host.bedrock(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeByte(0); // success
            BedrockTypes.VAR_INT.writePrimitive(buffer, -3);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeByte(ContainerEnumName.HotbarContainer.getValue()).writeBoolean(false);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeByte(0).writeByte(0).writeByte(1); // requested slot, slot, amount
            BedrockTypes.VAR_INT.writePrimitive(buffer, 9);
            BedrockTypes.STRING.write(buffer, "");
            BedrockTypes.STRING.write(buffer, "");
            BedrockTypes.VAR_INT.writePrimitive(buffer, 7); // durability
        }));
        // The response's 7 overrides the tracked damage in hotbar slot 0.
        assertEquals(new IntTag(7), host.user().get(InventoryTracker.class).getInventoryContainer().getItem(0).tag().get("Damage"));
        // The new damage reaches the Java client as one full container refresh.
        assertEquals(1, InventoryPacketsTest.of(host.sent(), ClientboundPackets26_3.CONTAINER_SET_CONTENT).size());
    }

    @Test
    void creativeBreakIsDoneAtTheStartAndWearsNoTool() throws Exception {
        // Same pickaxe, but without any Damage tag.
        final ExampleHost host = holding(InventoryPacketsTest.item(PICKAXE, 1, 9));
        // Game type 1, the creative mode this case is about.
        host.bedrock(ClientboundBedrockPackets.SET_PLAYER_GAME_TYPE, TestPackets.bytes(buffer -> BedrockTypes.VAR_INT.writePrimitive(buffer, 1)));
        host.java(ServerboundPackets26_3.PLAYER_ACTION, playerAction(START, STONE, 5));
        host.tick(1);
        final Set<PlayerAuthInputData> flags = EnumSet.noneOf(PlayerAuthInputData.class);
        final ByteBuf input = authInput(host, flags);
        // Creative breaking sends the item use but no stack request, so the tool is not worn.
        assertTrue(flags.contains(PlayerAuthInputData.PerformItemInteraction));
        assertFalse(flags.contains(PlayerAuthInputData.PerformItemStackRequest));
        assertTrue(input.readBoolean());
        // Both are one-byte var-ints here: request id 0 and zero item actions.
        input.skipBytes(2); // legacy request id, item actions
        assertEquals(ItemUseActionType.Destroy, useItem(host, input).actionType());
        assertFalse(input.readBoolean(), "no item stack request");
        // START alone yields the start (0) and the predicted destruction (26) in the same input.
        assertEquals(List.of(List.of(0, 0, 64, 0, 1), List.of(26, 0, 64, 0, 1)), blockActions(input));
    }

    @Test
    void foodIsUsedOnlyWhenThePlayerMayEatAndIsReleased() throws Exception {
        // Three apples with network id 4.
        final BedrockItem apple = InventoryPacketsTest.item(APPLE, 3, 4);
        final ExampleHost host = holding(apple);
        // Java USE_ITEM body, sent unchanged on both passes below.
        final byte[] use = TestPackets.bytes(buffer -> {
            Types.VAR_INT.writePrimitive(buffer, 0); // main hand
            Types.VAR_INT.writePrimitive(buffer, 7);
            buffer.writeFloat(0F).writeFloat(0F);
        });
        // Each pass sets hunger before using the apple: 20 first, then 12.
        for (final float hunger : new float[]{20F, 12F}) {
            host.bedrock(ClientboundBedrockPackets.UPDATE_ATTRIBUTES, TestPackets.bytes(buffer -> {
                BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 7L); // the player
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
                // Six little-endian floats, of which the third is the current value, the loop's
                // hunger.
                buffer.writeFloatLE(0F).writeFloatLE(20F).writeFloatLE(hunger).writeFloatLE(0F).writeFloatLE(20F).writeFloatLE(20F);
                BedrockTypes.STRING.write(buffer, "minecraft:player.hunger");
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
                BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 0L);
            }));
            host.java(ServerboundPackets26_3.USE_ITEM, use);
        }
        // Full: nothing; hungry: a use in the air.
        final UseItemTransactionData eat = useItem(host, transaction(host, 2));
        assertEquals(List.of(ItemUseActionType.Use, apple), List.of(eat.actionType(), eat.itemInHand()));

        // The release is sent with position and sequence both zero.
        host.java(ServerboundPackets26_3.PLAYER_ACTION, playerAction(RELEASE, new BlockPosition(0, 0, 0), 0));
        final ByteBuf release = transaction(host, 4);
        assertEquals(List.of(0, 0), List.of(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(release), BedrockTypes.VAR_INT.readPrimitive(release))); // release, slot 0
        // The release names the held apple and the player's tracked position.
        assertEquals(apple, host.user().get(ItemRewriter.class).itemType().read(release));
        assertEquals(host.user().get(EntityTracker.class).getClientPlayer().position(), BedrockTypes.POSITION_3F.read(release));
    }

}
