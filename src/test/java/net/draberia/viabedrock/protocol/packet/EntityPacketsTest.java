/*
 * Checks that Bedrock actor packets reach a Java client as entity packets and, for clients that
 * registered a companion channel, as native messages. Each test gets a host from joined, feeds it
 * Bedrock packets with host.bedrock or Java packets with host.java, and then reads host.sent().
 * That call returns only what went out since its previous call, so a bare call discards earlier
 * output. The returned data is wrapped in a buffer and decoded with ViaVersion types to check Java
 * ids, entity types, positions and entity data. The Bedrock unique id removes an actor, and the
 * runtime id moves it and updates its data.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.model.NativeProjectileOwnerMessage;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;
import org.junit.jupiter.api.Test;

class EntityPacketsTest {

    // The joined player is unique id -5, runtime id 7, Java id 1; the next actor gets Java id 2.
    private static final long PLAYER = -5L;

    /**
     * Builds a host that has passed START_GAME, registers the given channels when there are any,
     * and drains the startup output so that a test sees only its own packets.
     */
    static ExampleHost joined(final String... channels) throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        if (channels.length > 0) host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(channels));
        host.sent();
        return host;
    }

    /**
     * Sets one bit per flag, at the flag's value, in a long stored under RESERVED_0. A flag with
     * value 3 gives the long 8, and a repeated flag sets the same bit again, so the long does not
     * change.
     */
    private static EntityData flags(final ActorFlags... flags) {
        long bits = 0;
        for (final ActorFlags flag : flags) bits |= 1L << flag.getValue();
        return TestPackets.data(ActorDataIds.RESERVED_0, EntityDataTypesBedrock.LONG, bits);
    }

    /**
     * Stores an actor's unique id as a long entity data entry, as OWNER and TARGET expect.
     */
    private static EntityData reference(final ActorDataIds id, final long uniqueId) {
        return TestPackets.data(id, EntityDataTypesBedrock.LONG, uniqueId);
    }

    /**
     * The Java id and the entity data of a SET_ENTITY_DATA packet.
     */
    static Map.Entry<Integer, List<EntityData>> entityData(final ExampleHost.Sent sent) {
        // Fails at once on any other packet type, so callers must pass the index of a
        // SET_ENTITY_DATA packet.
        assertEquals(ClientboundPackets26_3.SET_ENTITY_DATA, sent.type());
        final ByteBuf buffer = Unpooled.wrappedBuffer(sent.data());
        return Map.entry(Types.VAR_INT.readPrimitive(buffer), VersionedTypes.V26_3.entityDataList.read(buffer));
    }

    @Test
    void mobSpawnsMovesChangesAndGoes() throws Exception {
        // Registering the current channel makes every spawn and data change also produce a
        // Snapshot payload.
        final ExampleHost host = joined(NativeActorMessage.CURRENT_CHANNEL);
        // The zombie has unique id 20 and runtime id 21. The move below uses 21 and the removal
        // uses 20.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(20, 21, "minecraft:zombie", new Position3f(1, 64, 2),
            List.of(flags(ActorFlags.ONFIRE, ActorFlags.HAS_GRAVITY), TestPackets.data(ActorDataIds.NAME, EntityDataTypesBedrock.STRING, "Bob"))));
        List<ExampleHost.Sent> sent = host.sent();
        assertEquals(List.of(ClientboundPackets26_3.ADD_ENTITY, ClientboundPackets26_3.SET_ENTITY_DATA, ClientboundPackets26_3.CUSTOM_PAYLOAD), sent.stream().map(ExampleHost.Sent::type).toList());
        final ByteBuf spawn = Unpooled.wrappedBuffer(sent.get(0).data());
        // The player holds Java id 1, so the first actor gets 2.
        assertEquals(2, Types.VAR_INT.readPrimitive(spawn));
        Types.UUID.read(spawn);
        assertEquals(150, Types.VAR_INT.readPrimitive(spawn)); // zombie
        assertEquals(1D, Types.DOUBLE.read(spawn));
        assertEquals(64D, Types.DOUBLE.read(spawn));
        // Shared flags: on fire; gravity on, so NO_GRAVITY is false; standing; the name.
        assertEquals(List.of(new EntityData(0, VersionedTypes.V26_3.entityDataTypes().byteType, (byte) 1), new EntityData(3, VersionedTypes.V26_3.entityDataTypes().booleanType, false),
            new EntityData(4, VersionedTypes.V26_3.entityDataTypes().booleanType, false), new EntityData(5, VersionedTypes.V26_3.entityDataTypes().booleanType, false),
            new EntityData(6, VersionedTypes.V26_3.entityDataTypes().poseType, 0),
            new EntityData(2, VersionedTypes.V26_3.entityDataTypes().optionalComponentType, TextUtil.stringToNbt("Bob"))), entityData(sent.get(1)).getValue());
        // The third packet is the custom payload, and record() gives its decoded message.
        final NativeActorMessage.Snapshot snapshot = (NativeActorMessage.Snapshot) sent.get(2).record();
        assertEquals("minecraft:zombie", snapshot.identifier());
        assertEquals("Bob", snapshot.name());
        assertEquals(Set.of(ActorFlags.ONFIRE, ActorFlags.HAS_GRAVITY), snapshot.flags());
        assertEquals(20L, snapshot.uniqueId());

        // Head yaw 64 (90°) in the third rotation byte.
        host.bedrock(ClientboundBedrockPackets.MOVE_ACTOR_ABSOLUTE, TestPackets.forActor(21, buffer -> {
            // A leading byte of 1, the position, two zero rotation bytes, and then the head yaw
            // byte.
            buffer.writeByte(1);
            BedrockTypes.POSITION_3F.write(buffer, new Position3f(3, 65, 2));
            buffer.writeShort(0).writeByte(64);
        }));
        sent = host.sent();
        assertEquals(ClientboundPackets26_3.ENTITY_POSITION_SYNC, sent.getFirst().type());
        final ByteBuf sync = Unpooled.wrappedBuffer(sent.getFirst().data());
        assertEquals(2, Types.VAR_INT.readPrimitive(sync));
        sync.skipBytes(2); // stepped path, one step
        assertEquals(3D, Types.DOUBLE.read(sync));
        assertEquals(65D, Types.DOUBLE.read(sync));
        assertEquals(ClientboundPackets26_3.ROTATE_HEAD, sent.get(1).type());
        // The Java id 2 is followed by the head yaw byte. The value 64 passes through unchanged
        // because both sides use 256 steps per turn.
        assertArrayEquals(new byte[]{2, 64}, sent.get(1).data());

        // A data update is addressed by runtime id 21.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA, TestPackets.setActorData(21, List.of(flags(ActorFlags.SNEAKING))));
        sent = host.sent();
        // The shared flags byte is now 2, which is the crouching bit. The on-fire bit from the
        // spawn is gone.
        assertEquals((byte) 2, entityData(sent.get(0)).getValue().getFirst().value());
        assertEquals(new EntityData(6, VersionedTypes.V26_3.entityDataTypes().poseType, 5), entityData(sent.get(0)).getValue().get(4)); // crouching
        // The snapshot's flags hold only SNEAKING, so a flags entry replaces the whole set instead
        // of adding to it.
        assertEquals(Set.of(ActorFlags.SNEAKING), ((NativeActorMessage.Snapshot) sent.get(1).record()).flags());

        // Removal uses unique id 20. It produces REMOVE_ENTITIES for Java id 2 and then a Remove
        // message.
        host.bedrock(ClientboundBedrockPackets.REMOVE_ACTOR, TestPackets.removeActor(20));
        sent = host.sent();
        assertEquals(ClientboundPackets26_3.REMOVE_ENTITIES, sent.get(0).type());
        assertArrayEquals(new int[]{2}, Types.VAR_INT_ARRAY_PRIMITIVE.read(Unpooled.wrappedBuffer(sent.get(0).data())));
        assertInstanceOf(NativeActorMessage.Remove.class, sent.get(1).record());
    }

    /**
     * ITEM_REGISTRY with one item: minecraft:iron_sword, id 307.
     */
    static byte[] itemRegistry() {
        // The registry holds one entry: the item count, the name, id 307 as a little-endian short,
        // a false flag, a zero VarInt and an empty tag.
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            BedrockTypes.STRING.write(buffer, "minecraft:iron_sword");
            buffer.writeShortLE(307);
            buffer.writeBoolean(false);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
            BedrockTypes.NETWORK_TAG.write(buffer, new CompoundTag());
        });
    }

    /**
     * One iron sword on the wire, without a stack net id and user data.
     */
    static void sword(final ByteBuf buffer) {
        // Writes the item as id 307 and count 1, followed by a zero, a false flag and another
        // zero.
        BedrockTypes.VAR_INT.writePrimitive(buffer, 307);
        buffer.writeShortLE(1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        buffer.writeBoolean(false);
        BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
        // The trailing field is a length of 10 followed by ten zero bytes.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 10);
        buffer.writeZero(10);
    }

    @Test
    void playerSpawnsWithItsItemMovesAndGoes() throws Exception {
        final ExampleHost host = joined();
        host.bedrock(ClientboundBedrockPackets.ITEM_REGISTRY, itemRegistry());
        final UUID uuid = UUID.fromString("00000000-0000-0000-0000-00000000abcd");
        // The player has runtime id 9. Its unique id, 8, comes from the abilities block at the
        // end, and the removal later uses it.
        host.bedrock(ClientboundBedrockPackets.ADD_PLAYER, TestPackets.bytes(buffer -> {
            BedrockTypes.UUID.write(buffer, uuid);
            BedrockTypes.STRING.write(buffer, "Steve");
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 9L);
            BedrockTypes.STRING.write(buffer, "");
            // The Bedrock Y of 65.62 is the eye height.
            BedrockTypes.POSITION_3F.write(buffer, new Position3f(0, 65.62F, 0));
            BedrockTypes.POSITION_3F.write(buffer, Position3f.ZERO);
            buffer.writeZero(12); // pitch, yaw, head yaw
            sword(buffer);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // game type
            EntityDataTypesBedrock.LIST.write(buffer, List.of());
            buffer.writeZero(2); // no properties
            buffer.writeLongLE(8L); // the abilities' unique id
        }));
        List<ExampleHost.Sent> sent = host.sent();
        assertEquals(List.of(ClientboundPackets26_3.ADD_ENTITY, ClientboundPackets26_3.SET_EQUIPMENT), sent.stream().map(ExampleHost.Sent::type).toList());
        final ByteBuf spawn = Unpooled.wrappedBuffer(sent.getFirst().data());
        assertEquals(2, Types.VAR_INT.readPrimitive(spawn));
        assertEquals(uuid, Types.UUID.read(spawn));
        assertEquals(155, Types.VAR_INT.readPrimitive(spawn)); // player
        // Skips the X double.
        spawn.skipBytes(8);
        // 65.62 minus the 1.62 eye offset gives the feet at 64, within 1E-4 for float rounding.
        assertEquals(64F, Types.DOUBLE.read(spawn), 1E-4); // the feet, below the eyes
        final ByteBuf equipment = Unpooled.wrappedBuffer(sent.getLast().data());
        equipment.skipBytes(2); // Java id, main hand
        // Bedrock item 307 from the registry becomes Java item 931.
        assertEquals(931, VersionedTypes.V26_3.item.read(equipment).identifier()); // iron_sword

        host.bedrock(ClientboundBedrockPackets.MOVE_PLAYER, TestPackets.forActor(9, buffer -> {
            BedrockTypes.POSITION_3F.write(buffer, new Position3f(5, 65.62F, 0));
            // Zero rotation floats, a zero byte and a true flag, followed by two zero VarLongs.
            buffer.writeZero(12).writeByte(0).writeBoolean(true);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 0L);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 0L);
        }));
        final ByteBuf sync = Unpooled.wrappedBuffer(host.sent().getFirst().data());
        assertEquals(2, Types.VAR_INT.readPrimitive(sync));
        sync.skipBytes(2); // stepped path, one step
        assertEquals(5D, Types.DOUBLE.read(sync));
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA, TestPackets.setActorData(9, List.of(flags(ActorFlags.SNEAKING))));
        assertEquals((byte) 2, entityData(host.sent().getFirst()).getValue().getFirst().value());
        // The player is removed by the unique id 8 from its abilities, not by runtime id 9.
        host.bedrock(ClientboundBedrockPackets.REMOVE_ACTOR, TestPackets.removeActor(8));
        assertArrayEquals(new int[]{2}, Types.VAR_INT_ARRAY_PRIMITIVE.read(Unpooled.wrappedBuffer(host.sent().getFirst().data())));
    }

    @Test
    void droppedItemCarriesItsJavaItem() throws Exception {
        final ExampleHost host = joined();
        host.bedrock(ClientboundBedrockPackets.ITEM_REGISTRY, itemRegistry());
        host.bedrock(ClientboundBedrockPackets.ADD_ITEM_ACTOR, TestPackets.bytes(buffer -> {
            // The item actor has unique id 70 and runtime id 71.
            BedrockTypes.VAR_LONG.writePrimitive(buffer, 70L);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 71L);
            sword(buffer);
            BedrockTypes.POSITION_3F.write(buffer, new Position3f(0, 64, 0));
            BedrockTypes.POSITION_3F.write(buffer, Position3f.ZERO);
            EntityDataTypesBedrock.LIST.write(buffer, List.of());
            buffer.writeBoolean(false);
        }));
        final List<ExampleHost.Sent> sent = host.sent();
        final ByteBuf spawn = Unpooled.wrappedBuffer(sent.getFirst().data());
        // Skips the Java id, which is one VarInt byte, and the 16-byte UUID, landing on the type.
        spawn.skipBytes(1 + 16);
        // The value 71 here is the Java item entity type. It is not the runtime id 71 written
        // above.
        assertEquals(71, Types.VAR_INT.readPrimitive(spawn)); // item
        final EntityData item = entityData(sent.getLast()).getValue().getFirst();
        // Data index 8 carries the dropped stack.
        assertEquals(8, item.id());
        assertEquals(931, ((com.viaversion.viaversion.api.minecraft.item.Item) item.value()).identifier()); // iron_sword
    }

    @Test
    void channelRegisteredBeforeTheJoinGetsThePlayersState() throws Exception {
        final ExampleHost host = new ExampleHost();
        // The channel is registered before START_GAME, so the local player's snapshot is sent at
        // the join itself.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeActorMessage.CURRENT_CHANNEL));
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        // Takes the first packet on the current channel from all of the join output.
        final NativeActorMessage.Snapshot snapshot = (NativeActorMessage.Snapshot) host.sent().stream().filter(sent -> NativeActorMessage.CURRENT_CHANNEL.equals(sent.channel())).findFirst().orElseThrow().record();
        assertTrue(snapshot.localPlayer());
        assertTrue(host.user().get(net.draberia.viabedrock.protocol.storage.EntityTracker.class).nativeActorsJoined());
    }

    @Test
    void unknownRuntimeIdIsIgnored() throws Exception {
        final ExampleHost host = joined(NativeActorMessage.CURRENT_CHANNEL);
        // Runtime id 99 and unique id 99 belong to no actor. Data, move and removal for them
        // produce no output at all.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA, TestPackets.setActorData(99, List.of(flags(ActorFlags.SNEAKING))));
        host.bedrock(ClientboundBedrockPackets.MOVE_ACTOR_ABSOLUTE, TestPackets.moveActor(99, Position3f.ZERO));
        host.bedrock(ClientboundBedrockPackets.REMOVE_ACTOR, TestPackets.removeActor(99));
        assertTrue(host.sent().isEmpty());
    }

    @Test
    void projectileCarriesItsOwner() throws Exception {
        final ExampleHost host = joined(NativeProjectileOwnerMessage.CHANNEL);
        // The arrow's OWNER points at the joined player's unique id -5.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(30, 31, "minecraft:arrow", new Position3f(0, 70, 0), List.of(reference(ActorDataIds.OWNER, PLAYER))));
        final List<ExampleHost.Sent> sent = host.sent();
        final ByteBuf spawn = Unpooled.wrappedBuffer(sent.getFirst().data());
        // Skips the Java id, the UUID, the type, the three coordinate doubles and four more bytes,
        // landing on the spawn's data VarInt.
        spawn.skipBytes(1 + 16 + 1 + 24 + 1 + 3);
        assertEquals(1, Types.VAR_INT.readPrimitive(spawn)); // the owner's Java id
        final NativeProjectileOwnerMessage.SetOwner owner = (NativeProjectileOwnerMessage.SetOwner) sent.getLast().record();
        // The arrow is Java id 2. Its owner target holds the player's Java UUID and Java id 1.
        assertEquals(2, owner.entityId());
        assertEquals(new NativeProjectileOwnerMessage.Target(host.user().get(net.draberia.viabedrock.protocol.storage.EntityTracker.class).getClientPlayer().javaUuid(), 1, true), owner.owner());
        // A later registration gets the owners again.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeProjectileOwnerMessage.CHANNEL));
        // Registering again resends the stored owner message unchanged.
        assertEquals(owner, host.sent().getLast().record());
        // A snowball's too, and a type the data file does not list gets the shared flags.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(32, 33, "minecraft:snowball", Position3f.ZERO, List.of(flags(ActorFlags.ONFIRE), reference(ActorDataIds.OWNER, PLAYER))));
        final List<ExampleHost.Sent> snowball = host.sent();
        // Index 0 is the spawn, index 1 is the owner message and index 2 is the entity data.
        assertEquals(3, ((NativeProjectileOwnerMessage.SetOwner) snowball.get(1).record()).entityId());
        // A shared flags byte of 1 is the on-fire bit.
        assertEquals((byte) 1, entityData(snowball.get(2)).getValue().getFirst().value());
    }

    @Test
    void guardianTargetFollowsTheTargetsLife() throws Exception {
        final ExampleHost host = joined();
        // The target is not there yet: the Java target is 0 until it spawns.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(40, 41, "minecraft:guardian", Position3f.ZERO, List.of(reference(ActorDataIds.TARGET, 20))));
        assertEquals(0, entityData(host.sent().getLast()).getValue().getFirst().value());
        // The zombie spawns as Java id 3, so the guardian's target becomes resolvable.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(20, 21, "minecraft:zombie", Position3f.ZERO, List.of()));
        Map.Entry<Integer, List<EntityData>> target = entityData(host.sent().getFirst());
        assertEquals(2, target.getKey());
        // The first packet out is the guardian's (Java id 2) data update. It sets index 17 to the
        // zombie's Java id 3.
        assertEquals(new EntityData(17, VersionedTypes.V26_3.entityDataTypes().varIntType, 3), target.getValue().getFirst());
        // A removed target clears the reference.
        host.bedrock(ClientboundBedrockPackets.REMOVE_ACTOR, TestPackets.removeActor(20));
        // Removing unique id 20 sends the guardian's index 17 back to 0.
        target = entityData(host.sent().getFirst());
        assertEquals(2, target.getKey());
        assertEquals(0, target.getValue().getFirst().value());
    }

    @Test
    void hitboxClickGoesToItsOwner() throws Exception {
        final ExampleHost host = joined(NativeActorPickingMessage.CHANNEL);
        final CompoundTag hitbox = new CompoundTag();
        // One box from -0.5 to 0.5 on each axis, which is a one-block cube around the actor.
        for (final String axis : List.of("X", "Y", "Z")) {
            hitbox.put("Min" + axis, new FloatTag(-0.5F));
            hitbox.put("Max" + axis, new FloatTag(0.5F));
        }
        final CompoundTag root = new CompoundTag();
        root.put("Hitboxes", new ListTag<>(List.of(hitbox)));
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(20, 21, "minecraft:zombie", new Position3f(0, 64, 0), List.of(TestPackets.data(ActorDataIds.HITBOX, EntityDataTypesBedrock.TAG, root))));
        final List<ExampleHost.Sent> sent = host.sent();
        // The zombie, then its proxy (Java id 3) with its size, then the picking snapshot.
        assertEquals(List.of(ClientboundPackets26_3.ADD_ENTITY, ClientboundPackets26_3.ADD_ENTITY, ClientboundPackets26_3.SET_ENTITY_DATA, ClientboundPackets26_3.CUSTOM_PAYLOAD),
            sent.stream().map(ExampleHost.Sent::type).toList());
        // Reads the proxy's Java id from the second ADD_ENTITY.
        assertEquals(3, Types.VAR_INT.readPrimitive(Unpooled.wrappedBuffer(sent.get(1).data())));
        assertEquals(1, ((NativeActorPickingMessage.Snapshot) sent.getLast().record()).parts().size());
        // A move syncs the zombie and its proxy in one Java 26.3 layout: id, path, one step
        // (three doubles, tick offset), two floats, on ground.
        host.bedrock(ClientboundBedrockPackets.MOVE_ACTOR_ABSOLUTE, TestPackets.moveActor(21, new Position3f(1, 64, 0)));
        // Each sync is 37 bytes: a one-byte VarInt id (2 or 3), the 2-byte path, 24 bytes of
        // doubles, a one-byte tick offset, 8 bytes of floats and one on-ground byte.
        assertEquals(List.of(37, 37), host.sent().stream().filter(move -> move.type() == ClientboundPackets26_3.ENTITY_POSITION_SYNC).map(move -> move.data().length).toList());

        // An attack on the proxy hits the zombie (runtime id 21).
        host.java(ServerboundPackets26_3.INTERACT, TestPackets.bytes(buffer -> {
            // The target is the proxy's Java id 3, not the zombie's id 2.
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 1);
            buffer.writeBoolean(false);
        }));
        final ExampleHost.Sent transaction = host.sent().getFirst();
        assertEquals(ServerboundBedrockPackets.INVENTORY_TRANSACTION, transaction.type());
        final ByteBuf body = Unpooled.wrappedBuffer(transaction.data());
        // Skips the transaction's leading bytes up to the target's runtime id.
        body.skipBytes(3);
        assertEquals(21L, BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(body));
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(body)); // attack
    }

    @Test
    void propertiesResolveThroughTheirDefinitions() throws Exception {
        final ExampleHost host = joined(NativeActorMessage.CURRENT_CHANNEL);
        // The size property is type 3 with the two values small and big. The angry property is
        // type 2, which the snapshot shows as a boolean.
        final CompoundTag size = new CompoundTag();
        size.putString("name", "test:size");
        size.putInt("type", 3);
        size.put("enum", new ListTag<>(List.of(new StringTag("small"), new StringTag("big"))));
        final CompoundTag angry = new CompoundTag();
        angry.putString("name", "test:angry");
        angry.put("type", new IntTag(2));
        final CompoundTag definitions = new CompoundTag();
        definitions.putString("type", "minecraft:zombie");
        definitions.put("properties", new ListTag<>(List.of(size, angry)));
        host.bedrock(ClientboundBedrockPackets.SYNC_ACTOR_PROPERTY, TestPackets.bytes(BedrockTypes.NETWORK_TAG, definitions));

        // The trailing ints are index and value pairs. Property 0 set to 1 gives "big", and
        // property 1 set to 1 gives true.
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(20, 21, "minecraft:zombie", Position3f.ZERO, List.of(), 0, 1, 1, 1));
        assertEquals(Map.of("test:size", "big", "test:angry", true), ((NativeActorMessage.Snapshot) host.sent().getLast().record()).properties());
        // An update carries only changed values; an enum index out of range and an unknown index
        // are rejected, the stored and other values stay.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA, TestPackets.setActorData(21, List.of(), 0, 2, 5, 1, 1, 0));
        assertEquals(Map.of("test:size", "big", "test:angry", false), ((NativeActorMessage.Snapshot) host.sent().getLast().record()).properties());
        // A type with no definitions received has no property entry at all.
        assertNull(host.user().get(net.draberia.viabedrock.protocol.storage.EntityPropertyTracker.class).getEntityProperties("minecraft:pig"));
    }

    @Test
    void playerPropertiesComeWithTheJoin() throws Exception {
        // The mood property is type 0 with a range from 0 to 9. The definitions are sent with
        // START_GAME and have no actor type.
        final CompoundTag mood = new CompoundTag();
        mood.putString("name", "test:mood");
        mood.putInt("type", 0);
        mood.putInt("min", 0);
        mood.putInt("max", 9);
        final CompoundTag definitions = new CompoundTag();
        definitions.put("properties", new ListTag<>(List.of(mood)));
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame(definitions));
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeActorMessage.CURRENT_CHANNEL));
        host.sent();
        // Runtime id 7 is the joined player. Property 0 set to 4 is inside the range 0 to 9, so
        // mood becomes 4.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA, TestPackets.setActorData(7, List.of(), 0, 4));
        assertEquals(Map.of("test:mood", 4), ((NativeActorMessage.Snapshot) host.sent().getLast().record()).properties());
    }

}
