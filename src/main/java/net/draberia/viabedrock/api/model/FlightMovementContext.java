/*
 * Carries the per-player values that flight physics needs, and TYPE encodes them as a payload for
 * the named plugin channel. write emits a fixed header of two varints and then the fields in
 * declaration order. read checks that header and reads the fields back in the same order, so the
 * two methods must change together.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record FlightMovementContext(int entityId, int gameType, int levelGameType, float verticalSpeed,
                                    boolean legacyFriction, float frictionModifier, float dragModifier) {

    public static final String CHANNEL = "viabedrock:flight_movement";
    public static final Type<FlightMovementContext> TYPE = new Type<>(FlightMovementContext.class) {
        @Override
        public FlightMovementContext read(final ByteBuf buffer) {
            // Both header values must match exactly, or the payload is rejected before any field
            // is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported flight movement context");
            }
            // Java evaluates arguments left to right, so these reads follow the same field order
            // that write uses.
            return new FlightMovementContext(
                Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer), Types.FLOAT.readPrimitive(buffer),
                Types.BOOLEAN.read(buffer), Types.FLOAT.readPrimitive(buffer),
                Types.FLOAT.readPrimitive(buffer)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final FlightMovementContext value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.entityId());
            Types.VAR_INT.writePrimitive(buffer, value.gameType());
            Types.VAR_INT.writePrimitive(buffer, value.levelGameType());
            Types.FLOAT.writePrimitive(buffer, value.verticalSpeed());
            Types.BOOLEAN.write(buffer, value.legacyFriction());
            Types.FLOAT.writePrimitive(buffer, value.frictionModifier());
            Types.FLOAT.writePrimitive(buffer, value.dragModifier());
        }
    };

    public FlightMovementContext {
        // Because non-finite floats are rejected here, a payload carrying NaN or infinity fails
        // while it is being read.
        if (!Float.isFinite(verticalSpeed) || !Float.isFinite(frictionModifier) || !Float.isFinite(dragModifier)) {
            throw new IllegalArgumentException("Invalid flight movement attributes");
        }
    }

}
