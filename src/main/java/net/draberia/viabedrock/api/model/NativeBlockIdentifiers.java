/*
 * Defines the messages on the block identifiers channel, which carry block state ids per
 * dimension. There are five kinds: Reset sets world height, Section carries a whole palette-packed
 * section, Update changes one block, Forget drops a chunk column, and Dictionary maps state ids to
 * names. TYPE reads two header VarInts, a kind byte and the dimension, then the fields of that
 * kind; write emits the same order. The record constructors enforce limits as well, so decoded and
 * locally built messages obey the same rules.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public sealed interface NativeBlockIdentifiers permits NativeBlockIdentifiers.Reset, NativeBlockIdentifiers.Section, NativeBlockIdentifiers.Update, NativeBlockIdentifiers.Dictionary, NativeBlockIdentifiers.Forget {

    /**
     * The channel name must match on both ends.
     */
    String CHANNEL = "viabedrock:block_identifiers_v3";
    /**
     * Caps the encoded bytes of all dictionary entries.
     */
    int MAX_DICTIONARY_BYTES = 256 * 1024;

    Type<NativeBlockIdentifiers> TYPE = new Type<>(NativeBlockIdentifiers.class) {

        @Override
        public NativeBlockIdentifiers read(final ByteBuf buffer) {
            // Both header VarInts must equal the constants that write emits.
            if (Types.VAR_INT.readPrimitive(buffer) != 3 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native block identity message");
            }
            // The kind byte picks the record: 0 Reset, 1 Section, 2 Update, 3 Forget, 4
            // Dictionary.
            final int type = buffer.readUnsignedByte();
            final int dimension = Types.VAR_INT.readPrimitive(buffer);
            return switch (type) {
                // Reset fields are read as minY, height, air, the order write uses.
                case 0 -> new Reset(dimension, buffer.readInt(), buffer.readInt(), buffer.readInt());
                case 1 -> {
                    final int x = buffer.readInt(), y = buffer.readInt(), z = buffer.readInt(), layer = layer(buffer.readUnsignedByte());
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    // The palette must hold 1 to 4096 entries, one section's cell count.
                    if (count <= 0 || count > NativeBlockSection.CELLS) throw new IllegalArgumentException("Invalid native block palette count");
                    final int[] palette = new int[count];
                    for (int i = 0; i < count; i++) palette[i] = buffer.readInt();
                    // Accepted lengths are 0 to 768; 768 is 4096 cells times 12 bits divided by
                    // 64. NativeBlockSection then demands the exact length for the palette size.
                    final int length = Types.VAR_INT.readPrimitive(buffer);
                    // At most 12 bits per cell for a full palette
                    if (length < 0 || length > 768) throw new IllegalArgumentException("Invalid native block data size");
                    final long[] data = new long[length];
                    for (int i = 0; i < length; i++) data[i] = buffer.readLong();
                    // NativeBlockSection also checks that every packed index points inside the
                    // palette.
                    yield new Section(dimension, x, y, z, layer, new NativeBlockSection(palette, data));
                }
                // Fields are read as x, y, z, then layer, then state.
                case 2 -> new Update(dimension, new BlockPosition(buffer.readInt(), buffer.readInt(), buffer.readInt()), layer(buffer.readUnsignedByte()), buffer.readInt());
                // Forget carries only the chunk column coordinates.
                case 3 -> new Forget(dimension, buffer.readInt(), buffer.readInt());
                case 4 -> {
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    // At most 256 entries; 0 gives an empty dictionary.
                    if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid native block dictionary size");
                    final List<Name> names = new ArrayList<>();
                    // The start index lets the byte limit count only the entry bytes.
                    final int start = buffer.readerIndex();
                    for (int i = 0; i < count; i++) {
                        final int state = buffer.readInt();
                        final String identifier = text(buffer);
                        final int fluidJavaId = buffer.readInt();
                        final int propertyCount = Types.VAR_INT.readPrimitive(buffer);
                        if (propertyCount < 0 || propertyCount > 64) throw new IllegalArgumentException("Invalid native block property count");
                        final Map<String, String> properties = new HashMap<>();
                        for (int property = 0; property < propertyCount; property++) {
                            final String key = text(buffer);
                            // Map.put returns the previous value, so a key seen twice rejects the
                            // message.
                            if (properties.put(key, text(buffer)) != null) throw new IllegalArgumentException("Duplicate native block property");
                        }
                        names.add(new Name(state, identifier, properties, fluidJavaId));
                        // Checked after each entry, so decoding stops at the entry that crosses
                        // the limit.
                        if (buffer.readerIndex() - start > MAX_DICTIONARY_BYTES) throw new IllegalArgumentException("Native block dictionary exceeds its byte limit");
                    }
                    yield new Dictionary(dimension, names);
                }
                default -> throw new IllegalArgumentException("Unknown native block identity message");
            };
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBlockIdentifiers value) {
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // The kind byte comes from an instanceof chain; only Dictionary reaches the final 4,
            // since the interface is sealed.
            buffer.writeByte(value instanceof Reset ? 0 : value instanceof Section ? 1 : value instanceof Update ? 2 : value instanceof Forget ? 3 : 4);
            Types.VAR_INT.writePrimitive(buffer, value.dimension());
            // Each branch writes fields in the order the matching read case expects.
            if (value instanceof Reset reset) {
                buffer.writeInt(reset.minY()).writeInt(reset.height()).writeInt(reset.air());
            } else if (value instanceof Section section) {
                buffer.writeInt(section.chunkX()).writeInt(section.sectionY()).writeInt(section.chunkZ());
                buffer.writeByte(section.layer());
                final int[] palette = section.blocks().palette();
                Types.VAR_INT.writePrimitive(buffer, palette.length);
                for (final int state : palette) buffer.writeInt(state);
                final long[] data = section.blocks().data();
                Types.VAR_INT.writePrimitive(buffer, data.length);
                for (final long datum : data) buffer.writeLong(datum);
            } else if (value instanceof Update update) {
                buffer.writeInt(update.position().x()).writeInt(update.position().y()).writeInt(update.position().z());
                buffer.writeByte(update.layer());
                buffer.writeInt(update.state());
            } else if (value instanceof Forget forget) {
                buffer.writeInt(forget.chunkX()).writeInt(forget.chunkZ());
            } else if (value instanceof Dictionary dictionary) {
                Types.VAR_INT.writePrimitive(buffer, dictionary.names().size());
                for (final Name name : dictionary.names()) {
                    buffer.writeInt(name.state());
                    // Types.STRING writes a VarInt byte length and then UTF-8, which is the layout
                    // text reads back.
                    Types.STRING.write(buffer, name.identifier());
                    buffer.writeInt(name.fluidJavaId());
                    Types.VAR_INT.writePrimitive(buffer, name.properties().size());
                    // Entries go out in map iteration order; read does not depend on the order.
                    for (final var property : name.properties().entrySet()) {
                        Types.STRING.write(buffer, property.getKey());
                        Types.STRING.write(buffer, property.getValue());
                    }
                }
            }
        }

    };

    int dimension();

    /**
     * Only layers 0 and 1 are valid; the value is returned so it can be checked inline.
     */
    static int layer(final int layer) {
        if (layer < 0 || layer > 1) throw new IllegalArgumentException("Invalid native block layer");
        return layer;
    }

    /**
     * text reads a VarInt byte length, accepts at most 1024 bytes and no more than remain, then
     * checks the decoded length.
     */
    private static String text(final ByteBuf buffer) {
        final int size = Types.VAR_INT.readPrimitive(buffer);
        // Checking readable bytes first stops an oversized length from reading past the buffer.
        if (size < 0 || size > 1024 || size > buffer.readableBytes()) throw new IllegalArgumentException("Invalid native block text size");
        final String value = buffer.readCharSequence(size, StandardCharsets.UTF_8).toString();
        checkText(value);
        return value;
    }

    private static void checkText(final String value) {
        // The limit counts UTF-16 chars, not bytes.
        if (value.length() > 256) throw new IllegalArgumentException("Native block text exceeds limits");
    }

    /**
     * Gives the encoded size of a string: its length prefix plus its UTF-8 bytes.
     */
    private static int textSize(final String value) {
        final int bytes = value.getBytes(StandardCharsets.UTF_8).length;
        return varIntSize(bytes) + bytes;
    }

    /**
     * Returns 1 byte below 128 and 2 otherwise; two bytes cover up to 16383, enough for 256-char
     * text and 64 properties.
     */
    private static int varIntSize(final int value) {
        return value < 0x80 ? 1 : 2;
    }

    record Reset(int dimension, int minY, int height, int air) implements NativeBlockIdentifiers {
        public Reset {
            // minY must be a multiple of 16, and height a positive multiple of 16 up to 4096. The
            // sum is widened to long so it cannot overflow; minY -64 with height 384 passes.
            if ((minY & 0xF) != 0 || height <= 0 || height > NativeBlockSection.CELLS || (height & 0xF) != 0 || (long) minY + height > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid native block world height");
            }
        }
    }

    record Section(int dimension, int chunkX, int sectionY, int chunkZ, int layer, NativeBlockSection blocks) implements NativeBlockIdentifiers {
        public Section {
            // The return value is ignored; the call throws on a bad layer.
            NativeBlockIdentifiers.layer(layer);
            Objects.requireNonNull(blocks);
        }
    }

    record Update(int dimension, BlockPosition position, int layer, int state) implements NativeBlockIdentifiers {
        public Update {
            NativeBlockIdentifiers.layer(layer);
            Objects.requireNonNull(position);
        }
    }

    record Name(int state, String identifier, Map<String, String> properties, int fluidJavaId) {
        public Name {
            // fluidJavaId may be -1, which read passes through unchanged.
            checkText(identifier);
            if (fluidJavaId < -1) throw new IllegalArgumentException("Invalid native fluid Java state");
            // Map.copyOf makes the map immutable and rejects null keys and values.
            properties = Map.copyOf(properties);
            if (properties.size() > 64) throw new IllegalArgumentException("Native block properties exceed limits");
            properties.forEach((key, text) -> {
                checkText(key);
                checkText(text);
            });
        }

        /**
         * Estimates the bytes write produces for this entry: two ints, the identifier, a property
         * count and every key and value.
         */
        public int encodedSize() {
            // State and fluid Java id are both ints
            int size = 2 * Integer.BYTES + textSize(identifier) + varIntSize(properties.size());
            for (final var property : properties.entrySet()) size += textSize(property.getKey()) + textSize(property.getValue());
            return size;
        }
    }

    record Dictionary(int dimension, List<NativeBlockIdentifiers.Name> names) implements NativeBlockIdentifiers {
        public Dictionary {
            names = List.copyOf(names);
            if (names.size() > 256) throw new IllegalArgumentException("Native block dictionary exceeds limits");
            // The sum counts entry bytes only, leaving out the dimension and the entry count.
            if (names.stream().mapToInt(Name::encodedSize).sum() > MAX_DICTIONARY_BYTES) {
                throw new IllegalArgumentException("Native block dictionary exceeds its byte limit");
            }
        }
    }

    /**
     * Forget has no checks beyond its fields.
     */
    record Forget(int dimension, int chunkX, int chunkZ) implements NativeBlockIdentifiers {}

}
