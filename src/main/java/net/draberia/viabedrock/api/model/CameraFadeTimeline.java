/*
 * Merges fade instructions into one keyframe list. Each apply shifts the existing keyframes back
 * by elapsed, so elapsed counts from the previous apply. It then seeds the current alpha at time 0
 * and inserts fade-in, hold and fade-out points. snapshot wraps the list in a CameraFadeState. The
 * color is taken only when no fade is running, so an overlapping fade keeps the earlier color.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.CameraInstruction;

public final class CameraFadeTimeline {

    private final List<CameraFadeState.Point> points = new ArrayList<>();
    private float red;
    private float green;
    private float blue;

    public void apply(final CameraInstruction.Fade fade, final float elapsed) {
        // Missing times default to 1 fade-in, 0.5 hold and 1 fade-out; a missing color defaults to
        // black.
        final CameraInstruction.Times times = fade.times() == null ? new CameraInstruction.Times(1, 0.5F, 1) : fade.times();
        final CameraInstruction.Vec3 color = fade.color() == null ? new CameraInstruction.Vec3(0, 0, 0) : fade.color();
        if (!valid(times.fadeIn()) || !valid(times.hold()) || !valid(times.fadeOut()) || !Float.isFinite(times.fadeIn() + times.hold() + times.fadeOut())
                || !Float.isFinite(color.x()) || !Float.isFinite(color.y()) || !Float.isFinite(color.z()) || !valid(elapsed)) {
            throw new IllegalArgumentException("Invalid camera fade instruction");
        }
        // Samples the alpha before the list changes, so the new fade continues from what is
        // showing.
        final float current = this.snapshot(elapsed).alpha(elapsed);
        if (!this.points.isEmpty() && elapsed >= this.points.getLast().time()) {
            this.points.clear();
        }
        if (this.points.isEmpty()) {
            this.red = color.x();
            this.green = color.y();
            this.blue = color.z();
        } else {
            // Moves the remaining keyframes onto the new origin, drops those already passed, and
            // pins the current alpha at time 0.
            this.points.replaceAll(point -> new CameraFadeState.Point(point.time() - elapsed, point.alpha()));
            this.points.removeIf(point -> point.time() < 0);
            if (!this.points.isEmpty()) this.points.addFirst(new CameraFadeState.Point(0, current));
        }
        // Stretches the hold so the whole fade lasts at least 0.5. For example, fade-in 0.1, hold
        // 0 and fade-out 0.2 give a hold of 0.2.
        final float hold = Math.max(0.5F - (times.fadeIn() + times.fadeOut()), times.hold());
        this.insert(times.fadeIn(), 1);
        this.insert(times.fadeIn() + hold, 1);
        this.insert(times.fadeIn() + hold + times.fadeOut(), 0);
    }

    public CameraFadeState snapshot(final float elapsed) {
        return this.points.isEmpty() || elapsed >= this.points.getLast().time()
                ? CameraFadeState.EMPTY
                : new CameraFadeState(this.red, this.green, this.blue, elapsed, this.points);
    }

    private void insert(final float time, final float alpha) {
        final CameraFadeState current = new CameraFadeState(this.red, this.green, this.blue, 0, this.points);
        // Skips the point if the existing curve already reaches at least this alpha there and the
        // list extends past this time.
        if (!this.points.isEmpty() && current.alpha(time) + 1.0E-4F >= alpha && this.points.getLast().time() + 1.0E-4F >= time) return;
        int index = 0;
        while (index < this.points.size() && time >= this.points.get(index).time()) {
            // A time within 1.0E-4 of an existing keyframe overwrites that keyframe's alpha
            // instead of adding a duplicate.
            if (time <= this.points.get(index).time() + 1.0E-4F) {
                this.points.set(index, new CameraFadeState.Point(this.points.get(index).time(), alpha));
                this.prune();
                return;
            }
            index++;
        }
        this.points.add(index, new CameraFadeState.Point(time, alpha));
        this.prune();
    }

    private void prune() {
        // Removes each interior point whose alpha is no higher than either neighbor's. The index
        // stays in place after a removal so the shifted point is checked next, and the endpoints
        // always stay.
        int index = 1;
        while (index < this.points.size() - 1) {
            final float value = this.points.get(index).alpha();
            if (this.points.get(index - 1).alpha() < value || this.points.get(index + 1).alpha() < value) {
                index++;
            } else {
                this.points.remove(index);
            }
        }
    }

    private static boolean valid(final float value) {
        return Float.isFinite(value) && value >= 0;
    }

}
