/*
 * Clips a requested movement of one axis-aligned box against another box. Each axis is tested for
 * overlap. Only when exactly one axis separates or touches the boxes is the movement on that axis
 * cut down to the remaining gap; the other two components pass through unchanged.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Handles AABBs that already touch an obstacle. A contact on exactly one axis clips the motion
 * along that axis toward the obstacle; no contact or contacts on several axes leave the motion unchanged.
 */
public final class CollisionContact {

    /**
     * Distances this close to zero count as touching, so tiny float errors still register as
     * contact.
     */
    private static final float CONTACT_EPSILON = 1.0E-6F;

    private CollisionContact() {
    }

    public static Position3f clip(final Box obstacle, final Box moving, final Position3f requested) {
        int contactAxis = -1;
        float lowerDistance = 0.0F;
        float sign = 0.0F;
        for (int axis = 0; axis < 3; axis++) {
            // A zero-thickness or inverted obstacle on any axis turns clipping off entirely.
            if (obstacle.max(axis) <= obstacle.min(axis)) {
                return requested;
            }
            final float lower = contactDistance(moving.max(axis) - obstacle.min(axis));
            final float upper = contactDistance(obstacle.max(axis) - moving.min(axis));
            // lower runs from the moving box's max to the obstacle's min, and upper from the
            // obstacle's max to the moving box's min; both positive means the boxes overlap on
            // this axis.
            if (lower > 0.0F && upper > 0.0F) {
                continue;
            }
            if (contactAxis != -1) {
                return requested;
            }
            contactAxis = axis;
            // A box below the obstacle keeps lower (zero or negative) with sign -1, and a box
            // above keeps upper with sign +1, so distance times sign is the travel allowed toward
            // the obstacle.
            lowerDistance = lower <= 0.0F ? lower : upper;
            sign = lower <= 0.0F ? -1.0F : 1.0F;
        }
        if (contactAxis == -1) {
            return requested;
        }
        final float movement = switch (contactAxis) {
            case 0 -> requested.x();
            case 1 -> requested.y();
            default -> requested.z();
        };
        // Motion within the gap or away from the obstacle is kept. Touching from below with lower
        // 0, x = -0.3 gives -0.3 and is kept, while x = 0.3 gives 0.3 > 0 and is clipped to zero.
        if (lowerDistance - movement * sign <= 0.0F) {
            return requested;
        }
        final float clipped = lowerDistance * sign;
        return switch (contactAxis) {
            case 0 -> new Position3f(clipped, requested.y(), requested.z());
            case 1 -> new Position3f(requested.x(), clipped, requested.z());
            default -> new Position3f(requested.x(), requested.y(), clipped);
        };
    }

    private static float contactDistance(final float distance) {
        return Math.abs(distance) > CONTACT_EPSILON ? distance : 0.0F;
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {

        private float min(final int axis) {
            return switch (axis) {
                case 0 -> this.minX;
                case 1 -> this.minY;
                default -> this.minZ;
            };
        }

        private float max(final int axis) {
            return switch (axis) {
                case 0 -> this.maxX;
                case 1 -> this.maxY;
                default -> this.maxZ;
            };
        }
    }

}
