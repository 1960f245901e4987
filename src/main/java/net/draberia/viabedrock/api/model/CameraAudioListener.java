/*
 * Builds an audio listener pose from a camera position and a pitch and yaw in degrees. The forward
 * and up vectors come from table-based sine and cosine, and each is normalized.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;

public record CameraAudioListener(CameraPose.Vector position, CameraPose.Vector forward, CameraPose.Vector up) {

    /**
     * Example: if the table values match exact sine and cosine, pitch 0 and yaw 0 give forward (0,
     * 0, 1) and up (0, 1, 0). Positive pitch tilts forward toward negative y.
     */
    public static CameraAudioListener player(final CameraPose.Vector position, final float pitch, final float yaw) {
        final float pitchRadians = pitch * (float) (Math.PI / 180.0);
        final float yawRadians = yaw * (float) (Math.PI / 180.0);
        final float pitchSin = BedrockTrigonometry.sine(pitchRadians);
        final float pitchCos = BedrockTrigonometry.cosine(pitchRadians);
        final float yawSin = BedrockTrigonometry.sine(yawRadians);
        final float yawCos = BedrockTrigonometry.cosine(yawRadians);
        return new CameraAudioListener(
                position,
                normalized(-yawSin * pitchCos, -pitchSin, yawCos * pitchCos),
                normalized(-yawSin * pitchSin, pitchCos, yawCos * pitchSin)
        );
    }

    /**
     * Vectors shorter than 1.0E-4 map to ZERO instead of being divided by a near-zero length.
     */
    private static CameraPose.Vector normalized(final float x, final float y, final float z) {
        final float length = (float) Math.sqrt(x * x + y * y + z * z);
        return length < 1.0E-4F ? CameraPose.Vector.ZERO : new CameraPose.Vector(x / length, y / length, z / length);
    }

}
