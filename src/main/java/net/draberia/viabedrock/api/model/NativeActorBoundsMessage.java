/*
 * Codec and value type for an actor bounds payload: read enforces a size cap and the header,
 * decodes two UUIDs, a flag and two optional dimensions, and rejects leftover bytes, while write
 * emits the same layout. scaledDimension is a separate helper that turns a base dimension and a
 * scale into a bounded size.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

/** Actor bounds payload: {@code [varint 1][varint 2193][uuid][lifetime][localPlayer][width?][height?]}. */
public record NativeActorBoundsMessage(
        UUID uuid,
        UUID lifetime,
        boolean localPlayer,
        Float width,
        Float height
) {

    public static final String CHANNEL = "viabedrock:actor_bounds";
    /**
     * The largest valid payload is 46 bytes: 1 byte for the first header varint, 2 for the second,
     * 16 per UUID, 1 for the flag and 5 per present dimension, so anything over 64 cannot be
     * valid.
     */
    public static final int MAX_PAYLOAD_BYTES = 64;
    public static final Type<NativeActorBoundsMessage> TYPE =
            new Type<>(NativeActorBoundsMessage.class) {
                @Override
                public NativeActorBoundsMessage read(final ByteBuf buffer) {
                    // The size cap is checked first, so an oversized buffer is rejected before
                    // anything is read; each header varint is read only while the checks before it
                    // pass.
                    if (buffer.readableBytes() > MAX_PAYLOAD_BYTES
                            || Types.VAR_INT.readPrimitive(buffer) != 1
                            || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                        throw new IllegalArgumentException("Unsupported native actor bounds");
                    }
                    final NativeActorBoundsMessage message = new NativeActorBoundsMessage(
                            Types.UUID.read(buffer),
                            Types.UUID.read(buffer),
                            buffer.readBoolean(),
                            readDimension(buffer),
                            readDimension(buffer)
                    );
                    // Any byte left after both dimensions makes the payload invalid, so an
                    // accepted message always consumes the whole buffer.
                    if (buffer.isReadable()) {
                        throw new IllegalArgumentException("Trailing native actor bounds data");
                    }
                    return message;
                }

                @Override
                public void write(final ByteBuf buffer, final NativeActorBoundsMessage value) {
                    Types.VAR_INT.writePrimitive(buffer, 1);
                    Types.VAR_INT.writePrimitive(buffer, 2193);
                    Types.UUID.write(buffer, value.uuid);
                    Types.UUID.write(buffer, value.lifetime);
                    buffer.writeBoolean(value.localPlayer);
                    writeDimension(buffer, value.width);
                    writeDimension(buffer, value.height);
                }

                // A presence flag precedes each dimension; false means no float follows and the
                // dimension is null.
                private static Float readDimension(final ByteBuf buffer) {
                    return buffer.readBoolean() ? buffer.readFloat() : null;
                }

                private static void writeDimension(final ByteBuf buffer, final Float value) {
                    buffer.writeBoolean(value != null);
                    if (value != null) buffer.writeFloat(value);
                }
            };

    /**
     * Only the two UUIDs are required; width and height stay null when absent.
     */
    public NativeActorBoundsMessage {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(lifetime);
    }

    /** Applies a scale to a base dimension, with a minimum result of 0.005. */
    public static float scaledDimension(final Float baseDimension, final float scale) {
        // Null, NaN, infinite or negative inputs are rejected before multiplying, and a product
        // that overflows to infinity or reaches 1e9 is rejected too. Example: base 0.6 and scale
        // 0.5 give 0.3, while scale 0 gives 0, which is raised to 0.005.
        if (baseDimension == null
                || !Float.isFinite(baseDimension)
                || baseDimension < 0.0F
                || !Float.isFinite(scale)
                || scale < 0.0F) {
            throw new IllegalArgumentException("Native actor dimension is unavailable");
        }
        final float value = baseDimension * scale;
        if (!Float.isFinite(value) || value >= 1.0e9F) {
            throw new IllegalArgumentException("Invalid native actor dimension");
        }
        return Math.max(0.005F, value);
    }
}
