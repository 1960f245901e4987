package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.EntityProperties;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * A Bedrock actor and its Java counterpart. Equality is identity, so an entity can key a map.
 */
public class Entity {

    /**
     * Bedrock player positions are at eye height; other actors are at their feet.
     */
    private static final float PLAYER_EYE_OFFSET = 1.62F;

    private final long uniqueId;
    private final long runtimeId;
    // Namespaced Bedrock identifier, e.g. "minecraft:horse".
    private final String type;
    private final int javaId;
    private final UUID javaUuid;
    private final EntityTypes26_3 javaType;
    // A fresh id per spawn, so a native Remove cannot hit a later actor reusing the same Java UUID.
    private final UUID nativeLifetime = UUID.randomUUID();
    private final Map<ActorDataIds, EntityData> entityData = new EnumMap<>(ActorDataIds.class);
    private final Set<ActorFlags> entityFlags = EnumSet.noneOf(ActorFlags.class);
    // Unique ids of the riders, driver first.
    private final List<Long> passengers = new ArrayList<>();
    private Position3f position;
    // Pitch, yaw and head yaw in degrees.
    private Position3f rotation = Position3f.ZERO;
    private EntityProperties properties = new EntityProperties(new Int2IntOpenHashMap(), new Int2ObjectOpenHashMap<>());
    private long spatialRevision;
    // -1 while the entity rides nothing.
    private long mountEntityRuntimeId = -1L;
    private NativeActorMessage.Snapshot nativeActorSnapshot;

    public Entity(final long uniqueId, final long runtimeId, final String type, final int javaId, final UUID javaUuid, final EntityTypes26_3 javaType, final Position3f position) {
        this.uniqueId = uniqueId;
        this.runtimeId = runtimeId;
        this.type = type;
        this.javaId = javaId;
        this.javaUuid = javaUuid;
        this.javaType = javaType;
        this.position = position;
    }

    public long uniqueId() {
        return this.uniqueId;
    }

    public long runtimeId() {
        return this.runtimeId;
    }

    public String type() {
        return this.type;
    }

    public int javaId() {
        return this.javaId;
    }

    public UUID javaUuid() {
        return this.javaUuid;
    }

    public EntityTypes26_3 javaType() {
        return this.javaType;
    }

    public UUID nativeLifetime() {
        return this.nativeLifetime;
    }

    /**
     * The index of a named Java entity data field for this entity's Java type.
     */
    public int getJavaEntityDataIndex(final String field) {
        final List<String> fields = BedrockProtocol.MAPPINGS.getJavaEntityDataFields().get(this.javaType);
        final int index = fields == null ? -1 : fields.indexOf(field);
        if (index < 0) throw new IllegalArgumentException("Unknown entity data field " + field + " for " + this.javaType);
        return index;
    }

    /**
     * The Bedrock position, or null before one is known.
     */
    public Position3f position() {
        return this.position;
    }

    public void setPosition(final Position3f position) {
        this.position = position;
    }

    public Position3f actorRotation() {
        return this.rotation;
    }

    public void setActorRotation(final Position3f rotation) {
        this.rotation = rotation;
    }

    /**
     * The latest value of each synced actor property, by its index in the type's property list.
     */
    public EntityProperties properties() {
        return this.properties;
    }

    public void setProperties(final EntityProperties properties) {
        this.properties = properties;
    }

    /**
     * The Java (feet) position: the Bedrock position lowered by the eye offset.
     */
    public Position3f javaPosition() {
        return this.position == null ? null : this.position.subtract(0F, this.eyeOffset(), 0F);
    }

    /**
     * The height of the Bedrock position above the Java one. Posture (sneaking, swimming) is not
     * taken into account.
     */
    public float eyeOffset() {
        return "minecraft:player".equals(this.type) ? PLAYER_EYE_OFFSET : 0F;
    }

    public long mountEntityRuntimeId() {
        return this.mountEntityRuntimeId;
    }

    public void setMountEntityRuntimeId(final long mountEntityRuntimeId) {
        this.mountEntityRuntimeId = mountEntityRuntimeId;
    }

    /**
     * Mutable; the first entry is the driver.
     */
    public List<Long> passengers() {
        return this.passengers;
    }

    /**
     * Mutable.
     */
    public Set<ActorFlags> entityFlags() {
        return this.entityFlags;
    }

    /**
     * The latest Bedrock entity data by id. Mutable.
     */
    public Map<ActorDataIds, EntityData> entityData() {
        return this.entityData;
    }

    /**
     * The snapshot last replicated to the client mod, or null if the actor has none.
     */
    public NativeActorMessage.Snapshot nativeActorSnapshot() {
        return this.nativeActorSnapshot;
    }

    /**
     * The next revision of the actor's native spatial commands, starting at 0.
     */
    public long nextSpatialRevision() {
        return this.spatialRevision++;
    }

    public void setNativeActorSnapshot(final NativeActorMessage.Snapshot nativeActorSnapshot) {
        this.nativeActorSnapshot = nativeActorSnapshot;
    }

}
