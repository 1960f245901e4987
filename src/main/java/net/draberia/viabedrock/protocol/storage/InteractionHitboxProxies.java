/*
 * Mirrors the hitbox boxes of owner actors as Java interaction entities. spawn, update and remove
 * recompute each owner's proxy list, reuse entity ids and UUIDs by index, and report each
 * difference to the sink as a Spawn, Update or Remove change. send turns one change into
 * clientbound packets. The aliases map lets a Java entity id be resolved back to its proxy and
 * owner. An owner must be spawned before update has any effect.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Vector3d;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.minecraft.entitydata.types.EntityDataTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.draberia.viabedrock.api.model.NativeActorHitboxes;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class InteractionHitboxProxies {

    /**
     * Called only when a box index has no earlier proxy, so each new proxy gets a fresh Java
     * entity id.
     */
    private final IntSupplier ids;
    /**
     * Receives changes synchronously, in the order spawn, update and remove produce them.
     */
    private final Consumer<Change> sink;
    /**
     * Owner id to its current proxies, always stored as an unmodifiable copy.
     */
    private final Map<Long, List<Proxy>> owners = new HashMap<>();
    /**
     * Java entity id to the latest proxy carrying that id. It is kept in step with owners and
     * cleared when proxies are removed.
     */
    private final Map<Integer, Proxy> aliases = new HashMap<>();

    public InteractionHitboxProxies(final IntSupplier ids, final Consumer<Change> sink) {
        this.ids = ids;
        this.sink = sink;
    }

    /**
     * Removing first means an existing owner's proxies get a Remove and new ids. The empty
     * placeholder registers the owner so that update does not bail out.
     */
    public void spawn(final long owner, final Position3f position, final List<NativeActorHitboxes.Box> boxes) {
        this.remove(owner);
        this.owners.put(owner, List.of());
        this.update(owner, position, boxes);
    }

    public void update(final long owner, final Position3f position, final List<NativeActorHitboxes.Box> boxes) {
        final List<Proxy> previous = this.owners.get(owner);
        // An owner that was never spawned, or a null position, leaves everything unchanged and
        // emits nothing.
        if (previous == null || position == null) {
            return;
        }
        final List<NativeActorHitboxes.Box> next = boxes;
        final List<Proxy> proxies = new ArrayList<>(next.size());
        for (int i = 0; i < next.size(); i++) {
            final NativeActorHitboxes.Box box = next.get(i);
            // Proxies are matched by index so existing entity ids and uuids are reused
            final Proxy prior = i < previous.size() ? previous.get(i) : null;
            // The proxy at each index inherits the prior id and UUID, so the client sees the same
            // entity move or resize instead of a respawn.
            final Proxy proxy = new Proxy(prior == null ? this.ids.getAsInt() : prior.javaId(), prior == null ? UUID.randomUUID() : prior.uuid(), owner, box, box.interactionPosition(position));
            proxies.add(proxy);
            this.aliases.put(proxy.javaId(), proxy);
            // A new index emits Spawn, and a changed record emits Update. A proxy whose box and
            // position are both equal to before emits nothing.
            if (prior == null) {
                this.sink.accept(new Spawn(proxy));
            } else if (!prior.equals(proxy)) {
                this.sink.accept(new Update(prior, proxy));
            }
        }
        // Leftover proxies are removed. For example, with 3 previous proxies and 2 boxes, indices
        // 0 and 1 are reused and index 2 goes into one Remove.
        if (previous.size() > proxies.size()) {
            this.removeProxies(previous.subList(proxies.size(), previous.size()));
        }
        this.owners.put(owner, List.copyOf(proxies));
    }

    /**
     * An unknown owner is a no-op.
     */
    public void remove(final long owner) {
        final List<Proxy> removed = this.owners.remove(owner);
        if (removed != null) {
            this.removeProxies(removed);
        }
    }

    /**
     * An empty list emits nothing, and otherwise all ids go out in one Remove.
     */
    private void removeProxies(final List<Proxy> proxies) {
        if (proxies.isEmpty()) {
            return;
        }
        proxies.forEach(proxy -> this.aliases.remove(proxy.javaId()));
        this.sink.accept(new Remove(List.copyOf(proxies)));
    }

    /**
     * Returns an empty list for owners that are not tracked.
     */
    public List<Proxy> parts(final long owner) {
        return this.owners.getOrDefault(owner, List.of());
    }

    /**
     * Returns null for ids that are not proxies.
     */
    public Proxy alias(final int javaId) {
        return this.aliases.get(javaId);
    }

    /**
     * The switch needs no default because Change is sealed to three records.
     */
    public static void send(final UserConnection user, final Change change) {
        switch (change) {
            case Spawn(Proxy proxy) -> {
                // The entity is added before its data is sent, because SET_ENTITY_DATA refers to
                // the id this packet creates.
                final PacketWrapper spawn = PacketWrapper.create(ClientboundPackets26_3.ADD_ENTITY, user);
                spawn.write(Types.VAR_INT, proxy.javaId());
                spawn.write(Types.UUID, proxy.uuid());
                spawn.write(Types.VAR_INT, EntityTypes26_3.INTERACTION.getId());
                spawn.write(Types.DOUBLE, (double) proxy.position().x());
                spawn.write(Types.DOUBLE, (double) proxy.position().y());
                spawn.write(Types.DOUBLE, (double) proxy.position().z());
                // Zero velocity, zero pitch, yaw and head yaw, and entity data 0.
                spawn.write(Types.LOW_PRECISION_VECTOR, Vector3d.ZERO);
                spawn.write(Types.BYTE, (byte) 0);
                spawn.write(Types.BYTE, (byte) 0);
                spawn.write(Types.BYTE, (byte) 0);
                spawn.write(Types.VAR_INT, 0);
                spawn.send(BedrockProtocol.class);
                sendDimensions(user, proxy);
            }
            case Update(Proxy before, Proxy proxy) -> {
                // Position and size are checked separately, so a move sends only a sync, a resize
                // sends only new dimensions, and a change to both sends both.
                if (!before.position().equals(proxy.position())) {
                    // Java 26.3 ENTITY_POSITION_SYNC (minecraft-data pc/26.3), as EntityPackets.move
                    // writes it: id, stepped path (1), one step (position, tick offset 3), yaw,
                    // pitch, on ground.
                    final PacketWrapper sync = PacketWrapper.create(ClientboundPackets26_3.ENTITY_POSITION_SYNC, user);
                    sync.write(Types.VAR_INT, proxy.javaId());
                    sync.write(Types.VAR_INT, 1);
                    sync.write(Types.VAR_INT, 1);
                    sync.write(Types.DOUBLE, (double) proxy.position().x());
                    sync.write(Types.DOUBLE, (double) proxy.position().y());
                    sync.write(Types.DOUBLE, (double) proxy.position().z());
                    sync.write(Types.VAR_INT, 3);
                    sync.write(Types.FLOAT, 0.0F);
                    sync.write(Types.FLOAT, 0.0F);
                    sync.write(Types.BOOLEAN, false);
                    sync.send(BedrockProtocol.class);
                }
                if (!before.box().equals(proxy.box())) {
                    sendDimensions(user, proxy);
                }
            }
            // All removed ids share a single REMOVE_ENTITIES packet.
            case Remove(List<Proxy> proxies) -> {
                final PacketWrapper destroy = PacketWrapper.create(ClientboundPackets26_3.REMOVE_ENTITIES, user);
                destroy.write(Types.VAR_INT_ARRAY_PRIMITIVE, proxies.stream().mapToInt(Proxy::javaId).toArray());
                destroy.send(BedrockProtocol.class);
            }
        }
    }

    /**
     * Data indices are looked up by field name in the interaction entity's mapping list. Width
     * comes from interactionWidth, height comes from the box's y dimension, and RESPONSE is set to
     * true.
     */
    private static void sendDimensions(final UserConnection user, final Proxy proxy) {
        final List<String> fields = BedrockProtocol.MAPPINGS.getJavaEntityDataFields().get(EntityTypes26_3.INTERACTION);
        final EntityDataTypes26_3 types = VersionedTypes.V26_3.entityDataTypes();
        final PacketWrapper data = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, user);
        data.write(Types.VAR_INT, proxy.javaId());
        data.write(VersionedTypes.V26_3.entityDataList, List.of(new EntityData(fields.indexOf("WIDTH"), types.floatType, proxy.box().interactionWidth()),
            new EntityData(fields.indexOf("HEIGHT"), types.floatType, proxy.box().dimensions().y()), new EntityData(fields.indexOf("RESPONSE"), types.booleanType, true)));
        data.send(BedrockProtocol.class);
    }

    /**
     * Record equality compares every component, which is how update decides whether an Update is
     * needed.
     */
    public record Proxy(int javaId, UUID uuid, long ownerId, NativeActorHitboxes.Box box, Position3f position) {

        /**
         * Offsets the proxy's position by the clicked vector, narrowed to floats, to give an
         * absolute click point.
         */
        public Position3f clickPosition(final Vector3d clicked) {
            return this.position.add((float) clicked.x(), (float) clicked.y(), (float) clicked.z());
        }

    }

    public sealed interface Change permits Spawn, Update, Remove {
    }

    public record Spawn(Proxy proxy) implements Change {
    }

    public record Update(Proxy before, Proxy proxy) implements Change {
    }

    public record Remove(List<Proxy> proxies) implements Change {
    }

}
