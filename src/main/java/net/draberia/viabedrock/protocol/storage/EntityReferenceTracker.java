/*
 * Keeps, for each source entity, at most one reference per Kind to a target unique id, along with
 * a reverse index from target id to the bindings that point at it. Targets are resolved through
 * the lookup function and may stay unresolved until the actor spawns. actorSpawned and
 * actorRemoved re-resolve the affected bindings and collect Updates. These are Java entity-data
 * entries grouped by source plus projectile-owner messages, and sendUpdates emits them.
 * Projectile-owner messages are sent as a custom payload only when the client registered that
 * channel and the server state is PLAY.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;

import net.draberia.viabedrock.api.model.NativeProjectileOwnerMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/**
 * Tracks entity references by Bedrock unique id and re-resolves them when the referenced actor spawns or is removed.
 */
public final class EntityReferenceTracker {

    /**
     * Resolves a unique id to the currently tracked entity, or null when none is known.
     */
    private final LongFunction<Entity> lookup;
    /**
     * Forward index; a source is dropped as soon as it holds no bindings.
     */
    private final Map<Entity, EnumMap<Kind, Binding>> sources = new HashMap<>();
    /**
     * Reverse index with insertion-ordered sets; an id is removed once no binding points at it.
     */
    private final Map<Long, Set<Binding>> targets = new HashMap<>();

    public EntityReferenceTracker(final LongFunction<Entity> lookup) {
        this.lookup = lookup;
    }

    /**
     * Rebinds and returns the data entry for the kind's field. An unresolved or empty target is
     * written as a null UUID or as 0.
     */
    public EntityData update(final Entity source, final Kind kind, final long targetId) {
        return metadata(source, kind, bind(source, kind, targetId));
    }

    /**
     * Rebinds and sends the owner message at once, with a null target when the owner is unknown.
     */
    public void updateProjectileOwner(final UserConnection user, final Entity source, final long targetId) {
        final Entity target = bind(source, Kind.PROJECTILE_OWNER, targetId);
        sendProjectileMessage(user, projectileOwner(source, target));
    }

    public static boolean isProjectile(final EntityTypes26_3 type) {
        return type.isOrHasParent(EntityTypes26_3.PROJECTILE) || type.isOrHasParent(EntityTypes26_3.ABSTRACT_FIREBALL);
    }

    /**
     * Reads the OWNER long from the spawn data and returns the owner's Java id. The result is 0
     * for non-projectiles, a missing field, -1 or an unknown owner; if several OWNER fields match,
     * the last one wins.
     */
    public int projectileSpawnData(final Entity source, final EntityData[] data) {
        if (!isProjectile(source.javaType())) return 0;
        long ownerId = -1L;
        for (final EntityData field : data) {
            if (field.id() == ActorDataIds.OWNER.getValue() && field.dataType() == EntityDataTypesBedrock.LONG && field.value() instanceof final Long value) {
                ownerId = value;
            }
        }
        final Entity owner = ownerId == -1L ? null : lookup.apply(ownerId);
        return owner == null ? 0 : owner.javaId();
    }

    /**
     * Re-sends every projectile binding, unresolved ones included, which go out with a null
     * target.
     */
    public void sendProjectileSnapshots(final UserConnection user) {
        for (final EnumMap<Kind, Binding> kinds : sources.values()) {
            final Binding binding = kinds.get(Kind.PROJECTILE_OWNER);
            if (binding != null) sendProjectileMessage(user, projectileOwner(binding.source, binding.resolved));
        }
    }

    /**
     * Always drops the previous binding of this kind first. An id equal to kind.emptyId, for
     * example -1 for OWNER, just clears it. Any other id is bound even if lookup returns null, so
     * a later spawn can resolve it.
     */
    private Entity bind(final Entity source, final Kind kind, final long targetId) {
        final EnumMap<Kind, Binding> bindings = sources.computeIfAbsent(source, ignored -> new EnumMap<>(Kind.class));
        final Binding previous = bindings.remove(kind);
        if (previous != null) detach(previous);

        Entity target = null;
        if (targetId != kind.emptyId) {
            target = lookup.apply(targetId);
            final Binding binding = new Binding(source, kind, targetId, target);
            bindings.put(kind, binding);
            targets.computeIfAbsent(targetId, ignored -> new LinkedHashSet<>()).add(binding);
        }
        if (bindings.isEmpty()) sources.remove(source);
        return target;
    }

    public Updates actorSpawned(final Entity target) {
        final Updates updates = new Updates(new LinkedHashMap<>(), new ArrayList<>());
        // Ignores an actor the lookup does not return as this exact instance, so stale or
        // duplicate objects cannot claim bindings.
        if (lookup.apply(target.uniqueId()) != target) return updates;
        // Only bindings whose resolved entity actually changes produce an update.
        for (final Binding binding : targets.getOrDefault(target.uniqueId(), Set.of())) {
            if (binding.resolved != target) {
                binding.resolved = target;
                addUpdate(updates, binding, target);
            }
        }
        return updates;
    }

    /**
     * Clears the actor's own bindings and emits a Remove message if one of them was a projectile
     * owner. References that point at the actor are nulled but kept, so a later spawn with the
     * same unique id restores them.
     */
    public Updates actorRemoved(final Entity actor) {
        final EnumMap<Kind, Binding> owned = sources.remove(actor);
        final Updates updates = new Updates(new LinkedHashMap<>(), new ArrayList<>());
        if (owned != null) {
            owned.values().forEach(this::detach);
            if (owned.containsKey(Kind.PROJECTILE_OWNER)) {
                updates.owners.add(new NativeProjectileOwnerMessage.Remove(actor.javaUuid()));
            }
        }
        for (final Binding binding : targets.getOrDefault(actor.uniqueId(), Set.of())) {
            if (binding.resolved != actor) continue;
            binding.resolved = null;
            addUpdate(updates, binding, null);
        }
        return updates;
    }

    /**
     * Sends one SET_ENTITY_DATA packet per source, carrying all of its collected entries together.
     */
    public static void sendUpdates(final UserConnection user, final Updates updates) {
        updates.metadata.forEach((entity, data) -> {
            final PacketWrapper metadata = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, user);
            metadata.write(Types.VAR_INT, entity.javaId());
            metadata.write(VersionedTypes.V26_3.entityDataList, data);
            metadata.send(BedrockProtocol.class);
        });
        updates.owners.forEach(message -> sendProjectileMessage(user, message));
    }

    /**
     * Projectile owners go to the message list, and every other kind becomes an entity-data entry
     * for its source.
     */
    private static void addUpdate(final Updates updates, final Binding binding, final Entity target) {
        if (binding.kind == Kind.PROJECTILE_OWNER) {
            updates.owners.add(projectileOwner(binding.source, target));
            return;
        }
        updates.metadata.computeIfAbsent(binding.source, ignored -> new ArrayList<>()).add(metadata(binding.source, binding.kind, target));
    }

    /**
     * A null target becomes a message without a target; the player flag is set only for
     * ClientPlayerEntity targets.
     */
    private static NativeProjectileOwnerMessage.SetOwner projectileOwner(final Entity source, final Entity target) {
        return new NativeProjectileOwnerMessage.SetOwner(
            source.javaUuid(),
            source.javaId(),
            target == null ? null : new NativeProjectileOwnerMessage.Target(
                target.javaUuid(),
                target.javaId(),
                target instanceof ClientPlayerEntity
            )
        );
    }

    private static void sendProjectileMessage(final UserConnection user, final NativeProjectileOwnerMessage message) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        if (channels != null && channels.hasChannel("viabedrock:projectile_owner_v1") && user.getProtocolInfo().getServerState() == State.PLAY) {
            final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
            payload.write(Types.STRING, "viabedrock:projectile_owner_v1");
            payload.write(NativeProjectileOwnerMessage.TYPE, message);
            payload.send(BedrockProtocol.class);
        }
    }

    /**
     * Removes the id's set once it is empty, keeping the reverse index free of dead keys.
     */
    private void detach(final Binding binding) {
        final Set<Binding> dependents = targets.get(binding.targetId);
        dependents.remove(binding);
        if (dependents.isEmpty()) targets.remove(binding.targetId);
    }

    /**
     * UUID kinds write an optional UUID. Other kinds write a var-int Java id, or 0 for no target.
     * Fishing targets add 1, so Java id 41 is written as 42, and id 0 becomes 1 and stays distinct
     * from none.
     */
    private static EntityData metadata(final Entity source, final Kind kind, final Entity target) {
        return kind.uuid
            ? new EntityData(source.getJavaEntityDataIndex(kind.field), VersionedTypes.V26_3.entityDataTypes().optionalUUIDType, target == null ? null : target.javaUuid())
            : new EntityData(source.getJavaEntityDataIndex(kind.field), VersionedTypes.V26_3.entityDataTypes().varIntType, target == null ? 0 : target.javaId() + (kind == Kind.FISHING_TARGET ? 1 : 0));
    }

    /**
     * Each kind names a Java entity-data field, the unique id meaning no target, and whether the
     * field holds a UUID. PROJECTILE_OWNER has no field and is handled only through owner
     * messages.
     */
    public enum Kind {
        OWNER("OWNERUUID", -1, true),
        GUARDIAN_TARGET("ATTACK_TARGET", 0, false),
        FISHING_TARGET("HOOKED_ENTITY", 0, false),
        WITHER_TARGET_A("TARGET_A", -1, false),
        WITHER_TARGET_B("TARGET_B", -1, false),
        WITHER_TARGET_C("TARGET_C", -1, false),
        PROJECTILE_OWNER(null, -1, false);

        private final String field;
        private final long emptyId;
        private final boolean uuid;

        Kind(final String field, final long emptyId, final boolean uuid) {
            this.field = field;
            this.emptyId = emptyId;
            this.uuid = uuid;
        }
    }

    private static final class Binding {
        private final Entity source;
        private final Kind kind;
        private final long targetId;
        /**
         * Null until the target is known; changed in place as actors spawn and are removed.
         */
        private Entity resolved;

        private Binding(final Entity source, final Kind kind, final long targetId, final Entity resolved) {
            this.source = source;
            this.kind = kind;
            this.targetId = targetId;
            this.resolved = resolved;
        }
    }

    /**
     * Entity-data entries grouped by source entity in insertion order, plus projectile-owner
     * messages in the order they were produced.
     */
    public record Updates(Map<Entity, List<EntityData>> metadata, List<NativeProjectileOwnerMessage> owners) {
    }

}
