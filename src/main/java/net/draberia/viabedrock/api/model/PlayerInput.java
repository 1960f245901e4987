/*
 * Models raw movement keys sent on CHANNEL as a 7-bit flag set; TYPE frames it as varint 1, varint
 * 2193 and one unsigned byte.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.Position2f;

public record PlayerInput(int flags) {

    public static final String CHANNEL = "viabedrock:raw_input";
    public static final PlayerInput NONE = new PlayerInput(0);
    public static final Type<PlayerInput> TYPE = new Type<>(PlayerInput.class) {
        @Override
        public PlayerInput read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported raw player input");
            }
            // readUnsignedByte yields 0 to 255, and a byte with the top bit set fails in the
            // constructor.
            return new PlayerInput(buffer.readUnsignedByte());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInput value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            buffer.writeByte(value.flags);
        }
    };

    public PlayerInput {
        if ((flags & ~0x7F) != 0) {
            throw new IllegalArgumentException("Invalid player input bits");
        }
    }

    public boolean jumping() {
        return (flags & 0x10) != 0;
    }

    public boolean sneaking() {
        return (flags & 0x20) != 0;
    }

    /**
     * x is +1 for 0x04 and -1 for 0x08, and y is +1 for 0x01 and -1 for 0x02, so opposite keys
     * cancel to 0. Diagonals are scaled by 1/sqrt(2): flags 0x05 give about (0.707, 0.707), length
     * 1.
     */
    public Position2f movement() {
        float x = (flags & 0x04) != 0 ? 1 : 0;
        x -= (flags & 0x08) != 0 ? 1 : 0;
        float y = (flags & 0x01) != 0 ? 1 : 0;
        y -= (flags & 0x02) != 0 ? 1 : 0;
        if (x != 0 && y != 0) {
            x *= (float) (1 / Math.sqrt(2));
            y *= (float) (1 / Math.sqrt(2));
        }
        return new Position2f(x, y);
    }

}
