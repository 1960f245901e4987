/*
 * Works out the north, east, south and west connection values of a redstone wire block from the
 * blocks around it. The caller provides a lookup for block states and a test for conductor blocks.
 * Each side can be UP (a wire one block higher on a conductor), SIDE (a component next to it, or a
 * wire one block lower past a non-conductor) or NONE. After that, sides left NONE are filled in so
 * that a lone wire shows as a cross and a wire connected on one axis runs straight along it.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.BlockState;

final class RedstoneWireConnections {

    private RedstoneWireConnections() {
    }

    static boolean isWire(final BlockState state) {
        return state != null && state.namespacedIdentifier().equals("minecraft:redstone_wire");
    }

    /**
     * Non-wire states, including null, come back unchanged.
     */
    static BlockState shape(final BlockPosition position, final BlockState wire, final Function<BlockPosition, BlockState> blockAt, final Predicate<BlockState> conductor) {
        if (!RedstoneWireConnections.isWire(wire)) {
            return wire;
        }

        final Connections connections = RedstoneWireConnections.connections(position, blockAt, conductor);
        // Only the four side properties are replaced; other properties of the wire state are left
        // as the withProperties call leaves them.
        return wire.withProperties(Map.of(
                "north", connections.north().property(),
                "east", connections.east().property(),
                "south", connections.south().property(),
                "west", connections.west().property()
        ));
    }

    /**
     * Offsets follow block coordinates: north is -z, south is +z, east is +x, west is -x.
     */
    static Connections connections(final BlockPosition position, final Function<BlockPosition, BlockState> blockAt, final Predicate<BlockState> conductor) {
        Connection north = RedstoneWireConnections.connection(position, 0, -1, "north", blockAt, conductor);
        Connection east = RedstoneWireConnections.connection(position, 1, 0, "east", blockAt, conductor);
        Connection south = RedstoneWireConnections.connection(position, 0, 1, "south", blockAt, conductor);
        Connection west = RedstoneWireConnections.connection(position, -1, 0, "west", blockAt, conductor);

        // Example: if only east is connected, north and south stay NONE and west becomes SIDE, so
        // the wire runs straight. If nothing is connected, all four sides become SIDE and the wire
        // shows as a cross.
        if (north == Connection.NONE && south == Connection.NONE) {
            if (east == Connection.NONE && west == Connection.NONE) {
                north = Connection.SIDE;
                south = Connection.SIDE;
            }
            if (east == Connection.NONE) {
                east = Connection.SIDE;
            }
            if (west == Connection.NONE) {
                west = Connection.SIDE;
            }
        } else if (east == Connection.NONE && west == Connection.NONE) {
            if (north == Connection.NONE) {
                north = Connection.SIDE;
            }
            if (south == Connection.NONE) {
                south = Connection.SIDE;
            }
        }

        return new Connections(north, east, south, west);
    }

    private static Connection connection(final BlockPosition position, final int x, final int z, final String direction, final Function<BlockPosition, BlockState> blockAt, final Predicate<BlockState> conductor) {
        final BlockPosition adjacentPosition = new BlockPosition(position.x() + x, position.y(), position.z() + z);
        final BlockState adjacent = blockAt.apply(adjacentPosition);
        final BlockState above = blockAt.apply(new BlockPosition(position.x(), position.y() + 1, position.z()));
        // UP only when the block above this wire is not a conductor, the side block is one, and a
        // wire sits on top of that side block.
        if (!conductor.test(above) && conductor.test(adjacent) && RedstoneWireConnections.isWire(blockAt.apply(new BlockPosition(adjacentPosition.x(), adjacentPosition.y() + 1, adjacentPosition.z())))) {
            return Connection.UP;
        }
        if (RedstoneWireConnections.connectsTo(adjacent, direction)) {
            return Connection.SIDE;
        }
        // Stepping down: a wire one block below the side position connects only if the side block
        // itself is not a conductor.
        if (!conductor.test(adjacent) && RedstoneWireConnections.isWire(blockAt.apply(new BlockPosition(adjacentPosition.x(), adjacentPosition.y() - 1, adjacentPosition.z())))) {
            return Connection.SIDE;
        }
        return Connection.NONE;
    }

    private static boolean connectsTo(final BlockState state, final String direction) {
        if (state == null) {
            return false;
        }

        // Matched by the plain identifier, without the namespace that isWire checks for.
        final String identifier = state.identifier();
        if (identifier.equals("redstone_wire")) {
            return true;
        }
        if (identifier.equals("repeater") || identifier.equals("comparator")) {
            final String facing = state.properties().get("facing");
            // Repeaters and comparators connect only along their own axis. For example, facing
            // "north" connects when checking north or south, but not east or west.
            return direction.equals("north") || direction.equals("south") ? "north".equals(facing) || "south".equals(facing) : "east".equals(facing) || "west".equals(facing);
        }
        if (identifier.equals("observer")) {
            // An observer connects only from the one direction equal to its facing value.
            return direction.equals(state.properties().get("facing"));
        }
        return switch (identifier) {
            case "piston", "sticky_piston", "redstone_block", "redstone_torch", "redstone_wall_torch",
                 "lever", "daylight_detector", "target", "tripwire_hook", "trapped_chest", "lectern",
                 "sculk_sensor", "calibrated_sculk_sensor", "lightning_rod",
                 "detector_rail", "pressure_plate", "button" -> true;
            // Suffix checks cover all variants of buttons and pressure plates, such as
            // "oak_button".
            default -> identifier.endsWith("_button") || identifier.endsWith("_pressure_plate");
        };
    }

    /**
     * The four side results in a fixed order, as used by shape().
     */
    record Connections(Connection north, Connection east, Connection south, Connection west) {
    }

    /**
     * Each constant carries the string written as the block state property value.
     */
    enum Connection {
        NONE("none"),
        SIDE("side"),
        UP("up");

        private final String property;

        Connection(final String property) {
            this.property = property;
        }

        String property() {
            return this.property;
        }
    }
}
