/*
 * Walks a segment from start to end through the integer block grid, one cell at a time, and
 * returns the nearest hit in the first cell whose block both can be picked and is struck, or null.
 * World supplies two layers per cell, base and extra, and which one is read depends on whether the
 * ray is still inside the liquid it started in. The walk stops after 201 cells, at the destination
 * cell, or when the position becomes NaN.
 */
package net.draberia.viabedrock.api.model;

import java.util.Objects;

public final class CameraRaycast {
    private CameraRaycast() {
    }

    public static Hit cast(CameraPose.Vector start, CameraPose.Vector end, World world) {
        int localX = floor(start.x());
        int localY = floor(start.y());
        int localZ = floor(start.z());
        final int destinationX = floor(end.x());
        final int destinationY = floor(end.y());
        final int destinationZ = floor(end.z());
        float px = start.x();
        float py = start.y();
        float pz = start.z();
        // Stays false while the ray has not yet left the liquid it began in; while false, the base
        // layer is read and Pick.LIQUID blocks can't be hit.
        boolean liquidReached;
        final Block initialBase = base(world, localX, localY, localZ);
        final Block initialExtra = overlay(world, localX, localY, localZ);
        final boolean startsInLiquid = initialBase.liquid || initialExtra.liquid;
        // Leaving means reaching a cell whose base material differs from this one, compared with
        // Objects.equals.
        final Object immersedMaterial = initialBase.liquid ? initialBase.material : initialExtra.material;
        liquidReached = !startsInLiquid;
        for (int iteration = 0; iteration <= 200; iteration++) {
            final Block base = iteration == 0 ? liquidReached ? initialExtra : initialBase : liquidReached ? overlay(world, localX, localY, localZ) : base(world, localX, localY, localZ);
            if (iteration != 0 && startsInLiquid && !liquidReached && !Objects.equals(base.material, immersedMaterial)) liquidReached = true;
            if (base.bounds != null
                    && base.bounds.nonempty()
                    && base.pick != Pick.NEVER
                    && (base.pick != Pick.LIQUID || liquidReached)) {
                // A liquid block found after leaving the starting liquid is passed through rather
                // than hit; past the first cell it also clears the flag, so later cells are read
                // from the base layer.
                if (liquidReached && base.liquid) {
                    if (iteration != 0) liquidReached = false;
                } else {
                    // hitBounds decides the hit; bounds only gates whether the cell is tested at
                    // all.
                    final Hit hit = base.hitBounds != null ? base.hitBounds.intersect(localX, localY, localZ, start, end) : null;
                    if (hit != null) return hit;
                }
            }
            // Checked after the test, so the destination cell itself is still tested.
            if (iteration == 200 || Float.isNaN(px) || Float.isNaN(py) || Float.isNaN(pz) || localX == destinationX && localY == destinationY && localZ == destinationZ) return null;
            final float xBoundary = localX < destinationX ? localX + 1.0F : localX > destinationX ? localX : 0.0F;
            final float yBoundary = localY < destinationY ? localY + 1.0F : localY > destinationY ? localY : 0.0F;
            final float zBoundary = localZ < destinationZ ? localZ + 1.0F : localZ > destinationZ ? localZ : 0.0F;
            final float dx = end.x() - px;
            final float dy = end.y() - py;
            final float dz = end.z() - pz;
            // Times are fractions of the remaining segment from the current point, and 999 keeps
            // an axis already at its destination from being picked. From (0.5, 0.5, 0.5) to (2.5,
            // 0.5, 0.5) the x time is 0.25, so the walk steps into x cell 1 with px at 1.0.
            final float xTime = localX == destinationX ? 999.0F : (xBoundary - px) / dx;
            final float yTime = localY == destinationY ? 999.0F : (yBoundary - py) / dy;
            final float zTime = localZ == destinationZ ? 999.0F : (zBoundary - pz) / dz;
            // The axis with the smallest time steps; on a tie, x loses to y or z, and z wins over
            // y.
            if (yTime > xTime && zTime > xTime) {
                localX += localX < destinationX ? 1 : -1;
                px = xBoundary;
                py += dy * xTime;
                pz += dz * xTime;
            } else if (yTime < zTime) {
                localY += localY < destinationY ? 1 : -1;
                px += dx * yTime;
                py = yBoundary;
                pz += dz * yTime;
            } else {
                localZ += localZ < destinationZ ? 1 : -1;
                px += dx * zTime;
                py += dy * zTime;
                pz = zBoundary;
            }
        }
        return null;
    }

    /**
     * Truncation toward zero corrected for negative fractions: -0.5 gives -1, and -2.0 stays -2.
     */
    private static int floor(float value) {
        final int integer = (int) value;
        return integer - (value < integer ? 1 : 0);
    }

    private static Block base(World world, int x, int y, int z) {
        final Block block = world.base(x, y, z);
        return block != null ? block : Block.AIR;
    }

    /**
     * A missing extra block falls back to the base block, and a missing base block falls back to
     * air.
     */
    private static Block overlay(World world, int x, int y, int z) {
        final Block block = world.extra(x, y, z);
        return block != null ? block : base(world, x, y, z);
    }

    public interface World {
        Block base(int x, int y, int z);

        Block extra(int x, int y, int z);
    }

    public enum Pick {ALWAYS, LIQUID, NEVER}

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        private boolean nonempty() {
            return minX < maxX && minY < maxY && minZ < maxZ;
        }

        /**
         * Box coordinates are in world space. Both the box and the segment are shifted by the
         * block origin before testing, and the hit point is shifted back. All six faces are tried
         * whatever the ray direction, and the hit closest to start wins.
         */
        public Hit intersect(int blockX, int blockY, int blockZ, CameraPose.Vector start, CameraPose.Vector end) {
            if (maxX <= minX || maxY <= minY || maxZ <= minZ) return null;
            final float sx = start.x() - blockX;
            final float sy = start.y() - blockY;
            final float sz = start.z() - blockZ;
            final float dx = end.x() - blockX - sx;
            final float dy = end.y() - blockY - sy;
            final float dz = end.z() - blockZ - sz;
            final float minBoundX = minX - blockX;
            final float minBoundY = minY - blockY;
            final float minBoundZ = minZ - blockZ;
            final float maxBoundX = maxX - blockX;
            final float maxBoundY = maxY - blockY;
            final float maxBoundZ = maxZ - blockZ;
            float distance = Float.POSITIVE_INFINITY;
            Hit result = null;
            for (int plane = 0; plane < 6; plane++) {
                final int axis = plane / 2;
                final float direction = axis == 0 ? dx : axis == 1 ? dy : dz;
                // An axis the segment barely moves along can't cross that axis's faces within the
                // segment.
                if (direction * direction < 1.0E-7F) continue;
                final boolean positiveSide = (plane & 1) != 0;
                final float boundary = switch (axis) {
                    case 0 -> positiveSide ? maxBoundX : minBoundX;
                    case 1 -> positiveSide ? maxBoundY : minBoundY;
                    default -> positiveSide ? maxBoundZ : minBoundZ;
                };
                final float origin = axis == 0 ? sx : axis == 1 ? sy : sz;
                final float time = (boundary - origin) / direction;
                if (!(time >= 0.0F && time <= 1.0F)) continue;
                final float x = time * dx + sx;
                final float y = time * dy + sy;
                final float z = time * dz + sz;
                if (axis != 0 && !(x >= minBoundX && x <= maxBoundX)) continue;
                if (axis != 1 && !(y >= minBoundY && y <= maxBoundY)) continue;
                if (axis != 2 && !(z >= minBoundZ && z <= maxBoundZ)) continue;
                // Squared distance is enough to compare candidates. From x=-1 to x=2 across a unit
                // box at block 0, the min face is reached at time 1/3 and the max face at 2/3, so
                // face 4 at x=0 wins.
                final float candidateDistance = (z - sz) * (z - sz) + (y - sy) * (y - sy) + (x - sx) * (x - sx);
                if (result == null || candidateDistance < distance) {
                    distance = candidateDistance;
                    // Faces 0 and 1 are min and max y, 2 and 3 are min and max z, and 4 and 5 are
                    // min and max x.
                    final int face = switch (axis) {
                        case 0 -> 4 + (plane & 1);
                        case 1 -> plane & 1;
                        default -> 2 + (plane & 1);
                    };
                    result = new Hit(new CameraPose.Vector(blockX + x, blockY + y, blockZ + z), face);
                }
            }
            return result;
        }
    }

    public record Block(Object material, boolean liquid, Box bounds, Box hitBounds, Pick pick) {
        private static final Block AIR = new Block(null, false, null, null, Pick.NEVER);

        public Block {
            Objects.requireNonNull(pick);
            // A liquid needs a material because the raycast compares materials to tell when the
            // ray leaves its starting liquid.
            if (liquid && material == null) throw new IllegalArgumentException("Liquid camera blocks require a material identity");
        }
    }

    public record Hit(CameraPose.Vector position, int face) {
    }
}
