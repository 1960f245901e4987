/*
 * Holds an immutable camera spline description: its duration, a linear flag, control points, and
 * two keyframe channels, one for progress and one for rotation. The constructor copies every list
 * and bounds every count. withPreviousChannels builds a copy whose channels are prefixed by
 * another program's keyframes, as CameraSplinePlayback.replace uses.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

public record CameraSplineProgram(
        float duration,
        boolean linear,
        List<CameraPose.Vector> points,
        List<Keyframe> progress,
        List<Keyframe> rotations
) {
    public static final int MAX_ENTRIES = 4096;

    public CameraSplineProgram {
        // Copies are taken before the size checks, so validation applies to the lists actually
        // stored.
        points = List.copyOf(points);
        progress = List.copyOf(progress);
        rotations = List.copyOf(rotations);
        // Empty channels are allowed here; CameraSplinePlayback and a non-live CameraSplineState
        // reject them.
        if (!Float.isFinite(duration) || duration < 0 || points.size() < (linear ? 3 : 4)
                || points.size() > MAX_ENTRIES || progress.size() > MAX_ENTRIES
                || rotations.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid camera spline program");
        }
    }

    public CameraSplineProgram withPreviousChannels(final CameraSplineProgram previous) {
        // With no previous program, this program is returned unchanged.
        if (previous == null) return this;
        return new CameraSplineProgram(
                duration,
                linear,
                points,
                append(previous.progress, progress),
                append(previous.rotations, rotations)
        );
    }

    private static List<Keyframe> append(final List<Keyframe> previous, final List<Keyframe> next) {
        // Checked before allocating, so an oversized merge fails here instead of in the
        // constructor.
        if (previous.size() + next.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many retained camera spline keyframes");
        final List<Keyframe> result = new ArrayList<>(previous.size() + next.size());
        result.addAll(previous);
        result.addAll(next);
        return result;
    }

    public record Keyframe(CameraPose.Vector value, float time, CameraEase ease) {
        public Keyframe {
            // A time only has to be finite; negative or out-of-order times pass.
            if (value == null || !Float.isFinite(time) || ease == null) throw new IllegalArgumentException("Invalid camera spline keyframe");
        }
    }
}
