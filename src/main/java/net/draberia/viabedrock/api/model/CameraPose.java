/*
 * Describes a rendered camera as a position, an orientation quaternion, a field of view and a
 * rendering mode, together with the Vector and Quaternion types and the Euler-angle conversions
 * used by the orbit and blending code. fromDegrees builds the orientation from pitch and yaw in
 * degrees, and Quaternion.angles turns an orientation back into radians so that callers can
 * interpolate angles. Each record rejects non-finite components at construction.
 */
package net.draberia.viabedrock.api.model;

public record CameraPose(CameraPose.Vector position, CameraPose.Quaternion orientation, float fov, int renderingMode) {
    public static final float PI = (float) Math.PI;
    public static final float DEGREES = PI / 180.0F;

    public CameraPose {
        if (position == null || orientation == null || !Float.isFinite(fov)) throw new IllegalArgumentException("Invalid camera pose");
    }

    /**
     * Pitch is negated and yaw becomes PI minus yaw, both in radians, with zero roll, so yaw 0
     * gives a turn of PI about the y axis.
     */
    public static CameraPose fromDegrees(Vector position, float pitch, float yaw, float fov, int renderingMode) {
        return new CameraPose(
                position,
                Quaternion.fromAngles(new Vector(-pitch * DEGREES, PI - yaw * DEGREES, 0.0F)),
                fov,
                renderingMode
        );
    }

    /**
     * Linear interpolation: factor 0 gives start, 1 gives finish, and mix(2, 6, 0.25) is 3.
     */
    static float mix(float start, float finish, float factor) {
        return start + (finish - start) * factor;
    }

    public record Vector(float x, float y, float z) {
        public static final Vector ZERO = new Vector(0.0F, 0.0F, 0.0F);

        public Vector {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) throw new IllegalArgumentException("Invalid camera vector");
        }

        public Vector add(Vector other) {
            return new Vector(x + other.x, y + other.y, z + other.z);
        }

        public Vector subtract(Vector other) {
            return new Vector(x - other.x, y - other.y, z - other.z);
        }

        public Vector interpolate(Vector finish, float factor) {
            return new Vector(mix(x, finish.x, factor), mix(y, finish.y, factor), mix(z, finish.z, factor));
        }
    }

    public record Quaternion(float x, float y, float z, float w) {
        public Quaternion {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || !Float.isFinite(w)) throw new IllegalArgumentException("Invalid camera orientation");
        }

        public static Quaternion fromAngles(Vector angles) {
            final float x1 = (float) Math.sin(angles.x * 0.5F);
            final float x0 = (float) Math.cos(angles.x * 0.5F);
            final float y1 = (float) Math.sin(angles.y * 0.5F);
            final float y0 = (float) Math.cos(angles.y * 0.5F);
            final float z1 = (float) Math.sin(angles.z * 0.5F);
            final float z0 = (float) Math.cos(angles.z * 0.5F);
            return new Quaternion(
                    z1 * x0 * y1 + z0 * x1 * y0,
                    x0 * y1 * z0 - x1 * y0 * z1,
                    z1 * x0 * y0 - z0 * x1 * y1,
                    x1 * y1 * z1 + x0 * y0 * z0
            );
        }

        /**
         * Extracts x, y and z angles in radians. When the pitch term is within a small tolerance
         * of plus or minus one, pitch is fixed at PI/2 and yaw and roll can't be told apart, so
         * roll is set to zero and the whole turn goes into yaw.
         */
        public Vector angles() {
            final float bound = Math.clamp(2.0F * (y * z - x * w), -1.0F, 1.0F);
            if (Math.abs(Math.abs(bound) - 1.0F) < 1.1920929E-6F) {
                return new Vector(bound < 0.0F ? PI / 2.0F : -PI / 2.0F, 2.0F * (float) Math.atan2(y, w), 0.0F);
            }
            return new Vector(
                    (float) -Math.asin(bound),
                    (float) Math.atan2(2.0F * (y * w + x * z), z * z - x * x - y * y + w * w),
                    (float) Math.atan2(2.0F * (z * w + x * y), -z * z - x * x + y * y + w * w)
            );
        }
    }
}
