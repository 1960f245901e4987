/*
 * Derives the connection-dependent properties of redstone wire, fences and stairs from their four
 * horizontal neighbours. forEachCandidate finds the positions in a 16-high section whose palette
 * entry passes a predicate and hands each packed local index to a callback. shape then rebuilds
 * one state. Wire goes to RedstoneWireConnections, fences get a north/east/south/west flag each,
 * and stairs get a shape value. Neighbours are read only through the caller's blockAt function,
 * and fullBlock decides whether a plain block counts as solid.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;

import java.util.BitSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.BlockState;

/**
 * Recomputes the delivered shape state for blocks whose visual state depends on adjacent states.
 */
final class ConnectedBlockShapes {

    private ConnectedBlockShapes() {
    }

    /**
     * Wire, fence and stairs are the only kinds that shape recomputes; fences and stairs are
     * recognised purely by identifier suffix.
     */
    static boolean isConnected(final BlockState state) {
        return RedstoneWireConnections.isWire(state) || isFence(state) || isStairs(state);
    }

    /**
     * Tests each palette entry once, not each block, then visits x in [minX, maxX), z in [minZ,
     * maxZ) and every y from 0 to 15. For example, x=3, y=2, z=5 is reported as 2<<8 | 5<<4 | 3 =
     * 595.
     */
    static void forEachCandidate(final DataPalette palette, final IntPredicate connected, final int minX, final int maxX, final int minZ, final int maxZ, final IntConsumer update) {
        final BitSet candidates = new BitSet(palette.size());
        for (int entry = 0; entry < palette.size(); entry++) {
            if (connected.test(palette.idByIndex(entry))) candidates.set(entry);
        }
        // When no palette entry qualifies, no block in the section can, so the scan is skipped.
        if (candidates.isEmpty()) return;

        for (int localY = 0; localY < 16; localY++) {
            for (int localZ = minZ; localZ < maxZ; localZ++) {
                for (int localX = minX; localX < maxX; localX++) {
                    if (candidates.get(palette.paletteIndexAt(palette.index(localX, localY, localZ)))) {
                        // Section-local index packed as y << 8 | z << 4 | x
                        update.accept(localY << 8 | localZ << 4 | localX);
                    }
                }
            }
        }
    }

    static BlockState shape(final BlockPosition position, final BlockState state, final Function<BlockPosition, BlockState> blockAt, final Predicate<BlockState> fullBlock) {
        if (RedstoneWireConnections.isWire(state)) {
            return RedstoneWireConnections.shape(position, state, blockAt, fullBlock);
        }

        if (isFence(state)) {
            return state.withProperties(Map.of(
                "north", Boolean.toString(connectsFence(state, stateAt(position, Direction.NORTH, blockAt), Direction.NORTH, fullBlock)),
                "east", Boolean.toString(connectsFence(state, stateAt(position, Direction.EAST, blockAt), Direction.EAST, fullBlock)),
                "south", Boolean.toString(connectsFence(state, stateAt(position, Direction.SOUTH, blockAt), Direction.SOUTH, fullBlock)),
                "west", Boolean.toString(connectsFence(state, stateAt(position, Direction.WEST, blockAt), Direction.WEST, fullBlock))
            ));
        }

        // Any state other than wire, fence or stairs is returned unchanged.
        if (!isStairs(state)) return state;
        final String facingName = state.properties().get("facing");
        final Direction facing = Direction.from(facingName);
        // A missing or unrecognised facing leaves the stair state as it is, shape included.
        if (facing == null) return state;
        final String half = state.properties().get("half");

        // Outer corner check. The block in front must be a stair with the same half whose facing
        // is perpendicular to ours, and the block behind us along that stair's facing must not be
        // a same-half stair facing our way. For example, facing NORTH with an EAST-facing front
        // stair gives outer_right, since NORTH.left() is WEST.
        final BlockState front = stateAt(position, facing, blockAt);
        final Direction frontFacing = stairFacing(front, half);
        if (frontFacing != null && frontFacing.axis() != facing.axis() && isDifferentStairs(stateAt(position, frontFacing.opposite(), blockAt), facing, half)) {
            return state.withProperty("shape", frontFacing == facing.left() ? "outer_left" : "outer_right");
        }

        // Inner corner check, mirrored. It uses the block behind, and then our neighbour toward
        // that stair's own facing. It is tried only when no outer corner matched.
        final BlockState back = stateAt(position, facing.opposite(), blockAt);
        final Direction backFacing = stairFacing(back, half);
        if (backFacing != null && backFacing.axis() != facing.axis() && isDifferentStairs(stateAt(position, backFacing, blockAt), facing, half)) {
            return state.withProperty("shape", backFacing == facing.left() ? "inner_left" : "inner_right");
        }
        return state.withProperty("shape", "straight");
    }

    static boolean isFence(final BlockState state) {
        return state != null && state.identifier().endsWith("_fence");
    }

    static boolean isStairs(final BlockState state) {
        return state != null && state.identifier().endsWith("_stairs");
    }

    /**
     * Rules in order. Null or air never connects. Two fences connect unless exactly one of them is
     * nether brick. A gate connects only when its facing is perpendicular to the side. Stairs
     * connect only when they face back toward the fence. Slabs connect only when double, and snow
     * only at 8 layers. Everything else falls to fullBlock.
     */
    private static boolean connectsFence(final BlockState fence, final BlockState adjacent, final Direction direction, final Predicate<BlockState> fullBlock) {
        if (adjacent == null || "air".equals(adjacent.identifier())) return false;
        if (isFence(adjacent)) {
            return fence.identifier().equals("nether_brick_fence") == adjacent.identifier().equals("nether_brick_fence");
        }
        if (adjacent.identifier().endsWith("_fence_gate")) {
            final Direction gateFacing = Direction.from(adjacent.properties().get("facing"));
            return gateFacing != null && gateFacing.axis() != direction.axis();
        }
        if (isStairs(adjacent)) {
            return Direction.from(adjacent.properties().get("facing")) == direction.opposite();
        }
        if (adjacent.identifier().endsWith("_slab")) return "double".equals(adjacent.properties().get("type"));
        if ("snow".equals(adjacent.identifier())) return "8".equals(adjacent.properties().get("layers"));
        return fullBlock.test(adjacent);
    }

    /**
     * Returns the neighbour's facing only when it is a stair on the same half as ours; otherwise
     * null, which also covers a null half.
     */
    private static Direction stairFacing(final BlockState state, final String half) {
        return isStairs(state) && half != null && half.equals(state.properties().get("half")) ? Direction.from(state.properties().get("facing")) : null;
    }

    /**
     * True for anything that is not a same-half stair facing the given way, including null and
     * non-stair blocks.
     */
    private static boolean isDifferentStairs(final BlockState state, final Direction facing, final String half) {
        return stairFacing(state, half) != facing;
    }

    /**
     * Offsets only x and z, so y is kept and vertical neighbours are never read.
     */
    private static BlockState stateAt(final BlockPosition position, final Direction direction, final Function<BlockPosition, BlockState> blockAt) {
        return blockAt.apply(new BlockPosition(position.x() + direction.dx, position.y(), position.z() + direction.dz));
    }

    /**
     * Constants are listed clockwise. This lets opposite add 2 and left add 3 to the ordinal,
     * modulo 4. For EAST (ordinal 1), opposite is 3 = WEST and left is (1+3)&3 = 0 = NORTH.
     */
    private enum Direction {
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        private final int dx;
        private final int dz;

        Direction(final int dx, final int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        /**
         * Case-insensitive; null or an unknown name yields null instead of throwing.
         */
        static Direction from(final String name) {
            if (name == null) return null;
            try {
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (final IllegalArgumentException ignored) {
                return null;
            }
        }

        Direction opposite() {
            return values()[(ordinal() + 2) & 3];
        }

        Direction left() {
            return values()[(ordinal() + 3) & 3];
        }

        /**
         * 0 for NORTH/SOUTH and 1 for EAST/WEST, so unequal axes mean perpendicular directions.
         */
        int axis() {
            return dx == 0 ? 0 : 1;
        }
    }

}
