/*
 * Supplies the sneaking input scale one step late: advance returns the scale stored by the
 * previous call, starting at 0.3, then stores a new one from the posture and the swift-sneak
 * level. snapshot and restore copy both values.
 */
package net.draberia.viabedrock.api.model;

public final class SneakingInputState {

    public record State(int swiftSneakLevel, float scale) {
    }

    private final SwiftSneakState swiftSneak = new SwiftSneakState();
    private float scale = 0.3f;

    public float advance(final PlayerPosture posture, final int equippedLevel) {
        swiftSneak.update(equippedLevel);
        final float inputScale = scale;
        scale = posture.sneakingInputScale(swiftSneak.level());
        return inputScale;
    }

    public State snapshot() {
        return new State(swiftSneak.level(), scale);
    }

    public void restore(final State state) {
        swiftSneak.restore(state.swiftSneakLevel());
        scale = state.scale();
    }

}
