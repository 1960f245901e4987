/*
 * Encodes whether a command block screen is open, along with a container id and, only when open,
 * the block position. The constructor ties the presence of a position to the open flag, so read
 * and write can decide from that flag alone whether position bytes are on the wire.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CommandBlockOpen(boolean open, byte containerId, BlockPosition position) {

    public static final String CHANNEL = "viabedrock:command_block_open_v1";

    public static final Type<CommandBlockOpen> TYPE = new Type<>(CommandBlockOpen.class) {
        @Override
        public CommandBlockOpen read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported command block screen");
            }
            final boolean open = buffer.readBoolean();
            final byte containerId = buffer.readByte();
            // A closed message carries no position bytes, so the flag read just before decides
            // whether to read one.
            final BlockPosition position = open ? Types.BLOCK_POSITION1_14.read(buffer) : null;
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected command screen fields");
            }
            return new CommandBlockOpen(open, containerId, position);
        }

        @Override
        public void write(final ByteBuf buffer, final CommandBlockOpen message) {
            Types.VAR_INT.writePrimitive(buffer, 2193);
            buffer.writeBoolean(message.open);
            buffer.writeByte(message.containerId);
            if (message.open) {
                Types.BLOCK_POSITION1_14.write(buffer, message.position);
            }
        }
    };

    public CommandBlockOpen {
        // open true requires a position and open false requires null; for example, open=false with
        // a position is rejected.
        if (open != (position != null)) {
            throw new IllegalArgumentException("Invalid command block screen position");
        }
    }

}
