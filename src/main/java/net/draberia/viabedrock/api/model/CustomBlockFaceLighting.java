/*
 * Computes per-corner light and shade for one block face from a caller-supplied neighbourhood
 * lookup. sample reads the neighbour in front of the face, the four edge neighbours and the
 * diagonal corners, taken either in the block's own layer or in the layer in front of an outer
 * face. These are combined through maximumLight and the material's shade into a Face. Face then
 * picks a corner's light or interpolates shade across the face using inner and outer coordinates.
 */
package net.draberia.viabedrock.api.model;

import static net.draberia.viabedrock.api.model.CustomBlockCulling.Direction.DOWN;
import static net.draberia.viabedrock.api.model.CustomBlockCulling.Direction.EAST;
import static net.draberia.viabedrock.api.model.CustomBlockCulling.Direction.NORTH;
import static net.draberia.viabedrock.api.model.CustomBlockCulling.Direction.SOUTH;
import static net.draberia.viabedrock.api.model.CustomBlockCulling.Direction.UP;
import static net.draberia.viabedrock.api.model.CustomBlockCulling.Direction.WEST;

/**
 * Per-face light and ambient-occlusion sampling and interpolation for custom block faces.
 */
public final class CustomBlockFaceLighting {

    // The four neighbouring sides of each face, indexed by direction ordinal.
    private static final CustomBlockCulling.Direction[][] SIDES = {
            {NORTH, WEST, SOUTH, EAST},
            {NORTH, EAST, SOUTH, WEST},
            {UP, WEST, DOWN, EAST},
            {UP, EAST, DOWN, WEST},
            {UP, SOUTH, DOWN, NORTH},
            {UP, NORTH, DOWN, SOUTH}
    };

    private CustomBlockFaceLighting() {
    }

    /**
     * A face counts as outer when its bound lies within 0.0005 of the block edge it faces, for
     * example 0.9996 for EAST or UP.
     */
    public static boolean outerPlane(final CustomBlockCulling.Direction direction, final float bound) {
        return direction.positive() ? bound >= 0.9995F : bound <= 0.0005F;
    }

    public static int withBlockEmission(final int light, final int emission) {
        // Block light sits in bits 0–7 and sky light in bits 16–23; emission is clamped to 0..15,
        // scaled by 16 and can only raise block light. For example, 0x00F00030 with emission 7
        // gives 0x00F00070.
        return (light & 0x00FF0000) | Math.max(light & 0xFF, Math.clamp(emission, 0, 15) << 4);
    }

    public static Face sample(
            final CustomBlockCulling.Direction direction,
            final boolean outer,
            final boolean sourceOpaque,
            final int sourceLight,
            final CustomBlockLighting material,
            final float directional,
            final Neighborhood neighborhood
    ) {
        final int nx = step(direction, 0), ny = step(direction, 1), nz = step(direction, 2);
        final Sample normal = neighborhood.sample(nx, ny, nz);
        // Outer faces of opaque blocks take their base light from the neighbour in front of the face.
        final int baseLight = outer && sourceOpaque ? normal.light() : sourceLight;
        // Outer faces sample their sides in the layer in front of the face and other faces in the
        // block's own layer. Every side is perpendicular to the face, so each offset stays within
        // -1..1.
        final int px = outer ? nx : 0, py = outer ? ny : 0, pz = outer ? nz : 0;
        final CustomBlockCulling.Direction[] faceSides = SIDES[direction.ordinal()];
        final Sample[] sideSamples = new Sample[4];
        for (int index = 0; index < 4; index++) {
            sideSamples[index] = neighborhood.sample(
                    px + step(faceSides[index], 0),
                    py + step(faceSides[index], 1),
                    pz + step(faceSides[index], 2));
        }

        final Corner[] corners = new Corner[4];
        for (int index = 0; index < 4; index++) {
            final int nextSide = (index + 1) & 3;
            final int cornerX = step(faceSides[index], 0) + step(faceSides[nextSide], 0);
            final int cornerY = step(faceSides[index], 1) + step(faceSides[nextSide], 1);
            final int cornerZ = step(faceSides[index], 2) + step(faceSides[nextSide], 2);
            // When both adjoining sides are opaque, the diagonal is not looked up and the second
            // side stands in for it.
            final Sample corner = sideSamples[index].opaque() && sideSamples[nextSide].opaque()
                    ? sideSamples[nextSide]
                    : neighborhood.sample(px + cornerX, py + cornerY, pz + cornerZ);
            final float ambient = (normal.ambient() + sideSamples[index].ambient()
                    + sideSamples[nextSide].ambient() + corner.ambient()) * 0.25F;
            // Bit 0 marks the positive end of the inner axis (z for x-facing faces, otherwise x)
            // and bit 1 the positive end of the outer axis (z for y-facing faces, otherwise y).
            // For UP, the NORTH and EAST corner has x +1 and z -1, giving index 1, upperLower.
            final int innerOffset = direction.axis() == 0 ? cornerZ : cornerX;
            final int outerOffset = direction.axis() == 1 ? cornerZ : cornerY;
            final int cornerIndex = (innerOffset > 0 ? 1 : 0) | (outerOffset > 0 ? 2 : 0);
            // The light of the sample in front of the face enters only through baseLight.
            final int corneredLight = CustomBlockLighting.maximumLight(
                    sideSamples[index].light(), sideSamples[nextSide].light(), corner.light(), baseLight);
            corners[cornerIndex] = new Corner(corneredLight, material.shade(ambient, directional));
        }
        return new Face(corners[0], corners[1], corners[2], corners[3]);
    }

    private static int step(final CustomBlockCulling.Direction direction, final int axis) {
        // Unit offset of a direction along one axis: 1 or -1 on its own axis and 0 on the others.
        return direction.axis() != axis ? 0 : direction.positive() ? 1 : -1;
    }

    @FunctionalInterface
    public interface Neighborhood {
        /**
         * Coordinates are offsets from the block whose face is being lit.
         */
        Sample sample(int x, int y, int z);
    }

    public record Sample(int light, float ambient, boolean opaque) {
    }

    public record Corner(int light, float shade) {
    }

    public record Face(Corner lowerLower, Corner upperLower, Corner lowerUpper, Corner upperUpper) {
        public Corner corner(final boolean upperInner, final boolean upperOuter) {
            // upperInner selects the positive end of the inner axis and upperOuter that of the
            // outer axis, matching the index bits built in sample.
            return upperOuter ? (upperInner ? upperUpper : lowerUpper) : (upperInner ? upperLower : lowerLower);
        }

        public float shade(final float inner, final float outer) {
            return CustomBlockLighting.interpolate(
                    lowerLower.shade(), upperLower.shade(), lowerUpper.shade(), upperUpper.shade(), inner, outer);
        }
    }
}
