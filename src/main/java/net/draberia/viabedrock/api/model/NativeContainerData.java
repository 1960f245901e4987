/*
 * Defines the container data message and its codec. The frame is format 1, the marker 2193, menu
 * id, sequence, a one-byte kind wire id and then one VarInt per entry of the kind's initial data.
 * The entry count comes from the kind rather than the wire, so no length prefix is sent. readData
 * and writeData are shared at package level with NativeContainerMessage.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * Carries the Bedrock container data values of one native container.
 */
public record NativeContainerData(
    int menuId,
    long sequence,
    ContainerUi.Kind kind,
    List<Integer> data
) {

    public static final String CHANNEL = "viabedrock:native_container_data";
    public static final Type<NativeContainerData> TYPE = new Type<>(NativeContainerData.class) {

        @Override
        public NativeContainerData read(final ByteBuf buffer) {
            // The 128-byte cap is checked before the header is parsed.
            if (buffer.readableBytes() > 128
                || Types.VAR_INT.readPrimitive(buffer) != 1
                || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native container data");
            }
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final ContainerUi.Kind kind = ContainerUi.Kind.fromWireId(buffer.readUnsignedByte());
            final List<Integer> data = NativeContainerData.readData(buffer, kind);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native container data");
            }
            return new NativeContainerData(menuId, sequence, kind, data);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerData message) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, message.menuId);
            Types.VAR_LONG.writePrimitive(buffer, message.sequence);
            buffer.writeByte(message.kind.wireId());
            NativeContainerData.writeData(buffer, message.data);
        }

    };

    public NativeContainerData {
        // Kinds whose initialData is empty cannot carry a data message.
        if (menuId < 0 || menuId > 255 || sequence <= 0 || kind == null || kind.initialData().isEmpty()) {
            throw new IllegalArgumentException("Invalid native container data identity");
        }
        // Copied before validation so the record is not tied to the caller's list; List.copyOf
        // throws on a null list or null elements.
        data = List.copyOf(data);
        kind.validateData(data);
    }

    /**
     * Reads exactly as many VarInts as the kind has initial values; for example, a kind with three
     * initial values reads three.
     */
    static List<Integer> readData(final ByteBuf buffer, final ContainerUi.Kind kind) {
        final ArrayList<Integer> data = new ArrayList<>(kind.initialData().size());
        for (int index = 0; index < kind.initialData().size(); index++) data.add(Types.VAR_INT.readPrimitive(buffer));
        return List.copyOf(data);
    }

    /**
     * Writes each value with no count, because the reader takes the count from the kind.
     */
    static void writeData(final ByteBuf buffer, final List<Integer> data) {
        for (final int item : data) Types.VAR_INT.writePrimitive(buffer, item);
    }

}
