/*
 * Places a camera on a sphere around a focus point. input turns pitch and yaw deltas in degrees
 * into a new clamped Target, and advance, called once per frame, moves the State toward that
 * Target with one critically damped spring per axis before turning radius, yaw and polar angle
 * into a world position. Settings fixes the spring stiffness, the angle limits and the input
 * inversion, and Target and State are replaced with new records rather than changed in place.
 */
package net.draberia.viabedrock.api.model;

import java.util.Objects;

public final class CameraOrbit {
    private final Settings settings;
    private State state;
    private Target target;

    public CameraOrbit(Settings settings, State state, Target target) {
        this.settings = Objects.requireNonNull(settings);
        this.state = Objects.requireNonNull(state);
        this.target = Objects.requireNonNull(target);
    }

    public State state() {
        return state;
    }

    public Target target() {
        return target;
    }

    public void target(Target target) {
        this.target = Objects.requireNonNull(target);
    }

    /**
     * Deltas are in degrees. invertX negates the pitch delta and invertY negates the yaw delta.
     * Yaw is wrapped into [-PI, PI) before clamping, polar is only clamped, and the radius is kept
     * unchanged.
     */
    public void input(float pitch, float yaw) {
        finite(pitch, yaw);
        final float nextPolar = target.polar + (settings.invertX ? -pitch : pitch) * CameraPose.DEGREES;
        final float nextAngle = wrap(target.yaw + (settings.invertY ? -yaw : yaw) * CameraPose.DEGREES);
        // Math.clamp throws when its lower bound exceeds its upper one; the Settings constructor
        // rules that out.
        this.target = new Target(
                target.radius,
                Math.clamp(nextAngle, settings.minYaw, settings.maxYaw),
                Math.clamp(nextPolar, settings.minPolar, settings.maxPolar)
        );
    }

    /**
     * A clearance of Float.MAX_VALUE keeps the target radius, and anything smaller replaces it for
     * this frame. Each axis spring decays the offset from the target, so zero stiffness snaps that
     * axis onto it.
     */
    public CameraPose.Vector advance(float delta, CameraPose.Vector focus, CameraPose.Vector measuredPosition, float clearance) {
        finite(delta, clearance);
        if (delta < 0.0F || clearance < 0.0F) throw new IllegalArgumentException("Invalid camera orbit frame");
        final float correctedRadius = clearance < Float.MAX_VALUE ? clearance : target.radius;
        final Axis radius;
        if (settings.radiusSpring == 0.0F) radius = new Axis(0.0F, 0.0F);
        else {
            final CameraPose.Vector offset = measuredPosition.subtract(focus);
            final float measured = (float) Math.sqrt(offset.z() * offset.z() + offset.y() * offset.y() + offset.x() * offset.x());
            // The radius error is taken from the camera position passed in, not from the stored
            // state radius.
            radius = spring(measured - correctedRadius, state.radiusVelocity, settings.radiusSpring, delta);
        }
        // Wrapping makes the spring take the short way round: state 3.0 and target -3.0 give an
        // error near -0.28, not 6.0.
        final Axis yaw = spring(wrap(state.yaw - target.yaw), state.yawVelocity, settings.yawSpring, delta);
        final Axis polar = spring(wrap(state.polar - target.polar), state.polarVelocity, settings.polarSpring, delta);
        state = new State(
                correctedRadius + radius.error,
                target.yaw + yaw.error,
                target.polar + polar.error,
                yaw.velocity,
                polar.velocity,
                radius.velocity
        );
        // Polar is measured from +Y: 0 is straight above the focus, and PI/2 is the horizontal
        // circle on which yaw 0 points along +X.
        final float vertical = (float) Math.sin(state.polar);
        return new CameraPose.Vector(
                focus.x() + (float) Math.cos(state.yaw) * state.radius * vertical,
                focus.y() + (float) Math.cos(state.polar) * state.radius,
                focus.z() + (float) Math.sin(state.yaw) * state.radius * vertical
        );
    }

    /**
     * Exact critically damped step: error becomes (error + (velocity +
     * k*error)*delta)*e^(-k*delta). With error 1, velocity 0, k 2 and delta 0.5, error becomes
     * about 0.736 and velocity about -0.736.
     */
    private static Axis spring(float error, float velocity, float stiffness, float delta) {
        if (stiffness == 0.0F) return new Axis(0.0F, 0.0F);
        final float scaled = stiffness * error;
        final float corrected = velocity + scaled;
        final float exponent = -stiffness * delta;
        final float survival = (float) Math.exp(exponent);
        return new Axis(
                (delta * corrected + error) * survival,
                (exponent * corrected + corrected - scaled) * survival
        );
    }

    /**
     * Maps a finite angle into [-PI, PI); the extra step handles the negative remainder of %, so
     * 4.0 becomes about -2.283.
     */
    private static float wrap(float angle) {
        float value = (angle + CameraPose.PI) % (CameraPose.PI * 2.0F);
        if (value < 0.0F) value += CameraPose.PI * 2.0F;
        return value - CameraPose.PI;
    }

    private static void finite(float... values) {
        for (final float value : values) {
            if (!Float.isFinite(value)) throw new IllegalArgumentException("Invalid camera orbit value");
        }
    }

    public record Target(float radius, float yaw, float polar) {
        public Target {
            finite(radius, yaw, polar);
            if (radius < 0.0F) throw new IllegalArgumentException("Invalid camera orbit radius");
        }
    }

    public record State(
            float radius,
            float yaw,
            float polar,
            float yawVelocity,
            float polarVelocity,
            float radiusVelocity
    ) {
        public State {
            finite(radius, yaw, polar, yawVelocity, polarVelocity, radiusVelocity);
        }
    }

    public record Settings(
            float yawSpring,
            float polarSpring,
            float radiusSpring,
            float minPolar,
            float maxPolar,
            float minYaw,
            float maxYaw,
            boolean invertX,
            boolean invertY
    ) {
        public Settings {
            finite(yawSpring, polarSpring, radiusSpring, minPolar, maxPolar, minYaw, maxYaw);
            if (yawSpring < 0.0F || polarSpring < 0.0F || radiusSpring < 0.0F || minPolar > maxPolar || minYaw > maxYaw) {
                throw new IllegalArgumentException("Invalid camera orbit settings");
            }
        }

        /**
         * Zero stiffness on every axis makes the camera follow the target directly; the yaw limits
         * are converted from degrees, and the polar range stays just inside 0 to PI.
         */
        public static Settings followOrbit(float minYaw, float maxYaw) {
            return new Settings(
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0017453292F,
                    3.1398473F,
                    minYaw * CameraPose.DEGREES,
                    maxYaw * CameraPose.DEGREES,
                    false,
                    false
            );
        }
    }

    private record Axis(float error, float velocity) {}
}
