/*
 * Writes Java DataOutput primitives into a Netty ByteBuf in little-endian byte order, where
 * ByteBufOutputStream would write them big-endian. Strings are written as a little-endian two-byte
 * byte count followed by the bytes from NbtUtf8.encode.
 */
package net.draberia.viabedrock.api.io;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;

public class LittleEndianByteBufOutputStream extends ByteBufOutputStream {

    private final ByteBuf buffer;

    public LittleEndianByteBufOutputStream(final ByteBuf buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    @Override
    public void writeChar(int v) {
        // Character.reverseBytes swaps the two bytes so that the low byte comes first; for
        // example, 'A' (0x0041) is written as 0x41 then 0x00.
        buffer.writeChar(Character.reverseBytes((char) v));
    }

    @Override
    public void writeDouble(double v) {
        buffer.writeDoubleLE(v);
    }

    @Override
    public void writeFloat(float v) {
        buffer.writeFloatLE(v);
    }

    @Override
    public void writeShort(int v) {
        buffer.writeShortLE(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        buffer.writeLongLE(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        buffer.writeIntLE(v);
    }

    @Override
    public void writeUTF(final String v) throws IOException {
        final byte[] bytes = NbtUtf8.encode(v);
        // The prefix is the encoded byte count, not value.length(), so a string with multibyte
        // characters gets a larger prefix. It goes through the overridden writeShort, so it is
        // little-endian too.
        this.writeShort(bytes.length);
        buffer.writeBytes(bytes);
    }

}
