/*
 * Tracks where an actor should appear from a stream of spatial commands for one entity and
 * lifetime. apply keeps the newest command by revision, and each new revision goes through
 * receive, which either stores a history position for prediction-component commands or sets an
 * interpolation toward the new position, possibly queued behind one that must finish.
 * beforePhysics advances everything by one tick, starts a queued target once allowed, and switches
 * prediction on or off from the command's client-predicted flag. position then prefers the history
 * position while prediction is enabled and otherwise uses the active interpolation's target.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class NativeMovementSources {

    private ActorSpatialCommand command;
    private Position3f historyPosition;
    private Interpolation interpolation = Interpolation.EMPTY;
    private QueuedTarget queued;
    /**
     * Set while the command is client predicted; receive then treats prediction commands like
     * ordinary movement.
     */
    private boolean disabled;

    public NativeMovementSources(final ActorSpatialCommand command) {
        this.command = command;
        this.historyPosition = command.predictionComponent() ? command.position() : null;
        // A revision-0 command only seeds state; any later revision is also handled as a movement.
        if (command.revision() != 0) receive(command);
    }

    public void apply(final ActorSpatialCommand command) {
        // Commands for another entity id or another lifetime are rejected outright.
        if (command.entityId() != this.command.entityId() || !command.lifetime().equals(this.command.lifetime())) {
            throw new IllegalArgumentException("Spatial command belongs to another actor");
        }
        // Older revisions are dropped; an equal revision replaces the stored command without
        // counting as a new movement.
        if (command.revision() < this.command.revision()) return;
        final boolean movement = command.revision() != this.command.revision();
        this.command = command;
        if (movement) receive(command);
    }

    private void receive(final ActorSpatialCommand movement) {
        // Clearing the interpolation leaves any queued target in place.
        if (movement.action() == ActorSpatialCommand.Action.CLEAR_INTERPOLATION) {
            this.interpolation = Interpolation.EMPTY;
            return;
        }
        // While prediction is enabled, a prediction command only moves the history position and
        // starts no interpolation.
        if (movement.predictionComponent() && !this.disabled) {
            this.historyPosition = movement.position();
            return;
        }

        // Durations below 3, compared unsigned, become 3 steps: a duration of 0 gives 3, a
        // duration of 10 gives 10.
        final int steps = Long.compareUnsigned(movement.duration(), 3) < 0 ? 3 : (int) movement.duration();
        final boolean forced = (movement.flags() & 8) != 0;
        Interpolation next = this.interpolation;
        // An unfinished interpolation that must complete delays the new target unless it is forced
        if (forced || !next.mustComplete || next.positionSteps == 0) {
            // The new target's position and rotation counters start equal, its head counter at 0,
            // and it must complete only if it was forced.
            next = new Interpolation(movement.position(), steps, steps, 0, forced);
            this.queued = null;
        } else {
            // A later unforced target replaces any earlier queued one while the current
            // interpolation keeps running.
            this.queued = new QueuedTarget(movement.position(), steps);
        }
        if (movement.headRotation()) {
            // A head-rotation command sets the rotation and head counters to 3 and keeps the
            // position target and its steps.
            next = new Interpolation(next.target, next.positionSteps, 3, 3, next.mustComplete);
        }
        this.interpolation = next;
    }

    public void beforePhysics(final Position3f lastResolved) {
        // Each call is one tick: every counter drops by one and stops at 0.
        this.interpolation = new Interpolation(this.interpolation.target, decrement(this.interpolation.positionSteps),
            decrement(this.interpolation.rotationSteps), decrement(this.interpolation.headSteps), this.interpolation.mustComplete);
        if (this.queued != null) {
            if (this.interpolation.mustComplete && this.interpolation.positionSteps != 0) {
                // While the current target must still finish, the queued target loses one step per
                // tick but keeps at least one: 5 becomes 4, while 1 stays 1.
                this.queued = new QueuedTarget(this.queued.target, Math.max(2, this.queued.steps) - 1);
            } else {
                this.interpolation = new Interpolation(this.queued.target, this.queued.steps, this.queued.steps, 0, false);
                this.queued = null;
            }
        }

        if (!this.command.predictionComponent()) return;
        // Client prediction clears all history and interpolation; when it ends, history resumes
        // from the last resolved position.
        if (this.command.clientPredicted()) {
            this.disabled = true;
            this.historyPosition = null;
            this.interpolation = Interpolation.EMPTY;
            this.queued = null;
        } else {
            if (this.disabled) this.historyPosition = lastResolved;
            this.disabled = false;
        }
    }

    public ActorSpatialCommand command() {
        return this.command;
    }

    public Interpolation interpolation() {
        return this.interpolation;
    }

    public Position3f position(final Interpolation visual) {
        return select(this.historyPosition, this.command.predictionComponent() && !this.disabled, visual);
    }

    public static Position3f select(final Position3f history, final boolean enabled, final Interpolation visual) {
        // With no history and no active interpolation the result is null.
        return enabled && history != null ? history : visual.active() ? visual.target : null;
    }

    public static CollisionContact.Box bounds(final Position3f center, final float width, final float height, final float originToBottom) {
        final float radius = width * 0.5F;
        final float minX = center.x() - radius;
        final float maxX = center.x() + radius;
        final float minY = center.y() - originToBottom;
        final float maxY = minY + height;
        final float minZ = center.z() - radius;
        final float maxZ = center.z() + radius;
        // The comparisons swap reversed edges, so a negative width still gives min not above max:
        // width -2 around x yields the box from x - 1 to x + 1.
        return new CollisionContact.Box(maxX >= minX ? minX : maxX, maxY >= minY ? minY : maxY,
            maxZ >= minZ ? minZ : maxZ, maxX <= minX ? minX : maxX, maxY <= minY ? minY : maxY,
            maxZ <= minZ ? minZ : maxZ);
    }

    private static int decrement(final int value) {
        // Values at or below 0 are returned unchanged.
        return value > 0 ? value - 1 : value;
    }

    /**
     * Counters count down per tick; the interpolation is active while any counter is non-zero, so
     * EMPTY is inactive.
     */
    public record Interpolation(Position3f target, int positionSteps, int rotationSteps, int headSteps, boolean mustComplete) {

        public static final Interpolation EMPTY = new Interpolation(Position3f.ZERO, 0, 0, 0, false);

        public boolean active() {
            return this.positionSteps != 0 || this.rotationSteps != 0 || this.headSteps != 0;
        }

    }

    private record QueuedTarget(Position3f target, int steps) {
    }

}
