/*
 * Translates Bedrock actor packets into Java entity packets and client-mod payloads for one
 * connection, and turns Java INTERACT packets back into Bedrock use-on-actor transactions. Each
 * clientbound handler cancels the Bedrock packet and reads its fields in wire order before it
 * checks for an unknown actor. It then calls spawn, updateData, move, link, equipment or despawn,
 * which change the tracked Entity before they build new Java packets. updateData merges data and
 * property values, rebuilds the flags and emits Java entity data, hitbox proxy changes and native
 * payloads; spawn and sendNativeSnapshots rely on it. Per-connection state comes from
 * EntityTracker, ChannelStorage, EntityPropertyTracker, VehiclePredictionStorage and
 * InventoryTracker.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Vector3d;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.minecraft.entitydata.types.EntityDataTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.ActorSpatialCommand;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorHitboxes;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.model.NativeCustomEntityMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.CustomEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.model.entity.LivingEntity;
import net.draberia.viabedrock.api.model.entity.properties.EntityProperty;
import net.draberia.viabedrock.api.model.entity.properties.EntityPropertyList;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseOnActorActionType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.EntityProperties;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityPropertyTracker;
import net.draberia.viabedrock.protocol.storage.EntityReferenceTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InteractionHitboxProxies;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/**
 * Bedrock actors: spawn, data, moves, links, properties and removal become Java entity packets
 * and, where the client mod registered them, the native actor channels. A Java click on a hitbox
 * proxy goes to the Bedrock server as a click on its owner.
 */
public final class EntityPackets {

    // Actor data ids the enum names RESERVED: the flags (0 and 92 hold bits 0-63 and 64-127),
    // the scale (38) and the bounding box width and height (53, 54).
    private static final ActorDataIds FLAGS = ActorDataIds.RESERVED_0;
    /**
     * updateData hands FLAGS and FLAGS_2 to addFlags with offsets 0 and 64. Bit 3 of FLAGS_2
     * therefore looks up flag value 67.
     */
    private static final ActorDataIds FLAGS_2 = ActorDataIds.RESERVED_092;
    /**
     * Read only through scale(), which falls back to 1 when the field is absent or is not a Float.
     */
    private static final ActorDataIds SCALE = ActorDataIds.RESERVED_038;
    /**
     * WIDTH and HEIGHT are read only by sendNativeState, for the bounds message.
     */
    private static final ActorDataIds WIDTH = ActorDataIds.RESERVED_053;
    private static final ActorDataIds HEIGHT = ActorDataIds.RESERVED_054;
    // MOVE_ACTOR_DELTA field bits.
    private static final int HAS_X = 0x01, HAS_Y = 0x02, HAS_Z = 0x04, HAS_PITCH = 0x08, HAS_YAW = 0x10, HAS_HEAD_YAW = 0x20, ON_GROUND = 0x40;
    // Java equipment slots, and the Bedrock offhand container.
    private static final int MAIN_HAND = 0, OFF_HAND = 1, OFFHAND_CONTAINER = 119;
    // Java INTERACT actions.
    private static final int JAVA_ATTACK = 1, JAVA_INTERACT_AT = 2;

    /**
     * Registers every handler on the protocol. Each handler starts by cancelling its packet, so no
     * raw Bedrock packet reaches the Java client and no raw Java INTERACT reaches the Bedrock
     * server. Only packets these handlers build are sent.
     */
    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.ADD_ACTOR, null, wrapper -> {
            // All Java output below is built as new packets, so the Bedrock packet itself is
            // dropped here.
            wrapper.cancel();
            // The unique id is a signed var long and the runtime id an unsigned one. REMOVE_ACTOR
            // and links look actors up by unique id, while data, moves and equipment use the
            // runtime id.
            final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final String identifier = wrapper.read(BedrockTypes.STRING);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            // Java evaluates constructor arguments left to right, so the three floats fill x, y
            // and z in wire order. spawn and move later treat x as pitch, y as yaw and z as head
            // yaw.
            final Position3f rotation = new Position3f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            wrapper.read(BedrockTypes.FLOAT_LE); // body yaw
            // The attributes are consumed and thrown away only so that the reader reaches the
            // actor data that follows them.
            final int attributes = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < attributes; i++) {
                wrapper.read(BedrockTypes.STRING); // name
                wrapper.read(BedrockTypes.FLOAT_LE); // min
                wrapper.read(BedrockTypes.FLOAT_LE); // current
                wrapper.read(BedrockTypes.FLOAT_LE); // max
            }
            // The data, the properties and then the links must be read in this order, because each
            // reader continues where the previous one stopped.
            final List<EntityData> data = wrapper.read(EntityDataTypesBedrock.LIST);
            final EntityProperties properties = readProperties(wrapper);
            final List<Link> links = readLinks(wrapper);

            final UserConnection user = wrapper.user();
            final EntityTracker tracker = user.get(EntityTracker.class);
            // Null when the identifier has no Java mapping; the choice below depends on that.
            final EntityTypes26_3 javaType = BedrockProtocol.MAPPINGS.getJavaEntityType(identifier);
            // An actor without a Java type that a resource pack describes is a custom entity.
            final CustomEntity.Definition definition = javaType == null ? CustomEntity.findDefinition(user.get(ResourcePackStorage.class).getPackStackTopToBottom(), identifier) : null;
            // With a pack definition the actor becomes a CustomEntity, a Java type under
            // LIVING_ENTITY gives a LivingEntity, and anything else a plain Entity. A plain
            // Entity's Java type may be null, and then it is tracked but never spawned on the Java
            // side. Only the branch that is taken calls nextJavaId, so one Java id is used per
            // actor.
            final Entity entity = definition != null ? new CustomEntity(uniqueId, runtimeId, identifier, tracker.nextJavaId(), UUID.randomUUID(), position, definition)
                : javaType != null && javaType.isOrHasParent(EntityTypes26_3.LIVING_ENTITY)
                ? new LivingEntity(uniqueId, runtimeId, identifier, tracker.nextJavaId(), UUID.randomUUID(), javaType, position)
                : new Entity(uniqueId, runtimeId, identifier, tracker.nextJavaId(), UUID.randomUUID(), javaType, position);
            // Spawning before the links puts this actor in the tracker, so a link that names it as
            // vehicle or rider can find it.
            spawn(user, entity, rotation, motion, data, properties);
            // Links are applied in packet order. Either end being unknown makes link do nothing
            // for that entry.
            links.forEach(link -> link(user, link));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.ADD_PLAYER, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            // The Java UUID is the Bedrock one, as in the player list.
            final UUID uuid = wrapper.read(BedrockTypes.UUID);
            wrapper.read(BedrockTypes.STRING); // name
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            wrapper.read(BedrockTypes.STRING); // platform chat id
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f rotation = new Position3f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            // The held item uses the connection's item type from ItemRewriter, so its length on
            // the wire depends on that rewriter.
            final BedrockItem held = wrapper.read(user.get(ItemRewriter.class).itemType());
            wrapper.read(BedrockTypes.VAR_INT); // game type
            final List<EntityData> data = wrapper.read(EntityDataTypesBedrock.LIST);
            final EntityProperties properties = readProperties(wrapper);
            // The abilities start with the player's unique id; the permissions, ability layers,
            // links, device id and platform after it are not needed.
            final long uniqueId = wrapper.read(BedrockTypes.LONG_LE);

            final EntityTracker tracker = user.get(EntityTracker.class);
            // A player added this way is always a LivingEntity of type PLAYER. It is never a
            // ClientPlayerEntity, so later native messages for it carry false for the local flag.
            final Entity player = new LivingEntity(uniqueId, runtimeId, "minecraft:player", tracker.nextJavaId(), uuid, EntityTypes26_3.PLAYER, position);
            spawn(user, player, rotation, motion, data, properties);
            // Only the main hand is set, and only when the held item is not empty.
            if (!held.isEmpty()) equipment(user, player, new int[]{MAIN_HAND}, held);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.ADD_ITEM_ACTOR, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final BedrockItem item = wrapper.read(user.get(ItemRewriter.class).itemType());
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            final List<EntityData> data = wrapper.read(EntityDataTypesBedrock.LIST);
            // Read only to consume the packet; the value is discarded.
            wrapper.read(Types.BOOLEAN); // from fishing

            final EntityTracker tracker = user.get(EntityTracker.class);
            // The item actor has no rotation field, so spawn receives Position3f.ZERO and an empty
            // property set.
            final Entity entity = new Entity(uniqueId, runtimeId, "minecraft:item", tracker.nextJavaId(), UUID.randomUUID(), EntityTypes26_3.ITEM, position);
            spawn(user, entity, Position3f.ZERO, motion, data, new EntityProperties(new Int2IntOpenHashMap(), new Int2ObjectOpenHashMap<>()));
            // The item stack goes out in a separate SET_ENTITY_DATA packet under the Java ITEM
            // field. Sending it after spawn means the Java client already has the entity when the
            // data arrives.
            final PacketWrapper metadata = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, user);
            metadata.write(Types.VAR_INT, entity.javaId());
            metadata.write(VersionedTypes.V26_3.entityDataList, List.of(new EntityData(entity.getJavaEntityDataIndex("ITEM"), VersionedTypes.V26_3.entityDataTypes().itemType, user.get(ItemRewriter.class).javaItem(item))));
            metadata.send(BedrockProtocol.class);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.MOB_EQUIPMENT, null, wrapper -> {
            wrapper.cancel();
            // The lookup happens first, but the null check waits until every field has been read.
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final BedrockItem item = wrapper.read(wrapper.user().get(ItemRewriter.class).itemType());
            wrapper.read(Types.UNSIGNED_BYTE); // inventory slot
            wrapper.read(Types.UNSIGNED_BYTE); // hotbar slot
            // Container 119 maps to the Java off hand; any other container maps to the main hand.
            final int container = wrapper.read(Types.UNSIGNED_BYTE);
            // For an unknown actor the packet has already been fully read, so ignoring it leaves
            // nothing unread.
            if (entity == null) return;
            equipment(wrapper.user(), entity, new int[]{container == OFFHAND_CONTAINER ? OFF_HAND : MAIN_HAND}, item);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.MOB_ARMOR_EQUIPMENT, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final Type<BedrockItem> itemType = wrapper.user().get(ItemRewriter.class).itemType();
            // Head, chest, legs, feet and body.
            final BedrockItem[] armor = {wrapper.read(itemType), wrapper.read(itemType), wrapper.read(itemType), wrapper.read(itemType), wrapper.read(itemType)};
            if (entity == null) return;
            // The slot array pairs with the armor array by index: head goes to Java slot 5, chest
            // to 4, legs to 3, feet to 2 and body to 6. All five go out in one SET_EQUIPMENT
            // packet.
            equipment(wrapper.user(), entity, new int[]{5, 4, 3, 2, 6}, armor);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.REMOVE_ACTOR, null, wrapper -> {
            wrapper.cancel();
            final EntityTracker tracker = wrapper.user().get(EntityTracker.class);
            // Removal is keyed by unique id, not by runtime id as in the other actor packets.
            final Entity entity = tracker.getEntityByUid(wrapper.read(BedrockTypes.VAR_LONG));
            // An unknown actor is ignored.
            if (entity == null) return;
            despawn(wrapper.user(), entity);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_ACTOR_DATA, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final List<EntityData> data = wrapper.read(EntityDataTypesBedrock.LIST);
            final EntityProperties properties = readProperties(wrapper);
            // The tick is read to finish the packet and is not used.
            wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG); // tick
            if (entity == null) return;
            updateData(wrapper.user(), entity, data, properties);
            // VehiclePredictionStorage is invalidated for the entity after every applied data
            // change, as link does after a mount change.
            wrapper.user().get(VehiclePredictionStorage.class).invalidate(entity);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_ACTOR_ABSOLUTE, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            // The whole byte is passed to move, which forwards it in the spatial command; only bit
            // 0x01 is decoded here.
            final int flags = wrapper.read(Types.UNSIGNED_BYTE);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            // angle turns each byte into degrees, so 64 gives 90 and -128 gives -180.
            final Position3f rotation = new Position3f(angle(wrapper.read(Types.BYTE)), angle(wrapper.read(Types.BYTE)), angle(wrapper.read(Types.BYTE)));
            if (entity == null) return;
            // Bit 0x01 is on ground.
            move(wrapper.user(), entity, position, rotation, flags, (flags & 0x01) != 0);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_ACTOR_DELTA, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            // Masking makes the little-endian short unsigned. Only bits 0x01 to 0x40 are tested
            // below.
            final int flags = wrapper.read(BedrockTypes.SHORT_LE) & 0xFFFF;
            // Coordinates are absolute; a field not sent keeps its value.
            final Position3f position = entity == null || entity.position() == null ? Position3f.ZERO : entity.position();
            final Position3f rotation = entity == null ? Position3f.ZERO : entity.actorRotation();
            // With flags 0x11 (HAS_X and HAS_YAW), only x and a yaw byte are read. y, z, pitch and
            // head yaw keep the stored values.
            final float x = (flags & HAS_X) != 0 ? wrapper.read(BedrockTypes.FLOAT_LE) : position.x();
            final float y = (flags & HAS_Y) != 0 ? wrapper.read(BedrockTypes.FLOAT_LE) : position.y();
            final float z = (flags & HAS_Z) != 0 ? wrapper.read(BedrockTypes.FLOAT_LE) : position.z();
            final float pitch = (flags & HAS_PITCH) != 0 ? angle(wrapper.read(Types.BYTE)) : rotation.x();
            final float yaw = (flags & HAS_YAW) != 0 ? angle(wrapper.read(Types.BYTE)) : rotation.y();
            final float headYaw = (flags & HAS_HEAD_YAW) != 0 ? angle(wrapper.read(Types.BYTE)) : rotation.z();
            if (entity == null) return;
            // On ground here comes from bit 0x40, while the absolute move uses bit 0x01. Both pass
            // their full flags on to move.
            move(wrapper.user(), entity, new Position3f(x, y, z), new Position3f(pitch, yaw, headYaw), flags, (flags & ON_GROUND) != 0);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_ACTOR_LINK, null, wrapper -> {
            wrapper.cancel();
            // link ignores the entry when either end is unknown.
            link(wrapper.user(), readLink(wrapper));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SYNC_ACTOR_PROPERTY, null, wrapper -> {
            wrapper.cancel();
            // Registers property definitions from the network tag, with null as the second
            // argument.
            wrapper.user().get(EntityPropertyTracker.class).addFromTag(wrapper.read(BedrockTypes.NETWORK_TAG), null);
        });
        protocol.registerServerbound(ServerboundPackets26_3.INTERACT, null, wrapper -> {
            wrapper.cancel();
            final int javaId = wrapper.read(Types.VAR_INT);
            final int action = wrapper.read(Types.VAR_INT);
            // Only INTERACT_AT carries the three clicked-position floats; every other action uses
            // Vector3d.ZERO.
            final Vector3d clicked = action == JAVA_INTERACT_AT ? new Vector3d(wrapper.read(Types.FLOAT), wrapper.read(Types.FLOAT), wrapper.read(Types.FLOAT)) : Vector3d.ZERO;
            // The client sends INTERACT_AT and INTERACT for one use: only INTERACT_AT and ATTACK go
            // on.
            if (action != JAVA_ATTACK && action != JAVA_INTERACT_AT) return;
            // ATTACK becomes a Bedrock Attack and INTERACT_AT a Bedrock Interact carrying the
            // clicked position.
            interact(wrapper.user(), javaId, action == JAVA_ATTACK ? ItemUseOnActorActionType.Attack : ItemUseOnActorActionType.Interact, clicked);
        });
    }

    /**
     * Tracks the entity, spawns its Java counterpart (if its type has one) and applies its data.
     */
    static void spawn(final UserConnection user, final Entity entity, final Position3f rotation, final Position3f motion, final List<EntityData> data, final EntityProperties properties) {
        // Callers are the ADD_ACTOR, ADD_PLAYER and ADD_ITEM_ACTOR handlers. The entity must not
        // already be tracked under its ids.
        final EntityTracker tracker = user.get(EntityTracker.class);
        // The rotation is stored before tracking, so move and MOVE_ACTOR_DELTA can later fall back
        // to it.
        entity.setActorRotation(rotation);
        tracker.addEntity(entity);
        // An actor without a Java type is still tracked and still gets updateData below, which
        // sends native state and sets its flags. Only the Java ADD_ENTITY is skipped.
        if (entity.javaType() != null) {
            // The packet uses javaPosition() rather than the Bedrock position the entity was
            // created with.
            final Position3f position = entity.javaPosition();
            final PacketWrapper spawn = PacketWrapper.create(ClientboundPackets26_3.ADD_ENTITY, user);
            spawn.write(Types.VAR_INT, entity.javaId());
            spawn.write(Types.UUID, entity.javaUuid());
            spawn.write(Types.VAR_INT, entity.javaType().getId());
            spawn.write(Types.DOUBLE, (double) position.x());
            spawn.write(Types.DOUBLE, (double) position.y());
            spawn.write(Types.DOUBLE, (double) position.z());
            spawn.write(Types.LOW_PRECISION_VECTOR, new Vector3d(motion.x(), motion.y(), motion.z()));
            // Pitch, yaw and head yaw in that order, each through angleByte, so 90 degrees becomes
            // 64.
            spawn.write(Types.BYTE, angleByte(rotation.x()));
            spawn.write(Types.BYTE, angleByte(rotation.y()));
            spawn.write(Types.BYTE, angleByte(rotation.z()));
            // A projectile's object data is its owner's Java id.
            spawn.write(Types.VAR_INT, EntityReferenceTracker.isProjectile(entity.javaType()) ? tracker.references().projectileSpawnData(entity, data.toArray(EntityData[]::new)) : 0);
            spawn.send(BedrockProtocol.class);
        }
        // Runs after ADD_ENTITY, so the Java client already knows the entity id when its data
        // arrives.
        updateData(user, entity, data, properties);
    }

    /**
     * Java SET_EQUIPMENT: each Java slot with its item; a set high bit on the slot means another
     * follows.
     */
    private static void equipment(final UserConnection user, final Entity entity, final int[] slots, final BedrockItem... items) {
        // Nothing is sent for an actor without a Java type.
        if (entity.javaType() == null) return;
        final ItemRewriter itemRewriter = user.get(ItemRewriter.class);
        final PacketWrapper equipment = PacketWrapper.create(ClientboundPackets26_3.SET_EQUIPMENT, user);
        equipment.write(Types.VAR_INT, entity.javaId());
        for (int i = 0; i < slots.length; i++) {
            // slots and items must have the same length; items[i] goes with slots[i]. For the
            // armor call {5,4,3,2,6} the bytes are 0x85, 0x84, 0x83, 0x82 and 0x06, where the
            // missing 0x80 marks the last entry.
            equipment.write(Types.BYTE, (byte) (slots[i] | (i < slots.length - 1 ? 0x80 : 0)));
            equipment.write(VersionedTypes.V26_3.item, itemRewriter.javaItem(items[i]));
        }
        equipment.send(BedrockProtocol.class);
    }

    /**
     * Forgets the entity and removes it from the Java client and the client mod.
     */
    static void despawn(final UserConnection user, final Entity entity) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        // Checked before removeEntity, so the answer reflects the proxies the entity had while it
        // was still tracked.
        final boolean picked = !tracker.hitboxProxies().parts(entity.runtimeId()).isEmpty();
        tracker.removeEntity(entity);
        if (entity.javaType() != null) {
            final PacketWrapper remove = PacketWrapper.create(ClientboundPackets26_3.REMOVE_ENTITIES, user);
            // A single-element id array removes only this entity.
            remove.write(Types.VAR_INT_ARRAY_PRIMITIVE, new int[]{entity.javaId()});
            remove.send(BedrockProtocol.class);
        }
        // The local flag marks the connection's own player in the native remove message.
        final boolean local = entity instanceof ClientPlayerEntity;
        // A Remove is sent only if sendNativeState once stored a snapshot. An actor the mod never
        // saw gets no removal.
        if (entity.nativeActorSnapshot() != null) {
            sendNativeActor(user, new NativeActorMessage.Remove(entity.javaUuid(), entity.nativeLifetime(), local));
        }
        if (picked) {
            // sendPayload drops the message when the picking channel is not registered.
            sendPayload(user, NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE, new NativeActorPickingMessage.Remove(entity.javaUuid(), entity.nativeLifetime()));
        }
        if (entity instanceof CustomEntity) {
            // Only custom entities were ever given a model snapshot, so only they get this Remove.
            sendPayload(user, NativeCustomEntityMessage.CHANNEL, NativeCustomEntityMessage.TYPE, new NativeCustomEntityMessage.Remove(entity.javaUuid()));
        }
    }

    /**
     * Applies changed actor data and property values: Java entity data, references, hitbox
     * proxies and the native actor state.
     */
    static void updateData(final UserConnection user, final Entity entity, final List<EntityData> data, final EntityProperties properties) {
        // Callers are spawn, the SET_ACTOR_DATA handler and any same-package caller. The entity
        // must already be tracked.
        final EntityTracker tracker = user.get(EntityTracker.class);
        // Keyed by enum, so ids unknown to ActorDataIds are dropped, and a repeated id keeps the
        // last field.
        final Map<ActorDataIds, EntityData> changed = new EnumMap<>(ActorDataIds.class);
        for (final EntityData field : data) {
            final ActorDataIds id = ActorDataIds.getByValue(field.id());
            if (id != null) changed.put(id, field);
        }
        // Merges into the stored data: fields missing from this update keep their earlier values.
        entity.entityData().putAll(changed);
        if (changed.containsKey(FLAGS) || changed.containsKey(FLAGS_2)) {
            // Both flag words are rebuilt from the stored data whenever either one changes. Bits
            // cleared in the update therefore leave the set, and an update of FLAGS alone reuses
            // the stored FLAGS_2.
            entity.entityFlags().clear();
            addFlags(entity, FLAGS, 0);
            addFlags(entity, FLAGS_2, 64);
        }
        // Property values accumulate: an update carries only the values that changed.
        final Int2IntOpenHashMap ints = new Int2IntOpenHashMap(entity.properties().intProperties());
        final Int2ObjectOpenHashMap<Float> floats = new Int2ObjectOpenHashMap<>(entity.properties().floatProperties());
        // Definitions are looked up by the Bedrock type; with none, every int value is taken
        // unchecked.
        final EntityPropertyList propertyList = user.get(EntityPropertyTracker.class).getEntityProperties(entity.type());
        properties.intProperties().forEach((index, value) -> {
            // An enum value out of range is refused: the stored value stays.
            final EntityProperty property = propertyList == null || index < 0 || index >= propertyList.properties().size() ? null : propertyList.properties().get(index);
            // For an enum with three values, an update of 2 is stored while 3 or -1 is dropped and
            // the old value kept. Other property kinds are stored without any check.
            if (!(property instanceof final EntityProperty.EnumProperty values) || value >= 0 && value < values.possibleValues().size()) ints.put(index, value);
        });
        // Float values are merged without validation.
        floats.putAll(properties.floatProperties());
        entity.setProperties(new EntityProperties(ints, floats));

        // Only the fields changed in this update are converted. An actor without a Java type or
        // without field mappings yields an empty list.
        final List<EntityData> javaData = javaEntityData(user, tracker, entity, changed);
        // An empty list sends no SET_ENTITY_DATA packet.
        if (!javaData.isEmpty()) {
            final PacketWrapper metadata = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, user);
            metadata.write(Types.VAR_INT, entity.javaId());
            metadata.write(VersionedTypes.V26_3.entityDataList, javaData);
            metadata.send(BedrockProtocol.class);
        }
        // Hitboxes are rebuilt only when this update carried the HITBOX field.
        if (changed.containsKey(ActorDataIds.HITBOX)) {
            updateHitboxes(user, entity, NativeActorHitboxes.read(changed.get(ActorDataIds.HITBOX)));
        }
        // The native state goes out after every update, even one that changed nothing on the Java
        // side.
        sendNativeState(user, entity);
        if (entity instanceof final CustomEntity custom) sendCustomModel(user, custom);
    }

    /**
     * The custom entity's models, evaluated with its current properties and variants, for the
     * client mod. A script that does not parse is logged and sends nothing.
     */
    private static void sendCustomModel(final UserConnection user, final CustomEntity entity) {
        // Returns before evaluating the models, so no script work runs when the mod cannot receive
        // the result.
        if (!user.get(ChannelStorage.class).hasChannel(NativeCustomEntityMessage.CHANNEL)) return;
        final EntityPropertyList propertyList = user.get(EntityPropertyTracker.class).getEntityProperties(entity.type());
        final List<CustomEntity.EvaluatedModel> models;
        try {
            // The variant and mark variant default to 0 when they are absent or not Integer
            // values.
            models = entity.evaluateModels(propertyList == null ? Map.of() : propertyList.resolveValues(entity.properties()), intValue(entity.entityData().get(ActorDataIds.VARIANT)),
                intValue(entity.entityData().get(ActorDataIds.MARK_VARIANT)));
        } catch (final IOException e) {
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Cannot evaluate the model of " + entity.type(), e);
            return;
        }
        // The snapshot carries the Java UUID, the Bedrock type, the scale from entity data and the
        // evaluated models.
        sendPayload(user, NativeCustomEntityMessage.CHANNEL, NativeCustomEntityMessage.TYPE, new NativeCustomEntityMessage.Snapshot(entity.javaUuid(), entity.type(), scale(entity), models));
    }

    /**
     * Sends every tracked actor's native state, once the client mod registered its channels.
     */
    public static void sendNativeSnapshots(final UserConnection user) {
        // Meant to run after the client mod's channel registration has reached ChannelStorage,
        // since every send below checks it.
        final EntityTracker tracker = user.get(EntityTracker.class);
        // No tracker means nothing to replay yet.
        if (tracker == null) return;
        for (final Entity entity : tracker.getEntities()) {
            sendNativeState(user, entity);
            if (entity instanceof final CustomEntity custom) sendCustomModel(user, custom);
            final List<InteractionHitboxProxies.Proxy> parts = tracker.hitboxProxies().parts(entity.runtimeId());
            // A picking snapshot goes out only for actors that currently own hitbox proxies.
            if (!parts.isEmpty()) sendPicking(user, entity, parts);
        }
        tracker.references().sendProjectileSnapshots(user);
        // Records whether an actor state channel was present when this replay ran.
        tracker.setNativeActorsJoined(hasActorChannel(user));
    }

    /**
     * A move of a tracked actor given by runtime id; an unknown one is ignored.
     */
    public static void moveActor(final UserConnection user, final long runtimeId, final Position3f position, final Position3f rotation, final boolean onGround) {
        final Entity entity = user.get(EntityTracker.class).getEntityByRid(runtimeId);
        // Sets flag bit 0x01 for on ground, the same layout MOVE_ACTOR_ABSOLUTE uses.
        if (entity != null) move(user, entity, position, rotation, onGround ? 0x01 : 0, onGround);
    }

    private static void move(final UserConnection user, final Entity entity, final Position3f position, final Position3f rotation, final int flags, final boolean onGround) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        // The position and rotation are stored even for actors without a Java type, and before
        // javaPosition() is computed so that it reflects the new position.
        entity.setPosition(position);
        entity.setActorRotation(rotation);
        final Position3f javaPosition = entity.javaPosition();
        if (entity.javaType() != null) {
            // Java 26.3 ENTITY_POSITION_SYNC (minecraft-data pc/26.3): VarInt id, VarInt path (0
            // linear, 1 stepped), VarInt step count, per step the position (doubles) and a VarInt
            // tick offset, yaw and pitch (floats), on ground. One step reached in 3 ticks (our choice).
            final PacketWrapper sync = PacketWrapper.create(ClientboundPackets26_3.ENTITY_POSITION_SYNC, user);
            sync.write(Types.VAR_INT, entity.javaId());
            // Path 1 (stepped) with a step count of 1, so exactly one position and one tick offset
            // follow.
            sync.write(Types.VAR_INT, 1);
            sync.write(Types.VAR_INT, 1);
            sync.write(Types.DOUBLE, (double) javaPosition.x());
            sync.write(Types.DOUBLE, (double) javaPosition.y());
            sync.write(Types.DOUBLE, (double) javaPosition.z());
            sync.write(Types.VAR_INT, 3);
            // Yaw (rotation.y) is written before pitch (rotation.x), unlike the byte order in
            // ADD_ENTITY.
            sync.write(Types.FLOAT, rotation.y());
            sync.write(Types.FLOAT, rotation.x());
            sync.write(Types.BOOLEAN, onGround);
            sync.send(BedrockProtocol.class);
            // Java ROTATE_HEAD: VarInt id, the head yaw as a byte angle; only living entities turn it.
            if (entity instanceof LivingEntity) {
                final PacketWrapper head = PacketWrapper.create(ClientboundPackets26_3.ROTATE_HEAD, user);
                head.write(Types.VAR_INT, entity.javaId());
                head.write(Types.BYTE, angleByte(rotation.z()));
                head.send(BedrockProtocol.class);
            }
        }
        // Existing proxies are moved to the new position with their current boxes; an actor with
        // none is skipped.
        final List<InteractionHitboxProxies.Proxy> parts = tracker.hitboxProxies().parts(entity.runtimeId());
        if (!parts.isEmpty()) tracker.hitboxProxies().update(entity.runtimeId(), javaPosition, parts.stream().map(InteractionHitboxProxies.Proxy::box).toList());
        // The outer check means nextSpatialRevision is not called when no spatial command is sent.
        if (user.get(ChannelStorage.class).hasChannel(ActorSpatialCommand.CHANNEL)) {
            sendPayload(user, ActorSpatialCommand.CHANNEL, ActorSpatialCommand.TYPE, new ActorSpatialCommand(ActorSpatialCommand.Action.MOVE, entity.javaId(), entity.javaUuid(), entity.nativeLifetime(),
                entity instanceof ClientPlayerEntity, entity.nextSpatialRevision(), javaPosition, (short) (flags & 0xFF), 0L, false, true, false, entity.eyeOffset()));
        }
    }

    /**
     * Link types: 0 removes the rider, 1 makes it the driver (first), 2 a passenger.
     */
    private static void link(final UserConnection user, final Link link) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        final Entity vehicle = tracker.getEntityByUid(link.vehicle());
        final Entity rider = tracker.getEntityByUid(link.rider());
        // An unknown vehicle or rider makes the whole link a no-op, including the invalidation
        // below.
        if (vehicle == null || rider == null) return;
        // Any earlier entry for the rider is removed first, so relinking never lists it twice and
        // a type change moves it.
        vehicle.passengers().remove(Long.valueOf(rider.uniqueId()));
        if (link.type() == 0) {
            // -1 marks the rider as not mounted.
            rider.setMountEntityRuntimeId(-1L);
        } else {
            // Starting from passengers [A], a type 1 link for B gives [B, A], then type 2 for C
            // gives [B, A, C], and type 0 for A gives [B, C]. Any type other than 0 and 1 appends,
            // like 2.
            if (link.type() == 1) vehicle.passengers().addFirst(rider.uniqueId());
            else vehicle.passengers().add(rider.uniqueId());
            rider.setMountEntityRuntimeId(vehicle.runtimeId());
        }
        // The rider's vehicle prediction is invalidated on both mount and dismount.
        user.get(VehiclePredictionStorage.class).invalidate(rider);
        // The tracker lists are updated even when the vehicle has no Java type; only
        // SET_PASSENGERS is skipped.
        if (vehicle.javaType() == null) return;
        final PacketWrapper passengers = PacketWrapper.create(ClientboundPackets26_3.SET_PASSENGERS, user);
        passengers.write(Types.VAR_INT, vehicle.javaId());
        // The full passenger list is sent each time. Ids no longer tracked and passengers without
        // a Java type are left out.
        passengers.write(Types.VAR_INT_ARRAY_PRIMITIVE, vehicle.passengers().stream().map(tracker::getEntityByUid)
            .filter(passenger -> passenger != null && passenger.javaType() != null).mapToInt(Entity::javaId).toArray());
        passengers.send(BedrockProtocol.class);
    }

    /**
     * A Java click on an entity or one of its hitbox proxies becomes a Bedrock use-on-actor
     * transaction on the owner, with the selected hotbar slot's item.
     */
    private static void interact(final UserConnection user, final int javaId, final ItemUseOnActorActionType action, final Vector3d clicked) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        // A proxy's Java id is tried first; only when it is not a proxy is the id looked up as an
        // entity.
        final InteractionHitboxProxies.Proxy proxy = tracker.hitboxProxies().alias(javaId);
        final Entity target = proxy != null ? tracker.getEntityByRid(proxy.ownerId()) : tracker.getEntityByJavaId(javaId);
        final ClientPlayerEntity player = tracker.getClientPlayer();
        // Nothing is sent without a target or without the connection's own player entity.
        if (target == null || player == null) return;
        // Only a proxy click turns the Java clicked point into a Bedrock position; a click on the
        // entity itself sends ZERO.
        final Position3f click = proxy != null ? proxy.clickPosition(clicked) : Position3f.ZERO;
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        // The slot index is sent together with the item the inventory container holds at that
        // index.
        final int slot = inventory.getSelectedHotbarSlot();
        PacketFactory.sendBedrockInventoryTransaction(user, ComplexInventoryTransaction_Type.ItemUseOnEntityTransaction,
            new InventoryTransactionData.UseItemOnEntityTransactionData(target.runtimeId(), action, slot, inventory.getInventoryContainer().getItem(slot), player.position(), click));
    }

    private static void updateHitboxes(final UserConnection user, final Entity entity, final List<NativeActorHitboxes.Box> boxes) {
        final InteractionHitboxProxies proxies = user.get(EntityTracker.class).hitboxProxies();
        // Checked before any change, so it tells whether the actor had proxies before this update.
        final boolean picked = !proxies.parts(entity.runtimeId()).isEmpty();
        // An actor with no proxies and an empty box list needs no change and no message.
        if (!picked && boxes.isEmpty()) return;
        // Existing proxies are updated in place; otherwise new ones are spawned for the boxes.
        if (picked) proxies.update(entity.runtimeId(), entity.javaPosition(), boxes);
        else proxies.spawn(entity.runtimeId(), entity.javaPosition(), boxes);
        // Read again after the change. If an update leaves no parts, for example after an empty
        // box list, the mod gets a picking Remove instead of a snapshot.
        final List<InteractionHitboxProxies.Proxy> parts = proxies.parts(entity.runtimeId());
        if (!parts.isEmpty()) sendPicking(user, entity, parts);
        else sendPayload(user, NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE, new NativeActorPickingMessage.Remove(entity.javaUuid(), entity.nativeLifetime()));
    }

    private static void sendPicking(final UserConnection user, final Entity entity, final List<InteractionHitboxProxies.Proxy> parts) {
        // Each part is sent with its proxy UUID and its box's x, y and z dimensions.
        sendPayload(user, NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE, new NativeActorPickingMessage.Snapshot(entity.javaUuid(), entity.nativeLifetime(),
            parts.stream().map(part -> new NativeActorPickingMessage.Part(part.uuid(), part.box().dimensions().x(), part.box().dimensions().y(), part.box().dimensions().z())).toList()));
    }

    /**
     * Java entity data for the changed fields: shared flags and pose, the name, and the references
     * to other actors.
     * An actor without a Java type gets none.
     */
    private static List<EntityData> javaEntityData(final UserConnection user, final EntityTracker tracker, final Entity entity, final Map<ActorDataIds, EntityData> changed) {
        final EntityTypes26_3 type = entity.javaType();
        // A null type or a type with no field list yields no Java data at all.
        final List<String> fields = type == null ? null : BedrockProtocol.MAPPINGS.getJavaEntityDataFields().get(type);
        if (fields == null) return List.of();
        final EntityDataTypes26_3 types = VersionedTypes.V26_3.entityDataTypes();
        final EntityReferenceTracker references = tracker.references();
        final List<EntityData> result = new ArrayList<>();
        // The flag-derived fields are sent only when one of the two flag words was in this update,
        // and they are built from the full rebuilt set.
        if (changed.containsKey(FLAGS) || changed.containsKey(FLAGS_2)) {
            final Set<ActorFlags> flags = entity.entityFlags();
            byte shared = 0;
            // Bits 0x01, 0x02, 0x08, 0x10, 0x20 and 0x80 of the Java shared-flags byte; sneaking
            // and invisible together give 0x22.
            if (flags.contains(ActorFlags.ONFIRE)) shared |= 0x01;
            if (flags.contains(ActorFlags.SNEAKING)) shared |= 0x02;
            if (flags.contains(ActorFlags.SPRINTING)) shared |= 0x08;
            if (flags.contains(ActorFlags.SWIMMING)) shared |= 0x10;
            if (flags.contains(ActorFlags.INVISIBLE)) shared |= 0x20;
            if (flags.contains(ActorFlags.GLIDING)) shared |= (byte) 0x80;
            result.add(new EntityData(entity.getJavaEntityDataIndex("SHARED_FLAGS"), types.byteType, shared));
            result.add(new EntityData(entity.getJavaEntityDataIndex("CUSTOM_NAME_VISIBLE"), types.booleanType, flags.contains(ActorFlags.ALWAYS_SHOW_NAME)));
            result.add(new EntityData(entity.getJavaEntityDataIndex("SILENT"), types.booleanType, flags.contains(ActorFlags.SILENT)));
            // Inverted: an actor without the HAS_GRAVITY flag gets NO_GRAVITY true.
            result.add(new EntityData(entity.getJavaEntityDataIndex("NO_GRAVITY"), types.booleanType, !flags.contains(ActorFlags.HAS_GRAVITY)));
            // Java Pose ids (1.21.x): 0 standing, 1 fall flying, 2 sleeping, 3 swimming, 5 crouching.
            final int pose = flags.contains(ActorFlags.SLEEPING) ? 2 : flags.contains(ActorFlags.SWIMMING) ? 3 : flags.contains(ActorFlags.GLIDING) ? 1 : flags.contains(ActorFlags.SNEAKING) ? 5 : 0;
            result.add(new EntityData(entity.getJavaEntityDataIndex("POSE"), types.poseType, pose));
        }
        // An empty name is no Java name.
        final EntityData name = changed.get(ActorDataIds.NAME);
        // A name whose value is not a String is ignored.
        if (name != null && name.value() instanceof final String text) {
            result.add(new EntityData(entity.getJavaEntityDataIndex("CUSTOM_NAME"), types.optionalComponentType, text.isEmpty() ? null : TextUtil.stringToNbt(text)));
        }
        // The owner is used only when the field's Bedrock type is LONG and its value is a Long.
        final Long owner = longValue(changed.get(ActorDataIds.OWNER));
        if (owner != null) {
            // A projectile's owner goes through the reference tracker and adds no field here.
            // Other types get OWNERUUID only when their Java field list has it.
            if (EntityReferenceTracker.isProjectile(type)) references.updateProjectileOwner(user, entity, owner);
            else if (fields.contains("OWNERUUID")) result.add(references.update(entity, EntityReferenceTracker.Kind.OWNER, owner));
        }
        final Long target = longValue(changed.get(ActorDataIds.TARGET));
        // TARGET is used only by guardians, elder guardians and fishing bobbers; other types
        // ignore it.
        if (target != null && (type == EntityTypes26_3.GUARDIAN || type == EntityTypes26_3.ELDER_GUARDIAN)) {
            result.add(references.update(entity, EntityReferenceTracker.Kind.GUARDIAN_TARGET, target));
        } else if (target != null && type == EntityTypes26_3.FISHING_BOBBER) {
            result.add(references.update(entity, EntityReferenceTracker.Kind.FISHING_TARGET, target));
        }
        // The wither's three target ids map to its three head target fields, and each is sent only
        // when it changed.
        if (type == EntityTypes26_3.WITHER) {
            addReference(result, references, entity, EntityReferenceTracker.Kind.WITHER_TARGET_A, changed.get(ActorDataIds.TARGET_A));
            addReference(result, references, entity, EntityReferenceTracker.Kind.WITHER_TARGET_B, changed.get(ActorDataIds.TARGET_B));
            addReference(result, references, entity, EntityReferenceTracker.Kind.WITHER_TARGET_C, changed.get(ActorDataIds.TARGET_C));
        }
        return result;
    }

    private static void addReference(final List<EntityData> result, final EntityReferenceTracker references, final Entity entity, final EntityReferenceTracker.Kind kind, final EntityData field) {
        // A missing field or one not typed LONG adds nothing.
        final Long target = longValue(field);
        if (target != null) result.add(references.update(entity, kind, target));
    }

    private static Long longValue(final EntityData field) {
        // Both the Bedrock data type and the runtime class must match; otherwise null.
        return field != null && field.dataType() == EntityDataTypesBedrock.LONG && field.value() instanceof final Long value ? value : null;
    }

    private static void addFlags(final Entity entity, final ActorDataIds id, final int offset) {
        // Reads the stored word, which updateData has just merged, not only the fields of this
        // update.
        final Long bits = longValue(entity.entityData().get(id));
        if (bits == null) return;
        for (int bit = 0; bit < 64; bit++) {
            // 1L << bit uses a long shift, so bits 32 to 63 are tested too. Values that getByValue
            // does not know are skipped.
            final ActorFlags flag = (bits & 1L << bit) != 0 ? ActorFlags.getByValue(offset + bit) : null;
            if (flag != null) entity.entityFlags().add(flag);
        }
    }

    /**
     * The actor's state for the client mod, on the newest actor state channel it registered, and
     * its scaled bounds.
     */
    private static void sendNativeState(final UserConnection user, final Entity entity) {
        // The snapshot is built only when an actor channel exists, so actors tracked earlier get
        // one later from sendNativeSnapshots.
        if (hasActorChannel(user)) {
            final Map<ActorDataIds, EntityData> data = entity.entityData();
            final EntityPropertyList propertyList = user.get(EntityPropertyTracker.class).getEntityProperties(entity.type());
            final EntityData name = data.get(ActorDataIds.NAME);
            final EntityData spellColor = data.get(ActorDataIds.EFFECT_COLOR);
            // The name defaults to an empty string, and the spell color to null when it is absent
            // or not an Integer.
            final NativeActorMessage.Snapshot snapshot = new NativeActorMessage.Snapshot(entity.javaUuid(), entity.nativeLifetime(), entity instanceof ClientPlayerEntity, entity.runtimeId(), entity.type(),
                name != null && name.value() instanceof final String text ? text : "", scale(entity), entity.entityFlags(), intValue(data.get(ActorDataIds.VARIANT)), intValue(data.get(ActorDataIds.MARK_VARIANT)),
                spellColor != null && spellColor.value() instanceof final Integer color ? color : null, propertyList == null ? Map.of() : propertyList.resolveValues(entity.properties()), entity.uniqueId());
            // The stored snapshot is what despawn checks before sending a native Remove.
            entity.setNativeActorSnapshot(snapshot);
            sendNativeActor(user, snapshot);
        }
        // The bounds message is independent of the actor channel and goes out whenever its own
        // channel is registered.
        if (user.get(ChannelStorage.class).hasChannel(NativeActorBoundsMessage.CHANNEL)) {
            final Float width = floatValue(entity.entityData().get(WIDTH));
            final Float height = floatValue(entity.entityData().get(HEIGHT));
            final float scale = scale(entity);
            sendPayload(user, NativeActorBoundsMessage.CHANNEL, NativeActorBoundsMessage.TYPE, new NativeActorBoundsMessage(entity.javaUuid(), entity.nativeLifetime(), entity instanceof ClientPlayerEntity,
                width == null ? null : NativeActorBoundsMessage.scaledDimension(width, scale), height == null ? null : NativeActorBoundsMessage.scaledDimension(height, scale)));
        }
    }

    private static boolean hasActorChannel(final UserConnection user) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        // Either the current or the older actor channel is enough.
        return channels.hasChannel(NativeActorMessage.CURRENT_CHANNEL) || channels.hasChannel(NativeActorMessage.CHANNEL);
    }

    private static void sendNativeActor(final UserConnection user, final NativeActorMessage message) {
        // The current channel wins when both are registered, so the mod never gets the message
        // twice.
        if (user.get(ChannelStorage.class).hasChannel(NativeActorMessage.CURRENT_CHANNEL)) {
            sendPayload(user, NativeActorMessage.CURRENT_CHANNEL, NativeActorMessage.CURRENT_TYPE, message);
        } else {
            sendPayload(user, NativeActorMessage.CHANNEL, NativeActorMessage.TYPE, message);
        }
    }

    private static float scale(final Entity entity) {
        final Float scale = floatValue(entity.entityData().get(SCALE));
        // Without a Float SCALE field the scale is 1.
        return scale == null ? 1F : scale;
    }

    private static Float floatValue(final EntityData field) {
        // Any non-Float value counts as missing.
        return field != null && field.value() instanceof final Float value ? value : null;
    }

    private static int intValue(final EntityData field) {
        // Any missing or non-Integer value counts as 0.
        return field != null && field.value() instanceof final Integer value ? value : 0;
    }

    /**
     * Sends a payload to the client mod if it registered the channel, in PLAY.
     */
    static <T> void sendPayload(final UserConnection user, final String channel, final Type<T> type, final T message) {
        // Silently does nothing without the channel or outside the PLAY state, so callers may call
        // it without checking.
        if (!user.get(ChannelStorage.class).hasChannel(channel) || user.getProtocolInfo().getServerState() != State.PLAY) return;
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        // The payload is the channel name followed by the message in its own type.
        payload.write(Types.STRING, channel);
        payload.write(type, message);
        payload.send(BedrockProtocol.class);
    }

    /**
     * Synced property values: int values by index, then float values by index.
     */
    static EntityProperties readProperties(final PacketWrapper wrapper) {
        final Int2IntOpenHashMap ints = new Int2IntOpenHashMap();
        final Int2ObjectOpenHashMap<Float> floats = new Int2ObjectOpenHashMap<>();
        final int intCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Each entry is an unsigned index then a signed value. A repeated index keeps its last
        // value.
        for (int i = 0; i < intCount; i++) ints.put((int) wrapper.read(BedrockTypes.UNSIGNED_VAR_INT), (int) wrapper.read(BedrockTypes.VAR_INT));
        final int floatCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Float entries use the same layout with a little-endian float value.
        for (int i = 0; i < floatCount; i++) floats.put((int) wrapper.read(BedrockTypes.UNSIGNED_VAR_INT), wrapper.read(BedrockTypes.FLOAT_LE));
        return new EntityProperties(ints, floats);
    }

    static List<Link> readLinks(final PacketWrapper wrapper) {
        // Reads count links in order; a count of 0 gives an empty list.
        final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        final List<Link> links = new ArrayList<>();
        for (int i = 0; i < count; i++) links.add(readLink(wrapper));
        return links;
    }

    /**
     * Vehicle and rider unique ids, the type, immediate, rider initiated and the vehicle's angular
     * velocity.
     */
    private static Link readLink(final PacketWrapper wrapper) {
        // Arguments are evaluated left to right, so the fields fill vehicle, rider and type in
        // wire order.
        final Link link = new Link(wrapper.read(BedrockTypes.VAR_LONG), wrapper.read(BedrockTypes.VAR_LONG), wrapper.read(Types.UNSIGNED_BYTE));
        wrapper.read(Types.BOOLEAN); // immediate
        wrapper.read(Types.BOOLEAN); // rider initiated
        // The immediate, rider-initiated and angular-velocity fields are read only to advance past
        // them.
        wrapper.read(BedrockTypes.FLOAT_LE); // vehicle angular velocity
        return link;
    }

    /**
     * A byte angle: 256 steps per turn.
     */
    private static float angle(final byte value) {
        // A signed byte times 360/256, so 64 gives 90 degrees and -64 gives -90.
        return value * (360F / 256F);
    }

    private static byte angleByte(final float degrees) {
        // Floors and then narrows to a byte, so 90 gives 64, 359 gives 255 and becomes -1, 360
        // gives 256 and wraps to 0, and -90 gives -64.
        return (byte) Math.floor(degrees * 256F / 360F);
    }

    /**
     * Vehicle and rider are unique ids, not runtime ids. type is 0, 1 or 2 as described on link.
     */
    record Link(long vehicle, long rider, int type) {
    }

    /**
     * Only static members exist, so no instance is ever made.
     */
    private EntityPackets() {
    }

}
