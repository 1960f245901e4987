/*
 * Boom helpers: offset turns a radius, pitch and yaw in degrees into a y-up offset. attachmentYaw
 * adds 90 degrees and wraps the result into -180 to 180.
 */
package net.draberia.viabedrock.api.model;

final class CameraFixedBoom {

    private CameraFixedBoom() {
    }

    static CameraPose.Vector offset(final float radius, float pitch, final float yaw) {
        // Converts pitch to an angle from +y, so pitch 0 gives π/2 and a flat offset.
        if (pitch > 89.9F) pitch = 0.0017453432F;
        else pitch = -(Math.max(pitch, -89.9F) * ((float) Math.PI / 180F) - ((float) Math.PI / 2));
        final float yawRadians = yaw * ((float) Math.PI / 180F);
        final float pitchSin = (float) Math.sin(pitch);
        return new CameraPose.Vector(
                (float) Math.cos(yawRadians) * radius * pitchSin,
                (float) Math.cos(pitch) * radius,
                (float) Math.sin(yawRadians) * radius * pitchSin
        );
    }

    static float attachmentYaw(final float yaw) {
        float wrapped = (yaw + 90F + 180F) % 360F;
        if (wrapped < 0F) wrapped += 360F;
        return wrapped - 180F;
    }

}
