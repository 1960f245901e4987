/*
 * Holds one vehicle movement sample: a frame id, its prediction context, a position and a motion
 * vector. The codec reuses VehiclePredictionContext's header and context encoding, then appends
 * two vectors of three big-endian floats each. read rejects trailing bytes. matches compares the
 * predicted position against an authoritative one with a tolerance on each axis.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * One vehicle movement sample bound to a vehicle prediction context.
 */
public record VehiclePrediction(long frameId, VehiclePredictionContext context, Position3f position, Position3f motion) {

    public static final String CHANNEL = "viabedrock:vehicle_prediction_v1";
    public static final Type<VehiclePrediction> TYPE = new Type<>(VehiclePrediction.class) {
        @Override
        public VehiclePrediction read(final ByteBuf buffer) {
            VehiclePredictionContext.readHeader(buffer);
            final long frameId = Types.VAR_LONG.readPrimitive(buffer);
            // Arguments are evaluated left to right, so the context is read before the position
            // and then the motion, matching the order used by write.
            final VehiclePrediction prediction = new VehiclePrediction(frameId, VehiclePredictionContext.readContext(buffer), readVector(buffer), readVector(buffer));
            // A leftover byte means the payload does not fit this layout, so read throws instead
            // of ignoring it.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected vehicle prediction fields");
            }
            return prediction;
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePrediction value) {
            VehiclePredictionContext.writeHeader(buffer);
            Types.VAR_LONG.writePrimitive(buffer, value.frameId());
            VehiclePredictionContext.writeContext(buffer, value.context());
            writeVector(buffer, value.position());
            writeVector(buffer, value.motion());
        }
    };

    public VehiclePrediction {
        Objects.requireNonNull(context, "context");
        // The context record on its own allows a null vehicle, but a sample needs one, so a
        // context without a vehicle is rejected here.
        Objects.requireNonNull(context.vehicle(), "vehicle");
        if (frameId < 0) {
            throw new IllegalArgumentException("Invalid vehicle prediction frame identity");
        }
        requireFinite(position);
        requireFinite(motion);
    }

    public boolean matches(final Position3f authoritative) {
        return close(this.position.x(), authoritative.x())
            && close(this.position.y(), authoritative.y())
            && close(this.position.z(), authoritative.z());
    }

    private static boolean close(final float expected, final float actual) {
        // The tolerance is the larger of 0.001 and two ulps of the actual value. Near 100000f one
        // ulp is 0.0078125, so the tolerance becomes 0.015625.
        return Math.abs(expected - actual) <= Math.max(0.001f, Math.ulp(actual) * 2f);
    }

    private static void requireFinite(final Position3f vector) {
        // A null vector is rejected as well, so position and motion are never null once the record
        // is built.
        if (vector == null || !Float.isFinite(vector.x()) || !Float.isFinite(vector.y()) || !Float.isFinite(vector.z())) {
            throw new IllegalArgumentException("Non-finite vehicle prediction");
        }
    }

    private static Position3f readVector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void writeVector(final ByteBuf buffer, final Position3f vector) {
        buffer.writeFloat(vector.x()).writeFloat(vector.y()).writeFloat(vector.z());
    }

}
