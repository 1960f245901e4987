/*
 * Turns the latest camera follow state into one camera pose per preset on each frame. accept
 * merges a newer state into one Instance per preset id and keeps orbit progress where it can.
 * input steers the active orbit. advance then builds, for every instance, a pivot from the
 * attached actor or the local player, a boom position, a view shift, an orientation and a
 * collision-adjusted rendered position, and active reports the active preset's pose. input and
 * active act only when the caller's position sequence matches the stored state's, and nothing is
 * reported until advance has rendered an instance once.
 */
package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongFunction;

public final class CameraFollowRuntime {
    /**
     * Keyed by preset id; after each accept the keys match exactly the ids of the accepted
     * presets.
     */
    private final Map<Long, Instance> instances = new HashMap<>();
    private CameraFollowState state;
    /**
     * Lifetime of the attached actor as first seen since the last epoch or attachment sequence
     * change; a later mismatch marks the attachment as lost.
     */
    private UUID attachmentLifetime;

    public void accept(final CameraFollowState next) {
        // Only strictly newer sequences are applied, so sequence 5 arriving after 5 or after 7 is
        // ignored.
        if (this.state != null && next.sequence() <= this.state.sequence()) {
            return;
        }
        // A first state or a new epoch discards every instance, so orbit and avoidance state
        // restart from the new presets.
        if (this.state == null || next.epoch() != this.state.epoch()) {
            this.instances.clear();
            this.attachmentLifetime = null;
        }
        // A new attachment sequence forgets the recorded lifetime and un-retires fixed presets, so
        // the next advance binds to whichever actor now carries the id.
        if (this.state == null || next.attachmentSequence() != this.state.attachmentSequence()) {
            this.attachmentLifetime = null;
            this.instances.values().forEach(i -> i.attachmentRetired = false);
        }
        final Set<Long> ids = new HashSet<>();
        for (final CameraFollowState.Preset preset : next.presets()) {
            ids.add(preset.id());
            // A newly built instance already holds this preset, so the equality check below finds
            // nothing to change.
            final Instance instance = this.instances.computeIfAbsent(preset.id(), id -> new Instance(preset));
            // Switching between fixed and orbiting needs a new instance, because a fixed instance
            // has no orbit.
            if (instance.preset.fixed() != preset.fixed()) {
                this.instances.put(preset.id(), new Instance(preset));
                continue;
            }
            // A changed orbiting preset keeps its current orbit state. With the same rotation
            // sequence only the radius is replaced and the current yaw and polar stay; a new
            // rotation sequence re-aims at the preset's own angles.
            if (!instance.preset.equals(preset) && !preset.fixed()) {
                final CameraOrbit.Target target = instance.preset.rotationSequence() == preset.rotationSequence()
                    ? new CameraOrbit.Target(preset.radius(), instance.orbit.target().yaw(), instance.orbit.target().polar())
                    : target(preset);
                instance.orbit = new CameraOrbit(settings(preset), instance.orbit.state(), target);
            }
            instance.preset = preset;
        }
        // Instances whose preset is missing from the new state are dropped.
        this.instances.keySet().retainAll(ids);
        this.state = next;
    }

    public boolean input(final long positionSequence, final float pitchDelta, final float yawDelta) {
        // Returns false when the delta belongs to another position sequence, when no instance
        // matches the active id (-1 matches none), or when the active preset is fixed.
        if (this.state == null || this.state.positionSequence() != positionSequence) {
            return false;
        }
        final Instance active = this.instances.get(this.state.activePreset());
        if (active == null || active.preset.fixed()) {
            return false;
        }
        active.orbit.input(pitchDelta, yawDelta);
        return true;
    }

    public void advance(
        final float delta,
        final Actor localPlayer,
        final LongFunction<Actor> actors,
        final World world
    ) {
        if (this.state == null) {
            return;
        }
        final boolean attached = this.state.actorUniqueId() != null;
        final Actor attachedActor = attached ? actors.apply(this.state.actorUniqueId()) : null;
        // Lost means a lifetime was recorded and the actor is now gone or carries a different
        // lifetime. The recorded value is not replaced, so it stays lost until that lifetime
        // reappears or accept resets it.
        final boolean lost = attached && this.attachmentLifetime != null
            && (attachedActor == null || !this.attachmentLifetime.equals(attachedActor.lifetime()));
        // The first sighting after a reset records the lifetime that later loss checks compare
        // against.
        if (attached && attachedActor != null && this.attachmentLifetime == null) {
            this.attachmentLifetime = attachedActor.lifetime();
        }
        for (final Instance instance : this.instances.values()) {
            final CameraFollowState.Preset p = instance.preset;
            // A lost attachment sends fixed presets back to the local player until the next
            // attachment sequence. Orbiting presets are skipped below instead and keep their last
            // rendered position.
            if (lost && p.fixed()) {
                instance.attachmentRetired = true;
            }
            final boolean useAttachment = attached && !instance.attachmentRetired;
            final Actor actor = useAttachment ? attachedActor : localPlayer;
            // A missing actor or sample skips the instance for this frame and leaves its state
            // untouched.
            if (actor == null || actor.sample() == null || useAttachment && lost) {
                continue;
            }
            final Sample sample = actor.sample();
            // The local player's origin is raised by playerOriginOffset. An attached actor's
            // origin is used as is, and its center becomes the local point that gets rotated.
            final CameraPose.Vector origin = useAttachment
                ? sample.origin()
                : sample.origin().add(new CameraPose.Vector(0.0F, this.state.playerOriginOffset(), 0.0F));
            final CameraPose.Vector localPoint = useAttachment ? sample.center().subtract(origin) : CameraPose.Vector.ZERO;
            // Fixed presets turn the attachment offset by their own yaw, orbiting ones by the
            // actor's yaw.
            final float attachmentYaw = p.fixed() ? CameraFixedBoom.attachmentYaw(p.yaw()) : sample.yaw();
            final CameraPose.Vector pivot = origin.add(attachment(localPoint, p.entityOffset(), attachmentYaw));
            final CameraPose.Vector position;
            if (p.fixed()) {
                position = pivot.add(CameraFixedBoom.offset(p.radius(), p.pitch(), p.yaw()));
            } else {
                // A zero input goes in before each advance. The orbit then starts from the last
                // rendered position, or from the pivot on the first frame, with no distance limit.
                instance.orbit.input(0.0F, 0.0F);
                position = instance.orbit.advance(
                    delta,
                    pivot,
                    instance.renderedPosition == null ? pivot : instance.renderedPosition,
                    Float.MAX_VALUE
                );
            }
            final CameraPose.Vector boom = position.subtract(pivot);
            // A boom whose squared length is below one ulp has no usable direction, and viewOffset
            // would divide by its zero length, so the frame is skipped.
            if (boom.x() * boom.x() + boom.y() * boom.y() + boom.z() * boom.z() < Math.ulp(1.0F)) {
                continue;
            }
            // The same shift moves both target and pivot, so the look direction stays pivot minus
            // position.
            final CameraPose.Vector view = viewOffset(pivot, position, p.viewX(), p.viewY());
            final CameraPose.Vector target = position.add(view);
            final CameraPose.Vector shiftedPivot = pivot.add(view);
            final CameraPose.Vector direction = shiftedPivot.subtract(target);
            instance.orientation = CameraTargetTracker.lookAt(direction, instance.orientation);
            // The avoidance result becomes the rendered position: active reports it and the next
            // orbit advance starts from it. Orbiting presets pass their radius, fixed ones pass
            // null.
            instance.renderedPosition = instance.avoidance.advance(
                delta,
                shiftedPivot,
                target,
                p.fixed() ? null : p.radius(),
                0.025F,
                world.insideSolidBlock(origin),
                null,
                world
            );
        }
    }

    public CameraPose active(final long positionSequence, final float fov, final int renderingMode) {
        // Returns null when the position sequence is stale, no instance matches the active id, or
        // the active instance has not been rendered yet.
        if (this.state == null || this.state.positionSequence() != positionSequence) {
            return null;
        }
        final Instance active = this.instances.get(this.state.activePreset());
        return active == null ? null : active.pose(fov, renderingMode);
    }

    /**
     * After this the next accept is treated as a new epoch.
     */
    public void clear() {
        this.instances.clear();
        this.state = null;
        this.attachmentLifetime = null;
    }

    /**
     * Adds the offset to the point and turns the sum about the vertical axis by the negated yaw in
     * degrees; at yaw 90, (1, y, 0) becomes about (0, y, 1).
     */
    static CameraPose.Vector attachment(final CameraPose.Vector point, final CameraPose.Vector offset, final float yaw) {
        final CameraPose.Vector local = point.add(offset);
        final float angle = yaw * -CameraFovState.DEGREES_TO_RADIANS;
        final float cosine = (float) Math.cos(angle);
        final float sine = (float) Math.sin(angle);
        return new CameraPose.Vector(
            local.x() * cosine + local.z() * sine,
            local.y() * (1.0F - cosine + cosine),
            local.z() * cosine - local.x() * sine
        );
    }

    /**
     * Returns x times the horizontal right vector of the camera-to-pivot direction plus y straight
     * up. A camera at (0,0,-5) facing the origin with x 2 and y 1 gives (-2,1,0). For a vertical
     * direction the right vector is taken as (0, fz, -fy) instead. Camera and pivot must differ,
     * or the division yields NaN.
     */
    static CameraPose.Vector viewOffset(final CameraPose.Vector pivot, final CameraPose.Vector camera, final float x, final float y) {
        final CameraPose.Vector direction = pivot.subtract(camera);
        final float length = (float) Math.sqrt(direction.x() * direction.x() + direction.y() * direction.y() + direction.z() * direction.z());
        final float fx = direction.x() / length;
        final float fy = direction.y() / length;
        final float fz = direction.z() / length;
        final boolean vertical = Math.abs(Math.abs(fy) - 1.0F) < Math.ulp(1.0F);
        final float rx = vertical ? 0.0F : -fz;
        final float ry = vertical ? fz : 0.0F;
        final float rz = vertical ? -fy : fx;
        final float right = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        return new CameraPose.Vector(rx / right * x, ry / right * x + y, rz / right * x);
    }

    private static CameraOrbit.Settings settings(final CameraFollowState.Preset p) {
        return CameraOrbit.Settings.followOrbit(p.minYaw(), p.maxYaw());
    }

    /**
     * Converts the preset's degrees to orbit radians, with polar measured from the vertical as
     * pi/2 minus pitch; pitch 30 gives a polar of 60 degrees.
     */
    private static CameraOrbit.Target target(final CameraFollowState.Preset p) {
        final float coordinateYaw = p.yaw() * CameraFovState.DEGREES_TO_RADIANS;
        final float coordinatePolar = p.pitch() * CameraFovState.DEGREES_TO_RADIANS;
        return new CameraOrbit.Target(p.radius(), coordinateYaw, -(coordinatePolar - 1.5707964F));
    }

    /**
     * Adds a solid-block test to the avoidance raycasts; advance passes the test's result at the
     * origin to avoidance.
     */
    public interface World extends CameraAvoidance.Raycast {
        boolean insideSolidBlock(CameraPose.Vector point);
    }

    public record Actor(UUID lifetime, Sample sample) {
        /**
         * A lifetime is required because loss detection compares it; sample may be null, and
         * advance then skips the actor.
         */
        public Actor {
            if (lifetime == null) {
                throw new IllegalArgumentException("Invalid follow actor");
            }
        }
    }

    public record Sample(CameraPose.Vector origin, CameraPose.Vector center, float yaw) {
        public Sample {
            if (origin == null || center == null || !Float.isFinite(yaw)) {
                throw new IllegalArgumentException("Invalid follow actor sample");
            }
        }
    }

    /**
     * Camera state for one preset, kept across frames and across accepts that do not replace it.
     */
    private static final class Instance {
        private CameraFollowState.Preset preset;
        /**
         * Null for fixed presets; accept, input and advance touch it only when the preset is not
         * fixed.
         */
        private CameraOrbit orbit;
        private final CameraAvoidance avoidance;
        /**
         * Null until advance first renders this instance; until then pose returns null.
         */
        private CameraPose.Vector renderedPosition;
        private CameraPose.Quaternion orientation;
        /**
         * Set when the attachment is lost while the preset is fixed; cleared on a new attachment
         * sequence.
         */
        private boolean attachmentRetired;

        private CameraPose pose(final float fov, final int renderingMode) {
            return this.renderedPosition == null ? null : new CameraPose(this.renderedPosition, this.orientation, fov, renderingMode);
        }

        private Instance(final CameraFollowState.Preset preset) {
            this.preset = preset;
            final CameraOrbit.Target target = CameraFollowRuntime.target(preset);
            // The orbit state starts equal to its target's radius, yaw and polar.
            this.orbit = preset.fixed() ? null : new CameraOrbit(
                CameraFollowRuntime.settings(preset),
                new CameraOrbit.State(target.radius(), target.yaw(), target.polar(), 0.0F, 0.0F, 0.0F),
                target
            );
            this.avoidance = new CameraAvoidance(CameraAvoidance.Settings.boom(), new CameraAvoidance.State(target.radius(), 0.0F));
            // Orientation starts from the preset's pitch and its yaw plus 90 until advance
            // computes one.
            this.orientation = CameraPose.fromDegrees(CameraPose.Vector.ZERO, preset.pitch(), preset.yaw() + 90.0F, 0.0F, 0).orientation();
        }
    }
}
