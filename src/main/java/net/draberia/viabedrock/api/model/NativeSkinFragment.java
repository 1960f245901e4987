/*
 * Encodes a Bedrock skin and splits it into fragments of at most 256 KiB, and defines their wire
 * format. encode writes a SkinData into a byte array capped at 64 MiB. split cuts that array into
 * fragments that share a fresh transfer UUID, and the receiver rebuilds them in offset order.
 * validate runs when splitting, decoding and constructing, so every fragment instance holds an
 * in-range slice.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record NativeSkinFragment(UUID player, boolean localPlayer, UUID transfer, int totalLength, int offset, byte[] data) {

    public static final String CHANNEL = "viabedrock:player_skin";

    public static final int FRAGMENT_BYTES = 262_144;

    public static final int MAX_SKIN_BYTES = 67_108_864;

    public static final Type<NativeSkinFragment> TYPE = new Type<>(NativeSkinFragment.class) {
        @Override
        public NativeSkinFragment read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native skin format");
            }
            final UUID player = Types.UUID.read(buffer);
            final boolean localPlayer = buffer.readBoolean();
            final UUID transfer = Types.UUID.read(buffer);
            final int totalLength = Types.VAR_INT.readPrimitive(buffer);
            final int offset = Types.VAR_INT.readPrimitive(buffer);
            // The data has no length prefix: everything left in the buffer is taken as the
            // fragment.
            final int length = buffer.readableBytes();
            validate(totalLength, offset, length);

            final byte[] data = new byte[length];
            buffer.readBytes(data);
            return new NativeSkinFragment(player, localPlayer, transfer, totalLength, offset, data);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeSkinFragment value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.UUID.write(buffer, value.player);
            buffer.writeBoolean(value.localPlayer);
            Types.UUID.write(buffer, value.transfer);
            Types.VAR_INT.writePrimitive(buffer, value.totalLength);
            Types.VAR_INT.writePrimitive(buffer, value.offset);
            buffer.writeBytes(value.data);
        }
    };

    public NativeSkinFragment {
        Objects.requireNonNull(player);
        Objects.requireNonNull(transfer);
        validate(totalLength, offset, data.length);
        // The array is cloned on the way in and on the way out, so callers cannot change the
        // stored bytes.
        data = data.clone();
    }

    @Override
    public byte[] data() {
        return this.data.clone();
    }

    public static byte[] encode(final SkinData skin) {
        // The maximum capacity makes the write fail once a skin would exceed MAX_SKIN_BYTES.
        final ByteBuf buffer = Unpooled.buffer(256, MAX_SKIN_BYTES);
        try {
            BedrockTypes.SKIN.write(buffer, skin);
            final byte[] encoded = new byte[buffer.readableBytes()];
            buffer.readBytes(encoded);
            return encoded;
        } finally {
            buffer.release();
        }
    }

    public static void split(final UUID player, final boolean localPlayer, final byte[] skin, final Consumer<NativeSkinFragment> send) {
        // Checks the total size first, so an empty or oversized skin throws before anything is
        // sent.
        validate(skin.length, 0, Math.min(FRAGMENT_BYTES, skin.length));
        final UUID transfer = UUID.randomUUID();
        // Example: a 600,000-byte skin yields fragments at offsets 0, 262,144 and 524,288, holding
        // 262,144, 262,144 and 75,856 bytes.
        for (int offset = 0; offset < skin.length; offset += FRAGMENT_BYTES) {
            send.accept(new NativeSkinFragment(player, localPlayer, transfer, skin.length, offset, Arrays.copyOfRange(skin, offset, Math.min(offset + FRAGMENT_BYTES, skin.length))));
        }
    }

    private static void validate(final int totalLength, final int offset, final int fragmentLength) {
        // Requires a total of 1 to MAX_SKIN_BYTES, an offset inside that total, and a non-empty
        // fragment of at most FRAGMENT_BYTES that does not run past the end.
        if (totalLength <= 0
            || totalLength > MAX_SKIN_BYTES
            || offset < 0
            || offset >= totalLength
            || fragmentLength <= 0
            || fragmentLength > FRAGMENT_BYTES
            || fragmentLength > totalLength - offset) {
            throw new IllegalArgumentException("Invalid native skin fragment range");
        }
    }
}
