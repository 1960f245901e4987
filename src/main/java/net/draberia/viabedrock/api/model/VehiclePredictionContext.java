/*
 * Defines a prediction epoch with an optional vehicle identity, plus the codec that
 * VehiclePrediction shares. A payload has two header var-ints that must be 1 and 2193, then the
 * epoch as a var-long, then a presence byte. When that byte is 1, the identity fields follow. The
 * package-private header and context helpers let VehiclePrediction embed the same layout, while
 * TYPE reads a standalone context and rejects trailing bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

/**
 * A non-negative vehicle prediction epoch and the optional vehicle identity it belongs to.
 */
public record VehiclePredictionContext(long epoch, Identity vehicle) {

    public static final String CHANNEL = "viabedrock:vehicle_prediction_context";
    public static final Type<VehiclePredictionContext> TYPE = new Type<>(VehiclePredictionContext.class) {
        @Override
        public VehiclePredictionContext read(final ByteBuf buffer) {
            readHeader(buffer);
            final VehiclePredictionContext context = readContext(buffer);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected vehicle context fields");
            }
            return context;
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePredictionContext value) {
            writeHeader(buffer);
            writeContext(buffer, value);
        }
    };

    /**
     * The epoch must be zero or more, and the vehicle may be null.
     */
    public VehiclePredictionContext {
        if (epoch < 0) {
            throw new IllegalArgumentException("Invalid vehicle prediction epoch");
        }
    }

    static void readHeader(final ByteBuf buffer) {
        if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
            throw new IllegalArgumentException("Unsupported vehicle prediction");
        }
    }

    static void writeHeader(final ByteBuf buffer) {
        Types.VAR_INT.writePrimitive(buffer, 1);
        Types.VAR_INT.writePrimitive(buffer, 2193);
    }

    static VehiclePredictionContext readContext(final ByteBuf buffer) {
        final long epoch = Types.VAR_LONG.readPrimitive(buffer);
        // Only 0 (absent) and 1 (present) are accepted; any other byte throws before any identity
        // field is read.
        final int present = buffer.readUnsignedByte();
        if (present > 1) {
            throw new IllegalArgumentException("Invalid vehicle context presence");
        }
        // Identity fields are read as the Java id var-int, two UUIDs, then two big-endian longs,
        // mirroring writeContext.
        return new VehiclePredictionContext(epoch, present == 0 ? null : new Identity(
            Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer), Types.UUID.read(buffer), buffer.readLong(), buffer.readLong()));
    }

    static void writeContext(final ByteBuf buffer, final VehiclePredictionContext context) {
        Types.VAR_LONG.writePrimitive(buffer, context.epoch());
        // The presence byte is derived from whether the vehicle is null, so readContext rebuilds a
        // null vehicle from a 0.
        buffer.writeByte(context.vehicle() != null ? 1 : 0);
        if (context.vehicle() != null) {
            final Identity vehicle = context.vehicle();
            Types.VAR_INT.writePrimitive(buffer, vehicle.javaId());
            Types.UUID.write(buffer, vehicle.javaUuid());
            Types.UUID.write(buffer, vehicle.lifetime());
            buffer.writeLong(vehicle.runtimeId()).writeLong(vehicle.uniqueId());
        }
    }

    public record Identity(int javaId, UUID javaUuid, UUID lifetime, long runtimeId, long uniqueId) {
        /**
         * Both UUIDs must be non-null and the Java id zero or more; the runtime and unique ids
         * accept any long.
         */
        public Identity {
            Objects.requireNonNull(javaUuid, "javaUuid");
            Objects.requireNonNull(lifetime, "lifetime");
            if (javaId < 0) {
                throw new IllegalArgumentException("Invalid vehicle Java identity");
            }
        }
    }

}
