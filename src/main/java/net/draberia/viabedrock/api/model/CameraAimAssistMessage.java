/*
 * Turns an aim-assist view into bytes, cuts those bytes into fragments, and defines the four frame
 * kinds with their wire codec. encode writes a view with CameraAimAssistView.TYPE into a buffer
 * capped at MAX_VIEW_BYTES. split slices the result into pieces of at most FRAGMENT_BYTES, and
 * every piece carries the same sequence, flag and total length. TYPE writes a fixed varint header,
 * the operation byte, the sequence and then a body for each kind. read mirrors that order and
 * rejects a wrong header, an unknown operation, a negative sequence, a bad fragment range and any
 * trailing bytes.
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

/**
 * Message carried on {@link #CHANNEL}. Every frame starts with a varint transport version and a
 * varint transport id, then a byte operation and a signed 64-bit sequence.
 * Snapshot fragments share that sequence and their ranges are validated before reconstruction.
 */
public sealed interface CameraAimAssistMessage {

    String CHANNEL = "viabedrock:camera_aim_assist_v2";
    /**
     * 262144 bytes. A 600000-byte payload becomes fragments at offsets 0, 262144 and 524288, and
     * the last one holds 75712 bytes.
     */
    int FRAGMENT_BYTES = 256 * 1024;
    /**
     * Caps both the encode buffer and any totalLength that validate accepts.
     */
    int MAX_VIEW_BYTES = 64 * 1024 * 1024;

    long sequence();

    static byte[] encode(final CameraAimAssistView view) {
        // The initial capacity is 256 and the maximum is MAX_VIEW_BYTES, so Netty throws instead
        // of growing when a view needs more than 64 MiB.
        final ByteBuf buffer = Unpooled.buffer(256, MAX_VIEW_BYTES);
        try {
            CameraAimAssistView.TYPE.write(buffer, view);
            // Copies the readable bytes into an array of exact size before the buffer is released.
            final byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            // Runs in finally so the buffer is freed even when writing the view throws.
            buffer.release();
        }
    }

    static void split(final long sequence, final boolean replace, final byte[] payload, final Consumer<CameraAimAssistMessage> sink) {
        // Checks the whole payload before any fragment goes out, so an empty payload or one over
        // MAX_VIEW_BYTES throws and the sink sees nothing.
        validate(payload.length, 0, Math.min(payload.length, FRAGMENT_BYTES));
        for (int offset = 0; offset < payload.length; offset += FRAGMENT_BYTES) {
            final int length = Math.min(FRAGMENT_BYTES, payload.length - offset);
            sink.accept(new Fragment(sequence, replace, payload.length, offset, Arrays.copyOfRange(payload, offset, offset + length)));
        }
    }

    /**
     * Zero is a valid sequence and only negative values are rejected.
     */
    private static void sequence(final long value) {
        if (value < 0) throw new IllegalArgumentException("Negative aim-assist sequence");
    }

    private static void validate(final int total, final int offset, final int length) {
        // Requires total in 1..MAX_VIEW_BYTES, offset in [0, total) and length in
        // 1..FRAGMENT_BYTES without passing the end. With total 300000 and offset 262144, a length
        // of 37856 passes and 40000 fails.
        if (total <= 0 || total > MAX_VIEW_BYTES || offset < 0 || offset >= total || length <= 0 || length > FRAGMENT_BYTES || length > total - offset) {
            throw new IllegalArgumentException("Invalid aim-assist fragment range");
        }
    }

    /**
     * Clones data on the way in and again in the accessor, so callers never share the stored
     * array.
     */
    record Fragment(long sequence, boolean resetBindings, int totalLength, int offset, byte[] data) implements CameraAimAssistMessage {
        public Fragment {
            CameraAimAssistMessage.sequence(sequence);
            validate(totalLength, offset, data.length);
            data = data.clone();
        }

        @Override
        public byte[] data() {
            return data.clone();
        }
    }

    record Binding(long sequence, UUID actor, UUID lifetime, long uniqueId, int presetId, int categoryId, int actorId, boolean localPlayer) implements CameraAimAssistMessage {
        public Binding {
            CameraAimAssistMessage.sequence(sequence);
            Objects.requireNonNull(actor);
            Objects.requireNonNull(lifetime);
        }

        /**
         * Copies every field except the sequence, and the new sequence is checked again by the
         * constructor.
         */
        public Binding withSequence(final long value) {
            return new Binding(value, actor, lifetime, uniqueId, presetId, categoryId, actorId, localPlayer);
        }
    }

    record Remove(long sequence, UUID actor, UUID lifetime) implements CameraAimAssistMessage {
        public Remove {
            CameraAimAssistMessage.sequence(sequence);
            Objects.requireNonNull(actor);
            Objects.requireNonNull(lifetime);
        }
    }

    record Withdraw(long sequence) implements CameraAimAssistMessage {
        public Withdraw {
            CameraAimAssistMessage.sequence(sequence);
        }
    }

    Type<CameraAimAssistMessage> TYPE = new Type<>(CameraAimAssistMessage.class) {
        @Override
        public CameraAimAssistMessage read(final ByteBuf buf) {
            // Both varints must equal the fixed values that write emits, or the frame is rejected
            // before anything else is read.
            if (Types.VAR_INT.readPrimitive(buf) != 2 || Types.VAR_INT.readPrimitive(buf) != 2193) {
                throw new IllegalArgumentException("Unsupported aim-assist transport");
            }
            final int operation = buf.readUnsignedByte();
            final long sequence = buf.readLong();
            CameraAimAssistMessage.sequence(sequence);
            final CameraAimAssistMessage message = switch (operation) {
                case 0 -> {
                    final boolean replace = buf.readBoolean();
                    final int total = buf.readInt();
                    final int offset = buf.readInt();
                    // A fragment's data is the whole remainder of the frame, and it is
                    // range-checked before the array is allocated.
                    validate(total, offset, buf.readableBytes());
                    final byte[] data = new byte[buf.readableBytes()];
                    buf.readBytes(data);
                    yield new Fragment(sequence, replace, total, offset, data);
                }
                // Java evaluates the arguments from left to right, so the reads follow the order
                // that write uses.
                case 1 -> new Binding(sequence, Types.UUID.read(buf), Types.UUID.read(buf), buf.readLong(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean());
                case 2 -> new Remove(sequence, Types.UUID.read(buf), Types.UUID.read(buf));
                case 3 -> new Withdraw(sequence);
                default -> throw new IllegalArgumentException("Unknown aim-assist message");
            };
            // Trailing bytes are rejected after any kind, and for a fragment none can remain.
            if (buf.isReadable()) throw new IllegalArgumentException("Unexpected aim-assist transport fields");
            return message;
        }

        @Override
        public void write(final ByteBuf buf, final CameraAimAssistMessage value) {
            Types.VAR_INT.writePrimitive(buf, 2);
            Types.VAR_INT.writePrimitive(buf, 2193);
            // The switch covers the sealed interface, so it needs no default branch.
            buf.writeByte(switch (value) {
                case Fragment ignored -> 0;
                case Binding ignored -> 1;
                case Remove ignored -> 2;
                case Withdraw ignored -> 3;
            });
            buf.writeLong(value.sequence());
            switch (value) {
                // Reads the field directly rather than through the cloning accessor, so no extra
                // copy is made.
                case Fragment f -> buf.writeBoolean(f.resetBindings).writeInt(f.totalLength).writeInt(f.offset).writeBytes(f.data);
                case Binding b -> {
                    Types.UUID.write(buf, b.actor);
                    Types.UUID.write(buf, b.lifetime);
                    buf.writeLong(b.uniqueId).writeInt(b.presetId).writeInt(b.categoryId).writeInt(b.actorId).writeBoolean(b.localPlayer);
                }
                case Remove r -> {
                    Types.UUID.write(buf, r.actor);
                    Types.UUID.write(buf, r.lifetime);
                }
                // A withdraw frame ends after its sequence.
                case Withdraw ignored -> {
                }
            }
        }
    };
}
