package net.draberia.viabedrock.protocol.types.primitive;

import com.viaversion.nbt.io.TagRegistry;
import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.types.misc.NamedCompoundTagType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.draberia.viabedrock.api.io.LittleEndianByteBufInputStream;
import net.draberia.viabedrock.api.io.LittleEndianByteBufOutputStream;
import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock network NBT: tag id, root name, payload. Like the little-endian form, except that ints
 * and longs (and so every list and array length) are zigzag var ints / var longs and strings carry
 * an unsigned var int byte length.
 */
public class NetworkTagType extends Type<Tag> {

    public NetworkTagType() {
        super(Tag.class);
    }

    @Override
    public Tag read(final ByteBuf buffer) {
        // An id of 0 (end tag) stands for no tag, as write does for null.
        final byte id = buffer.readByte();
        if (id == 0) {
            return null;
        }
        try {
            BedrockTypes.STRING.read(buffer); // root tag name, discarded
            // A tag counts at most 8 bytes for each byte it takes here (a var long), so this bound
            // holds every tag the buffer can carry and keeps an array length within it.
            return TagRegistry.read(id, new NetworkInput(buffer), TagLimiter.create((int) Math.min(Integer.MAX_VALUE, buffer.readableBytes() * 8L), NamedCompoundTagType.MAX_NESTING_LEVEL), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void write(final ByteBuf buffer, final Tag value) {
        if (value == null) {
            buffer.writeByte(0);
            return;
        }
        buffer.writeByte(value.getTagId());
        BedrockTypes.STRING.write(buffer, "");
        try {
            value.write(new NetworkOutput(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class NetworkInput extends LittleEndianByteBufInputStream {

        private final ByteBuf buffer;

        private NetworkInput(final ByteBuf buffer) {
            super(buffer);
            this.buffer = buffer;
        }

        @Override
        public int readInt() {
            return BedrockTypes.VAR_INT.readPrimitive(this.buffer);
        }

        @Override
        public long readLong() {
            return BedrockTypes.VAR_LONG.readPrimitive(this.buffer);
        }

        @Override
        public String readUTF() {
            final int length = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(this.buffer);
            if (length < 0 || length > this.buffer.readableBytes()) {
                throw new IllegalArgumentException("NBT string length " + length + " exceeds the remaining bytes");
            }
            final byte[] bytes = new byte[length];
            this.buffer.readBytes(bytes);
            return NbtUtf8.decode(bytes);
        }

    }

    private static final class NetworkOutput extends LittleEndianByteBufOutputStream {

        private final ByteBuf buffer;

        private NetworkOutput(final ByteBuf buffer) {
            super(buffer);
            this.buffer = buffer;
        }

        @Override
        public void writeInt(final int v) {
            BedrockTypes.VAR_INT.writePrimitive(this.buffer, v);
        }

        @Override
        public void writeLong(final long v) {
            BedrockTypes.VAR_LONG.writePrimitive(this.buffer, v);
        }

        @Override
        public void writeUTF(final String v) {
            final byte[] bytes = NbtUtf8.encode(v);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(this.buffer, bytes.length);
            this.buffer.writeBytes(bytes);
        }

    }

}
