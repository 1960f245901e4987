/*
 * Pure helpers for one tick of flying movement. verticalInput turns the vertical keys into a
 * velocity change, and finish applies horizontal friction and vertical drag to the motion. Both
 * take their modifiers from a FlightMovementContext and share idle and creative.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class FlightMovement {

    private FlightMovement() {
    }

    public static boolean isJumping(final boolean jumpState, final boolean flying) {
        return jumpState && !flying;
    }

    public static boolean creative(final int playerGameType, final int levelGameType) {
        // Game type 1 counts as creative on its own; 5 counts only when the level game type is 1.
        return playerGameType == 1 || playerGameType == 5 && levelGameType == 1;
    }

    public static boolean idle(final float moveX, final float moveZ) {
        return Math.max(Math.abs(moveX), Math.abs(moveZ)) < 0.01F;
    }

    public static float verticalInput(final float value, final float moveX, final float moveZ, final boolean flying, final boolean up,
                                      final boolean down, final boolean upSlow, final boolean downSlow, final FlightMovementContext context) {
        if (!flying) return value;
        float result = value;
        // In creative, with no horizontal input and no vertical key held, only 0.375 of the
        // incoming value is kept.
        if (idle(moveX, moveZ) && FlightMovement.creative(context.gameType(), context.levelGameType()) && !up && !down && !upSlow && !downSlow) {
            result *= 0.375F;
        }
        // Holding up and down together cancels all vertical movement, including the incoming
        // value.
        if (up && down) return 0;

        float delta = up ? 0.15F : 0;
        if (upSlow) delta += 0.05F;
        if (down) delta += -0.22F;
        if (downSlow) delta += -0.15F;
        // The key deltas add up, so up plus upSlow gives 0.2, which is scaled by verticalSpeed.
        return delta * context.verticalSpeed() + result;
    }

    public static float verticalDrag(final float y, final float dragModifier) {
        final float factor = 0.39999998F * dragModifier;
        // With dragModifier 1, about 0.6 of y remains; the clamps keep the result from flipping
        // sign or growing.
        return Math.max(0, 1 - Math.max(0, factor)) * y;
    }

    public static Position3f finish(final Position3f motion, final float friction, final float moveX, final float moveZ,
                                    final FlightMovementContext context) {
        final float value;
        // Idle motion is handled before the legacy setting is looked at.
        if (idle(moveX, moveZ)) {
            value = friction * (FlightMovement.creative(context.gameType(), context.levelGameType()) ? 0.375F : 0.75F) * 0.91F;
        } else if (context.legacyFriction()) {
            value = friction * context.frictionModifier() * 0.91F;
        } else {
            value = retainedFriction(friction, context.dragModifier()) * retainedFriction(0.91F, context.dragModifier());
        }
        return new Position3f(cutoff(motion.x(), value), verticalDrag(motion.y(), context.dragModifier()), cutoff(motion.z(), value));
    }

    private static float retainedFriction(final float value, final float modifier) {
        final float reduction = (1 - value) * modifier;
        // For value 0.6, modifier 1 keeps 0.6 and modifier 0.5 keeps 0.8; the result always lies
        // in [0, 1].
        return Math.max(0, 1 - Math.max(0, reduction));
    }

    private static float cutoff(final float value, final float friction) {
        // Components at or below 1.1920929e-07 in magnitude become exactly 0.
        final float result = Math.abs(value) <= 1.1920929e-07F ? 0 : friction;
        return value * result;
    }

}
