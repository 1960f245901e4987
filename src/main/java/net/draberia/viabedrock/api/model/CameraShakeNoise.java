/*
 * Produces two-dimensional simplex noise on three independent channels, each with its own shuffled
 * 256-entry permutation table, all drawn from one seeded Random so that equal seeds give equal
 * values. sample skews the point to find its triangle, sums a falloff-weighted gradient
 * contribution from each of the three corners, and scales the sum by 70.
 */
package net.draberia.viabedrock.api.model;

import java.util.Random;

final class CameraShakeNoise {
    private static final float SKEW = (float) ((Math.sqrt(3.0) - 1.0) / 2.0);
    private static final float UNSKEW = (float) ((3.0 - Math.sqrt(3.0)) / 6.0);
    private static final int[][] GRADIENTS = {
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1},
            {1, 0}, {-1, 0}, {1, 0}, {-1, 0},
            {0, 1}, {0, -1}, {0, 1}, {0, -1}
    };
    /**
     * Each table holds its 256 entries twice, so lookups such as wrappedX + 1 +
     * permutation[wrappedY + 1], at most 511, need no wrapping.
     */
    private final int[][] permutations = new int[3][512];

    CameraShakeNoise(long seed) {
        final Random random = new Random(seed);
        for (final int[] permutation : permutations) {
            for (int index = 0; index < 256; index++) permutation[index] = index;
            for (int index = 0; index < 256; index++) {
                final int swap = index + random.nextInt(256 - index);
                final int value = permutation[index];
                permutation[index] = permutation[swap];
                permutation[swap] = value;
                // An entry is final once the loop has passed its index, because later swaps only
                // touch higher positions, so copying it here matches the finished table.
                permutation[index + 256] = permutation[index];
            }
        }
    }

    /**
     * channel must be 0, 1 or 2.
     */
    float sample(int channel, float x, float y) {
        return sample(permutations[channel], x, y);
    }

    static float sample(int[] permutation, float x, float y) {
        float skew = (x + y) * SKEW;
        float sampleX = x + skew;
        float sampleY = y + skew;
        int baseX = floor(sampleX);
        int baseY = floor(sampleY);
        float unskew = (baseX + baseY) * UNSKEW;
        float firstX = x - (baseX - unskew);
        float firstY = y - (baseY - unskew);
        // Picks the lower or upper triangle of the skewed cell by which offset is larger.
        int offsetX = firstX > firstY ? 1 : 0;
        int offsetY = 1 - offsetX;
        int wrappedX = baseX & 255;
        int wrappedY = baseY & 255;
        float first = corner(permutation[wrappedX + permutation[wrappedY]], firstX, firstY);
        float second = corner(permutation[wrappedX + offsetX + permutation[wrappedY + offsetY]], firstX - offsetX + UNSKEW, firstY - offsetY + UNSKEW);
        float third = corner(permutation[wrappedX + 1 + permutation[wrappedY + 1]], firstX - 1.0F + UNSKEW + UNSKEW, firstY - 1.0F + UNSKEW + UNSKEW);
        return 70.0F * (first + second + third);
    }

    private static int floor(float value) {
        return (int) value - (value <= 0.0F ? 1 : 0);
    }

    /**
     * A corner contributes nothing beyond squared distance 0.5; inside that, the gradient dot
     * product is weighted by (0.5 - r^2)^4. Permutation values from 0 to 255 are reduced modulo 12
     * to choose a gradient.
     */
    private static float corner(int gradient, float x, float y) {
        float weight = 0.5F - x * x - y * y;
        if (weight < 0.0F) return 0.0F;
        int[] point = GRADIENTS[gradient % GRADIENTS.length];
        return (point[1] * y + point[0] * x) * weight * weight * weight * weight;
    }
}
