/*
 * Defines the full container message: menu id, sequence, kind, condition title, UI program and
 * data values. codec builds one Type per format from 1 to 4. Formats below 4 carry no data values
 * and decode them as an empty list, and each format rejects kinds whose minimumFormat is higher.
 * The compact constructor enforces the same UTF-8 size limits as decoding, so a value that can be
 * built can also be encoded within the cap.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * Carries one Bedrock container together with its title, UI program and data.
 */
public record NativeContainerMessage(
    int menuId,
    long sequence,
    ContainerUi.Kind kind,
    String conditionTitle,
    String program,
    List<Integer> data
) {

    public static final String CHANNEL = "viabedrock:native_container";
    public static final String CURRENT_CHANNEL = "viabedrock:native_container_v2";
    public static final String FAMILIES_CHANNEL = "viabedrock:native_container_v3";
    public static final String WORKSTATIONS_CHANNEL = "viabedrock:native_container_v4";
    /**
     * 1 << 20, that is 1048576 bytes for the whole payload.
     */
    public static final int MAX_PAYLOAD_BYTES = 1 << 20;
    private static final int MAX_TITLE_BYTES = 8 << 10;
    /**
     * Bytes left for the fixed fields. The program may use the rest: with a 100-byte title it may
     * take 1048576 - 64 - 100 = 1048412 bytes.
     */
    private static final int HEADER_RESERVE = 64;
    public static final Type<NativeContainerMessage> TYPE = codec(1);
    public static final Type<NativeContainerMessage> CURRENT_TYPE = codec(2);
    public static final Type<NativeContainerMessage> FAMILIES_TYPE = codec(3);
    public static final Type<NativeContainerMessage> WORKSTATIONS_TYPE = codec(4);

    public NativeContainerMessage {
        if (menuId < 0
            || menuId > 255
            || sequence <= 0
            || kind == null
            || conditionTitle == null
            || program == null) {
            throw new IllegalArgumentException("Invalid native container identity");
        }
        // Copied, then checked by the kind, as in NativeContainerData.
        data = List.copyOf(data);
        kind.validateData(data);
        final int titleBytes = conditionTitle.getBytes(StandardCharsets.UTF_8).length;
        final int programBytes = program.getBytes(StandardCharsets.UTF_8).length;
        // Sizes are counted in UTF-8 bytes rather than chars, so multi-byte characters use more of
        // the limit.
        if (titleBytes > MAX_TITLE_BYTES || programBytes > MAX_PAYLOAD_BYTES - HEADER_RESERVE - titleBytes) {
            throw new IllegalArgumentException("Native container program exceeds the payload limit");
        }
    }

    private static Type<NativeContainerMessage> codec(final int format) {
        return new Type<>(NativeContainerMessage.class) {
            @Override
            public NativeContainerMessage read(final ByteBuf buffer) {
                // Checked before parsing, so an oversized buffer is rejected without being read.
                if (buffer.readableBytes() > MAX_PAYLOAD_BYTES
                    || Types.VAR_INT.readPrimitive(buffer) != format
                    || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                    throw new IllegalArgumentException("Unsupported native container message");
                }
                final int menuId = Types.VAR_INT.readPrimitive(buffer);
                final long sequence = Types.VAR_LONG.readPrimitive(buffer);
                final ContainerUi.Kind kind = ContainerUi.Kind.fromWireId(buffer.readUnsignedByte());
                // Checked right after the kind byte, before the strings are read, so a kind this
                // format cannot carry fails early.
                requireFamily(format, kind);
                final String conditionTitle = readString(buffer, MAX_TITLE_BYTES);
                // The program limit here ignores the title size; the constructor then applies the
                // tighter combined check.
                final String program = readString(buffer, MAX_PAYLOAD_BYTES - HEADER_RESERVE);
                // Data values exist on the wire only from format 4 onward.
                final List<Integer> data = format >= 4
                    ? NativeContainerData.readData(buffer, kind)
                    : List.of();
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("Trailing native container data");
                }
                return new NativeContainerMessage(menuId, sequence, kind, conditionTitle, program, data);
            }

            @Override
            public void write(final ByteBuf buffer, final NativeContainerMessage message) {
                // The family check runs before any byte is written, so a refused message leaves
                // the buffer unchanged.
                requireFamily(format, message.kind);
                final byte[] title = message.conditionTitle.getBytes(StandardCharsets.UTF_8);
                final byte[] program = message.program.getBytes(StandardCharsets.UTF_8);
                Types.VAR_INT.writePrimitive(buffer, format);
                Types.VAR_INT.writePrimitive(buffer, 2193);
                Types.VAR_INT.writePrimitive(buffer, message.menuId);
                Types.VAR_LONG.writePrimitive(buffer, message.sequence);
                buffer.writeByte(message.kind.wireId());
                writeString(buffer, title);
                writeString(buffer, program);
                if (format >= 4) NativeContainerData.writeData(buffer, message.data);
            }
        };
    }

    private static void requireFamily(final int format, final ContainerUi.Kind kind) {
        if (format < kind.minimumFormat()) {
            throw new IllegalArgumentException("Native container family requires a newer channel");
        }
    }

    private static String readString(final ByteBuf buffer, final int limit) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        // The VarInt can decode to a negative number, and a length beyond the remaining bytes is
        // rejected before any decoding.
        if (length < 0 || length > limit || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid native container string length");
        }
        return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }

    private static void writeString(final ByteBuf buffer, final byte[] value) {
        // The length prefix counts UTF-8 bytes, matching what readString consumes.
        Types.VAR_INT.writePrimitive(buffer, value.length);
        buffer.writeBytes(value);
    }

}
