/*
 * Pulls a third-person camera toward a hitbox center when the Raycast callback reports geometry in
 * the way, and smooths the chosen distance over frames. Each advance call casts eight parallel
 * rays along the center-to-camera vector to cap the radius. It can then cast weighted feeler rays
 * fanned sideways and up/down to lower the radius further. Finally it takes a spring step from the
 * stored State toward that target. The State is replaced on every third-person call, so calls must
 * come in frame order, each with its elapsed delta.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;
import java.util.Objects;

public final class CameraAvoidance {

    private final Settings settings;
    /**
     * Carries the filtered radius and its velocity from one frame to the next, and is swapped for
     * a new State after each third-person advance.
     */
    private State state;

    public CameraAvoidance(final Settings settings, final State state) {
        this.settings = Objects.requireNonNull(settings);
        this.state = Objects.requireNonNull(state);
    }

    public State state() {
        return this.state;
    }

    public CameraPose.Vector advance(
            float delta,
            final CameraPose.Vector hitboxCenter,
            final CameraPose.Vector desiredCamera,
            final Float freeOrbitRadius,
            final float boundaryRadius,
            final boolean firstPerson,
            final Float springOverride,
            final Raycast raycast
    ) {
        // Only delta and boundaryRadius get the finiteness check here; the two optional floats are
        // checked in the condition below.
        finite(delta, boundaryRadius);
        if (delta < 0.0F || boundaryRadius < 0.0F
                || freeOrbitRadius != null && (!Float.isFinite(freeOrbitRadius) || freeOrbitRadius < 0.0F)
                || springOverride != null && (!Float.isFinite(springOverride) || springOverride < 0.0F)) {
            throw new IllegalArgumentException("Invalid camera avoidance frame");
        }
        // First person skips all casting and leaves the stored state unchanged.
        if (firstPerson) {
            return hitboxCenter;
        }
        final CameraPose.Vector vector = desiredCamera.subtract(hitboxCenter);
        final float cameraDistance = length(vector);
        // A free orbit radius replaces the current camera distance as the wanted radius, while the
        // cast direction still comes from vector.
        final float desiredRadius = freeOrbitRadius != null ? freeOrbitRadius : cameraDistance;
        float maxRadius = Float.MAX_VALUE;
        // Covers the eight corners of a 0.2-wide cube around the center: bit 0 picks the x side,
        // bit 1 the y side and bit 2 the z side. For example, i = 5 gives offsets (+0.1, -0.1,
        // +0.1).
        for (int i = 0; i < 8; i++) {
            final CameraPose.Vector corner = new CameraPose.Vector(
                    hitboxCenter.x() + ((i & 1) * 2 - 1) * 0.1F,
                    hitboxCenter.y() + ((i & 2) - 1) * 0.1F,
                    hitboxCenter.z() + ((i >> 1 & 2) - 1) * 0.1F
            );
            final CameraPose.Vector hit = raycast.cast(corner, vector.add(corner));
            if (hit != null) {
                // Hit distance minus the boundary, but never below the boundary itself. For
                // example, a hit 3.0 away with boundary 0.5 caps the radius at 2.5.
                final float candidate = length(hitboxCenter.subtract(hit)) - boundaryRadius;
                maxRadius = Math.min(maxRadius, Math.max(boundaryRadius, candidate));
            }
        }
        // With no hits, maxRadius stays at Float.MAX_VALUE and the desired radius passes through.
        // For example, desired 4 with cap 2.5 gives 2.5.
        final float boomRadius = this.constrain(desiredRadius, maxRadius);
        float filteredRadius = this.state.radius;
        float filteredVelocity = this.state.velocity;
        // A new obstruction snaps the filtered radius inward at once and zeroes its velocity, so
        // only outward movement is smoothed.
        if (boomRadius < filteredRadius) {
            filteredRadius = boomRadius;
            filteredVelocity = 0.0F;
        }
        float targetRadius = boomRadius;
        if (!this.settings.horizontal.isEmpty() || !this.settings.vertical.isEmpty()) {
            // atan2 and acos need a direction, and dividing by a zero distance would give NaN.
            if (cameraDistance == 0.0F) {
                throw new IllegalArgumentException("Camera feelers require a nonzero direction");
            }
            final float azimuth = (float) Math.atan2(vector.z(), vector.x());
            final float inclination = (float) Math.acos(vector.y() / cameraDistance);
            // Four passes: horizontal rays swept to both sides in azimuth, then vertical rays
            // swept both ways in inclination. The smallest result wins.
            targetRadius = Math.min(
                    targetRadius,
                    this.feelers(this.settings.horizontal, azimuth, inclination, boomRadius, hitboxCenter, raycast, true, 1)
            );
            targetRadius = Math.min(
                    targetRadius,
                    this.feelers(this.settings.horizontal, azimuth, inclination, boomRadius, hitboxCenter, raycast, true, -1)
            );
            targetRadius = Math.min(
                    targetRadius,
                    this.feelers(this.settings.vertical, azimuth, inclination, boomRadius, hitboxCenter, raycast, false, -1)
            );
            targetRadius = Math.min(
                    targetRadius,
                    this.feelers(this.settings.vertical, azimuth, inclination, boomRadius, hitboxCenter, raycast, false, 1)
            );
        }
        // Reapplies the minimum to the feeler result while capping it at the boom radius.
        targetRadius = this.constrain(boomRadius, targetRadius);
        final float spring = springOverride != null ? springOverride : this.settings.spring;
        // A zero spring, as in Settings.boom, jumps straight to the target with no velocity.
        if (spring == 0.0F) {
            filteredRadius = targetRadius;
            filteredVelocity = 0.0F;
        } else {
            // Critically damped spring step toward the target radius
            final float difference = filteredRadius - targetRadius;
            final float scaled = difference * spring;
            final float sum = filteredVelocity + scaled;
            final float exponent = -spring * delta;
            final float decay = (float) Math.exp(exponent);
            // Example: spring 10, delta 0.1 and a resting radius of 3 over a target of 2 give
            // difference 1, sum 10 and decay e^-1 ≈ 0.368. The radius becomes (0.1 * 10 + 1) *
            // 0.368 + 2 ≈ 2.74 and the velocity (-10 + 10 - 10) * 0.368 ≈ -3.68.
            filteredRadius = (delta * sum + difference) * decay + targetRadius;
            filteredVelocity = (exponent * sum + sum - scaled) * decay;
        }
        this.state = new State(filteredRadius, filteredVelocity);
        // Returns the desired camera unchanged if it sits on the center or is already within one
        // ulp of 1.0 from the filtered radius. The state above is updated either way.
        if (!(cameraDistance > 0.0F) || !(Math.abs(cameraDistance - filteredRadius) > Math.ulp(1.0F))) {
            return desiredCamera;
        }
        // Rescales the center-to-camera vector to the filtered radius and keeps its direction.
        return new CameraPose.Vector(
                hitboxCenter.x() + vector.x() * filteredRadius / cameraDistance,
                hitboxCenter.y() + vector.y() * filteredRadius / cameraDistance,
                hitboxCenter.z() + vector.z() * filteredRadius / cameraDistance
        );
    }

    /**
     * Returns maximum when it is below distance; otherwise returns distance raised to at least
     * settings.minimum. For example, maximum 0.1, distance 0.05 and minimum 0.25 give 0.25.
     */
    private float constrain(final float maximum, final float distance) {
        return maximum < distance ? maximum : Math.max(distance, this.settings.minimum);
    }

    /**
     * Casts each ray from the center out to length maximum, rotated by its angle. Each hit nearer
     * than every earlier hit lowers the result by the gap times the ray's weight, so list order
     * matters. For example, with maximum 4, a hit at 3 with weight 0.5 gives 3.5, and a later hit
     * at 2 with weight 1 gives 2.5.
     */
    private float feelers(
            final List<Ray> rays,
            final float azimuth,
            final float inclination,
            final float maximum,
            final CameraPose.Vector center,
            final Raycast raycast,
            final boolean horizontalSweep,
            final int direction
    ) {
        float result = maximum;
        float nearestHit = maximum;
        for (final Ray ray : rays) {
            final float feelerAzimuth = horizontalSweep ? azimuth + direction * ray.angle : azimuth;
            final float feelerInclination = horizontalSweep ? inclination : inclination + direction * ray.angle;
            final float latitude = (float) Math.sin(feelerInclination);
            // Spherical to Cartesian with y up; inclination is measured from +y, matching the acos
            // in advance.
            final CameraPose.Vector feelerEnd = new CameraPose.Vector(
                    center.x() + (float) Math.cos(feelerAzimuth) * maximum * latitude,
                    center.y() + (float) Math.cos(feelerInclination) * maximum,
                    center.z() + (float) Math.sin(feelerAzimuth) * maximum * latitude
            );
            final CameraPose.Vector hit = raycast.cast(center, feelerEnd);
            final float hitDistance = hit != null ? length(hit.subtract(center)) : Float.MAX_VALUE;
            if (hitDistance < Float.MAX_VALUE && hitDistance < nearestHit) {
                result -= (nearestHit - hitDistance) * ray.weight();
                nearestHit = hitDistance;
            }
        }
        return result;
    }

    private static float length(final CameraPose.Vector vector) {
        return (float) Math.sqrt(vector.x() * vector.x() + vector.y() * vector.y() + vector.z() * vector.z());
    }

    /**
     * Rejects NaN and infinities in any of the given values.
     */
    private static void finite(final float... values) {
        for (final float value : values) {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Non-finite camera avoidance value");
            }
        }
    }

    /**
     * Spring and minimum must be finite and non-negative, and a zero spring means no smoothing.
     * Both ray lists are copied into unmodifiable lists, and List.copyOf rejects null lists and
     * null elements.
     */
    public record Settings(float spring, float minimum, List<Ray> horizontal, List<Ray> vertical) {

        public Settings {
            finite(spring, minimum);
            if (spring < 0.0F || minimum < 0.0F) {
                throw new IllegalArgumentException("Invalid camera avoidance settings");
            }
            horizontal = List.copyOf(horizontal);
            vertical = List.copyOf(vertical);
        }

        /**
         * No smoothing, a 0.25 minimum radius and no feeler rays.
         */
        public static Settings boom() {
            return new Settings(0.0F, 0.25F, List.of(), List.of());
        }

    }

    /**
     * The angle is added to the azimuth or inclination in radians, and the weight scales the
     * distance cut. Both only need to be finite.
     */
    public record Ray(float angle, float weight) {

        public Ray {
            finite(angle, weight);
        }

    }

    /**
     * Radius must be finite and non-negative; velocity only has to be finite.
     */
    public record State(float radius, float velocity) {

        public State {
            finite(radius, velocity);
            if (radius < 0.0F) {
                throw new IllegalArgumentException("Invalid camera avoidance radius");
            }
        }

    }

    @FunctionalInterface
    public interface Raycast {

        /**
         * advance treats a non-null result as the hit point and null as no hit.
         */
        CameraPose.Vector cast(CameraPose.Vector start, CameraPose.Vector end);

    }

}
