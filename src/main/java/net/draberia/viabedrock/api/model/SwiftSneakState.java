/*
 * Holds a Swift Sneak level that latches the first positive equipped level until a non-positive
 * level clears it.
 */
package net.draberia.viabedrock.api.model;

/**
 * Retained Swift Sneak level.
 */
public final class SwiftSneakState {

    private int level;

    /**
     * For example, updates of 2 then 3 keep 2, while 0 then 3 leaves 3.
     */
    public void update(final int equippedLevel) {
        if (equippedLevel <= 0) {
            this.level = 0;
        } else if (this.level == 0) {
            this.level = equippedLevel;
        }
    }

    public void restore(final int level) {
        if (level < 0) {
            throw new IllegalArgumentException("Negative Swift Sneak level");
        }
        this.level = level;
    }

    public int level() {
        return this.level;
    }

}
