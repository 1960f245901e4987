/*
 * Defines the status message that reports whether the client accepted a container. Its codec uses
 * format 1 and the marker 2193, followed by menu id, sequence and a single accepted byte.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Reports whether the client accepted one native container.
 */
public record NativeContainerStatus(int menuId, long sequence, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_container_status";
    public static final Type<NativeContainerStatus> TYPE = new Type<>(NativeContainerStatus.class) {

        @Override
        public NativeContainerStatus read(final ByteBuf buffer) {
            // The 32-byte cap is checked before parsing.
            if (buffer.readableBytes() > 32
                || Types.VAR_INT.readPrimitive(buffer) != 1
                || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native container status");
            }
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int accepted = buffer.readUnsignedByte();
            // Only 0 or 1 is accepted for the flag, and trailing bytes are also refused. write
            // uses writeBoolean, which emits 1 or 0, so values written here read back.
            if (accepted > 1 || buffer.isReadable()) {
                throw new IllegalArgumentException("Invalid native container status fields");
            }
            return new NativeContainerStatus(menuId, sequence, accepted == 1);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerStatus message) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, message.menuId);
            Types.VAR_LONG.writePrimitive(buffer, message.sequence);
            buffer.writeBoolean(message.accepted);
        }

    };

    /**
     * Uses the same menu id and sequence ranges as the other native container messages.
     */
    public NativeContainerStatus {
        if (menuId < 0 || menuId > 255 || sequence <= 0) {
            throw new IllegalArgumentException("Invalid native container status identity");
        }
    }

}
