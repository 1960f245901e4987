/*
 * Static helpers that decide whether a particle origin is close enough to the camera to play. They
 * compare squared distances, so no square root is needed.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class NativeParticleRange {

    public static final float DEFAULT_VIEW_DISTANCE = 0.0F;

    private static final float CHANGE_TOLERANCE = 0.001F;

    private NativeParticleRange() {
    }

    public static float updateViewDistance(final float current, final float requested) {
        // The negated comparison keeps the current value for changes within 0.001 and for a NaN
        // request. Any other request is clamped to 0..1.
        if (!(Math.abs(current - requested) > CHANGE_TOLERANCE)) {
            return current;
        }

        return Math.clamp(requested, 0.0F, 1.0F);
    }

    public static float radiusSquared(final int renderDistanceChunks, final float particleViewDistance, final boolean allDimension) {
        // Example: 8 chunks gives 128 blocks, halved to 64 and clamped to 40..64. At view distance
        // 0.5 the radius is 32 + 32 * 0.5 = 48, or 240 for all-dimension particles, which returns
        // 57,600. At the default view distance of 0 the radius is always 32.
        float radius = 32.0F + (Math.clamp((renderDistanceChunks << 4) * 0.5F, 40.0F, 64.0F) - 32.0F) * particleViewDistance;
        if (allDimension) {
            radius *= 5.0F;
        }
        return radius * radius;
    }

    public static float distanceSquared(final Position3f origin, final Position3f camera) {
        final float deltaX = origin.x() - camera.x();
        final float deltaY = origin.y() - camera.y();
        final float deltaZ = origin.z() - camera.z();
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }

    public static boolean contains(final Position3f origin, final Position3f camera, final int renderDistanceChunks, final float particleViewDistance, final boolean allDimension) {
        // A null camera contains nothing, and an origin exactly on the radius counts as inside.
        return camera != null && !(distanceSquared(origin, camera) > radiusSquared(renderDistanceChunks, particleViewDistance, allDimension));
    }

}
