/*
 * Tracks whether the player swims, crawls or sneaks, and computes the next posture from the space
 * available and the current input. next checks cases in a fixed priority: forced standing or room
 * to stand first, then crouch-only space, then crawl-only space, and otherwise it keeps swim and
 * crawl state.
 */
package net.draberia.viabedrock.api.model;

public record PlayerPosture(boolean swimming, boolean crawling, boolean sneaking) {

    public static final PlayerPosture STANDING = new PlayerPosture(false, false, false);

    private static final float SWIMMING_MOVEMENT_THRESHOLD = 0.49999997F;

    /**
     * Without sneaking or crawling this is 0.3. Otherwise it adds 0.15 per level, capped at 1, so
     * level 3 gives 0.75 and level 5 clamps 1.05 to 1; negative levels count as 0.
     */
    public float sneakingInputScale(final int swiftSneakLevel) {
        if (!sneaking && !crawling) return 0.3f;
        return Math.min(1, 0.3f + Math.max(0, swiftSneakLevel) * 0.15f);
    }

    public boolean slowsMovementInput(final boolean sneakHeld, final boolean flying, final boolean inWater) {
        return !flying && !inWater && !swimming && (sneakHeld || sneaking || crawling);
    }

    public PlayerPosture next(final Space space, final Input input) {
        final boolean requestedSneak = input.sneakHeld() && !input.sneakDisabled();
        if (input.forceStanding() || space.standing()) {
            return new PlayerPosture(swimming, false, requestedSneak);
        }
        if (space.crouching()) {
            if (crawling) return new PlayerPosture(swimming, false, true);
            // A swimmer in crouch-only space stops swimming and sneaks only when squared movement
            // is below the threshold; otherwise it keeps its posture unchanged.
            if (swimming) {
                return input.movementSquared() < SWIMMING_MOVEMENT_THRESHOLD
                    ? new PlayerPosture(false, false, true)
                    : this;
            }
            return new PlayerPosture(false, false, true);
        }
        if (input.crawlingAllowed() && space.crawling()) {
            if (swimming) {
                if (input.inWater()) return new PlayerPosture(true, crawling, requestedSneak);
                return new PlayerPosture(false, true, sneaking);
            }
            // Outside a swim, crawl space starts swimming in water or crawling on land, and the
            // sneak state is kept.
            return new PlayerPosture(input.inWater(), !input.inWater(), sneaking);
        }
        return new PlayerPosture(swimming, crawling, requestedSneak);
    }

    public record Space(boolean standing, boolean crouching, boolean crawling) {
    }

    public record Input(boolean sneakHeld, boolean sneakDisabled, boolean forceStanding, boolean inWater, float movementSquared, boolean crawlingAllowed) {
        public Input {
            if (!Float.isFinite(movementSquared) || movementSquared < 0) {
                throw new IllegalArgumentException("Invalid posture movement");
            }
        }
    }

}
