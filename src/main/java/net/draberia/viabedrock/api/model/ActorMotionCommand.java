/*
 * Carries one actor motion update: an entity id, two UUIDs, a vehicle epoch, five timing values
 * and a finite three-float motion vector, together with its channel name and codec. The TYPE codec
 * writes a header of var-ints 1 and 2193, then the fields in record order as var-ints, UUIDs,
 * var-longs and big-endian floats. read checks the size cap and the same header, rebuilds the
 * record through the canonical constructor so its checks run again, and rejects leftover bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

public record ActorMotionCommand(int entityId, UUID uuid, UUID lifetime, long vehicleEpoch, MovementCorrectionTiming timing, Position3f motion) {

    public static final String CHANNEL = "viabedrock:actor_motion_v1";
    /**
     * The largest possible encoding is 1+2+5+32+6×10+12 = 112 bytes, so every valid value fits
     * under this cap.
     */
    public static final int MAX_PAYLOAD_BYTES = 160;

    public static final Type<ActorMotionCommand> TYPE = new Type<>(ActorMotionCommand.class) {
        @Override
        public ActorMotionCommand read(ByteBuf buffer) {
            // The size check runs first and the || short-circuits, so an oversized payload is
            // rejected before any byte is read. The header var-ints must be exactly 1 and 2193,
            // the values write emits.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported actor motion command");
            }
            // Arguments are evaluated left to right, so the reads follow the order in which write
            // emits the fields. A zero server tick or a non-finite motion component fails here in
            // the constructor with IllegalArgumentException.
            final ActorMotionCommand value = new ActorMotionCommand(Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer), Types.UUID.read(buffer), Types.VAR_LONG.readPrimitive(buffer), new MovementCorrectionTiming(Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer)), new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing actor motion command data");
            }
            return value;
        }

        @Override
        public void write(ByteBuf buffer, ActorMotionCommand value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            Types.VAR_LONG.writePrimitive(buffer, value.vehicleEpoch);
            Types.VAR_LONG.writePrimitive(buffer, value.timing.serverTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.historyStartTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.followingFrame());
            buffer.writeFloat(value.motion.x());
            buffer.writeFloat(value.motion.y());
            buffer.writeFloat(value.motion.z());
        }
    };

    public ActorMotionCommand {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(timing);
        Objects.requireNonNull(motion);
        // Only serverTick is checked among the timing values, and entityId and vehicleEpoch are
        // not range checked.
        if (timing.serverTick() == 0L || !Float.isFinite(motion.x()) || !Float.isFinite(motion.y()) || !Float.isFinite(motion.z())) {
            throw new IllegalArgumentException("Invalid actor motion command");
        }
    }

    public boolean vehicle() {
        // -1 marks a command with no vehicle; any other epoch, including 0 and other negatives,
        // counts as a vehicle.
        return this.vehicleEpoch != -1L;
    }

}
