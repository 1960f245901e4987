/*
 * Holds stateless water movement formulas. They cover acceleration blended between underwater and
 * walking speed, per-tick damping of motion, a vertical look component from pitch, and vertical
 * swimming momentum. Each result depends only on the arguments passed in.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;
import net.draberia.viabedrock.api.util.MathUtil;
import net.draberia.viabedrock.api.util.MoLangMath;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Pure water acceleration, drag, depth-strider, and vertical-motion formulas.
 */
public final class WaterMovement {

    public static float acceleration(final float underwaterSpeed, final float walkingSpeed, final int depthStrider, final boolean onGround, final boolean boosted) {
        // Depth strider is clamped to 0..3. When boosted, level 3 gives a factor of 1.0 times 2,
        // doubling the underwater speed. When not boosted, the strider is halved in the air, so
        // level 3 there blends only halfway towards walking speed.
        float strider = MathUtil.clamp(depthStrider, 0, 3);
        if (boosted) {
            return underwaterSpeed * (0.7f + (strider / 3f) * 0.3f) * 2f;
        }
        if (strider == 0f) {
            return underwaterSpeed;
        }
        if (!onGround) {
            strider *= 0.5f;
        }
        return underwaterSpeed + ((walkingSpeed - underwaterSpeed) * strider) / 3f;
    }

    public static Position3f damp(final Position3f motion, final int depthStrider, final boolean onGround, final boolean sprinting, final float waterSlowdown, final boolean boosted) {
        float horizontal = sprinting ? 0.9f : waterSlowdown;
        if (!boosted) {
            float strider = MathUtil.clamp(depthStrider, 0, 3);
            if (!onGround) {
                strider *= 0.5f;
            }
            // Moves the horizontal factor towards 0.54600006 by strider/3. When sprinting at level
            // 3 on the ground, 0.9 becomes exactly 0.54600006. Vertical motion is always scaled by
            // 0.8.
            horizontal += (0.54600006f - horizontal) * (strider / 3f);
        }
        return new Position3f(motion.x() * horizontal, motion.y() * 0.8f, motion.z() * horizontal);
    }

    public static float swimmingLookY(final float pitch, final float previousPitch) {
        // The pitch is rebuilt as previousPitch plus minAngle of the difference, then converted to
        // radians by 0.017453292 and negated before the sine.
        final float viewPitch = MoLangMath.minAngle(pitch - previousPitch) + previousPitch;
        return BedrockTrigonometry.sine(viewPitch * -0.017453292f);
    }

    public static float swimmingVertical(final float verticalMomentum, final float lookY, final boolean swimming, final boolean flying, final boolean airway, final boolean liquidBreathing, final boolean wantDownSlow) {
        if (!swimming) {
            return verticalMomentum;
        }
        // Picks the blend rate: 1.3 when flying, 0.085 when lookY is below -0.2, otherwise 0.06.
        // For example, momentum 0 with lookY -0.5 while not flying gives -0.0425.
        if (lookY <= 0f || liquidBreathing || (flying && (!airway || wantDownSlow))) {
            final float acceleration = flying ? 1.3f : lookY < -0.2f ? 0.085f : 0.06f;
            return verticalMomentum + acceleration * (lookY - verticalMomentum);
        }
        // Reached only when swimming with lookY above 0 and none of the other conditions apply,
        // which zeroes the vertical momentum.
        return 0f;
    }

    private WaterMovement() {
    }

}
