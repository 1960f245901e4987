/*
 * Carries one actor spatial command, either a move or a clear of interpolation, for an entity
 * given by an id and two UUIDs. It holds a revision, a position, a flag byte, a duration, three
 * booleans and an origin offset, plus its channel name and codec. Encoding starts with var-ints 2
 * and 2193, followed by a one-byte action ordinal, the var-int entity id, the UUIDs, and then
 * fixed-width big-endian fields in record order. read enforces the same header, a 128-byte cap, a
 * known action and no trailing bytes. The constructor requires non-null references, a non-negative
 * revision, flags within 0..255 and finite floats.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

public record ActorSpatialCommand(ActorSpatialCommand.Action action, int entityId, UUID uuid, UUID lifetime, boolean localPlayer, long revision, Position3f position, short flags, long duration,
                                  boolean predictionComponent, boolean headRotation, boolean clientPredicted, float originOffset) {

    public static final String CHANNEL = "viabedrock:actor_spatial";
    /**
     * The largest possible encoding is 1+2+1+5+32+1+8+12+1+8+1+1+1+4 = 78 bytes, well under this
     * cap.
     */
    public static final int MAX_PAYLOAD_BYTES = 128;
    public static final Type<ActorSpatialCommand> TYPE = new Type<>(ActorSpatialCommand.class) {
        @Override
        public ActorSpatialCommand read(ByteBuf buffer) {
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 2 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported actor spatial command");
            }
            // flags is read with readUnsignedByte, so it always arrives in 0..255 and passes the
            // constructor's range check.
            final ActorSpatialCommand result = new ActorSpatialCommand(readAction(buffer), Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer), Types.UUID.read(buffer), buffer.readBoolean(), buffer.readLong(),
                    new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), buffer.readUnsignedByte(), buffer.readLong(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat());
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing actor spatial command data");
            }
            return result;
        }

        @Override
        public void write(ByteBuf buffer, ActorSpatialCommand value) {
            Types.VAR_INT.writePrimitive(buffer, 2);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // readAction maps only 0 and 1, so reordering or adding Action constants changes the
            // wire format.
            buffer.writeByte(value.action.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            buffer.writeBoolean(value.localPlayer).writeLong(value.revision);
            buffer.writeFloat(value.position.x()).writeFloat(value.position.y()).writeFloat(value.position.z());
            // writeByte keeps only the low 8 bits of flags, which the 0..255 check makes lossless;
            // for example, flags 200 is written as 0xC8 and read back as 200.
            buffer.writeByte(value.flags).writeLong(value.duration).writeBoolean(value.predictionComponent).writeBoolean(value.headRotation).writeBoolean(value.clientPredicted).writeFloat(value.originOffset);
        }
    };

    public ActorSpatialCommand {
        Objects.requireNonNull(action);
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(position);
        // revision and flags are range checked, but duration and entityId are not, so a negative
        // duration is accepted.
        if (revision < 0L || flags < 0 || flags > 255 || !Float.isFinite(originOffset) || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z())) {
            throw new IllegalArgumentException("Invalid actor spatial command");
        }
    }

    private static Action readAction(ByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> Action.MOVE;
            case 1 -> Action.CLEAR_INTERPOLATION;
            default -> throw new IllegalArgumentException("Unknown actor spatial action");
        };
    }

    public enum Action {
        MOVE, CLEAR_INTERPOLATION
    }

}
