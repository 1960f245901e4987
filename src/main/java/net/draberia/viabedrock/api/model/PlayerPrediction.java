/*
 * Describes the client's predicted movement result for one frame, along with its plugin-message
 * payload on CHANNEL. TYPE frames it as varints 7 and 2193, a frame id, position, motion, one flag
 * byte and the item-use scale, and the constructor validates every decoded record. matches
 * compares the predicted position with a reported one within a small per-axis tolerance.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.Position3f;

public record PlayerPrediction(
    long frameId, Position3f position, Position3f motion, PlayerPosture posture, boolean horizontalCollision,
    boolean verticalCollision, boolean groundJump, boolean inWater, float itemUseScale
) {

    public static final String CHANNEL = "viabedrock:player_prediction_v7";
    public static final Type<PlayerPrediction> TYPE = new Type<>(PlayerPrediction.class) {
        @Override
        public PlayerPrediction read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 7 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported player prediction");
            }
            // The frame id is a varlong read before the vectors; a negative value fails in the
            // constructor.
            final long frameId = Types.VAR_LONG.readPrimitive(buffer);
            final Position3f position = readVector(buffer);
            final Position3f motion = readVector(buffer);
            // Flag bits are 1 swimming, 2 horizontal collision, 4 vertical collision, 8 ground
            // jump, 16 crawling, 32 sneaking and 64 in water; bit 128 is rejected.
            final int flags = buffer.readUnsignedByte();
            if ((flags & ~0x7F) != 0) throw new IllegalArgumentException("Invalid player prediction flags");
            return new PlayerPrediction(
                frameId, position, motion, new PlayerPosture((flags & 1) != 0, (flags & 16) != 0, (flags & 32) != 0), (flags & 2) != 0,
                (flags & 4) != 0, (flags & 8) != 0, (flags & 64) != 0, buffer.readFloat()
            );
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerPrediction value) {
            Types.VAR_INT.writePrimitive(buffer, 7);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_LONG.writePrimitive(buffer, value.frameId);
            writeVector(buffer, value.position);
            writeVector(buffer, value.motion);
            // Packs the same bit layout that read unpacks, so the two directions stay symmetric.
            buffer.writeByte((value.posture.swimming() ? 1 : 0) | (value.horizontalCollision ? 2 : 0)
                | (value.verticalCollision ? 4 : 0) | (value.groundJump ? 8 : 0)
                | (value.posture.crawling() ? 16 : 0) | (value.posture.sneaking() ? 32 : 0)
                | (value.inWater ? 64 : 0));
            buffer.writeFloat(value.itemUseScale);
        }
    };

    /**
     * frameId must be non-negative, both vectors non-null and finite, itemUseScale finite and at
     * least 0, and posture non-null.
     */
    public PlayerPrediction {
        Objects.requireNonNull(posture, "posture");
        if (frameId < 0) {
            throw new IllegalArgumentException("Invalid player prediction frame identity");
        }
        requireFinite(position);
        requireFinite(motion);
        if (!Float.isFinite(itemUseScale) || itemUseScale < 0) {
            throw new IllegalArgumentException("Invalid item-use movement scale");
        }
    }

    public boolean matches(final Position3f position) {
        return close(this.position.x(), position.x()) && close(this.position.y(), position.y()) && close(this.position.z(), position.z());
    }

    /**
     * The tolerance is the larger of 0.001 and two ulps of the actual value. Near 100 it is 0.001,
     * but at 30,000,000 a float ulp is 2, so the tolerance grows to 4.
     */
    private static boolean close(final float expected, final float actual) {
        return Math.abs(expected - actual) <= Math.max(0.001f, Math.ulp(actual) * 2);
    }

    /**
     * A null vector counts as invalid here and fails with the same message.
     */
    private static void requireFinite(final Position3f vector) {
        if (vector == null || !Float.isFinite(vector.x()) || !Float.isFinite(vector.y()) || !Float.isFinite(vector.z())) {
            throw new IllegalArgumentException("Non-finite player prediction");
        }
    }

    private static Position3f readVector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void writeVector(final ByteBuf buffer, final Position3f vector) {
        buffer.writeFloat(vector.x());
        buffer.writeFloat(vector.y());
        buffer.writeFloat(vector.z());
    }

}
