/*
 * Turns per-tick player input into a Sample holding the eye position, look direction, interaction
 * origin and whether the eye's block holds liquid; the sample updates only on odd ticks.
 * interaction does the reverse, turning a target point into pitch and yaw. Angles rejects
 * non-finite values, so NaN rotations throw.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;

/** Samples aim-assist input on every other client tick. */
public final class CameraAimAssistFrame {

    /**
     * Starts with zero vectors and no liquid, and is returned until the first odd tick is
     * captured.
     */
    private Sample sample = new Sample(CameraPose.Vector.ZERO, CameraPose.Vector.ZERO, CameraPose.Vector.ZERO, false);

    public Sample sample() {
        return this.sample;
    }

    public void capture(final int tick, final Input input) {
        if ((tick & 1) == 0) return;
        final CameraPose.Vector position = input.position();
        final CameraPose.Vector eye = input.eye(position);
        // Without an eye position, the feet position serves both as the eye and for the liquid
        // test.
        final CameraPose.Vector normalizedEye = eye != null ? eye : position;
        final Rotation rotation = input.rotation();
        // Taking sine and cosine as the standard functions, yaw 0 and pitch 0 give direction (0,
        // 0, 1), and a positive pitch makes y negative.
        final float yaw = wrapped(rotation.current().yaw(), rotation.previous().yaw()) * -CameraFovState.DEGREES_TO_RADIANS - 3.1415927F;
        final float pitch = wrapped(rotation.current().pitch(), rotation.previous().pitch()) * -CameraFovState.DEGREES_TO_RADIANS;
        final float verticalCosine = -BedrockTrigonometry.cosine(pitch);
        final CameraPose.Vector direction = new CameraPose.Vector(verticalCosine * BedrockTrigonometry.sine(yaw), BedrockTrigonometry.sine(pitch), verticalCosine * BedrockTrigonometry.cosine(yaw));
        this.sample = new Sample(normalizedEye, direction, position, input.liquid(coordinate(normalizedEye.x()), coordinate(normalizedEye.y()), coordinate(normalizedEye.z())));
    }

    private static float wrapped(final float value, final float previous) {
        // Moves value to within 180 degrees of previous. Value 350 with previous 10 gives (340 +
        // 180) % 360 = 160, then 160 - 180 + 10 = -10.
        float delta = (value - previous + 180.0F) % 360.0F;
        if (delta < 0) delta += 360.0F;
        return delta - 180.0F + previous;
    }

    private static int coordinate(final float value) {
        final float floor = (float) Math.floor(value);
        // Floors to a block coordinate, so -0.5 becomes -1. NaN and values outside the int range
        // become Integer.MIN_VALUE.
        return floor >= Integer.MIN_VALUE && floor < Integer.MAX_VALUE ? (int) floor : Integer.MIN_VALUE;
    }

    public interface Input {

        CameraPose.Vector position();

        CameraPose.Vector eye(CameraPose.Vector position);

        Rotation rotation();

        boolean liquid(int x, int y, int z);
    }

    /**
     * Converts a selected target into interaction angles with the yaw offset by minus ninety degrees.
     * A missing selection keeps the current rotation.
     */
    public static Angles interaction(final Angles current, final CameraPose.Vector origin, final CameraPose.Vector selected) {
        if (selected == null) return current;
        final float dx = selected.x() - origin.x();
        final float dy = selected.y() - origin.y();
        final float dz = selected.z() - origin.z();
        final float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        // A target straight along +z gives atan2(1, 0) = 90 degrees, hence yaw 0, and a target
        // above the origin gives a negative pitch. A target equal to the origin gives yaw -90 and
        // pitch 0.
        final float yaw = (float) Math.atan2(dz, dx) * 57.295776F - 90.0F;
        final float pitch = (float) Math.atan2(dy, horizontal) * -57.295776F;
        return new Angles(pitch, yaw);
    }

    public record Sample(CameraPose.Vector eye, CameraPose.Vector direction, CameraPose.Vector interactionOrigin, boolean inLiquid) {
    }

    public record Angles(float pitch, float yaw) {

        public Angles {
            if (!Float.isFinite(pitch) || !Float.isFinite(yaw)) {
                throw new IllegalArgumentException("Invalid aim-assist rotation");
            }
        }
    }

    public record Rotation(Angles current, Angles previous) {
    }
}
