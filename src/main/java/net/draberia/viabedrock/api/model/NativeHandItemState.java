/*
 * Moves a held-item height toward a target by at most 0.4 per call and reports whether the item
 * should be swapped at the new height.
 */
package net.draberia.viabedrock.api.model;

public record NativeHandItemState(float previousHeight, float height, boolean replaceItem) {

    public static NativeHandItemState advance(final float height, final Replacement replacement) {
        // The target is 0 for ANIMATE and 1 otherwise. The step is the difference clamped to
        // [-0.4, 0.4].
        final float delta = (replacement == Replacement.ANIMATE ? 0.0F : 1.0F) - height;
        final float step = delta > 0.4F ? 0.4F : delta > -0.4F ? delta : -0.4F;
        final float nextHeight = height + step;
        // For example, height 1.0 with ANIMATE gives a step of -0.4 and a next height of 0.6, with
        // no replacement. UPDATE always replaces, and any mode replaces once the height is 0.1 or
        // less.
        return new NativeHandItemState(height, nextHeight, replaces(nextHeight, replacement));
    }

    public static boolean replaces(final float height, final Replacement replacement) {
        return replacement == Replacement.UPDATE || height <= 0.1F;
    }

    public enum Replacement {
        RETAIN,
        UPDATE,
        ANIMATE
    }
}
