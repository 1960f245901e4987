/*
 * Holds one connection's camera state and mirrors it to the client as custom payloads on named
 * channels. apply, applyShake and setPresets update the fade, FOV and shake timelines, the
 * position controller and the active spline; each change is sent on its own channel, and
 * sendSnapshot resends every piece. A payload goes out only after markJoined, in the PLAY state,
 * and when ChannelStorage lists its channel. Each piece keeps its own update timestamp, FOV, shake
 * and spline also keep a sequence counter, and payloads carry the seconds elapsed since that
 * piece's update.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.CameraAimAssistActivation;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage;
import net.draberia.viabedrock.api.model.CameraAimAssistView;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFadeState;
import net.draberia.viabedrock.api.model.CameraFadeTimeline;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraFovTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraShakeTimeline;
import net.draberia.viabedrock.api.model.CameraSplinePlayback;
import net.draberia.viabedrock.api.model.CameraSplineProgram;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.CameraAimAssistBridge;
import net.draberia.viabedrock.protocol.model.CameraAimAssistRegistry;
import net.draberia.viabedrock.protocol.model.CameraInstruction;
import net.draberia.viabedrock.protocol.model.CameraPositionController;
import net.draberia.viabedrock.protocol.model.CameraPresetRegistry;
import net.draberia.viabedrock.protocol.model.CameraSplineRegistry;

public final class CameraEffectsStorage extends StoredObject {

    /**
     * A timestamp of zero in the fields below means the piece was never updated, so its elapsed
     * time is reported as 0.
     */
    private final LongSupplier nanoTime;
    private final CameraFadeTimeline fade = new CameraFadeTimeline();
    private final CameraFovTimeline fov = new CameraFovTimeline();
    private final CameraShakeTimeline shake = new CameraShakeTimeline();
    private final CameraPositionController position = new CameraPositionController();
    private final CameraAimAssistRegistry aimAssist = new CameraAimAssistRegistry();
    private final CameraAimAssistBridge aimAssistBridge = new CameraAimAssistBridge();
    private final CameraAimAssistActivation aimActivation = new CameraAimAssistActivation();
    /**
     * Null until setControlScheme is called; passed as-is into the aim-assist view.
     */
    private Integer controlScheme;
    private CameraPresetRegistry presets = CameraPresetRegistry.EMPTY;
    private CameraSplineRegistry splines = CameraSplineRegistry.EMPTY;
    /**
     * Running spline program, merged with the channels of the program it replaced; null when none
     * is running or tick has expired it.
     */
    private CameraSplineProgram spline;
    /**
     * Last fade update, read through the one-argument elapsed.
     */
    private long updatedAt;
    private long fovUpdatedAt;
    private long fovSequence;
    private long shakeUpdatedAt;
    private long shakeSequence;
    /**
     * Set once by markJoined; canSend blocks every payload before that.
     */
    private boolean joined;
    /**
     * Stored before the instruction is applied, so it is kept even when applying it fails.
     */
    private CameraInstruction lastInstruction;
    private long positionUpdatedAt;
    private long splineSequence;
    private long splineUpdatedAt;

    public CameraEffectsStorage(final UserConnection user) {
        this(user, System::nanoTime);
    }

    CameraEffectsStorage(final UserConnection user, final LongSupplier nanoTime) {
        super(user);
        this.nanoTime = Objects.requireNonNull(nanoTime);
    }

    public CameraAimAssistRegistry aimAssist() { return this.aimAssist; }

    /**
     * Sends a serverbound request only when the bridge accepts the control's view sequence for the
     * current camera context and the activation state returns a request; a null request sends
     * nothing.
     */
    public void activateAimAssist(final CameraAimAssistActivation.Control control) {
        final CameraAimAssistView.Context camera = this.position.aimAssistContext();
        // The aim-assist channel must be registered even though this packet goes to the server.
        if (!this.canSend("viabedrock:camera_aim_assist_v2") || !this.aimAssistBridge.accepts(control.viewSequence(), camera)) return;
        final CameraAimAssistActivation.Request request = this.aimActivation.update(this.position.epoch(), camera, this.aimAssist.definitions(), control.allowed());
        if (request == null) return;
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.CLIENT_CAMERA_AIM_ASSIST, this.user());
        packet.write(CameraAimAssistActivation.Request.TYPE, request);
        packet.sendToServer(BedrockProtocol.class);
    }

    public Integer controlScheme() { return this.controlScheme; }
    public void setControlScheme(final int scheme) {
        // A value outside 0..255 throws and leaves the previous scheme in place.
        if (scheme < 0 || scheme > 255) throw new IllegalArgumentException("Invalid control scheme byte");
        this.controlScheme = scheme;
    }
    public void tickAimAssist() {
        this.aimAssist.tick();
        // Not forced; sendSnapshot is the caller that forces a publish.
        this.sendAimAssist(false);
    }
    /**
     * Builds the aim-assist view from the registry, control scheme and camera context, and lets
     * the bridge publish it against the tracked entities. Each emitted message becomes one custom
     * payload and each warning is logged. Skipped without an entity tracker or client player.
     */
    private void sendAimAssist(final boolean force) {
        if (!this.canSend("viabedrock:camera_aim_assist_v2")) return;
        final EntityTracker entities = this.user().get(EntityTracker.class);
        if (entities == null || entities.getClientPlayer() == null) return;
        final CameraAimAssistView view = new CameraAimAssistView(
                this.aimAssist.definitions(), this.aimAssist.active(), this.controlScheme,
                this.aimAssist.actorPriorities(), this.position.aimAssistContext());
        this.aimAssistBridge.publish(view, entities.getEntities(), entities.getClientPlayer(), force,
                message -> {
                    final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
                    packet.write(Types.STRING, "viabedrock:camera_aim_assist_v2");
                    packet.write(CameraAimAssistMessage.TYPE, message);
                    packet.send(BedrockProtocol.class);
                },
                warning -> ViaBedrock.getPlatform().getLogger().warning(warning));
    }
    public CameraInstruction lastInstruction() { return this.lastInstruction; }

    public CameraPresetRegistry presets() { return this.presets; }

    /**
     * Only replaces the lookup table; a running spline keeps playing.
     */
    public void setSplines(final CameraSplineRegistry splines) {
        this.splines = splines;
    }

    /**
     * Resets the position controller to the new presets, drops any running spline and bumps its
     * sequence, then resends tracking, follow and an empty spline.
     */
    public void setPresets(final CameraPresetRegistry presets) {
        this.presets = presets;
        this.position.resetPresets(presets);
        this.spline = null;
        this.splineSequence++;
        this.sendTracking();
        this.sendFollow();
        // With a null program, the spline payload reports an elapsed time of 0.
        this.sendSpline(false, this.spline);
    }

    public CameraPositionState position() {
        return this.position.state();
    }

    public void apply(final CameraInstruction instruction) {
        this.lastInstruction = instruction;
        // FIELD_OF_VIEW carries its own command and CLEAR builds an immediate clear; any other
        // action leaves the FOV untouched.
        final CameraFovState.Command fovCommand = instruction.action() == CameraInstruction.Action.FIELD_OF_VIEW
                ? new CameraFovState.Command(instruction.fieldOfView().value(), instruction.fieldOfView().easeTime(), CameraEase.fromName(instruction.fieldOfView().easeType()), instruction.fieldOfView().clear())
                : instruction.action() == CameraInstruction.Action.CLEAR ? new CameraFovState.Command(0, 0, CameraEase.LINEAR, true) : null;
        if (instruction.fade() != null) {
            final long now = this.nanoTime.getAsLong();
            // The fade timeline gets the time since the previous fade before the new one is
            // applied.
            this.fade.apply(instruction.fade(), elapsed(now));
            this.updatedAt = now;
            this.sendFade();
        }
        if (fovCommand != null) {
            final long now = this.nanoTime.getAsLong();
            // Advancing to now first makes the currently rendered value the start of the new
            // transition; when no FOV is active, the local value is used instead.
            this.fov.advance(elapsed(this.fovUpdatedAt, now));
            final CameraFovState.Value rendered = this.fov.state().active() ? this.fov.state().current() : CameraFovState.Value.LOCAL;
            this.fov.apply(fovCommand, rendered, CameraFovState.Value.LOCAL);
            this.fovUpdatedAt = now;
            this.fovSequence++;
            this.sendFov(fovCommand);
        }
        // Runs after fade and FOV, so an exception caught in applyPosition leaves those changes in
        // place.
        this.applyPosition(instruction);
    }

    private void applyPosition(final CameraInstruction instruction) {
        // Any IllegalArgumentException below is logged and ends this method, while payloads sent
        // before the throw stay sent.
        try {
            final long previousTracking = this.position.tracking().sequence();
            if (this.position.apply(instruction, this.presets)) {
                this.positionUpdatedAt = this.nanoTime.getAsLong();
                this.sendPosition(true);
            }
            // A changed tracking sequence resends both the tracking and the follow payloads.
            if (this.position.tracking().sequence() != previousTracking) {
                this.sendTracking();
                this.sendFollow();
            }
            if (instruction.action() == CameraInstruction.Action.SPLINE) {
                final CameraSplineProgram command = this.splines.resolve(instruction.spline());
                // Ticking first clears a finished previous spline, so an expired program is not
                // used as the starting basis.
                this.tick();
                final long now = this.nanoTime.getAsLong();
                // The still-running previous program supplies the starting basis of this one.
                final CameraSplineProgram program = command.withPreviousChannels(this.spline);
                // Constructed only to validate the program.
                new CameraSplinePlayback(program, 0.0F);
                this.spline = program;
                this.splineUpdatedAt = now;
                this.splineSequence++;
                // The live payload carries the resolved command, while this.spline keeps the
                // merged program that later snapshots send.
                this.sendSpline(true, command);
            } else if (instruction.action() == CameraInstruction.Action.CLEAR) {
                this.spline = null;
                this.splineSequence++;
                this.sendSpline(false, this.spline);
            }
        } catch (final IllegalArgumentException exception) {
            ViaBedrock.getPlatform().getLogger().warning("Ignoring camera position: " + exception.getMessage());
        }
    }

    public void markJoined() { this.joined = true; }

    /**
     * Ticks first, so an expired spline is cleared and shake is advanced to now, then resends
     * every piece as non-live state without commands and forces aim assist out.
     */
    public void sendSnapshot() {
        this.tick();
        this.sendPosition(false);
        this.sendTracking();
        this.sendFollow();
        this.sendSpline(false, this.spline);
        this.sendFade();
        this.sendFov(null);
        this.sendShake(null);
        this.sendAimAssist(true);
    }

    public void applyShake(final CameraShakeState.Command command) {
        this.tick();
        // Ticking first advances the existing shake to now; each new shake gets a fresh random
        // long.
        this.shake.apply(command, ThreadLocalRandom.current().nextLong());
        this.shakeUpdatedAt = this.nanoTime.getAsLong();
        this.shakeSequence++;
        this.sendShake(command);
    }

    public void tick() {
        final long now = this.nanoTime.getAsLong();
        // Seconds since the last tick or shake, as a double; the first call advances by 0, and
        // ticks 50 ms apart advance 0.05 s.
        this.shake.advance(this.shakeUpdatedAt == 0 ? 0 : Math.max(0, (now - this.shakeUpdatedAt) / 1_000_000_000D));
        // Reset on every tick, so shake payloads report time since the last tick rather than since
        // the command.
        this.shakeUpdatedAt = now;
        // The spline is dropped once its elapsed seconds exceed its duration; nothing is sent and
        // the sequence stays unchanged.
        if (this.spline != null && elapsed(this.splineUpdatedAt, now) > this.spline.duration()) {
            this.spline = null;
            this.splineUpdatedAt = 0;
        }
    }

    private void sendShake(final CameraShakeState.Command command) {
        if (!this.canSend("viabedrock:camera_shake")) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_shake");
        // command is null for snapshots, so the payload then carries only the sequence, elapsed
        // time and shake snapshot.
        packet.write(CameraShakeState.TYPE, new CameraShakeState(this.shakeSequence, elapsed(this.shakeUpdatedAt, this.nanoTime.getAsLong()), this.shake.snapshot(), command));
        packet.send(BedrockProtocol.class);
    }

    private void sendFade() {
        if (!this.canSend("viabedrock:camera_fade")) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_fade");
        packet.write(CameraFadeState.TYPE, this.fade.snapshot(this.elapsed(this.nanoTime.getAsLong())));
        packet.send(BedrockProtocol.class);
    }

    private void sendFov(final CameraFovState.Command command) {
        if (!this.canSend("viabedrock:camera_fov")) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_fov");
        packet.write(CameraFovState.TYPE, new CameraFovState(this.fovSequence, elapsed(this.fovUpdatedAt, this.nanoTime.getAsLong()), this.fov.state(), command));
        packet.send(BedrockProtocol.class);
    }

    private void sendTracking() {
        if (!this.canSend("viabedrock:camera_tracking_v2")) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_tracking_v2");
        packet.write(CameraTrackingState.TYPE, this.position.tracking());
        packet.send(BedrockProtocol.class);
    }

    private void sendFollow() {
        if (!this.canSend("viabedrock:camera_follow_v2")) return;
        final EntityTracker entities = this.user().get(EntityTracker.class);
        if (entities == null || entities.getClientPlayer() == null) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_follow_v2");
        // Follow state is derived from the client player's eye offset, so it is skipped while no
        // client player is tracked.
        packet.write(CameraFollowState.TYPE, this.position.follow(entities.getClientPlayer().eyeOffset()));
        packet.send(BedrockProtocol.class);
    }

    private void sendSpline(final boolean live, final CameraSplineProgram program) {
        if (!this.canSend("viabedrock:camera_spline_v2")) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_spline_v2");
        // The sequence, the tracking epoch and the seconds since the program started travel with
        // the program; live is false for snapshots and clears.
        packet.write(CameraSplineState.TYPE, new CameraSplineState(this.splineSequence, this.position.tracking().epoch(), program == null ? 0 : elapsed(this.splineUpdatedAt, this.nanoTime.getAsLong()), live, program));
        packet.send(BedrockProtocol.class);
    }

    private void sendPosition(final boolean live) {
        if (!this.canSend("viabedrock:camera_position")) return;
        final CameraPositionState state = this.position.state();
        // Boom mode also needs the follow channel, so without it no position payload is sent at
        // all.
        if (state.mode() == CameraPositionState.Mode.BOOM && !this.canSend("viabedrock:camera_follow_v2")) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_position");
        // Copies the controller state, replacing its time with seconds since the last position
        // change and adding the live flag.
        packet.write(CameraPositionState.TYPE, new CameraPositionState(state.sequence(), elapsed(this.positionUpdatedAt, this.nanoTime.getAsLong()), live, state.mode(), state.position(), state.pitch(), state.yaw(), state.duration(), state.ease(), state.playerEffects(), state.playerAudio()));
        packet.send(BedrockProtocol.class);
    }

    private boolean canSend(final String channel) {
        // Requires a ChannelStorage on the connection.
        return this.joined && this.user().getProtocolInfo().getServerState() == State.PLAY && this.user().get(ChannelStorage.class).hasChannel(channel);
    }

    private float elapsed(final long now) { return elapsed(this.updatedAt, now); }
    /**
     * Returns seconds as a float, clamped at zero, and 0 for a never-set timestamp; e.g. updatedAt
     * 1_000_000_000 and now 3_500_000_000 give 2.5.
     */
    private static float elapsed(final long updatedAt, final long now) { return updatedAt == 0 ? 0 : Math.max(0, (now - updatedAt) / 1_000_000_000F); }
}
