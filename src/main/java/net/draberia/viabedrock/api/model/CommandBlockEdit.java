/*
 * Carries a command-block edit as a validated record with a byte codec. Writing emits a leading
 * VarInt 2193 and then the fields in declaration order. Reading checks that value, rebuilds the
 * record through the same constructor and rejects any leftover bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CommandBlockEdit(
        BlockPosition position,
        String command,
        int mode,
        boolean trackOutput,
        boolean conditional,
        boolean automatic,
        int tickDelay,
        boolean executeOnFirstTick
) {

    public static final String CHANNEL = "viabedrock:command_block_edit_v1";
    /**
     * Upper bound on command.length(), counted in Java chars and enforced by the constructor.
     */
    public static final int MAX_COMMAND_LENGTH = 32500;

    public static final Type<CommandBlockEdit> TYPE = new Type<>(CommandBlockEdit.class) {
        @Override
        public CommandBlockEdit read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native command block edit");
            }
            // Fields must be read in exactly the order write emits them. Because the record
            // constructor runs here, an out-of-range mode, a negative delay or an overlong command
            // in the bytes also ends in IllegalArgumentException.
            final CommandBlockEdit edit = new CommandBlockEdit(
                    Types.BLOCK_POSITION1_14.read(buffer),
                    Types.STRING.read(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    Types.VAR_INT.readPrimitive(buffer),
                    buffer.readBoolean()
            );
            // Trailing bytes make the whole message invalid instead of being ignored.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected command block edit fields");
            }
            return edit;
        }

        @Override
        public void write(final ByteBuf buffer, final CommandBlockEdit edit) {
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.BLOCK_POSITION1_14.write(buffer, edit.position);
            Types.STRING.write(buffer, edit.command);
            Types.VAR_INT.writePrimitive(buffer, edit.mode);
            buffer.writeBoolean(edit.trackOutput);
            buffer.writeBoolean(edit.conditional);
            buffer.writeBoolean(edit.automatic);
            Types.VAR_INT.writePrimitive(buffer, edit.tickDelay);
            buffer.writeBoolean(edit.executeOnFirstTick);
        }
    };

    public CommandBlockEdit {
        // mode accepts only 0, 1 or 2, and tickDelay must be zero or more; position and command
        // may not be null.
        if (position == null || command == null || command.length() > MAX_COMMAND_LENGTH
                || mode < 0 || mode > 2 || tickDelay < 0) {
            throw new IllegalArgumentException("Invalid native command block edit");
        }
    }

}
