/*
 * Runs one FOV transition over time. apply turns a Command into a new Transition that starts at
 * the rendered value, or retargets the running one. advance is called each frame with the elapsed
 * seconds and returns the value to use, or null when no transition is active. state and restore
 * save and put back a transition as it is.
 */
package net.draberia.viabedrock.api.model;

public final class CameraFovTimeline {
    private CameraFovState.Transition state = CameraFovState.Transition.EMPTY;

    public CameraFovState.Transition state() {
        return this.state;
    }

    public void restore(final CameraFovState.Transition state) {
        this.state = state;
    }

    public void apply(final CameraFovState.Command command, final CameraFovState.Value rendered, final CameraFovState.Value normal) {
        // Clearing with no duration drops the override at once.
        if (command.clear() && command.duration() <= 0.0F) {
            this.state = CameraFovState.Transition.EMPTY;
            return;
        }
        // A clear eases back to the normal value; otherwise the command's degrees become constant
        // radians.
        final CameraFovState.Value target = command.clear() ? normal : CameraFovState.Value.constant(command.value() * CameraFovState.DEGREES_TO_RADIANS);
        if (command.duration() > 0.0F) {
            // A timed command restarts easing from the rendered value. The clear flag is kept once
            // set, so a clear stays pending through later timed commands.
            this.state = new CameraFovState.Transition(
                true, true, command.clear() || this.state.clear(), rendered, target, rendered,
                0.0F, command.duration(), command.ease());
        } else {
            // An instant command only swaps the target. A running ease keeps its start, progress
            // and timing and heads for the new target; a state that is not easing snaps to it on
            // the next advance.
            this.state = new CameraFovState.Transition(
                true, this.state.easing(), this.state.clear(), this.state.start(), target,
                this.state.current(), this.state.progress(), this.state.duration(), this.state.ease());
        }
    }

    public CameraFovState.Value advance(final float deltaSeconds) {
        if (!Float.isFinite(deltaSeconds) || deltaSeconds < 0.0F) {
            throw new IllegalArgumentException("Invalid camera FOV frame delta");
        }
        if (!this.state.active()) {
            return null;
        }
        final CameraFovState.Transition old = this.state;
        // Without easing, or with a duration of at most one ulp, the target is returned directly.
        // A clearing transition then ends; any other holds at the target.
        if (!old.easing() || old.duration() <= Math.ulp(1.0F)) {
            if (old.clear()) {
                this.state = CameraFovState.Transition.EMPTY;
            } else {
                this.state = new CameraFovState.Transition(
                    true, old.easing(), false, old.start(), old.target(), old.target(),
                    old.progress(), old.duration(), old.ease());
            }
            return old.target();
        }
        // Progress grows by delta over duration, capped at 1; with a duration of 2, 0.5 seconds
        // moves progress from 0 to 0.25.
        final float progress = Math.min(1.0F, old.progress() + deltaSeconds / old.duration());
        final CameraFovState.Value current = old.start().interpolate(
            old.target(), old.ease().factor(progress));
        // At full progress the duration becomes 0, so the next advance takes the direct branch,
        // which returns the target and ends a clearing transition.
        this.state = new CameraFovState.Transition(
            true, true, old.clear(), old.start(), old.target(), current,
            progress, progress == 1.0F ? 0.0F : old.duration(), old.ease());
        return current;
    }
}
