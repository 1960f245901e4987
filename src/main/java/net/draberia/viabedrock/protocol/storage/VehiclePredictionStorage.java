/*
 * Tracks which vehicle the client player is currently driving and keeps a versioned prediction
 * context that is sent to the client over the "viabedrock:vehicle_prediction_context" custom
 * payload channel. Every public entry point calls refresh first. refresh re-evaluates eligibility,
 * bumps the epoch whenever the vehicle changes or is invalidated, and resends the context only
 * when it differs from what was last published. Client frames come in through record, which holds
 * at most one of them. take then hands that frame out once, and only if it still matches the
 * current vehicle, context, player frame and loaded chunks.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.model.entity.LivingEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;

public final class VehiclePredictionStorage extends StoredObject {

    private Entity vehicle;
    /**
     * The initial context has epoch 0 and no identity. Each vehicle change or invalidation
     * replaces it with the next epoch, so frames recorded against an older context stop matching.
     */
    private VehiclePredictionContext context = new VehiclePredictionContext(0, null);
    /**
     * Holds the context last sent to the client. Null forces the next enabled refresh to send,
     * even when the context is unchanged.
     */
    private VehiclePredictionContext published;
    private VehiclePrediction pending;
    /**
     * Holds the highest frame id accepted by record. It is never reset when the epoch changes, so
     * frame ids must keep rising for the whole connection.
     */
    private long lastFrame = -1;
    private boolean exhausted;

    public VehiclePredictionStorage(final UserConnection user) {
        super(user);
    }

    /**
     * Both protocol sides must be in PLAY, native actors must have joined, and all three
     * viabedrock channels must be registered. If any of these is missing, no context is sent and
     * no vehicle qualifies.
     */
    public boolean enabled() {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        final EntityTracker tracker = this.user().get(EntityTracker.class);
        return this.user().getProtocolInfo().getClientState() == State.PLAY
            && this.user().getProtocolInfo().getServerState() == State.PLAY
            && tracker != null && tracker.nativeActorsJoined()
            && channels != null && channels.hasChannel("viabedrock:vehicle_prediction_context")
            && channels.hasChannel("viabedrock:actor_state_v3")
            && channels.hasChannel("viabedrock:input_permissions");
    }

    public VehiclePredictionContext context() {
        return this.context;
    }

    public void refresh() {
        this.refresh(false);
    }

    /**
     * Any change to the tracked vehicle or to the client player forces a new epoch, even when the
     * eligible vehicle stays the same object.
     */
    public void invalidate(final Entity entity) {
        if (entity == this.vehicle || entity instanceof ClientPlayerEntity) this.refresh(true);
    }

    public void sendSnapshot() {
        // Clearing the published context makes the following refresh resend the current context
        // unchanged.
        this.published = null;
        this.refresh();
    }

    private void refresh(final boolean invalidate) {
        final Entity current = this.eligibleVehicle();
        if (current != this.vehicle || invalidate) {
            // A frame recorded under the old context can never be taken after the context is
            // replaced.
            this.pending = null;
            // Once the epoch counter runs out, prediction stays disabled for this connection
            if (this.context.epoch() == Long.MAX_VALUE) this.exhausted = true;
            this.vehicle = this.exhausted ? null : current;
            final long epoch = this.exhausted ? Long.MAX_VALUE : this.context.epoch() + 1L;
            // When the vehicle has no native snapshot, the context carries the new epoch with a
            // null identity.
            final NativeActorMessage.Snapshot snapshot = this.vehicle != null ? this.vehicle.nativeActorSnapshot() : null;
            this.context = new VehiclePredictionContext(epoch, snapshot == null ? null : new VehiclePredictionContext.Identity(
                this.vehicle.javaId(), this.vehicle.javaUuid(), snapshot.lifetime(), this.vehicle.runtimeId(), this.vehicle.uniqueId()));
        }
        // Sending only on inequality avoids repeating identical payloads on every record or take
        // call.
        if (this.enabled() && !this.context.equals(this.published)) {
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            packet.write(Types.STRING, "viabedrock:vehicle_prediction_context");
            packet.write(VehiclePredictionContext.TYPE, this.context);
            packet.send(BedrockProtocol.class);
            this.published = this.context;
        }
        // Forgetting the published context while disabled makes the context go out again as soon
        // as the channels and states are back.
        if (!this.enabled()) this.published = null;
    }

    private Entity eligibleVehicle() {
        final EntityTracker tracker = this.user().get(EntityTracker.class);
        final ClientPlayerEntity player = tracker != null ? tracker.getClientPlayer() : null;
        // The client player must be alive, spawned, not changing dimension, not in spectator mode,
        // allowed to report predictions and inside a loaded chunk section. Otherwise there is no
        // vehicle.
        if (!this.enabled() || this.exhausted || player == null || player.position() == null || !player.isInitiallySpawned() || player.isDead() || player.dimensionChangeInfo() != null || !player.canReportVehiclePrediction() || player.javaGameMode() == GameMode.SPECTATOR || this.user().get(ChunkTracker.class).isInUnloadedChunkSection(player.position())) return null;
        final Entity candidate = tracker.getEntityByRid(player.mountEntityRuntimeId());
        // Only boats and tamed, saddled horses driven by the client player qualify
        if (candidate == null || candidate.position() == null || tracker.getEntityByUid(candidate.uniqueId()) != candidate
            || candidate.mountEntityRuntimeId() != -1L || candidate.passengers().isEmpty()
            || candidate.passengers().getFirst() != player.uniqueId()
            || !(candidate.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_BOAT) || candidate.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_HORSE))
            || (candidate instanceof LivingEntity living && living.isDead())
            || (candidate.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_HORSE) && (!candidate.entityFlags().contains(ActorFlags.TAMED) || !candidate.entityFlags().contains(ActorFlags.SADDLED)))) return null;
        // A vehicle standing in an unloaded chunk section is treated as having no vehicle at all.
        return this.user().get(ChunkTracker.class).isInUnloadedChunkSection(candidate.position()) ? null : candidate;
    }

    public void record(final VehiclePrediction prediction) {
        this.refresh();
        // Frames are dropped when there is no vehicle, when they carry a stale context, or when
        // their ids are not increasing. Of two frames with ids 5 and 5, only the first is kept.
        if (this.vehicle == null || !prediction.context().equals(this.context) || prediction.frameId() <= this.lastFrame) return;
        this.lastFrame = prediction.frameId();
        this.pending = prediction;
    }

    public void discardPending() {
        this.pending = null;
    }

    public VehiclePrediction take(final Entity vehicle, final PlayerPrediction playerFrame) {
        this.refresh();
        final VehiclePrediction frame = this.pending;
        // The pending frame is consumed whether or not it validates, so each recorded frame is
        // offered at most once.
        this.pending = null;
        // The frame must carry the same frame id as the player frame, belong to this exact vehicle
        // and context, and agree with the vehicle's current Java position.
        if (frame == null || playerFrame == null || frame.frameId() != playerFrame.frameId() || vehicle != this.vehicle || !frame.context().equals(this.context) || !frame.matches(vehicle.javaPosition())) return null;
        final ChunkTracker chunks = this.user().get(ChunkTracker.class);
        // Both the vehicle's position and the predicted position raised by the eye offset must lie
        // in loaded chunk sections.
        return chunks.isInUnloadedChunkSection(vehicle.position()) || chunks.isInUnloadedChunkSection(frame.position().add(0F, vehicle.eyeOffset(), 0F)) ? null : frame;
    }
}
