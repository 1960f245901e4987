/*
 * Adds up fluid pushes into one direction and turns that direction into a fixed-strength velocity
 * change. The sum grows through accumulate until reset, and snapshot and restore save the running
 * sum and roll it back.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class FluidCurrent {

    public static final float WATER_STRENGTH = 0.014F;
    public static final float LAVA_STRENGTH = 0.0035F;

    /**
     * Running sum of pushes; it is normalized only inside apply.
     */
    private float x;
    private float y;
    private float z;

    public State snapshot() {
        return new State(this.x, this.y, this.z);
    }

    public void restore(final State state) {
        this.x = state.x();
        this.y = state.y();
        this.z = state.z();
    }

    public void reset() {
        this.x = this.y = this.z = 0;
    }

    public void accumulate(final float x, final float y, final float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public Position3f apply(final Position3f velocity, final float strength) {
        final float lengthSquared = this.x * this.x + this.y * this.y + this.z * this.z;
        // With no accumulated current, the velocity is returned unchanged.
        if (lengthSquared <= 0) return velocity;

        final float length = (float) Math.sqrt(lengthSquared);
        // Normalize the current; a very short vector adds no push.
        final boolean move = length >= 0.0001F;
        final float normalizedX = move ? this.x / length : 0;
        final float normalizedY = move ? this.y / length : 0;
        final float normalizedZ = move ? this.z / length : 0;
        // For example, (3, 0, 4) has length 5, so water adds (0.6, 0, 0.8) * 0.014.
        return new Position3f(
            normalizedX * strength + velocity.x(),
            normalizedY * strength + velocity.y(),
            normalizedZ * strength + velocity.z()
        );
    }

    public record State(float x, float y, float z) {
    }

}
