package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;

import java.util.UUID;

import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;

/**
 * The player this connection plays as.
 */
public class ClientPlayerEntity extends LivingEntity {

    private final UserConnection user;
    private PlayerAbilities abilities;
    // Input bits as PlayerInputPermissions.filterInput numbers them, already filtered.
    private int inputFlags;
    private boolean initiallySpawned;
    private DimensionChangeInfo dimensionChangeInfo;
    // Pitch (x) and yaw (y), as the Java client last reported them.
    private Position2f rotation = new Position2f(0F, 0F);
    private boolean onGround;
    // The Bedrock hunger attribute's value and maximum.
    private float hunger = 20F, maximumHunger = 20F;

    public ClientPlayerEntity(final UserConnection user, final long uniqueId, final long runtimeId, final int javaId, final UUID javaUuid, final Position3f position, final PlayerAbilities abilities) {
        super(uniqueId, runtimeId, "minecraft:player", javaId, javaUuid, EntityTypes26_3.PLAYER, position);
        this.user = user;
        this.abilities = abilities;
    }

    /**
     * The player's own game type, kept in GameSessionStorage.
     */
    public GameType gameType() {
        return this.user.get(GameSessionStorage.class).getPlayerGameType();
    }

    /**
     * The player game type resolved against the level game type (GameSessionStorage).
     */
    public GameMode javaGameMode() {
        return this.user.get(GameSessionStorage.class).getJavaGameMode();
    }

    public PlayerAbilities abilities() {
        return this.abilities;
    }

    public void setAbilities(final PlayerAbilities abilities) {
        this.abilities = abilities;
    }

    public Position2f rotation() {
        return this.rotation;
    }

    public void setRotation(final Position2f rotation) {
        this.rotation = rotation;
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    public float hunger() {
        return this.hunger;
    }

    public float maximumHunger() {
        return this.maximumHunger;
    }

    public void setHunger(final float hunger, final float maximumHunger) {
        this.hunger = hunger;
        this.maximumHunger = maximumHunger;
    }

    public int inputFlags() {
        return this.inputFlags;
    }

    /**
     * Stores the flags with every bit the current input locks deny cleared. Cleared bits are not
     * remembered, so lifting a lock restores them only with the next input.
     */
    public void setInputFlags(final int inputFlags) {
        final PlayerInputPermissions permissions = this.user.get(PlayerInputStorage.class).permissions();
        this.inputFlags = permissions.filterInput(inputFlags, this.mountEntityRuntimeId() != -1L);
    }

    /**
     * A vehicle prediction is reported only while movement input is not locked.
     */
    public boolean canReportVehiclePrediction() {
        return this.user.get(PlayerInputStorage.class).permissions().allows(PlayerInputPermissions.Control.MOVEMENT);
    }

    /**
     * False until the server reports the player spawned (PLAY_STATUS PlayerSpawn).
     */
    public boolean isInitiallySpawned() {
        return this.initiallySpawned;
    }

    public void setInitiallySpawned(final boolean initiallySpawned) {
        this.initiallySpawned = initiallySpawned;
    }

    /**
     * The pending dimension change, or null when none is in progress.
     */
    public DimensionChangeInfo dimensionChangeInfo() {
        return this.dimensionChangeInfo;
    }

    public void setDimensionChangeInfo(final DimensionChangeInfo dimensionChangeInfo) {
        this.dimensionChangeInfo = dimensionChangeInfo;
    }

    /**
     * The fields of Bedrock CHANGE_DIMENSION: target dimension, arrival position, respawn flag
     * and the optional loading screen id.
     */
    public record DimensionChangeInfo(int dimensionId, Position3f position, boolean respawn, Integer loadingScreenId) {
    }

}
