/*
 * Keeps one camera instance per preset ID and drives all of them from two ordered update streams.
 * Tracking states set presets, the target and the epoch. Spline states take effect only once a
 * tracking state of the same epoch exists, and until then they wait in pendingSpline. Each advance
 * call feeds the target actor's sample to every tracker, then lets spline playback override
 * position and orientation. active reads the resulting pose for the active preset.
 */
package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongFunction;

/// Applies revisioned camera tracking and spline state to per-preset camera instances.
public final class CameraTrackingRuntime {
    private final Map<Long, Instance> instances = new HashMap<>();
    private CameraTrackingState state;
    private CameraSplineState pendingSpline;
    /**
     * Sequence of the last spline update consumed, whether it succeeded or not; -1 before any.
     */
    private long appliedSpline = -1;
    /**
     * Lifetime latched from the first actor seen for the current target; samples from another
     * lifetime are ignored.
     */
    private UUID lifetime;

    public void accept(final CameraSplineState update) {
        // Drops updates not newer than the applied or pending one, and updates from an epoch older
        // than the current tracking state.
        if (update.sequence() <= this.appliedSpline) return;
        if (this.pendingSpline != null && update.sequence() <= this.pendingSpline.sequence()) return;
        if (this.state != null && update.epoch() < this.state.epoch()) return;
        this.pendingSpline = update;
        this.applySpline();
    }

    private void applySpline() {
        // Without a tracking state of the same epoch the update simply stays pending.
        if (this.state == null || this.pendingSpline == null || this.pendingSpline.epoch() != this.state.epoch() || this.pendingSpline.sequence() <= this.appliedSpline) return;
        final CameraSplineProgram definition = this.pendingSpline.program();
        final CameraSplinePlayback.Curve curve = definition == null
                ? null
                : new CameraSplinePlayback.Curve(definition.linear(), definition.points());
        // Replacements are collected first, so an IllegalArgumentException from any playback
        // leaves every instance unchanged.
        final var replacements = new HashMap<Instance, CameraSplinePlayback>();
        try {
            for (final Instance instance : this.instances.values()) {
                // A null program stops every spline; a live update keeps an existing playback
                // through replace, otherwise playback starts fresh at the given elapsed time.
                replacements.put(instance, definition == null
                        ? null
                        : this.pendingSpline.live() && instance.spline != null
                        ? instance.spline.replace(definition, curve, this.pendingSpline.elapsed())
                        : new CameraSplinePlayback(definition, curve, this.pendingSpline.elapsed()));
            }
        } catch (final IllegalArgumentException ignored) {
            // A failed update still counts as applied, so it is never retried and older ones stay
            // rejected.
            this.appliedSpline = this.pendingSpline.sequence();
            this.pendingSpline = null;
            return;
        }
        replacements.forEach((instance, playback) -> instance.spline = playback);
        this.appliedSpline = this.pendingSpline.sequence();
        this.pendingSpline = null;
    }

    public void accept(final CameraTrackingState update) {
        // Ignores tracking states not newer than the current one.
        if (this.state != null && update.sequence() <= this.state.sequence()) return;
        // A first state or a new epoch discards all instances, which are then rebuilt from the
        // update's presets; pending splines from older epochs are dropped.
        if (this.state == null || this.state.epoch() != update.epoch()) {
            this.instances.clear();
            if (this.pendingSpline != null && this.pendingSpline.epoch() < update.epoch()) this.pendingSpline = null;
        }
        final boolean newTarget = this.state == null || this.state.targetSequence() != update.targetSequence();
        // A new target sequence forgets the latched lifetime, so the next actor seen is accepted.
        if (newTarget) this.lifetime = null;
        final var live = new HashSet<Long>();
        update.presets().forEach(preset -> live.add(preset.id()));
        // Removes instances whose preset ID is no longer listed.
        this.instances.keySet().retainAll(live);
        for (final CameraTrackingState.Preset preset : update.presets()) {
            final boolean created = !this.instances.containsKey(preset.id());
            final Instance instance = this.instances.computeIfAbsent(preset.id(), ignored -> new Instance(preset));
            if (!instance.preset.equals(preset)) {
                // Position resets only when its sequence or value changed, so a spline-moved
                // position survives unrelated preset changes.
                if (instance.preset.positionSequence() != preset.positionSequence() || !instance.preset.position().equals(preset.position())) instance.position = preset.position();
                // Preset rotation is ignored while a tracker owns the orientation.
                if (instance.tracker == null && (instance.preset.rotationSequence() != preset.rotationSequence() || instance.preset.pitch() != preset.pitch() || instance.preset.yaw() != preset.yaw())) instance.orientation = orientation(preset);
                instance.preset = preset;
            }
            // Trackers are rebuilt only for a new target or a new instance, starting from the
            // current orientation; without a target, the orientation freezes at the tracker's last
            // aimed angles.
            if (newTarget || created) {
                if (update.target() == null) {
                    if (instance.tracker != null) instance.orientation = instance.tracker.stoppedOrientation();
                    instance.tracker = null;
                } else instance.tracker = new CameraTargetTracker(preset.settings(), instance.orientation);
            }
        }
        this.state = update;
        // The new state may now share the pending spline's epoch.
        this.applySpline();
    }

    /// Advances every tracker and spline by `delta`.
    ///
    /// A missing actor sample removes trackers that have already acquired the target.
    public void advance(final float delta, final LongFunction<Actor> actors) {
        if (this.state == null) return;
        final Actor actor = this.state.target() == null ? null : actors.apply(this.state.target().actorUniqueId());
        if (actor != null && this.lifetime == null) this.lifetime = actor.lifetime;
        // An actor with a lifetime other than the latched one counts as missing, which removes
        // trackers that already acquired the target.
        final CameraTargetTracker.Sample sample = actor != null && actor.lifetime.equals(this.lifetime) ? actor.sample : null;
        for (final Instance instance : this.instances.values()) {
            if (instance.tracker != null) instance.orientation = instance.tracker.advance(delta, instance.position, sample, this.state.target().offset());
            // The spline runs after the tracker, so while both exist the spline's pose wins; a
            // null result ends the playback.
            if (instance.spline != null) {
                final var sampled = instance.spline.advance(delta);
                if (sampled == null) instance.spline = null;
                else {
                    instance.position = sampled.position();
                    instance.orientation = sampled.orientation();
                }
            }
        }
    }

    /// Returns the active preset's pose when the position sequence matches the current state.
    public CameraPose active(final long positionSequence, final float fov, final int mode) {
        // Null for no state, a stale positionSequence, or an active preset without an instance; -1
        // never matches, since preset IDs are non-negative.
        if (this.state == null || this.state.positionSequence() != positionSequence) return null;
        final Instance instance = this.instances.get(this.state.activePreset());
        return instance == null ? null : new CameraPose(instance.position, instance.orientation, fov, mode);
    }

    public void clear() {
        this.instances.clear();
        this.state = null;
        this.pendingSpline = null;
        // Back to -1, so spline sequences are accepted afresh.
        this.appliedSpline = -1;
        this.lifetime = null;
    }

    private static CameraPose.Quaternion orientation(final CameraTrackingState.Preset preset) {
        // Only the orientation of the built pose is kept, with zero roll.
        return CameraPose.fromDegrees(CameraPose.Vector.ZERO, preset.pitch(), preset.yaw(), 0, 0).orientation();
    }

    /// A target sample tagged with the actor's lifetime.
    public record Actor(UUID lifetime, CameraTargetTracker.Sample sample) {
        /**
         * Both parts are required; lifetime is compared with the latched one in advance.
         */
        public Actor {
            if (lifetime == null || sample == null) throw new IllegalArgumentException("Invalid camera target actor");
        }
    }

    /// Current tracker and spline state addressed by one camera preset ID.
    private static final class Instance {
        private CameraTrackingState.Preset preset;
        private CameraPose.Vector position;
        private CameraPose.Quaternion orientation;
        /**
         * Null while no target is tracked; spline is likewise null while no playback runs.
         */
        private CameraTargetTracker tracker;
        private CameraSplinePlayback spline;

        private Instance(final CameraTrackingState.Preset preset) {
            this.preset = preset;
            this.position = preset.position();
            this.orientation = orientation(preset);
        }
    }
}
