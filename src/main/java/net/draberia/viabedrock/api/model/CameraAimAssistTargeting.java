/*
 * Scores candidate points against an origin and a view direction, and picks the lowest score among
 * eligible candidates. priorityScale turns an integer priority into a scale. That scale both gates
 * eligibility and weights the score. select checks each candidate's points and keeps the first
 * strictly lowest score.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;
import java.util.Objects;

/** Bedrock entity-target scoring and selection. */
public final class CameraAimAssistTargeting {

    private CameraAimAssistTargeting() {
    }

    /** Lower is better. Mode 0 is angle-dominant; every other mode is scaled squared distance. */
    public static float score(final CameraPose.Vector origin, final CameraPose.Vector direction, final CameraPose.Vector point, final float priorityDistance, final int mode) {
        final float x = point.x() - origin.x();
        final float y = point.y() - origin.y();
        final float z = point.z() - origin.z();
        if (mode == 0) {
            final float length = (float) Math.sqrt(x * x + y * y + z * z);
            // An offset shorter than 1e-4 becomes the zero vector, so its alignment is 0.
            final float normalizedX = length < 1.0e-4f ? 0.0f : x / length;
            final float normalizedY = length < 1.0e-4f ? 0.0f : y / length;
            final float normalizedZ = length < 1.0e-4f ? 0.0f : z / length;
            final float alignment = normalizedX * direction.x() + normalizedY * direction.y() + normalizedZ * direction.z();
            // An alignment of 1 gives about 0 before the scale, 0 gives 1.5707964 and -1 gives
            // 3.1415927, so points closer to the view direction score lower.
            return priorityDistance * (-0.87266463f * alignment + -0.6981317f * alignment * alignment * alignment + 1.5707964f);
        }
        // The offset is scaled before measuring its squared length.
        final float scaledX = x * priorityDistance;
        final float scaledY = y * priorityDistance;
        final float scaledZ = z * priorityDistance;
        // With offset (3, 4, 0) and scale 0.5 the result is 6.25, which is scale squared times 25.
        return scaledX * scaledX + scaledY * scaledY + scaledZ * scaledZ;
    }

    /** `1.1 - priority * 0.01`, clamped to the [0.1, 1.1] range. */
    public static float priorityScale(final int priority) {
        // Priority 50 gives 0.6 and priority 0 gives 1.1. Priority 200 computes to -0.9 and clamps
        // to 0.1, and priority -10 clamps to 1.1.
        return Math.clamp(1.1f - priority * 0.01f, 0.1f, 1.1f);
    }

    /** The neutral scale 1.1 (priority zero or below) is not eligible. */
    public static boolean eligible(final float scale) {
        // The 1e-5 tolerance absorbs float error around 1.1. Priority 1 gives 1.09, which is
        // eligible.
        return Float.isFinite(scale) && Math.abs(scale - 1.1f) > 1.0e-5f;
    }

    /** First strictly best point wins; returns null when nothing eligible scores. */
    public static <T> Selection<T> select(
        final CameraPose.Vector origin,
        final CameraPose.Vector direction,
        final int mode,
        final Iterable<Candidate<T>> candidates
    ) {
        T selected = null;
        CameraPose.Vector point = null;
        // Comparisons are strict, so ties keep the earlier point, and NaN or MAX_VALUE scores
        // never win.
        float bestScore = Float.MAX_VALUE;
        for (final Candidate<T> candidate : candidates) {
            if (!eligible(candidate.scale)) {
                continue;
            }
            for (final CameraPose.Vector candidatePoint : candidate.points) {
                final float candidateScore = score(origin, direction, candidatePoint, candidate.scale, mode);
                if (candidateScore < bestScore) {
                    bestScore = candidateScore;
                    selected = candidate.identity;
                    point = candidatePoint;
                }
            }
        }
        // Null also results when every eligible candidate has an empty point list.
        return selected == null ? null : new Selection<>(selected, point, bestScore);
    }

    public record Candidate<T>(T identity, List<CameraPose.Vector> points, float scale) {

        public Candidate {
            Objects.requireNonNull(identity);
            // The points are copied into an immutable list, which may be empty but may not hold
            // more than three points.
            points = List.copyOf(points);
            if (points.size() > 3 || !Float.isFinite(scale)) {
                throw new IllegalArgumentException("Invalid aim-assist candidate");
            }
        }
    }

    public record Selection<T>(T identity, CameraPose.Vector position, float score) {
    }

}
