package net.draberia.viabedrock.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.draberia.viabedrock.api.model.CameraAimAssistClientState;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage;
import net.draberia.viabedrock.api.model.CameraAudioListener;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFollowRuntime;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTargetTracker;
import net.draberia.viabedrock.api.model.CameraTrackingRuntime;
import net.draberia.viabedrock.api.model.CameraTrackingState;

/**
 * Plays the companion mod's part: hands each payload the plug-in sends to the api class the mod
 * would give it to, and advances those classes one client tick (50 ms) at a time. The world they
 * ask for is answered from what the plug-in has sent.
 */
public final class ExampleMod {

    private static final float TICK = 0.05F;
    private static final float FOV = 70.0F;
    private static final float EYE_HEIGHT = 1.62F;

    private final CameraFollowRuntime follow = new CameraFollowRuntime();
    private final CameraTrackingRuntime tracking = new CameraTrackingRuntime();
    private final CameraPoseTimeline pose = new CameraPoseTimeline();
    private final CameraAimAssistClientState aimAssist = new CameraAimAssistClientState();
    private CameraPositionState position = CameraPositionState.EMPTY;
    private CameraAudioListener listener;
    /**
     * The local player as the aim-assist binding names it; its feet stand where the plug-in last
     * put them, at the origin until then.
     */
    private CameraAimAssistMessage.Binding localPlayer;
    private CameraPose.Vector playerFeet = CameraPose.Vector.ZERO;
    private float playerYaw;
    private int clientTick;

    public ExampleMod() {
        this.pose.begin(this.playerPose(), 0.0F, CameraEase.LINEAR);
    }

    /**
     * One decoded payload, as the mod's handler for its channel would take it.
     */
    public void accept(final Object payload) {
        switch (payload) {
            case final CameraFollowState state -> this.follow.accept(state);
            case final CameraTrackingState state -> this.tracking.accept(state);
            case final CameraSplineState state -> this.tracking.accept(state);
            case final CameraPositionState state -> {
                this.position = state;
                // A live update blends from the pose on screen; a resent one snaps.
                this.pose.begin(this.pose.current(), state.live() ? state.duration() : 0.0F, state.ease());
            }
            case final CameraAimAssistMessage message -> {
                this.aimAssist.accept(this.aimAssist.generation(), message);
                if (message instanceof final CameraAimAssistMessage.Binding binding && binding.localPlayer()) this.localPlayer = binding;
            }
            default -> {
            }
        }
    }

    /**
     * Advances one client tick and returns the state the classes give.
     */
    public List<String> tick() {
        this.clientTick++;
        final List<String> lines = new ArrayList<>();
        this.follow.advance(TICK, this.followActor(), this::followActor, this.world);
        this.tracking.advance(TICK, this::trackedActor);
        final int mode = this.position.mode().ordinal();
        final CameraPose desired = switch (this.position.mode()) {
            case FREE -> this.tracking.active(this.position.sequence(), FOV, mode);
            case BOOM -> this.follow.active(this.position.sequence(), FOV, mode);
            default -> null;
        };
        final CameraPose rendered = this.pose.advance(TICK, desired != null ? desired : this.playerPose(), null);
        lines.add("camera " + this.position.mode() + " " + describe(rendered) + (this.pose.blending() ? String.format(Locale.ROOT, " blending %.2f", this.pose.progress()) : ""));
        if (this.position.playerAudio()) {
            this.listener = CameraAudioListener.player(this.playerEye(), 0.0F, this.playerYaw);
        }
        if (this.listener != null) lines.add("audio listener at " + vector(this.listener.position()));
        if (this.aimAssist.view() != null && this.aimAssist.view().active() != null) {
            lines.add("aim assist view " + this.aimAssist.viewSequence() + " preset " + this.aimAssist.view().active().preset());
        }
        return lines;
    }

    private CameraPose.Vector playerEye() {
        return this.playerFeet.add(new CameraPose.Vector(0.0F, EYE_HEIGHT, 0.0F));
    }

    private CameraPose playerPose() {
        return CameraPose.fromDegrees(this.playerEye(), 0.0F, this.playerYaw, FOV, CameraPositionState.Mode.LOCAL.ordinal());
    }

    private UUID playerLifetime() {
        return this.localPlayer == null ? new UUID(0L, 0L) : this.localPlayer.lifetime();
    }

    private CameraFollowRuntime.Actor followActor() {
        return new CameraFollowRuntime.Actor(this.playerLifetime(), new CameraFollowRuntime.Sample(this.playerFeet, this.playerFeet.add(new CameraPose.Vector(0.0F, 0.9F, 0.0F)), this.playerYaw));
    }

    /**
     * An actor by its unique id: the local player, once the plug-in has named it.
     */
    private CameraFollowRuntime.Actor followActor(final long uniqueId) {
        return this.localPlayer != null && this.localPlayer.uniqueId() == uniqueId ? this.followActor() : null;
    }

    private CameraTrackingRuntime.Actor trackedActor(final long uniqueId) {
        final CameraFollowRuntime.Actor actor = this.followActor(uniqueId);
        return actor == null ? null : new CameraTrackingRuntime.Actor(actor.lifetime(), new CameraTargetTracker.Sample(actor.sample().center(), actor.sample().yaw()));
    }

    /**
     * The world of the follow camera: nothing in it blocks a ray so far.
     */
    private final CameraFollowRuntime.World world = new CameraFollowRuntime.World() {
        @Override
        public CameraPose.Vector cast(final CameraPose.Vector start, final CameraPose.Vector end) {
            return null;
        }

        @Override
        public boolean insideSolidBlock(final CameraPose.Vector point) {
            return false;
        }
    };

    private static String describe(final CameraPose pose) {
        final CameraPose.Vector angles = pose.orientation().angles();
        final float yaw = (CameraPose.PI - angles.y()) / CameraPose.DEGREES;
        return String.format(Locale.ROOT, "at %s pitch %.1f yaw %.1f", vector(pose.position()), -angles.x() / CameraPose.DEGREES, yaw - 360.0F * (float) Math.floor((yaw + 180.0F) / 360.0F));
    }

    private static String vector(final CameraPose.Vector vector) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", vector.x(), vector.y(), vector.z());
    }
}
