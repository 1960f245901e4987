/*
 * Builds a view volume from four side planes through the camera origin plus a far plane, with no
 * near plane. create derives right and up axes from the direction, sizes the far rectangle from
 * the two angles, and forms planes whose normals point inward. accepts takes a box's point nearest
 * the origin and requires it to be within range and inside every plane. candidates picks which box
 * set to test and emits the centre of each accepted box as a target point.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;

/** Aim-assist view frustum built from the camera origin and direction, bounded by a far plane. */
public record CameraAimAssistFrustum(CameraPose.Vector origin, CameraPose.Vector direction, CameraPose.Vector farCenter, CameraPose.Vector right, CameraPose.Vector up, float horizontalExtent, float verticalExtent, float distance, List<Plane> planes) {

    public CameraAimAssistFrustum {
        planes = List.copyOf(planes);
        // contains walks these five in the order left, right, bottom, top, far.
        if (planes.size() != 5) throw new IllegalArgumentException("Aim-assist geometry requires five planes");
    }

    public static CameraAimAssistFrustum create(final CameraPose.Vector origin, final CameraPose.Vector direction, final float verticalAngle, final float horizontalAngle, final float distance) {
        if (!Float.isFinite(verticalAngle) || !Float.isFinite(horizontalAngle) || !Float.isFinite(distance) || verticalAngle < 10 || verticalAngle > 90 || horizontalAngle < 10 || horizontalAngle > 90 || distance < 1.0F || distance > 16.0F) {
            throw new IllegalArgumentException("Invalid aim-assist geometry settings");
        }
        // Right is world up (0, 1, 0) crossed with the direction, giving (dz, 0, -dx). For
        // direction (0, 0, 1) this is (1, 0, 0), and up becomes (0, 1, 0).
        final float rightX = direction.y() * 0.0F + direction.z();
        final float rightY = direction.z() * 0.0F - direction.x() * 0.0F;
        final float rightZ = -direction.x() - direction.y() * 0.0F;
        final float rightLength = (float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
        // A vertical direction leaves right near zero, so it falls back to the zero vector. Up is
        // then zero, all far corners coincide with farCenter, the side planes get zero normals,
        // and contains returns false for every point.
        final CameraPose.Vector right = rightLength < 0.0001F ? CameraPose.Vector.ZERO : new CameraPose.Vector(rightX / rightLength, rightY / rightLength, rightZ / rightLength);
        final CameraPose.Vector up = cross(direction, right);
        // Half-extents of the far rectangle. With horizontalAngle 60 and distance 10 this is
        // tan(30°) × 10 ≈ 5.77, taking the trigonometry helpers as the standard functions.
        final float horizontal = tangent(horizontalAngle * 0.5F * CameraFovState.DEGREES_TO_RADIANS) * distance;
        final float vertical = tangent(verticalAngle * 0.5F * CameraFovState.DEGREES_TO_RADIANS) * distance;
        final CameraPose.Vector farCenter = origin.add(scale(direction, distance));
        final CameraPose.Vector horizontalOffset = scale(right, horizontal);
        final CameraPose.Vector verticalOffset = scale(up, vertical);
        final CameraPose.Vector farTopLeft = farCenter.subtract(horizontalOffset).add(verticalOffset);
        final CameraPose.Vector farTopRight = farCenter.add(horizontalOffset).add(verticalOffset);
        final CameraPose.Vector farBottomLeft = farCenter.subtract(horizontalOffset).subtract(verticalOffset);
        final CameraPose.Vector farBottomRight = farCenter.add(horizontalOffset).subtract(verticalOffset);
        // For direction (0, 0, 1) from the origin, the side normals are (2vD, 0, 2hv), (-2vD, 0,
        // 2hv), (0, 2hD, 2hv) and (0, -2hD, 2hv), each positive at farCenter. The far plane keeps
        // points p with dot(p, direction) < dot(farCenter, direction).
        final List<Plane> planes = List.of(
                plane(cross(farTopLeft.subtract(origin), farBottomLeft.subtract(farTopLeft)), origin),
                plane(cross(origin.subtract(farTopRight), farBottomRight.subtract(farTopRight)), origin),
                plane(cross(farBottomRight.subtract(farBottomLeft), origin.subtract(farBottomRight)), origin),
                plane(cross(origin.subtract(farTopLeft), farTopRight.subtract(origin)), origin),
                new Plane(-direction.x(), -direction.y(), -direction.z(), dot(farCenter, direction))
        );
        return new CameraAimAssistFrustum(origin, direction, farCenter, right, up, horizontal, vertical, distance, planes);
    }

    public boolean contains(final CameraPose.Vector point) {
        for (final Plane plane : this.planes) {
            if (!plane.contains(point)) return false;
        }
        return true;
    }

    /** Tests the box point closest to the origin against the distance and the frustum planes. */
    public boolean accepts(final CameraRaycast.Box box) {
        // Clamping each axis finds the box point nearest the origin. A box enclosing the origin
        // clamps to the origin itself, which lies on all four side planes and so fails their
        // strict test.
        final float x = clamp(this.origin.x(), box.minX(), box.maxX());
        final float y = clamp(this.origin.y(), box.minY(), box.maxY());
        final float z = clamp(this.origin.z(), box.minZ(), box.maxZ());
        final float dx = this.origin.x() - x;
        final float dy = this.origin.y() - y;
        final float dz = this.origin.z() - z;
        // The range check is strict, so a box whose nearest point is exactly distance away is
        // refused.
        return dx * dx + dy * dy + dz * dz < this.distance * this.distance && this.contains(new CameraPose.Vector(x, y, z));
    }

    public <T> List<CameraAimAssistTargeting.Candidate<T>> candidates(
            final T identity,
            final List<CameraRaycast.Box> subHitboxes,
            final List<CameraRaycast.Box> pickingBoxes,
            final CameraRaycast.Box axisAligned,
            final int existingCandidates,
            final float weight
    ) {
        if (existingCandidates < 0) throw new IllegalArgumentException("Invalid aim-assist candidate count");
        // A negative count throws, and a count of 101 or more yields no candidates.
        if (existingCandidates >= 101) return List.of();
        // Sub-hitboxes are used when present, then picking boxes. Only when both are empty is the
        // axis-aligned box tested alone.
        final List<CameraRaycast.Box> boxes = !subHitboxes.isEmpty() ? subHitboxes : pickingBoxes.isEmpty() ? List.of(axisAligned) : pickingBoxes;
        final List<CameraAimAssistTargeting.Candidate<T>> result = new ArrayList<>();
        for (final CameraRaycast.Box box : boxes) {
            if (this.accepts(box)) {
                // Each accepted box becomes one candidate with its centre as the only point. For
                // example, a box from (0, 0, 0) to (2, 4, 2) yields (1, 2, 1).
                result.add(new CameraAimAssistTargeting.Candidate<>(identity, List.of(new CameraPose.Vector(
                        (box.maxX() - box.minX()) * 0.5F + box.minX(),
                        (box.maxY() - box.minY()) * 0.5F + box.minY(),
                        (box.maxZ() - box.minZ()) * 0.5F + box.minZ()
                )), weight));
            }
        }
        return List.copyOf(result);
    }

    private static float clamp(final float value, final float min, final float max) {
        // Returns max when value exceeds it and min when value is at or below it.
        return max < value ? max : value <= min ? min : value;
    }

    private static float tangent(final float angle) {
        return BedrockTrigonometry.sine(angle) / BedrockTrigonometry.cosine(angle);
    }

    private static CameraPose.Vector scale(final CameraPose.Vector vector, final float factor) {
        return new CameraPose.Vector(vector.x() * factor, vector.y() * factor, vector.z() * factor);
    }

    private static CameraPose.Vector cross(final CameraPose.Vector left, final CameraPose.Vector right) {
        return new CameraPose.Vector(
                left.y() * right.z() - left.z() * right.y(),
                left.z() * right.x() - left.x() * right.z(),
                left.x() * right.y() - left.y() * right.x()
        );
    }

    private static float dot(final CameraPose.Vector left, final CameraPose.Vector right) {
        return left.x() * right.x() + left.y() * right.y() + left.z() * right.z();
    }

    private static Plane plane(final CameraPose.Vector normal, final CameraPose.Vector point) {
        // The offset makes the plane evaluate to zero at point, so the plane passes through it.
        return new Plane(normal.x(), normal.y(), normal.z(), -dot(point, normal));
    }

    /** Positive-inside plane in the form x * px + y * py + z * pz + offset. */
    public record Plane(float x, float y, float z, float offset) {

        public boolean contains(final CameraPose.Vector point) {
            // The test is strictly positive, so points on the plane count as outside.
            return this.x * point.x() + this.y * point.y() + this.z * point.z() + this.offset > 0;
        }
    }
}
