/*
 * Decides whether an erupting block below a water column lifts an entity's bounding box.
 * waterDepth counts up to four water cells above the block. admits tests whether the box overlaps
 * the lifted column. calculate finds the block beneath the box and adds upward speed while the
 * speed is under a limit that depends on depth. All block lookups go through BlockAccess.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class GeyserMovement {

    /**
     * Speed caps indexed by water depth minus one, so a depth of 4 allows up to 0.7.
     */
    private static final float[] SPEED_LIMITS = {0.4F, 0.5F, 0.6F, 0.7F};

    public static boolean admits(final Position3f minimum, final Position3f maximum, final int x, final int y, final int z, final BlockAccess access) {
        if (!access.cell(x, y, z).erupting()) return false;
        final int sourceDepth = waterDepth(x, y, z, access);
        return sourceDepth != 0
            && maximum.x() > x && minimum.x() < x + 1
            && maximum.y() > y && minimum.y() < y + sourceDepth * 6
            && maximum.z() > z && minimum.z() < z + 1;
    }

    public static float calculate(final Position3f minimum, final Position3f maximum, final float velocity,
                                  final boolean blockCollision, final boolean flying, final BlockAccess access) {
        if (!blockCollision || flying) return velocity;
        final int x = coordinate((maximum.x() - minimum.x()) * 0.5F + minimum.x());
        int y = coordinate(minimum.y());
        final int z = coordinate((maximum.z() - minimum.z()) * 0.5F + minimum.z());

        // Scan down at most 24 blocks for the first colliding block.
        for (int i = 0; i < 24 && !access.cell(x, y, z).colliding(); i++) y--;
        // If no colliding cell is found within 24 steps, the cell 24 blocks below is still tested.
        if (!access.cell(x, y, z).erupting()) return velocity;

        final int sourceDepth = waterDepth(x, y, z, access);
        // At depth 1, 0.2 is added only while velocity is under 0.4 and the bottom of the box is
        // below y + 7.
        if (sourceDepth != 0 && minimum.y() < y + sourceDepth * 6 + 1 && velocity < SPEED_LIMITS[sourceDepth - 1]) {
            return velocity + 0.2F;
        }
        return velocity;
    }

    private static int waterDepth(final int x, final int y, final int z, final BlockAccess access) {
        int depth = 0;
        for (int offset = 1; offset <= 4; offset++) {
            final Cell cell = access.cell(x, y + offset, z);
            // A cell counts if it is main source water, or extra source water that does not
            // collide; the run stops at the first cell that fails this test.
            if (!cell.mainSourceWater() && (!cell.extraSourceWater() || cell.colliding())) break;
            depth = offset;
        }
        final Cell above = access.cell(x, y + depth + 1, z);
        // A source liquid or a colliding block directly above the run gives a depth of 0.
        return depth != 0 && !above.sourceLiquid() && !above.colliding() ? depth : 0;
    }

    private static int coordinate(final float value) {
        final float floored = (float) Math.floor(value);
        // Values that are non-finite or outside the int range map to Integer.MIN_VALUE.
        return Float.isFinite(floored) && floored < 2_147_483_648.0F && floored >= -2_147_483_648.0F ? (int) floored : Integer.MIN_VALUE;
    }

    private GeyserMovement() {
    }

    @FunctionalInterface
    public interface BlockAccess {
        Cell cell(int x, int y, int z);
    }

    public record Cell(boolean colliding, boolean erupting, boolean mainSourceWater, boolean extraSourceWater,
                       boolean sourceLiquid) {
    }

}
