/*
 * Plays a camera spline program over time. The constructor builds a Curve from the program's
 * points, which precomputes normalized chord-length segment starts and, for non-linear splines,
 * tangents. Each call to advance adds to the elapsed time and interpolates the progress and
 * rotation keyframe channels. It maps the progress x value through the curve to a position and
 * turns the rotation angles into a quaternion. Once elapsed passes the duration, or sampling
 * throws, advance returns null from then on. replace starts a new playback whose channels are
 * prefixed by this one's.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;

public final class CameraSplinePlayback {
    /**
     * Intervals no larger than this are treated as zero length, so the division that normalizes
     * them is skipped.
     */
    private static final float EPSILON = Math.ulp(1F);

    private final CameraSplineProgram program;
    private final Curve curve;
    private float elapsed;

    public CameraSplinePlayback(final CameraSplineProgram program, final float elapsed) {
        // A null program passes a null curve, so the check below raises IllegalArgumentException
        // rather than a NullPointerException.
        this(program, program == null ? null : new Curve(program.linear(), program.points()), elapsed);
    }

    CameraSplinePlayback(final CameraSplineProgram program, final Curve curve, final float elapsed) {
        // Both channels need at least one keyframe, because interpolate reads frames.get(0)
        // unconditionally.
        if (program == null || curve == null || program.progress().isEmpty() || program.rotations().isEmpty()
                || !Float.isFinite(elapsed) || elapsed < 0) {
            throw new IllegalArgumentException("Invalid camera spline playback");
        }
        this.program = program;
        this.curve = curve;
        this.elapsed = elapsed;
    }

    CameraSplinePlayback replace(final CameraSplineProgram program, final Curve curve, final float elapsed) {
        // The previous program's progress and rotation keyframes are prepended; points, duration
        // and elapsed come from the arguments, and append throws if the combined channels exceed
        // MAX_ENTRIES.
        return new CameraSplinePlayback(program.withPreviousChannels(this.program), curve, elapsed);
    }

    public Sample advance(final float delta) {
        if (!Float.isFinite(delta) || delta < 0) throw new IllegalArgumentException("Invalid camera spline delta");
        this.elapsed += delta;
        // The comparison is strict, so elapsed equal to the duration still yields a sample.
        if (this.elapsed > this.program.duration()) return null;
        try {
            final CameraPose.Vector progress = interpolate(this.program.progress(), this.elapsed, this.program.duration());
            final CameraPose.Vector rotation = interpolate(this.program.rotations(), this.elapsed, this.program.duration());
            return new Sample(
                    this.curve.evaluate(progress.x()),
                    CameraPose.Quaternion.fromAngles(rotation)
            );
        } catch (final IllegalArgumentException exception) {
            // Setting elapsed to infinity makes every later call fail the duration check, so a
            // failed sample ends playback for good.
            this.elapsed = Float.POSITIVE_INFINITY;
            return null;
        }
    }

    private static CameraPose.Vector interpolate(
            final List<CameraSplineProgram.Keyframe> frames,
            final float elapsed,
            final float duration
    ) {
        // The scan stops at the last frame whose successor's time is not after elapsed; with times
        // 0, 2, 5 and elapsed 3, lower is 1 and upper is 2.
        int lower = 0;
        while (lower < frames.size() - 1 && frames.get(lower + 1).time() <= elapsed) lower++;
        final int upper = Math.min(lower + 1, frames.size() - 1);
        final CameraSplineProgram.Keyframe start = frames.get(lower);
        final CameraSplineProgram.Keyframe end = frames.get(upper);
        // Past the last keyframe, lower equals upper, so start and end are the same frame and the
        // value holds constant until the duration.
        final float terminal = lower == upper ? duration : end.time();
        final float interval = terminal - start.time();
        // Continuing the example, start 2, end 5 and elapsed 3 give linear = 1/3, which the start
        // frame's easing then reshapes.
        final float linear = interval > EPSILON ? (elapsed - start.time()) / interval : 0F;
        final float eased = start.ease().factor(linear);
        return weighted(start.value(), end.value(), eased);
    }

    private static CameraPose.Vector weighted(
            final CameraPose.Vector start,
            final CameraPose.Vector end,
            final float factor
    ) {
        // A factor of 0 returns start and 1 returns end; factors outside [0, 1] extrapolate along
        // the line.
        final float inverse = 1F - factor;
        return new CameraPose.Vector(
                inverse * start.x() + end.x() * factor,
                inverse * start.y() + end.y() * factor,
                inverse * start.z() + end.z() * factor
        );
    }

    public record Sample(CameraPose.Vector position, CameraPose.Quaternion orientation) {
    }

    /**
     * Parameterizes either a polyline or a Hermite curve with central-difference tangents by
     * normalized chord length, so progress 0 is the first point and 1 the last.
     */
    static final class Curve {
        private final boolean linear;
        private final List<CameraPose.Vector> points;
        private final CameraPose.Vector[] velocities;
        /**
         * starts[i] is the fraction of total length at which segment i begins; starts[0] is always
         * 0.
         */
        private final float[] starts;

        Curve(final boolean linear, final List<CameraPose.Vector> points) {
            if (points.size() < (linear ? 3 : 4) || points.size() > CameraSplineProgram.MAX_ENTRIES) {
                throw new IllegalArgumentException("Invalid camera spline point count");
            }
            this.linear = linear;
            this.points = List.copyOf(points);
            this.starts = new float[points.size() - 1];
            float sum = 0F;
            for (int i = 0; i < starts.length; i++) {
                starts[i] = sum;
                final CameraPose.Vector segment = points.get(i + 1).subtract(points.get(i));
                // For points (0,0,0), (3,4,0), (3,4,5) the segments are 5 and 5, so the sum is 10
                // and starts become [0, 0.5].
                sum += (float) Math.sqrt(segment.x() * segment.x() + segment.y() * segment.y() + segment.z() * segment.z());
            }
            // A zero or non-finite total is rejected before the loop below divides by it.
            if (!Float.isFinite(sum) || sum <= EPSILON) throw new IllegalArgumentException("Invalid camera spline length");
            for (int i = 0; i < starts.length; i++) starts[i] /= sum;
            this.velocities = linear ? null : new CameraPose.Vector[points.size()];
            if (linear) return;
            for (int i = 0; i < velocities.length; i++) {
                // Interior tangents are half the span between neighbours; at the ends the index
                // clamps, giving a one-sided difference such as (p1 - p0) / 2 for the first point.
                final CameraPose.Vector segment = points.get(Math.min(i + 1, points.size() - 1))
                        .subtract(points.get(Math.max(0, i - 1)));
                velocities[i] = new CameraPose.Vector(segment.x() * 0.5F, segment.y() * 0.5F, segment.z() * 0.5F);
            }
        }

        CameraPose.Vector evaluate(final float progress) {
            int lower = 0;
            while (lower < starts.length - 1 && starts[lower + 1] <= progress) lower++;
            final int next = lower + 1;
            final float start = starts[lower];
            // The last segment ends at 1.
            final float interval = (next < starts.length ? starts[next] : 1F) - start;
            // Progress outside [0, 1] gives local outside [0, 1] and extrapolates the end
            // segments.
            final float local = interval > EPSILON ? (progress - start) / interval : 0F;
            final CameraPose.Vector first = points.get(lower);
            final CameraPose.Vector second = points.get(next);
            if (linear) return weighted(first, second, local);
            // Cubic Hermite basis functions
            final float twiceSquared = (local + local) * local, twiceCubed = local * twiceSquared;
            final float threeSquared = 3F * local * local, cubed = local * local * local;
            // At local 0.5 these give h0 = 0.5, h1 = 0.125, h2 = 0.5, h3 = -0.125; at 0 and 1 the
            // result is exactly first and second.
            final float h0 = twiceCubed - threeSquared + 1F, h1 = cubed - twiceSquared + local, h2 = threeSquared - twiceCubed, h3 = cubed - local * local;
            final CameraPose.Vector firstVelocity = velocities[lower], secondVelocity = velocities[next];
            return new CameraPose.Vector(
                    h3 * secondVelocity.x() + (h2 * second.x() + (h1 * firstVelocity.x() + h0 * first.x())),
                    h3 * secondVelocity.y() + (h2 * second.y() + (h1 * firstVelocity.y() + h0 * first.y())),
                    h3 * secondVelocity.z() + (h2 * second.z() + (h1 * firstVelocity.z() + h0 * first.z()))
            );
        }
    }
}
