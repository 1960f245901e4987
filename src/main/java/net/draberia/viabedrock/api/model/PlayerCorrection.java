/*
 * Carries one movement correction for a player or a vehicle and converts it to and from a
 * plugin-message payload on CHANNEL. TYPE reads and writes a fixed field order behind a two-varint
 * header. The compact constructor rejects broken identity or non-finite values, so every record
 * read through TYPE is already validated. A correction counts as a vehicle correction exactly when
 * teleportId is 0. javaPosition and javaYaw strip the stored offsets, and differs adds them back
 * before comparing with a local state.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;

public record PlayerCorrection(int entityId, UUID uuid, UUID lifetime, int teleportId, long vehicleEpoch, MovementCorrectionTiming timing, Position3f position, Position3f motion, Position2f rotation, Float angularVelocity, float originOffset, float yawOffset, boolean onGround) {

    public static final String CHANNEL = "viabedrock:player_correction_v2";
    public static final Type<PlayerCorrection> TYPE = new Type<>(PlayerCorrection.class) {
        @Override
        public PlayerCorrection read(final ByteBuf buffer) {
            // The payload must start with varint 2 and then varint 2193; any other header throws
            // before a field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 2 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported player correction");
            }
            // Arguments are evaluated left to right, which fixes the wire order: entity id, two
            // UUIDs, teleport id, vehicle epoch, five timing varlongs, position, motion, rotation,
            // angular velocity behind a presence boolean, both offsets, then onGround.
            final PlayerCorrection correction = new PlayerCorrection(
                Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer), Types.UUID.read(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                new MovementCorrectionTiming(Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer)),
                readVector(buffer), readVector(buffer), new Position2f(buffer.readFloat(), buffer.readFloat()),
                buffer.readBoolean() ? buffer.readFloat() : null, buffer.readFloat(), buffer.readFloat(), buffer.readBoolean()
            );
            // Leftover bytes after onGround are rejected, so the payload must match this layout
            // exactly.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected player correction fields");
            return correction;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerCorrection value) {
            // Writes the same header and fields in the same order that read consumes them, so a
            // valid record written here reads back through read.
            Types.VAR_INT.writePrimitive(buffer, 2);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            Types.VAR_INT.writePrimitive(buffer, value.teleportId);
            Types.VAR_LONG.writePrimitive(buffer, value.vehicleEpoch);
            Types.VAR_LONG.writePrimitive(buffer, value.timing.serverTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.historyStartTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.followingFrame());
            writeVector(buffer, value.position);
            writeVector(buffer, value.motion);
            buffer.writeFloat(value.rotation.x());
            buffer.writeFloat(value.rotation.y());
            // The presence boolean comes before the float; a null angular velocity writes only
            // false.
            buffer.writeBoolean(value.angularVelocity != null);
            if (value.angularVelocity != null) buffer.writeFloat(value.angularVelocity);
            buffer.writeFloat(value.originOffset);
            buffer.writeFloat(value.yawOffset);
            buffer.writeBoolean(value.onGround);
        }
    };

    public PlayerCorrection {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(timing, "timing");
        // A teleportId of 0 requires a non-negative vehicleEpoch, and any other teleportId
        // requires an epoch of exactly -1. For example, teleportId 5 with epoch 0 throws.
        if (entityId < 0 || (teleportId == 0 ? vehicleEpoch < 0 : vehicleEpoch != -1)) {
            throw new IllegalArgumentException("Invalid player correction identity");
        }
        requireFinite(position);
        requireFinite(motion);
        // Rotation must be non-null with finite parts; angularVelocity may be null, but if present
        // it must be finite.
        if (rotation == null || !Float.isFinite(rotation.x()) || !Float.isFinite(rotation.y())
            || angularVelocity != null && !Float.isFinite(angularVelocity) || !Float.isFinite(originOffset) || !Float.isFinite(yawOffset)) {
            throw new IllegalArgumentException("Non-finite player correction");
        }
    }

    public boolean vehicle() {
        return teleportId == 0;
    }

    /**
     * Only the height changes: y 65.62 with originOffset 1.62 gives y 64.0.
     */
    public Position3f javaPosition() {
        return position.subtract(0, originOffset, 0);
    }

    /**
     * Takes the yaw from rotation.y; a rotation.y of 100 with a yawOffset of 10 gives 90.
     */
    public float javaYaw() {
        return rotation.y() - yawOffset;
    }

    /**
     * True on an onGround mismatch, or when the squared distance of position (after re-adding
     * originOffset) or of motion exceeds 1.0E-5, roughly 0.0032 apart. For vehicle corrections it
     * also checks rotation, with yawOffset added to the local yaw, and angular velocity within
     * 1.0E-4; the angular check is skipped if either side is null.
     */
    public boolean differs(final Position3f javaPosition, final Position3f velocity, final boolean ground, final Position2f javaRotation, final Float angular) {
        final Position3f nativePosition = javaPosition.add(0, originOffset, 0);
        return onGround != ground
            || squaredDifference(position, nativePosition) > 1.0E-5f || squaredDifference(motion, velocity) > 1.0E-5f
            || vehicle() && (
            squaredDifference(rotation, new Position2f(javaRotation.x(), javaRotation.y() + yawOffset)) > 1.0E-5f
                || angularVelocity != null && angular != null && Math.abs(angular - angularVelocity) > 1.0E-4f
        );
    }

    /**
     * Squared distance avoids a square root; callers compare it with a squared tolerance.
     */
    private static float squaredDifference(final Position3f a, final Position3f b) {
        final float x = a.x() - b.x(), y = a.y() - b.y(), z = a.z() - b.z();
        return x * x + y * y + z * z;
    }

    private static float squaredDifference(final Position2f a, final Position2f b) {
        final float x = a.x() - b.x(), y = a.y() - b.y();
        return x * x + y * y;
    }

    /**
     * A null vector counts as invalid and fails with the same message as the non-finite checks.
     */
    private static void requireFinite(final Position3f value) {
        if (value == null || !Float.isFinite(value.x()) || !Float.isFinite(value.y()) || !Float.isFinite(value.z())) {
            throw new IllegalArgumentException("Non-finite player correction");
        }
    }

    private static Position3f readVector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void writeVector(final ByteBuf buffer, final Position3f value) {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
        buffer.writeFloat(value.z());
    }

}
