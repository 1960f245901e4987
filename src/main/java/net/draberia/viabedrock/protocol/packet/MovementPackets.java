/*
 * Translates the client player's movement between the Java client and the Bedrock server. Java
 * move, input, command and teleport-accept packets are cancelled and only update the
 * ClientPlayerEntity and PlayerInputStorage. tick later drains those storages, together with the
 * latest PlayerPredictionStorage frame, into one PLAYER_AUTH_INPUT per tick. Bedrock corrections,
 * moves, motion, movement effects, abilities and attributes are cancelled and rebuilt as Java
 * PLAYER_POSITION, SET_ENTITY_MOTION or PLAYER_ABILITIES packets, or as custom payloads, which go
 * out only when ChannelStorage reports the companion channel. The teleport ids handed out by
 * nextTeleportId here are the ones ACCEPT_TELEPORTATION checks with isLatestTeleport before it
 * queues HandledTeleport.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Vector3d;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementCorrectionTiming;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.UnderwaterMovementAttribute;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.BitSets;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The client player's movement: Java moves and input kept on the player and sent each tick as
 * Bedrock PLAYER_AUTH_INPUT; the server's corrections, motion, movement effects, abilities and
 * underwater speed sent back to the Java client and the companion mod.
 */
public final class MovementPackets {

    /**
     * Value of the CORRECT_PLAYER_MOVE_PREDICTION type byte that marks a vehicle correction; every
     * other value is treated as a correction of the player itself.
     */
    private static final int PREDICTION_VEHICLE = 1;
    /**
     * MOVE_PLAYER mode whose packet carries two extra little-endian ints (teleport cause and
     * source actor type); they must be read so that the trailing tick stays aligned.
     */
    private static final int MOVE_MODE_TELEPORT = 2;
    // Java PLAYER_COMMAND actions.
    private static final int START_SPRINTING = 1, STOP_SPRINTING = 2;
    // Java PLAYER_ABILITIES flags.
    private static final int INVULNERABLE = 0x01, FLYING = 0x02, MAY_FLY = 0x04, INSTABUILD = 0x08;
    /**
     * Attribute name looked up in UPDATE_ATTRIBUTES; its value and maximum become the player's
     * hunger, which ItemPackets passes to foodProperties(...).allowsUse before sending an item
     * use.
     */
    private static final String HUNGER = "minecraft:player.hunger";

    /**
     * Every handler cancels its packet: the Java movement packets turn into state that tick
     * reports, and the Bedrock packets are rewritten as freshly built Java packets.
     */
    public static void register(final BedrockProtocol protocol) {
        // The two booleans tell move which fields the Java packet holds; it reads them in the wire
        // order position, rotation, flags byte.
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_POS, null, wrapper -> move(wrapper, true, false));
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_POS_ROT, null, wrapper -> move(wrapper, true, true));
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_ROT, null, wrapper -> move(wrapper, false, true));
        // A status-only packet holds just the flags byte, so move updates only the on-ground
        // state.
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_STATUS_ONLY, null, wrapper -> move(wrapper, false, false));
        protocol.registerServerbound(ServerboundPackets26_3.PLAYER_INPUT, null, wrapper -> {
            wrapper.cancel();
            // Java's input bits are PlayerInput's: forward, backward, left, right, jump, sneak, sprint.
            final int flags = wrapper.read(Types.UNSIGNED_BYTE) & 0x7F;
            // The flags are still recorded below when no player is tracked yet; only the edge
            // detection needs the player.
            final ClientPlayerEntity player = clientPlayer(wrapper.user());
            // The previous flags are captured before setInputFlags overwrites them; with no player
            // they count as 0.
            final int before = player == null ? 0 : player.inputFlags();
            if (player != null) player.setInputFlags(flags);
            // Example of the edge test below: the flags go from 0x01 to 0x11, so 0x11 & ~0x01 &
            // 0x10 = 0x10 and StartJumping is queued once; holding jump (0x11 again) gives 0 and
            // queues nothing.
            final PlayerInputStorage input = wrapper.user().get(PlayerInputStorage.class);
            // A jump starts when the (allowed) jump input goes down.
            if (player != null && (player.inputFlags() & ~before & 0x10) != 0) input.addEvent(PlayerAuthInputData.StartJumping);
            // The raw flags are kept in PlayerInputStorage; tick later reads rawInput().movement()
            // from there as the raw move vector.
            input.recordStandardInput(new PlayerInput(flags));
        });
        protocol.registerServerbound(ServerboundPackets26_3.PLAYER_COMMAND, null, wrapper -> {
            // Sprint changes reach the server only as one-shot events in the next
            // PLAYER_AUTH_INPUT, not as a separate packet.
            wrapper.cancel();
            // Java PLAYER_COMMAND: VarInt entity id, VarInt action (1 start, 2 stop sprinting), VarInt data.
            wrapper.read(Types.VAR_INT);
            final int action = wrapper.read(Types.VAR_INT);
            // The data VarInt is read only to consume the packet; its value is not used.
            wrapper.read(Types.VAR_INT);
            // Any other action is consumed and dropped.
            if (action == START_SPRINTING || action == STOP_SPRINTING) {
                wrapper.user().get(PlayerInputStorage.class).addEvent(action == START_SPRINTING ? PlayerAuthInputData.StartSprinting : PlayerAuthInputData.StopSprinting);
            }
        });
        protocol.registerServerbound(ServerboundPackets26_3.ACCEPT_TELEPORTATION, null, wrapper -> {
            // Only the id is read; the rest of the cancelled packet is left unread.
            wrapper.cancel();
            // The Java client has applied the latest teleport: the next input tells the server.
            // Java 26.3 ACCEPT_TELEPORTATION (minecraft-data pc/26.3): VarInt id, then the position
            // (doubles) and rotation (floats) it took, not needed here.
            if (wrapper.user().get(PlayerPredictionStorage.class).isLatestTeleport(wrapper.read(Types.VAR_INT))) {
                // An id that isLatestTeleport rejects queues no event, so the server hears only of
                // the teleport it is still waiting for.
                wrapper.user().get(PlayerInputStorage.class).addEvent(PlayerAuthInputData.HandledTeleport);
            }
        });

        protocol.registerClientbound(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, null, wrapper -> {
            // The fields are read in wire order before any early return, so the rest of the packet
            // is always consumed.
            wrapper.cancel();
            final int type = wrapper.read(Types.UNSIGNED_BYTE);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f delta = wrapper.read(BedrockTypes.POSITION_3F);
            final Position2f rotation = new Position2f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            // The angular velocity is optional: a presence boolean, then the float; without it the
            // value is null.
            final Float angularVelocity = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.FLOAT_LE) : null;
            final boolean onGround = wrapper.read(Types.BOOLEAN);
            // This server tick is checked against the kept input history and used in the
            // correction's timing.
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final UserConnection user = wrapper.user();
            final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
            final ClientPlayerEntity player = clientPlayer(user);
            // A correction for a tick older than the input history cannot be replayed.
            if (player == null || !predictions.acceptsCorrectionTick(tick)) return;
            // The channel is checked once because both the vehicle branch and the player branch
            // need it.
            final boolean channel = user.get(ChannelStorage.class).hasChannel(PlayerCorrection.CHANNEL);
            // A vehicle correction has no Java teleport fallback: without the mod, or without a
            // tracked vehicle, it is dropped.
            if (type == PREDICTION_VEHICLE) {
                final Entity vehicle = user.get(EntityTracker.class).getEntityByRid(player.mountEntityRuntimeId());
                if (vehicle == null || !channel) return;
                // A vehicle correction carries teleport id 0 and the vehicle context's epoch; a
                // player correction carries a real teleport id and epoch -1.
                sendPayload(user, PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, new PlayerCorrection(vehicle.javaId(), vehicle.javaUuid(), vehicle.nativeLifetime(), 0,
                    user.get(VehiclePredictionStorage.class).context().epoch(), timing(predictions, tick), position, delta, rotation, angularVelocity, vehicle.eyeOffset(), 0F, onGround));
                return;
            }
            // The teleport id is drawn even without the channel, since the Java PLAYER_POSITION
            // below always goes out and ACCEPT_TELEPORTATION compares against it.
            final int teleportId = predictions.nextTeleportId();
            if (channel) {
                sendPayload(user, PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, new PlayerCorrection(player.javaId(), player.javaUuid(), player.nativeLifetime(), teleportId, -1L,
                    timing(predictions, tick), position, delta, rotation, angularVelocity, player.eyeOffset(), 0F, onGround));
            }
            // The mod matches its correction to this teleport; a client without it just teleports.
            player.setPosition(position);
            // The server's position and ground state replace the player's own before
            // PLAYER_POSITION is built from them.
            player.setOnGround(onGround);
            // The correction's delta is sent as the teleport's velocity.
            teleport(user, player, teleportId, delta);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_PLAYER, null, wrapper -> {
            wrapper.cancel();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final float pitch = wrapper.read(BedrockTypes.FLOAT_LE);
            final float yaw = wrapper.read(BedrockTypes.FLOAT_LE);
            final float headYaw = wrapper.read(BedrockTypes.FLOAT_LE);
            // The mode decides whether the teleport-only fields follow.
            final int mode = wrapper.read(Types.UNSIGNED_BYTE);
            final boolean onGround = wrapper.read(Types.BOOLEAN);
            // The ridden runtime id is read and dropped.
            wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG); // ridden runtime id
            if (mode == MOVE_MODE_TELEPORT) {
                wrapper.read(BedrockTypes.INT_LE); // teleport cause
                wrapper.read(BedrockTypes.INT_LE); // source actor type
            }
            // The tick is read last to consume the packet; it is not used.
            wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG); // tick
            final ClientPlayerEntity player = clientPlayer(wrapper.user());
            // A runtime id other than the client player's belongs to another player, and its
            // pitch, yaw and head yaw are packed into a Position3f for moveActor.
            if (player == null || player.runtimeId() != runtimeId) {
                // Another player moves as an actor.
                EntityPackets.moveActor(wrapper.user(), runtimeId, position, new Position3f(pitch, yaw, headYaw), onGround);
                return;
            }
            // The server's move is applied to the stored state first, because teleport builds the
            // Java packet from that state.
            player.setPosition(position);
            player.setRotation(new Position2f(pitch, yaw));
            player.setOnGround(onGround);
            // Each server move becomes a Java teleport with a new id and zero velocity; the
            // client's ACCEPT_TELEPORTATION for that id later queues HandledTeleport.
            teleport(wrapper.user(), player, wrapper.user().get(PlayerPredictionStorage.class).nextTeleportId(), Position3f.ZERO);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_ACTOR_MOTION, null, wrapper -> {
            wrapper.cancel();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final UserConnection user = wrapper.user();
            final ClientPlayerEntity player = clientPlayer(user);
            // An unknown runtime id gives a null entity: nothing is sent to the Java client and no
            // mod command is built.
            final Entity entity = user.get(EntityTracker.class).getEntityByRid(runtimeId);
            // Only the player and what it rides are moved by the mod's prediction.
            final boolean predicted = player != null && entity != null && (entity == player || runtimeId == player.mountEntityRuntimeId())
                && user.get(ChannelStorage.class).hasChannel(ActorMotionCommand.CHANNEL);
            // An entity with no Java type has no Java counterpart to move.
            if (entity != null && entity.javaType() != null && !predicted) {
                // Without the mod, Java SET_ENTITY_MOTION (VarInt id, low-precision vector) moves
                // the player or the entity, as corrections fall back to PLAYER_POSITION; with it,
                // every other entity still moves this way.
                final PacketWrapper velocity = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_MOTION, user);
                velocity.write(Types.VAR_INT, entity.javaId());
                velocity.write(Types.LOW_PRECISION_VECTOR, new Vector3d(motion.x(), motion.y(), motion.z()));
                velocity.send(BedrockProtocol.class);
            }
            // Tick 0 has no input to line up with.
            if (!predicted || tick == 0) return;
            // The entity is either the player itself or its mount, and the mount's command carries
            // the vehicle epoch instead of -1.
            final boolean vehicle = entity != player;
            // The command identifies the entity by Java id, UUID and native lifetime, and the
            // timing places the server tick within the input history.
            sendPayload(user, ActorMotionCommand.CHANNEL, ActorMotionCommand.TYPE, new ActorMotionCommand(entity.javaId(), entity.javaUuid(), entity.nativeLifetime(),
                vehicle ? user.get(VehiclePredictionStorage.class).context().epoch() : -1L, timing(user.get(PlayerPredictionStorage.class), tick), motion));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.MOVEMENT_EFFECT, null, wrapper -> {
            wrapper.cancel();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final int type = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final int duration = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final UserConnection user = wrapper.user();
            final ClientPlayerEntity player = clientPlayer(user);
            // Effects for any other runtime id, or for a client without the channel, are dropped
            // once read.
            if (player == null || player.runtimeId() != runtimeId || !user.get(ChannelStorage.class).hasChannel(MovementEffect.CHANNEL)) return;
            final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
            // Besides the effect, the mod gets the server tick, the client frame recorded for it,
            // and the current input tick, input frame and oldest input tick, so it can line the
            // effect up with its history.
            sendPayload(user, MovementEffect.CHANNEL, MovementEffect.TYPE, new MovementEffect(player.javaId(), type, duration, tick, predictions.clientFrame(tick),
                predictions.inputTick(), predictions.inputFrame(), predictions.oldestInputTick()));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_ABILITIES, null, wrapper -> {
            wrapper.cancel();
            // This packet names its target by the unique id, not by the runtime id the other
            // handlers compare.
            final long uniqueId = wrapper.read(BedrockTypes.LONG_LE);
            final int playerPermission = wrapper.read(Types.UNSIGNED_BYTE);
            wrapper.read(Types.UNSIGNED_BYTE); // command permission
            final Map<Integer, PlayerAbilities.AbilitiesLayer> layers = new HashMap<>();
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < count; i++) {
                // Java evaluates the arguments left to right, so the reads follow the wire order:
                // layer key, two ints, then three floats; a repeated key replaces the earlier
                // layer.
                layers.put((int) wrapper.read(BedrockTypes.SHORT_LE), new PlayerAbilities.AbilitiesLayer(wrapper.read(BedrockTypes.INT_LE), wrapper.read(BedrockTypes.INT_LE),
                    wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE)));
            }
            final ClientPlayerEntity player = clientPlayer(wrapper.user());
            // Abilities of other players are read and dropped.
            if (player == null || player.uniqueId() != uniqueId) return;
            // The abilities are replaced whole, so a layer missing from this packet is gone from
            // the player.
            player.setAbilities(new PlayerAbilities(playerPermission, layers));
            sendAbilities(wrapper.user(), player);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_ADVENTURE_SETTINGS, null, wrapper -> {
            wrapper.cancel();
            // Five booleans, all read and dropped.
            for (int i = 0; i < 5; i++) {
                // no PvM, no MvP, immutable world, show name tags, auto jump: none of them is an
                // ability the Java client knows, so the abilities it has are sent again.
                wrapper.read(Types.BOOLEAN);
            }
            final ClientPlayerEntity player = clientPlayer(wrapper.user());
            // With no player yet, nothing is sent.
            if (player != null) sendAbilities(wrapper.user(), player);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_ATTRIBUTES, null, wrapper -> {
            wrapper.cancel();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            // Each attribute is kept by name; a repeated name keeps its last value and maximum.
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final Map<String, Float> values = new HashMap<>();
            final Map<String, Float> maxima = new HashMap<>();
            for (int i = 0; i < count; i++) {
                wrapper.read(BedrockTypes.FLOAT_LE); // min
                final float maximum = wrapper.read(BedrockTypes.FLOAT_LE);
                final float value = wrapper.read(BedrockTypes.FLOAT_LE);
                // Skips the three default floats.
                for (int j = 0; j < 3; j++) wrapper.read(BedrockTypes.FLOAT_LE); // default min, max, value
                final String name = wrapper.read(BedrockTypes.STRING);
                values.put(name, value);
                maxima.put(name, maximum);
                // Modifiers are read only to stay aligned: id, name, amount, operation, operand
                // and serializable flag each.
                final int modifiers = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                for (int j = 0; j < modifiers; j++) {
                    wrapper.read(BedrockTypes.STRING); // id
                    wrapper.read(BedrockTypes.STRING); // name
                    wrapper.read(BedrockTypes.FLOAT_LE); // amount
                    wrapper.read(BedrockTypes.INT_LE); // operation
                    wrapper.read(BedrockTypes.INT_LE); // operand
                    wrapper.read(Types.BOOLEAN); // serializable
                }
            }
            wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG); // tick
            final ClientPlayerEntity player = clientPlayer(wrapper.user());
            // Attributes of any other actor are read and dropped.
            if (player == null || player.runtimeId() != runtimeId) return;
            // The hunger decides whether the held food may be eaten.
            if (values.containsKey(HUNGER)) player.setHunger(values.get(HUNGER), maxima.get(HUNGER));
            // Without an underwater movement attribute the hunger update alone applies.
            final Float underwater = values.get("minecraft:underwater_movement");
            if (underwater == null) return;
            // The underwater speed is sent only as a payload for the mod.
            if (wrapper.user().get(ChannelStorage.class).hasChannel(UnderwaterMovementAttribute.CHANNEL)) {
                sendPayload(wrapper.user(), UnderwaterMovementAttribute.CHANNEL, UnderwaterMovementAttribute.TYPE, new UnderwaterMovementAttribute(player.javaId(), underwater));
            }
        });
    }

    /**
     * Sends one PLAYER_AUTH_INPUT for the tick from the client player's state, the latest
     * predictions of the companion mod and the button edges since the last tick.
     */
    public static void tick(final UserConnection user) {
        // Returning early sends nothing for this tick and leaves the storages' queues to be taken
        // later.
        final ClientPlayerEntity player = clientPlayer(user);
        // A Bedrock client reports its input from its spawn on.
        if (player == null || !player.isInitiallySpawned() || player.position() == null || user.getProtocolInfo().getServerState() != State.PLAY) return;
        // take yields the mod's latest prediction, or null when there is none.
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        final PlayerPrediction prediction = predictions.take();
        // The input tick goes up by one per packet: after input tick 40 this packet is tick 41,
        // and remember stores the prediction (possibly null) under it for later corrections.
        final long tick = predictions.inputTick() + 1L;
        predictions.remember(tick, prediction);

        // Only the seven input bits are kept, in PlayerInput's order: forward, backward, left,
        // right, jump, sneak, sprint.
        final PlayerInput held = new PlayerInput(player.inputFlags() & 0x7F);
        final Set<PlayerAuthInputData> flags = EnumSet.noneOf(PlayerAuthInputData.class);
        // Forward maps to Up, backward to Down, and left and right to themselves.
        if ((held.flags() & 0x01) != 0) flags.add(PlayerAuthInputData.Up);
        if ((held.flags() & 0x02) != 0) flags.add(PlayerAuthInputData.Down);
        if ((held.flags() & 0x04) != 0) flags.add(PlayerAuthInputData.Left);
        if ((held.flags() & 0x08) != 0) flags.add(PlayerAuthInputData.Right);
        // A held jump sets three flags together; the one-shot StartJumping comes from the queued
        // events.
        if (held.jumping()) flags.addAll(EnumSet.of(PlayerAuthInputData.Jumping, PlayerAuthInputData.JumpDown, PlayerAuthInputData.WantUp));
        if (held.sneaking()) flags.addAll(EnumSet.of(PlayerAuthInputData.Sneaking, PlayerAuthInputData.SneakDown, PlayerAuthInputData.WantDown));
        if ((held.flags() & 0x40) != 0) flags.addAll(EnumSet.of(PlayerAuthInputData.Sprinting, PlayerAuthInputData.SprintDown));
        final PlayerInputStorage input = user.get(PlayerInputStorage.class);
        // The events queued by the Java handlers (jump start, sprint start and stop, handled
        // teleport) join this tick's flags.
        flags.addAll(input.takeButtonEvents());
        // The Java client's block and item interactions since the last tick.
        final InventoryTransactionData.UseItemTransactionData interaction = input.takeItemInteraction();
        final ItemStackRequestInfo request = input.takeItemStackRequest();
        final List<PlayerInputStorage.BlockAction> blockActions = input.takeBlockActions();
        // These flags must agree with the presence booleans written for the same parts further
        // down.
        if (interaction != null) flags.add(PlayerAuthInputData.PerformItemInteraction);
        if (request != null) flags.add(PlayerAuthInputData.PerformItemStackRequest);
        if (!blockActions.isEmpty()) flags.add(PlayerAuthInputData.PerformBlockActions);

        // With no prediction the stored position is reported with zero delta.
        Position3f position = player.position();
        Position3f delta = Position3f.ZERO;
        if (prediction != null) {
            // postureTransitions gets the predicted posture and returns the flags to add for this
            // tick.
            flags.addAll(predictions.postureTransitions(prediction.posture()));
            if (prediction.horizontalCollision()) flags.add(PlayerAuthInputData.HorizontalCollision);
            if (prediction.verticalCollision()) flags.add(PlayerAuthInputData.VerticalCollision);
            // The mod predicts Java (feet) positions; Bedrock reports the player at eye height.
            position = prediction.position().add(0F, player.eyeOffset(), 0F);
            delta = prediction.motion();
            // The predicted eye-height position is stored, so a later tick without a prediction
            // reports it again.
            player.setPosition(position);
        }
        // An unknown or absent mount runtime id gives a null vehicle.
        final Entity vehicle = user.get(EntityTracker.class).getEntityByRid(player.mountEntityRuntimeId());
        final VehiclePredictionStorage vehicles = user.get(VehiclePredictionStorage.class);
        // Taking a frame refreshes the vehicle context too; without a vehicle the refresh alone
        // publishes the change.
        final VehiclePrediction vehiclePrediction = vehicle == null ? null : vehicles.take(vehicle, prediction);
        if (vehicle == null) vehicles.refresh();
        // A vehicle prediction replaces the player's position and delta, since a driver reports
        // the vehicle's.
        if (vehiclePrediction != null) {
            flags.add(PlayerAuthInputData.IsInClientPredictedVehicle);
            // A driver reports the vehicle's position.
            position = vehiclePrediction.position().add(0F, vehicle.eyeOffset(), 0F);
            delta = vehiclePrediction.motion();
        }

        // The rotation is stored as (pitch, yaw), so x is pitch and y is yaw.
        final Position2f rotation = player.rotation();
        final Position2f move = held.movement();
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_AUTH_INPUT, user);
        // Pitch, yaw, position and move vector, then the head yaw, which repeats the yaw.
        packet.write(BedrockTypes.FLOAT_LE, rotation.x());
        packet.write(BedrockTypes.FLOAT_LE, rotation.y());
        packet.write(BedrockTypes.POSITION_3F, position);
        writeVector(packet, move);
        packet.write(BedrockTypes.FLOAT_LE, rotation.y()); // head yaw
        // The input data: present, then the ids of the set flags.
        final BitSet bits = BitSets.create(PlayerAuthInputData.values().length, flags.toArray(new Enum<?>[0]));
        // The flag ids are written as a count, then each set index as a VarInt; bits.stream()
        // yields them in ascending order.
        packet.write(Types.BOOLEAN, true);
        packet.write(BedrockTypes.UNSIGNED_VAR_INT, bits.cardinality());
        bits.stream().forEach(bit -> packet.write(BedrockTypes.VAR_INT, bit));
        packet.write(BedrockTypes.UNSIGNED_VAR_INT, 1); // input mode: mouse
        packet.write(BedrockTypes.UNSIGNED_VAR_INT, 0); // play mode: normal
        packet.write(BedrockTypes.VAR_INT, 1); // interaction model: crosshair
        packet.write(BedrockTypes.FLOAT_LE, rotation.x()); // interact pitch
        packet.write(BedrockTypes.FLOAT_LE, rotation.y()); // interact yaw
        // The tick is the one just remembered, so a correction for it can find this input.
        packet.write(BedrockTypes.UNSIGNED_VAR_LONG, tick);
        // The delta is the predicted motion, or zero when there is no prediction.
        packet.write(BedrockTypes.POSITION_3F, delta);
        // Each optional part is a presence boolean and the value, as the vehicle's below.
        packet.write(Types.BOOLEAN, interaction != null);
        // The interaction goes out as an item use transaction with request id 0 and empty lists.
        if (interaction != null) {
            packet.write(user.get(InventoryTransactionRewriter.class).getItemInteractionType(),
                new BedrockInventoryTransaction(0, List.of(), List.of(), ComplexInventoryTransaction_Type.ItemUseTransaction, interaction));
        }
        // The item stack request has a presence boolean, then the request's encoding.
        packet.write(Types.BOOLEAN, request != null);
        if (request != null) PacketFactory.writeBedrockInventoryRequest(packet, request);
        // The block action count is written only when the list is non-empty.
        packet.write(Types.BOOLEAN, !blockActions.isEmpty());
        if (!blockActions.isEmpty()) packet.write(BedrockTypes.UNSIGNED_VAR_INT, blockActions.size());
        for (final PlayerInputStorage.BlockAction action : blockActions) {
            // Every action queued (start, abort, predicted destruction) names its block and face.
            packet.write(BedrockTypes.VAR_INT, action.action());
            // The block position is written as three VarInts, x then y then z.
            packet.write(BedrockTypes.VAR_INT, action.position().x());
            packet.write(BedrockTypes.VAR_INT, action.position().y());
            packet.write(BedrockTypes.VAR_INT, action.position().z());
            packet.write(BedrockTypes.VAR_INT, action.face());
        }
        // The vehicle rotation and the vehicle unique id each have their own presence boolean, and
        // both follow the vehicle prediction.
        packet.write(Types.BOOLEAN, vehiclePrediction != null);
        // The vehicle's rotation is not predicted; the player's stands in for it.
        if (vehiclePrediction != null) writeVector(packet, rotation);
        packet.write(Types.BOOLEAN, vehiclePrediction != null);
        // The vehicle is named by its unique id, not by its runtime id.
        if (vehiclePrediction != null) packet.write(BedrockTypes.VAR_LONG, vehicle.uniqueId());
        // The analogue move vector repeats the held move vector.
        writeVector(packet, move); // analogue move vector
        // The look vector: pitch 0 and yaw 0 give (0, 0, 1), yaw 90 gives (-1, 0, 0), and pitch 90
        // gives (0, -1, 0).
        final double pitch = Math.toRadians(rotation.x()), yaw = Math.toRadians(rotation.y());
        packet.write(BedrockTypes.POSITION_3F, new Position3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch))));
        // The raw vector comes from the last standard input recorded by PLAYER_INPUT.
        writeVector(packet, user.get(PlayerInputStorage.class).rawInput().movement()); // raw move vector
        // The packet goes to the server, not back to the Java client.
        packet.sendToServer(BedrockProtocol.class);
    }

    private static void move(final PacketWrapper wrapper, final boolean position, final boolean rotation) {
        // The Java packet is cancelled; its values reach the server only through the next tick.
        wrapper.cancel();
        final ClientPlayerEntity player = clientPlayer(wrapper.user());
        // Without a player the fields stay unread, which is harmless because the packet is
        // cancelled.
        if (player == null) return;
        if (position) {
            final double x = wrapper.read(Types.DOUBLE), y = wrapper.read(Types.DOUBLE), z = wrapper.read(Types.DOUBLE);
            // Java sends feet coordinates; the stored position adds the eye offset to y.
            player.setPosition(new Position3f((float) x, (float) y + player.eyeOffset(), (float) z));
        }
        if (rotation) {
            // Java sends yaw before pitch; the stored pair is (pitch, yaw).
            final float yaw = wrapper.read(Types.FLOAT), pitch = wrapper.read(Types.FLOAT);
            player.setRotation(new Position2f(pitch, yaw));
        }
        // Only bit 0x01 (on ground) of the flags byte is used.
        player.setOnGround((wrapper.read(Types.UNSIGNED_BYTE) & 0x01) != 0);
    }

    /**
     * The Java abilities (flags, fly and walk speed) and the mod's flight context.
     */
    private static void sendAbilities(final UserConnection user, final ClientPlayerEntity player) {
        // The Java flags byte ORs together the four ability bits defined above; any other ability
        // is not sent.
        final PlayerAbilities abilities = player.abilities();
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.PLAYER_ABILITIES, user);
        packet.write(Types.BYTE, (byte) ((abilities.getBooleanValue(AbilitiesIndex.Invulnerable) ? INVULNERABLE : 0)
            | (abilities.getBooleanValue(AbilitiesIndex.Flying) ? FLYING : 0) | (abilities.getBooleanValue(AbilitiesIndex.MayFly) ? MAY_FLY : 0)
            | (abilities.getBooleanValue(AbilitiesIndex.Instabuild) ? INSTABUILD : 0)));
        // The Bedrock base speeds, which Java shares.
        packet.write(Types.FLOAT, abilities.getFloatValue(AbilitiesIndex.FlySpeed, 0.05F));
        // The defaults apply when the ability gives no float value.
        packet.write(Types.FLOAT, abilities.getFloatValue(AbilitiesIndex.WalkSpeed, 0.1F));
        packet.send(BedrockProtocol.class);
        // The Java abilities go out in any case; the flight context needs the mod's channel.
        if (!user.get(ChannelStorage.class).hasChannel(FlightMovementContext.CHANNEL)) return;
        final GameSessionStorage session = user.get(GameSessionStorage.class);
        // Without a session or a level game type, Survival stands in.
        final GameType levelGameType = session != null && session.getLevelGameType() != null ? session.getLevelGameType() : GameType.Survival;
        // No Bedrock packet carries flight friction or drag; modifiers of 1 keep the standard ones.
        sendPayload(user, FlightMovementContext.CHANNEL, FlightMovementContext.TYPE, new FlightMovementContext(player.javaId(), player.gameType().getValue(),
            levelGameType.getValue(), abilities.getFloatValue(AbilitiesIndex.VerticalFlySpeed, 1F), false, 1F, 1F));
    }

    /**
     * Java PLAYER_POSITION to the client player's Java position and rotation, with the velocity.
     */
    private static void teleport(final UserConnection user, final ClientPlayerEntity player, final int teleportId, final Position3f velocity) {
        // The Java position comes from javaPosition, the player's Java-side position.
        final Position3f position = player.javaPosition();
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.PLAYER_POSITION, user);
        // The teleport id must be the one drawn from PlayerPredictionStorage, so the client's
        // ACCEPT_TELEPORTATION can be matched with isLatestTeleport.
        packet.write(Types.VAR_INT, teleportId);
        packet.write(Types.DOUBLE, (double) position.x());
        packet.write(Types.DOUBLE, (double) position.y());
        packet.write(Types.DOUBLE, (double) position.z());
        packet.write(Types.DOUBLE, (double) velocity.x());
        packet.write(Types.DOUBLE, (double) velocity.y());
        packet.write(Types.DOUBLE, (double) velocity.z());
        // Java takes yaw before pitch, hence y before x.
        packet.write(Types.FLOAT, player.rotation().y());
        packet.write(Types.FLOAT, player.rotation().x());
        // With all relative flags clear, the client takes every value as absolute.
        packet.write(Types.INT, 0); // nothing relative
        packet.send(BedrockProtocol.class);
    }

    /**
     * When a correction of the given server tick applies in terms of the input history: the
     * latest input, the oldest one kept and the client frame recorded for the tick after it (-1
     * while there is none).
     */
    private static MovementCorrectionTiming timing(final PlayerPredictionStorage predictions, final long tick) {
        // For tick 100, the client frame comes from clientFrame(101), next to the latest input
        // tick, its frame and the oldest input tick kept.
        return new MovementCorrectionTiming(tick, predictions.inputTick(), predictions.inputFrame(), predictions.oldestInputTick(), predictions.clientFrame(tick + 1L));
    }

    /**
     * A Java custom payload: the channel string, then the value in the given type's encoding.
     */
    private static <T> void sendPayload(final UserConnection user, final String channel, final Type<T> type, final T value) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, channel);
        packet.write(type, value);
        packet.send(BedrockProtocol.class);
    }

    /**
     * Both components are written as little-endian floats, x then y.
     */
    private static void writeVector(final PacketWrapper packet, final Position2f vector) {
        packet.write(BedrockTypes.FLOAT_LE, vector.x());
        packet.write(BedrockTypes.FLOAT_LE, vector.y());
    }

    /**
     * Before START_GAME puts an EntityTracker on the connection there is none, so null is returned
     * and every caller bails out.
     */
    private static ClientPlayerEntity clientPlayer(final UserConnection user) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        return tracker == null ? null : tracker.getClientPlayer();
    }

    private MovementPackets() {
    }

}
