/*
 * Exercises the movement path of an ExampleHost. Java input, player commands and mod prediction
 * payloads become one Bedrock PLAYER_AUTH_INPUT per tick. Bedrock corrections, motion, movement
 * effects, attributes, abilities and actor links come back as Java packets or, once the matching
 * mod channel is registered, as records on that channel. Most tests start from spawned(), and no
 * auth input appears before the PLAY_STATUS it sends. Flags marking a change, such as starting to
 * sneak or a handled teleport, show up only in the tick where it happened. Corrections point at
 * ticks in the input history that START_GAME sizes, and one whose tick has left it is dropped.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.draberia.viabedrock.BlockTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.UnderwaterMovementAttribute;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class MovementPacketsTest {

    /**
     * The bit of the Java PLAYER_INPUT flags byte that these tests use for sneaking.
     */
    private static final int SNEAK = 0x20;

    /**
     * Joined and spawned; the client player has runtime id 7 and unique id -5.
     */
    private static ExampleHost spawned(final String... channels) throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        // Status 3 is what starts the per-tick auth input, as the first test shows.
        host.bedrock(ClientboundBedrockPackets.PLAY_STATUS, TestPackets.bytes(Types.INT, 3));
        // Mod records are only sent on channels registered here.
        if (channels.length > 0) host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(channels));
        // Drains the join output so each test starts with an empty list.
        host.sent();
        return host;
    }

    /**
     * The input data flags of the PLAYER_AUTH_INPUT packets sent, one set per tick.
     */
    private static List<Set<PlayerAuthInputData>> authInputFlags(final ExampleHost host) {
        // Calling sent() consumes everything emitted so far, and the filter ignores all but auth
        // inputs.
        return host.sent().stream().filter(sent -> sent.type() == ServerboundBedrockPackets.PLAYER_AUTH_INPUT).map(sent -> {
            final ByteBuf buffer = Unpooled.wrappedBuffer(sent.data());
            // 32 bytes: rotation 4 + 4, position 12, move vector 8, head yaw 4.
            buffer.skipBytes(4 + 4 + 12 + 8 + 4); // rotation, position, move vector, head yaw
            // The boolean before the flags must be true in every auth input these tests produce.
            assertTrue(buffer.readBoolean());
            final Set<PlayerAuthInputData> flags = EnumSet.noneOf(PlayerAuthInputData.class);
            // A count-prefixed list of var-int flag values; the EnumSet ignores their order and
            // collapses duplicates.
            for (int i = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); i > 0; i--) {
                flags.add(PlayerAuthInputData.getByValue(BedrockTypes.VAR_INT.readPrimitive(buffer)));
            }
            return flags;
        }).toList();
    }

    private static byte[] correction(final long tick) {
        return TestPackets.bytes(buffer -> {
            buffer.writeByte(0); // player
            BedrockTypes.POSITION_3F.write(buffer, new Position3f(2F, 65.62F, 3F));
            BedrockTypes.POSITION_3F.write(buffer, new Position3f(0F, -0.08F, 0F));
            buffer.writeFloatLE(0F).writeFloatLE(0F);
            buffer.writeBoolean(false).writeBoolean(true);
            // The tick being corrected, which must still be in the input history or the correction
            // is dropped.
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, tick);
        });
    }

    @Test
    void javaInputBecomesOneAuthInputEachTick() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        // Two ticks before the spawn status must produce no auth input.
        host.tick(2);
        assertEquals(List.of(), authInputFlags(host), "nothing before the spawn");
        host.bedrock(ClientboundBedrockPackets.PLAY_STATUS, TestPackets.bytes(Types.INT, 3));

        // Sneak held for two ticks, then released for one, gives three auth inputs.
        host.java(ServerboundPackets26_3.PLAYER_INPUT, new byte[]{SNEAK});
        host.tick(2);
        host.java(ServerboundPackets26_3.PLAYER_INPUT, new byte[]{0});
        host.tick(1);
        final Set<PlayerAuthInputData> held = EnumSet.of(PlayerAuthInputData.Sneaking, PlayerAuthInputData.SneakDown, PlayerAuthInputData.WantDown, PlayerAuthInputData.SneakCurrentRaw);
        final Set<PlayerAuthInputData> pressed = EnumSet.copyOf(held);
        pressed.add(PlayerAuthInputData.SneakPressedRaw);
        // Only the first held tick carries SneakPressedRaw, and the release tick carries
        // SneakReleasedRaw alone.
        assertEquals(List.of(pressed, held, EnumSet.of(PlayerAuthInputData.SneakReleasedRaw)), authInputFlags(host));

        // The mod's prediction starts swimming once; a stale frame is dropped.
        final PlayerPrediction swimming = new PlayerPrediction(4, new Position3f(1F, 64F, 3F), Position3f.ZERO, new PlayerPosture(true, false, false), false, false, false, true, 0F);
        // The same prediction, frame 4, is sent in two ticks; the second is stale.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.payload(PlayerPrediction.CHANNEL, TestPackets.bytes(PlayerPrediction.TYPE, swimming)));
        host.tick(1);
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.payload(PlayerPrediction.CHANNEL, TestPackets.bytes(PlayerPrediction.TYPE, swimming)));
        host.tick(1);
        // The second tick's set is empty, so the repeat added no StartSwimming and no sneak flag
        // remained.
        assertEquals(List.of(EnumSet.of(PlayerAuthInputData.StartSwimming), EnumSet.noneOf(PlayerAuthInputData.class)), authInputFlags(host));
    }

    @Test
    void correctionsTeleportAndReachTheModWithItsChannel() throws Exception {
        final ExampleHost host = spawned();
        // Two ticks build the history that correction(2) refers to.
        host.tick(2);
        host.sent();
        // Without the PlayerCorrection channel the correction is only a Java teleport.
        host.bedrock(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, correction(2));
        List<ExampleHost.Sent> sent = host.sent();
        assertEquals(List.of(ClientboundPackets26_3.PLAYER_POSITION), sent.stream().map(ExampleHost.Sent::type).toList());
        final ByteBuf teleport = Unpooled.wrappedBuffer(sent.getFirst().data());
        // The first teleport uses id 1.
        assertEquals(1, Types.VAR_INT.readPrimitive(teleport));
        // Skips the 8-byte x double to read y.
        assertEquals(64.0, teleport.skipBytes(8).readDouble(), 1E-4, "the Java position is at the feet");

        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(PlayerCorrection.CHANNEL));
        host.sent();
        host.bedrock(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, correction(2));
        sent = host.sent();
        // With the channel registered, the mod record comes before the teleport.
        assertEquals(List.of(ClientboundPackets26_3.CUSTOM_PAYLOAD, ClientboundPackets26_3.PLAYER_POSITION), sent.stream().map(ExampleHost.Sent::type).toList());
        final PlayerCorrection correction = (PlayerCorrection) sent.getFirst().record();
        // The record and the Java packet share teleport id 2, the next after 1.
        assertEquals(2, correction.teleportId());
        assertEquals(2, Types.VAR_INT.readPrimitive(Unpooled.wrappedBuffer(sent.get(1).data())));
        assertEquals(2, correction.timing().serverTick());
        // The history starts at the first ticked input, tick 1.
        assertEquals(1, correction.timing().historyStartTick());
        assertEquals(new Position3f(2F, 64F, 3F), correction.javaPosition());
    }

    @Test
    void startsStopsAndAHandledTeleportAreFlaggedOnce() throws Exception {
        final ExampleHost host = spawned();
        final Set<PlayerAuthInputData> once = EnumSet.of(PlayerAuthInputData.StartJumping, PlayerAuthInputData.StartSprinting, PlayerAuthInputData.StopSprinting,
            PlayerAuthInputData.StartSneaking, PlayerAuthInputData.StopSneaking, PlayerAuthInputData.HandledTeleport);
        // Jump pressed, sprinting started (PLAYER_COMMAND 1) and the mod's posture sneaking; then
        // sprinting stopped (2) and the posture standing.
        host.java(ServerboundPackets26_3.PLAYER_INPUT, new byte[]{0x10});
        host.java(ServerboundPackets26_3.PLAYER_COMMAND, new byte[]{1, 1, 0});
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, prediction(4, new PlayerPosture(false, false, true)));
        host.tick(1);
        host.java(ServerboundPackets26_3.PLAYER_COMMAND, new byte[]{1, 2, 0});
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, prediction(5, PlayerPosture.STANDING));
        // Two ticks: the first shows the stops, the second has no once-only flag left.
        host.tick(2);
        // A teleport (id 1), an answer to another one, then its own.
        host.bedrock(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, correction(2));
        // Id 0 answers a teleport other than the correction's, so the next tick has no
        // HandledTeleport.
        host.java(ServerboundPackets26_3.ACCEPT_TELEPORTATION, new byte[]{0});
        host.tick(1);
        // Id 1 matches the teleport sent for correction(2), so HandledTeleport appears once, in
        // the next tick.
        host.java(ServerboundPackets26_3.ACCEPT_TELEPORTATION, new byte[]{1});
        host.tick(2);
        // 1 + 2 + 1 + 2 ticks give six auth inputs, each narrowed to the once-only flags.
        assertEquals(List.of(EnumSet.of(PlayerAuthInputData.StartJumping, PlayerAuthInputData.StartSprinting, PlayerAuthInputData.StartSneaking),
            EnumSet.of(PlayerAuthInputData.StopSprinting, PlayerAuthInputData.StopSneaking), Set.of(), Set.of(), EnumSet.of(PlayerAuthInputData.HandledTeleport), Set.of()),
            authInputFlags(host).stream().map(flags -> flags.stream().filter(once::contains).collect(Collectors.toSet())).toList());
    }

    @Test
    void correctionForATickNoLongerInTheHistoryIsDropped() throws Exception {
        // START_GAME keeps 40 ticks of input history.
        final ExampleHost host = spawned(PlayerCorrection.CHANNEL);
        // After 41 ticks, ticks 0 and 1 are out of the 40-tick history while tick 2 is still in.
        host.tick(41);
        host.sent();
        host.bedrock(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, correction(1));
        host.bedrock(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, correction(0));
        // A dropped correction sends neither the mod record nor a Java teleport.
        assertEquals(List.of(), host.sent());
        host.bedrock(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, correction(2));
        // Tick 2 gives the record and the PLAYER_POSITION, as in the channel case above.
        assertEquals(2, host.sent().size());
    }

    /**
     * Frames must rise from one call to the next, since a repeated frame is dropped as stale.
     */
    private static byte[] prediction(final long frame, final PlayerPosture posture) {
        final PlayerPrediction prediction = new PlayerPrediction(frame, new Position3f(1F, 64F, 3F), Position3f.ZERO, posture, false, false, false, false, 0F);
        return TestPackets.payload(PlayerPrediction.CHANNEL, TestPackets.bytes(PlayerPrediction.TYPE, prediction));
    }

    /**
     * Runtime id, motion (0, 0.42, 0), then tick 2.
     */
    private static byte[] motion(final long runtimeId) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, runtimeId);
            BedrockTypes.POSITION_3F.write(buffer, new Position3f(0F, 0.42F, 0F));
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 2L);
        });
    }

    @Test
    void motionWithoutTheModIsJavaEntityMotion() throws Exception {
        final ExampleHost host = spawned();
        // Unique id 40 and runtime id 41; motion below is addressed by the runtime id.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(40, 41, "minecraft:zombie", Position3f.ZERO, List.of()));
        host.sent();
        // Runtime 7 is the client player set up by spawned().
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_MOTION, motion(7L));
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_MOTION, motion(41L));
        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(List.of(ClientboundPackets26_3.SET_ENTITY_MOTION, ClientboundPackets26_3.SET_ENTITY_MOTION), sent.stream().map(ExampleHost.Sent::type).toList());
        final ByteBuf player = Unpooled.wrappedBuffer(sent.getFirst().data());
        // The client player has Java entity id 1.
        assertEquals(1, Types.VAR_INT.readPrimitive(player));
        assertEquals(0.42, Types.LOW_PRECISION_VECTOR.read(player).y(), 1E-6);
        // The zombie's Java id 2 fits in one var-int byte, so it is the first byte of the data.
        assertEquals(2, sent.getLast().data()[0], "the zombie");
    }

    @Test
    void motionEffectAndUnderwaterSpeedReachTheMod() throws Exception {
        final ExampleHost host = spawned(ActorMotionCommand.CHANNEL, MovementEffect.CHANNEL, UnderwaterMovementAttribute.CHANNEL);
        // Three ticks of history, drained, for the timing the records carry.
        host.tick(3);
        host.sent();
        // With ActorMotionCommand registered, the player's motion goes to the mod as a record
        // rather than as Java motion.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_MOTION, motion(7L));
        host.bedrock(ClientboundBedrockPackets.MOVEMENT_EFFECT, TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 7L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1); // dolphin boost
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 20);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 2L);
        }));
        host.bedrock(ClientboundBedrockPackets.UPDATE_ATTRIBUTES, TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 7L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeFloatLE(0F).writeFloatLE(1F).writeFloatLE(0.04F).writeFloatLE(0F).writeFloatLE(1F).writeFloatLE(0.02F);
            BedrockTypes.STRING.write(buffer, "minecraft:underwater_movement");
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 2L);
        }));
        // The three records come out in the order their Bedrock packets were handled.
        final List<Object> records = host.sent().stream().map(ExampleHost.Sent::record).toList();
        final ActorMotionCommand motion = (ActorMotionCommand) records.get(0);
        assertEquals(new Position3f(0F, 0.42F, 0F), motion.motion());
        assertFalse(motion.vehicle());
        // Tick 2's input was the second, and the history starts at the first.
        assertEquals(3, motion.timing().inputTick());
        // The runtime id 7 is carried as the player's Java id 1.
        assertEquals(new MovementEffect(1, 1, 20, 2, -1, 3, -1, 1), records.get(1));
        assertEquals(new UnderwaterMovementAttribute(1, 0.04F), records.get(2));
        // An entity the mod does not predict still moves by the Java packet.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(40, 41, "minecraft:zombie", Position3f.ZERO, List.of()));
        host.sent();
        // Motion for the zombie, runtime 41, is still a Java packet.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_MOTION, motion(41L));
        assertEquals(List.of(ClientboundPackets26_3.SET_ENTITY_MOTION), host.sent().stream().map(ExampleHost.Sent::type).toList());
    }

    @Test
    void abilitiesGiveTheFlightSpeeds() throws Exception {
        final ExampleHost host = spawned(FlightMovementContext.CHANNEL);
        // Ability bits 10, 13 and 19.
        final int mayFly = 1 << 10, flySpeed = 1 << 13, verticalFlySpeed = 1 << 19;
        host.bedrock(ClientboundBedrockPackets.UPDATE_ABILITIES, TestPackets.bytes(buffer -> {
            // -5 is the client player's unique id.
            buffer.writeLongLE(-5L).writeByte(1).writeByte(0);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            // One layer; its first int holds the three bits and its second int only mayFly.
            buffer.writeShortLE(1).writeIntLE(mayFly | flySpeed | verticalFlySpeed).writeIntLE(mayFly);
            buffer.writeFloatLE(0.1F).writeFloatLE(2F).writeFloatLE(0.1F);
        }));
        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(ClientboundPackets26_3.PLAYER_ABILITIES, sent.getFirst().type());
        final ByteBuf abilities = Unpooled.wrappedBuffer(sent.getFirst().data());
        // 0x04 is the Java abilities flag asserted as may fly.
        assertEquals(0x04, abilities.readByte(), "may fly");
        assertEquals(0.1F, abilities.readFloat(), "fly speed");
        assertEquals(0.1F, abilities.readFloat(), "the walk speed, unset, stays the base one");
        assertEquals(new FlightMovementContext(1, 0, 0, 2F, false, 1F, 1F), sent.get(1).record());
    }

    @Test
    void ridingAndVehicleChangesStartNewEpochs() throws Exception {
        final ExampleHost host = spawned(VehiclePredictionContext.CHANNEL, NativeActorMessage.CURRENT_CHANNEL, PlayerInputPermissions.CHANNEL);
        // The chunk at 0, 0 is filled with stone's Bedrock id under the boat.
        final int stone = host.user().get(BlockStateRewriter.class).bedrockId(BlockState.fromString("minecraft:stone"));
        host.bedrock(ClientboundBedrockPackets.LEVEL_CHUNK, BlockTestPackets.levelChunk(0, 0, 4, Map.of(0, stone), null));
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(40, 41, "minecraft:boat", new Position3f(1F, 64F, 3F), List.of()));
        final long player = host.user().get(EntityTracker.class).getClientPlayer().uniqueId();
        // Links the boat by unique id 40 to the client player's unique id.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_LINK, TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_LONG.writePrimitive(buffer, 40);
            BedrockTypes.VAR_LONG.writePrimitive(buffer, player);
            buffer.writeByte(1).writeBoolean(false).writeBoolean(false).writeFloatLE(0F);
        }));
        // The boat's data changes: the same vehicle, a new epoch.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA, TestPackets.setActorData(41, List.of()));
        // Keeps only the records sent on the vehicle context channel.
        final List<VehiclePredictionContext> contexts = host.sent().stream().filter(sent -> VehiclePredictionContext.CHANNEL.equals(sent.channel()))
            .map(sent -> (VehiclePredictionContext) sent.record()).toList();
        // The context before last is the one from riding the boat, runtime 41.
        assertEquals(41L, contexts.get(contexts.size() - 2).vehicle().runtimeId());
        // The data change raises the epoch by exactly one and keeps the same vehicle.
        assertEquals(contexts.get(contexts.size() - 2).epoch() + 1, contexts.getLast().epoch());
        assertEquals(41L, contexts.getLast().vehicle().runtimeId());
    }

    @Test
    void vehiclePredictionForAVehicleNotRiddenIsDropped() throws Exception {
        final ExampleHost host = spawned(VehiclePredictionContext.CHANNEL);
        // The context names a vehicle the player was never linked to.
        final VehiclePredictionContext context = new VehiclePredictionContext(1, new VehiclePredictionContext.Identity(3, UUID.randomUUID(), UUID.randomUUID(), 9L, -9L));
        final VehiclePrediction prediction = new VehiclePrediction(1, context, new Position3f(1F, 64F, 3F), Position3f.ZERO);
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.payload(VehiclePrediction.CHANNEL, TestPackets.bytes(VehiclePrediction.TYPE, prediction)));
        host.tick(1);
        final List<Set<PlayerAuthInputData>> flags = authInputFlags(host);
        // The tick still produces exactly one auth input, so the prediction is ignored rather than
        // blocking input.
        assertEquals(1, flags.size());
        // The prediction is dropped, so the tick is not flagged as in a client-predicted vehicle.
        assertFalse(flags.getFirst().contains(PlayerAuthInputData.IsInClientPredictedVehicle));
    }

}
