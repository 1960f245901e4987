/*
 * Turns a camera toward a moving target one frame at a time. Each advance call takes at most one
 * sample of the target's center and adds a yaw-rotated offset to it. It then derives pitch and yaw
 * from the camera position and clamps them to the window the Settings allow. Finally it moves the
 * stored orientation there at once, by a one-time snap, or by a turn limited to speed degrees per
 * second. Pitch and yaw are kept in degrees and converted to radians for the quaternion helpers
 * wrap, turn and lookAt. Once removed, the tracker keeps returning its last orientation.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;

/// Bounded stateful server-camera tracking of a replicated actor.
public final class CameraTargetTracker {
    private final Settings settings;
    private final CameraPose.Vector initial;
    /**
     * Yaw in radians at the middle of the allowed horizontal window, fixed at construction;
     * advance clamps yaw relative to it.
     */
    private final float horizontalCenter;
    private CameraPose.Quaternion orientation;
    /**
     * Rotated target offset, kept from the last sample that carried a yaw and zero until one does.
     */
    private CameraPose.Vector offset = CameraPose.Vector.ZERO;
    /**
     * Angles advance falls back to when the target is too close to define yaw or pitch; both come
     * from the initial orientation.
     */
    private final float fallbackPitch;
    private final float fallbackYaw;
    private float pitch;
    private float yaw;
    /**
     * Set by the first non-null sample; a later null sample removes the tracker only once this is
     * true.
     */
    private boolean acquired;
    /**
     * True after the one-time snap; cleared whenever the target is outside, so the camera snaps
     * again when the target comes back in range.
     */
    private boolean snapped;
    /**
     * Terminal: once set, advance returns orientation unchanged.
     */
    private boolean removed;

    public CameraTargetTracker(final Settings settings, final CameraPose.Quaternion initialOrientation) {
        this.settings = settings;
        this.orientation = initialOrientation;
        this.initial = initialOrientation.angles();
        // Shifts the initial yaw by half of (right - left). For example, left 0 and right 90 puts
        // the center 45 degrees below the initial yaw. With a half width of 45 degrees, the window
        // then spans from 90 degrees below the initial yaw up to it.
        this.horizontalCenter = this.initial.y() - (settings.right - settings.left) * 0.5F * CameraFovState.DEGREES_TO_RADIANS;
        // Converts radians to degrees with the sign flipped, the inverse of the mapping
        // stoppedOrientation and advance use to build quaternions.
        this.pitch = this.initial.x() * -57.295776F;
        // Yaw maps to 180 minus the angle in degrees, and values above 180 fold down by 360. So an
        // initial yaw of -1 radian gives 237.3 - 360 = -122.7.
        this.yaw = 180.0F - this.initial.y() * 57.295776F;
        if (this.yaw > 180.0F) this.yaw -= 360.0F;
        this.fallbackPitch = this.pitch;
        this.fallbackYaw = this.yaw;
    }

    public boolean removed() {
        return this.removed;
    }

    /// The orientation of the last tracked angles, used where this target stops.
    public CameraPose.Quaternion stoppedOrientation() {
        // Built from the last computed pitch and yaw, which are taken before window clamping and
        // the speed limit, so the result can differ from orientation().
        return CameraPose.Quaternion.fromAngles(new CameraPose.Vector(
                this.pitch * -CameraFovState.DEGREES_TO_RADIANS,
                (180.0F - this.yaw) * CameraFovState.DEGREES_TO_RADIANS,
                0.0F
        ));
    }

    public CameraPose.Quaternion orientation() {
        return this.orientation;
    }

    /// Accepts at most one finite sample and applies bounded rotation speed for exactly `delta` seconds.
    public CameraPose.Quaternion advance(final float delta, final CameraPose.Vector camera, final Sample sample, final CameraPose.Vector centerOffset) {
        // A negative or non-finite delta throws before any state check, so even a removed tracker
        // rejects a bad frame.
        if (!Float.isFinite(delta) || delta < 0.0F) throw new IllegalArgumentException("Invalid camera target frame");
        if (this.removed) return this.orientation;
        // A missing sample before the first acquisition leaves the tracker waiting; after
        // acquisition it means the target is gone and removes the tracker for good.
        if (sample == null) {
            this.removed = this.acquired;
            return this.orientation;
        }
        this.acquired = true;
        // Rotates centerOffset in the horizontal plane by the sample yaw; its y passes through
        // unchanged.
        if (sample.yaw != null) {
            final float radians = sample.yaw * CameraFovState.DEGREES_TO_RADIANS;
            final float sine = BedrockTrigonometry.sine(radians);
            final float cosine = BedrockTrigonometry.cosine(radians);
            this.offset = new CameraPose.Vector(
                    centerOffset.x() * cosine - centerOffset.z() * sine,
                    centerOffset.y(),
                    centerOffset.x() * sine + centerOffset.z() * cosine
            );
        }
        final CameraPose.Vector direction = sample.center.add(this.offset).subtract(camera);
        final float distanceSquared = direction.x() * direction.x() + direction.y() * direction.y() + direction.z() * direction.z();
        // Targets farther than 1024 units remove the tracker outright, unlike the radius check
        // below, which only marks them outside.
        if ((float) Math.sqrt(distanceSquared) > 1024.0F) {
            this.removed = true;
            return this.orientation;
        }

        final float horizontalSquared = direction.x() * direction.x() + direction.z() * direction.z();
        // Yaw needs a horizontal distance of at least 0.01, so a target straight above or below
        // the camera falls back to the initial yaw instead of an unstable atan2 result.
        if ((float) Math.sqrt(horizontalSquared) >= 0.01F) this.yaw = (float) Math.atan2(direction.x(), direction.z()) * -57.295776F;
        else this.yaw = this.fallbackYaw;
        // Pitch falls back only when the target nearly coincides with the camera (squared distance
        // below 0.0001, that is 0.01 units).
        if (distanceSquared >= 0.0001F) this.pitch = (float) Math.atan2(direction.y(), (float) Math.sqrt(horizontalSquared)) * -57.295776F;
        else this.pitch = this.fallbackPitch;

        // Back to the radian convention of the constructor; a pitch of 30 degrees becomes about
        // -0.5236 radians.
        float pitchRadians = this.pitch * -CameraFovState.DEGREES_TO_RADIANS;
        float yawRadians = (180.0F - this.yaw) * CameraFovState.DEGREES_TO_RADIANS;
        // Beyond radius the target counts as outside: the snap is skipped, and unless continuing
        // is set the camera heads back to its initial orientation.
        boolean outside = (float) Math.sqrt(distanceSquared) > this.settings.radius;
        // Clamping is skipped only for the full window left 0, right 360, down 90, up 90.
        if (this.settings.left != 0.0F || this.settings.right != 360.0F || this.settings.down != 90.0F || this.settings.up != 90.0F) {
            // Brings yaw into [-pi, pi) before the center is subtracted.
            if (yawRadians >= (float) Math.PI) yawRadians -= 6.2831855F;
            final float halfWidth = (this.settings.left + this.settings.right) * 0.5F * CameraFovState.DEGREES_TO_RADIANS;
            final float relative = wrap(yawRadians - this.horizontalCenter);
            // A half width of pi or more covers the whole circle, so yaw stays free. For left 30
            // and right 30 the half width is 30 degrees, and a relative yaw of 50 degrees clamps
            // to 30.
            final float limitedYaw = halfWidth < (float) Math.PI ? Math.clamp(relative, -halfWidth, halfWidth) : relative;
            // Pitch limits are down - 90 and up - 90 degrees; down 60 and up 120 allow -30 to 30
            // degrees.
            final float limitedPitch = Math.clamp(pitchRadians, (this.settings.down - 90.0F) * CameraFovState.DEGREES_TO_RADIANS, (this.settings.up - 90.0F) * CameraFovState.DEGREES_TO_RADIANS);
            // Any clamping counts as being outside, with the same effects as leaving the radius.
            outside |= pitchRadians != limitedPitch || relative != limitedYaw;
            pitchRadians = limitedPitch;
            yawRadians = wrap(limitedYaw + this.horizontalCenter);
        }

        final CameraPose.Quaternion target = CameraPose.Quaternion.fromAngles(new CameraPose.Vector(pitchRadians, yawRadians, 0.0F));
        // Zero speed applies the destination at once, with no snap or rate limit.
        if (this.settings.speed <= 0.0F) {
            this.orientation = outside && !this.settings.continuing ? CameraPose.Quaternion.fromAngles(this.initial) : target;
        } else if (this.settings.snap && !outside && !this.snapped && distanceSquared >= 0.0001F) {
            this.orientation = lookAt(direction, this.orientation);
            this.snapped = true;
        } else {
            final CameraPose.Quaternion destination = outside && !this.settings.continuing ? CameraPose.Quaternion.fromAngles(this.initial) : target;
            // Limits rotation to speed degrees per second; speed 90 with delta 0.05 allows 4.5
            // degrees, about 0.0785 radians, this frame.
            this.orientation = turn(this.orientation, destination, delta * this.settings.speed * CameraFovState.DEGREES_TO_RADIANS);
        }
        if (outside) this.snapped = false;
        return this.orientation;
    }

    /**
     * Maps an angle into [-pi, pi). Java's remainder keeps the dividend's sign, so negative
     * results are shifted up by 2 pi. For 4.0, (4 + pi) mod 2 pi is about 0.858, giving about
     * -2.283.
     */
    static float wrap(final float angle) {
        final float result = (angle + (float) Math.PI) % 6.2831855F;
        return (result < 0.0F ? result + 6.2831855F : result) - (float) Math.PI;
    }

    /**
     * Rotates from toward to by at most angle radians along the shorter arc, and returns to itself
     * once the step covers the remaining gap.
     */
    static CameraPose.Quaternion turn(final CameraPose.Quaternion from, final CameraPose.Quaternion to, final float angle) {
        // Steps below float epsilon leave the orientation unchanged, so a delta of 0 never moves
        // the camera.
        if (angle < Math.ulp(1.0F)) return from;
        float dot = dot(from, to);
        if (dot > 0.9999999F) return to;
        // q and -q are the same rotation; flipping from when the dot is negative makes the
        // interpolation take the shorter way.
        final CameraPose.Quaternion start = dot < 0.0F ? negate(from) : from;
        if (dot < 0.0F) dot = -dot;
        // The rotation angle between unit quaternions is twice the acos of their dot; a dot of
        // about 0.8776 gives 2 * 0.5 = 1 radian.
        final float distance = 2.0F * (float) Math.acos(Math.clamp(dot, -1.0F, 1.0F));
        if (angle > distance) return to;
        // Fraction of the gap to cover: 0.25 radians of a 1 radian gap gives 0.25.
        final float factor = angle / distance;
        final float radians = dot(start, to);
        final CameraPose.Quaternion destination = radians < 0.0F ? negate(to) : to;
        final float nlerpDot = radians < 0.0F ? -radians : radians;
        // Nearly identical inputs use plain linear weights with divisor 1, since sin(theta) would
        // be close to zero as a divisor.
        if (nlerpDot > 0.9999999F) return combine(start, destination, 1.0F - factor, factor, 1.0F);
        final float theta = (float) Math.acos(Math.clamp(nlerpDot, -1.0F, 1.0F));
        // Spherical interpolation: weights sin((1 - t) theta) and sin(t theta), divided by
        // sin(theta).
        return combine(start, destination, (float) Math.sin((1.0F - factor) * theta), (float) Math.sin(factor * theta), (float) Math.sin(theta));
    }

    private static float dot(final CameraPose.Quaternion a, final CameraPose.Quaternion b) {
        return a.w() * b.w() + a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }

    private static CameraPose.Quaternion negate(final CameraPose.Quaternion value) {
        return new CameraPose.Quaternion(-value.x(), -value.y(), -value.z(), -value.w());
    }

    /**
     * Component-wise weighted sum of two quaternions divided by divisor, with no renormalization.
     */
    private static CameraPose.Quaternion combine(final CameraPose.Quaternion a, final CameraPose.Quaternion b, final float aScale, final float bScale, final float divisor) {
        return new CameraPose.Quaternion(
                (a.x() * aScale + b.x() * bScale) / divisor,
                (a.y() * aScale + b.y() * bScale) / divisor,
                (a.z() * aScale + b.z() * bScale) / divisor,
                (a.w() * aScale + b.w() * bScale) / divisor
        );
    }

    /// Constructs a robust unit quaternion while retaining the previous roll for the undefined straight-up-or-down case.
    static CameraPose.Quaternion lookAt(final CameraPose.Vector direction, final CameraPose.Quaternion previous) {
        // Builds a rotation matrix and converts it to a quaternion. Its third axis is the
        // normalized direction and its first axis is the horizontal perpendicular (-z, 0, x). Its
        // second axis is their cross product. The direction must be non-zero.
        final float length = (float) Math.sqrt(direction.x() * direction.x() + direction.y() * direction.y() + direction.z() * direction.z());
        final float z0 = direction.x() / length;
        final float z1 = direction.y() / length;
        final float z2 = direction.z() / length;
        float x0 = -z2;
        float x1 = 0.0F;
        float x2 = z0;
        float len = (float) Math.sqrt(x0 * x0 + x2 * x2);
        // A vertical direction makes the horizontal perpendicular vanish, so the first axis comes
        // from the previous orientation's rotated x axis instead, which keeps its roll.
        if (len * len < Math.ulp(1.0F)) {
            x0 = 1.0F - 2.0F * (previous.y() * previous.y() + previous.z() * previous.z());
            x1 = 2.0F * (previous.x() * previous.y() + previous.z() * previous.w());
            x2 = 2.0F * (previous.x() * previous.z() - previous.y() * previous.w());
            len = (float) Math.sqrt(x0 * x0 + x1 * x1 + x2 * x2);
        }
        x0 /= len;
        x1 /= len;
        x2 /= len;
        final float y0 = x1 * z2 - x2 * z1;
        final float y1 = x2 * z0 - x0 * z2;
        final float y2 = x0 * z1 - x1 * z0;
        // Each entry plus one is four times a squared quaternion component, with w last; building
        // from the largest keeps the divisor 0.25 / component away from zero.
        final float[] diagonal = {x0 - y1 + z2, y1 - x0 + z2, -z2 - x0 - y1, x0 + y1 - z2};
        int largest = 3;
        // Ties keep the w candidate at index 3, since only strictly larger values replace it.
        for (int index = 0; index < 3; index++) if (diagonal[index] > diagonal[largest]) largest = index;
        final float component = (float) Math.sqrt(diagonal[largest] + 1.0F) * 0.5F;
        final float scale = 0.25F / component;
        return switch (largest) {
            case 0 -> new CameraPose.Quaternion(component, (y0 + x1) * scale, (x2 - z0) * scale, (y2 + z1) * scale);
            case 1 -> new CameraPose.Quaternion((y0 + x1) * scale, component, (y2 - z1) * scale, (-z0 - x2) * scale);
            case 2 -> new CameraPose.Quaternion((x2 - z0) * scale, (y2 - z1) * scale, component, (x1 - y0) * scale);
            default -> new CameraPose.Quaternion((y2 + z1) * scale, (-z0 - x2) * scale, (x1 - y0) * scale, component);
        };
    }

    /**
     * One observation of the target: center is required, while yaw is optional and must be finite
     * when present; a null yaw keeps the previously rotated offset.
     */
    public record Sample(CameraPose.Vector center, Float yaw) {
        public Sample {
            if (center == null || yaw != null && !Float.isFinite(yaw)) throw new IllegalArgumentException("Invalid camera target sample");
        }
    }

    /**
     * Speed is in degrees per second, with 0 meaning instant. left and right are non-negative and
     * sum to at most 360. down and up lie in 0..180 with down not above up. radius marks where the
     * target becomes outside, and continuing keeps following it there.
     */
    public record Settings(float speed, boolean snap, float left, float right, float down, float up, boolean continuing, float radius) {
        public Settings {
            if (!Float.isFinite(speed) || !Float.isFinite(left) || !Float.isFinite(right) || !Float.isFinite(down) || !Float.isFinite(up) || !Float.isFinite(radius) || speed < 0.0F || radius < 0.0F || left < 0.0F || right < 0.0F || left + right > 360.0F || down < 0.0F || up > 180.0F || down > up) throw new IllegalArgumentException("Invalid camera target settings");
        }
    }
}
