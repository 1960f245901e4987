package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;

/**
 * The actors known on this connection, by Bedrock runtime and unique id, plus the Java entity id
 * counter shared with the hitbox proxies.
 */
public final class EntityTracker extends StoredObject {

    // Insertion order, so getEntities lists actors in spawn order.
    private final Map<Long, Entity> entitiesByRid = new LinkedHashMap<>();
    private final Map<Long, Entity> entitiesByUid = new HashMap<>();
    private final EntityReferenceTracker references = new EntityReferenceTracker(this::getEntityByUid);
    // Proxies are keyed by the owner's runtime id.
    private final InteractionHitboxProxies hitboxProxies;
    private ClientPlayerEntity clientPlayer;
    // Starts at 1: the projectile-owner payload refuses entity id 0.
    private int nextJavaId = 1;
    private boolean nativeActorsJoined;

    public EntityTracker(final UserConnection user) {
        super(user);
        this.hitboxProxies = new InteractionHitboxProxies(this::nextJavaId, change -> InteractionHitboxProxies.send(user, change));
    }

    public int nextJavaId() {
        return this.nextJavaId++;
    }

    /**
     * Registers the entity, replacing any entity with the same runtime or unique id, and
     * re-resolves the references that point at it. A ClientPlayerEntity also becomes the client
     * player.
     */
    public void addEntity(final Entity entity) {
        final Entity byRid = this.entitiesByRid.get(entity.runtimeId());
        if (byRid != null) this.removeEntity(byRid);
        final Entity byUid = this.entitiesByUid.get(entity.uniqueId());
        if (byUid != null) this.removeEntity(byUid);
        this.entitiesByRid.put(entity.runtimeId(), entity);
        this.entitiesByUid.put(entity.uniqueId(), entity);
        if (entity instanceof final ClientPlayerEntity player) this.clientPlayer = player;
        EntityReferenceTracker.sendUpdates(this.user(), this.references.actorSpawned(entity));
    }

    /**
     * Forgets the entity, removes its hitbox proxies and resets the references that pointed at
     * it. Does nothing for an entity that is not tracked.
     */
    public void removeEntity(final Entity entity) {
        if (this.entitiesByRid.get(entity.runtimeId()) != entity) return;
        this.entitiesByRid.remove(entity.runtimeId());
        this.entitiesByUid.remove(entity.uniqueId());
        if (entity == this.clientPlayer) this.clientPlayer = null;
        this.hitboxProxies.remove(entity.runtimeId());
        EntityReferenceTracker.sendUpdates(this.user(), this.references.actorRemoved(entity));
    }

    public EntityReferenceTracker references() {
        return this.references;
    }

    public InteractionHitboxProxies hitboxProxies() {
        return this.hitboxProxies;
    }

    /**
     * The entity with a Java id, or null; a hitbox proxy's id gives null.
     */
    public Entity getEntityByJavaId(final int javaId) {
        for (final Entity entity : this.entitiesByRid.values()) {
            if (entity.javaId() == javaId) return entity;
        }
        return null;
    }

    public ClientPlayerEntity getClientPlayer() {
        return this.clientPlayer;
    }

    /**
     * A copy, in spawn order.
     */
    public List<Entity> getEntities() {
        return new ArrayList<>(this.entitiesByRid.values());
    }

    public Entity getEntityByRid(final long runtimeId) {
        return this.entitiesByRid.get(runtimeId);
    }

    public Entity getEntityByUid(final long uniqueId) {
        return this.entitiesByUid.get(uniqueId);
    }

    /**
     * True once the client mod holds a native snapshot of every tracked actor.
     */
    public boolean nativeActorsJoined() {
        return this.nativeActorsJoined;
    }

    public void setNativeActorsJoined(final boolean nativeActorsJoined) {
        this.nativeActorsJoined = nativeActorsJoined;
    }

}
