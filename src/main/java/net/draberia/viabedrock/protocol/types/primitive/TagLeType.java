/*
 * Converts a single tag between the buffer and a Tag in a little-endian layout: a tag id byte, a
 * root name string, then the payload. An id of 0 means no tag in both directions, so read returns
 * null, and writing null emits just that byte. Payload reads and writes go through the nested
 * TagInput and TagOutput streams, which replace unusable floating-point values with 0 as they pass
 * through.
 */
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
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public class TagLeType extends Type<Tag> {

    public TagLeType() {
        super(Tag.class);
    }

    @Override
    public Tag read(ByteBuf buffer) {
        byte id = buffer.readByte();
        if (id == 0) {
            return null;
        }
        try {
            BedrockTypes.UTF8_STRING.read(buffer); // root tag name, discarded
            // A tag counts no more bytes than it takes here, so this bound holds every tag the
            // buffer can carry and keeps an array length within it.
            return TagRegistry.read(id, new TagInput(buffer), TagLimiter.create(buffer.readableBytes(), NamedCompoundTagType.MAX_NESTING_LEVEL), 0);
        } catch (IOException e) {
            // read cannot throw the checked IOException here, so stream failures surface as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void write(ByteBuf buffer, Tag value) {
        if (value == null) {
            buffer.writeByte(0);
            return;
        }
        buffer.writeByte(value.getTagId());
        // The root name is always written empty, since read drops whatever name arrives.
        BedrockTypes.UTF8_STRING.write(buffer, "");
        try {
            value.write(new TagOutput(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class TagInput extends LittleEndianByteBufInputStream {

        private TagInput(ByteBuf buffer) {
            super(buffer);
        }

        @Override
        public float readFloat() {
            final float value = super.readFloat();
            // Only NaN is mapped to 0 for floats; positive and negative infinity pass through
            // unchanged.
            return Float.isNaN(value) ? 0 : value;
        }

        @Override
        public double readDouble() {
            final double value = super.readDouble();
            // Doubles are stricter than floats: NaN and both infinities all become 0.
            return Double.isFinite(value) ? value : 0;
        }

    }

    private static final class TagOutput extends LittleEndianByteBufOutputStream {

        private TagOutput(ByteBuf buffer) {
            super(buffer);
        }

        @Override
        public void writeFloat(float value) {
            super.writeFloat(Float.isNaN(value) ? 0 : value);
        }

        @Override
        public void writeDouble(double value) {
            super.writeDouble(Double.isFinite(value) ? value : 0);
        }

    }

}
