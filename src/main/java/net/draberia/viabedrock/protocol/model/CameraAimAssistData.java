/*
 * Models aim-assist categories, presets, per-actor priorities and camera commands, and encodes and
 * decodes each one. The wire format is built from unsigned-varint counts, length-prefixed strings,
 * little-endian ints and floats, and flag-prefixed optionals. Record constructors validate their
 * values however a record is built, and the private Reader adds wire-level checks and a per-packet
 * entry budget on top. Each Type writes fields in exactly the order the matching Reader method
 * reads them, so a change to one side must be mirrored on the other.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.ByteBufWriter;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class CameraAimAssistData {

    /**
     * Cap on the size of any single list, enforced both by copy and by Reader.list.
     */
    public static final int MAX_ENTRIES = 4096;
    /**
     * Cap on the combined entry count of one definitions packet, which includes the category and
     * preset lists themselves.
     */
    public static final int MAX_TOTAL_ENTRIES = 65536;

    private CameraAimAssistData() {
    }

    /**
     * Returns an unmodifiable copy. A null list fails on size(), and List.copyOf rejects null
     * elements, so records never hold null entries.
     */
    private static <T> List<T> copy(final List<T> values) {
        if (values.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many aim-assist entries");
        return List.copyOf(values);
    }

    private static List<String> names(final List<String> values) {
        final List<String> copy = copy(values);
        copy.forEach(CameraAimAssistData::name);
        return copy;
    }

    /**
     * This limit counts UTF-16 chars and is separate from the 4096-byte limit that Reader.string
     * applies on the wire.
     */
    private static void name(final String value) {
        if (value == null || value.length() > 1024) throw new IllegalArgumentException("Invalid aim-assist identifier");
    }

    /**
     * Writes the element count as an unsigned varint, then each element in list order, which is
     * the layout Reader.list reads back.
     */
    private static <T> void list(final ByteBuf b, final List<T> values, final BiConsumer<ByteBuf, T> writer) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, values.size());
        values.forEach(value -> writer.accept(b, value));
    }

    /**
     * A boolean flag precedes the value, and a null value writes only the false flag.
     */
    private static <T> void optional(final ByteBuf b, final T value, final BiConsumer<ByteBuf, T> writer) {
        b.writeBoolean(value != null);
        if (value != null) writer.accept(b, value);
    }

    public record Priority(String identifier, int value) {
        public Priority {
            name(identifier);
        }
    }

    public record ItemCategory(String item, String category) {
        public ItemCategory {
            name(item);
            name(category);
        }
    }

    /**
     * entityDefault and blockDefault may be null, and are then encoded as an absent optional.
     */
    public record Category(String name, List<Priority> entities, List<Priority> blocks, List<Priority> blockTags, List<Priority> entityFamilies, Integer entityDefault, Integer blockDefault) {
        public Category {
            CameraAimAssistData.name(name);
            entities = copy(entities);
            blocks = copy(blocks);
            blockTags = copy(blockTags);
            entityFamilies = copy(entityFamilies);
        }
    }

    /**
     * Unlike the name lists, items are only size-checked here, because each ItemCategory validates
     * its own two strings.
     */
    public record Preset(String name, List<String> blocks, List<String> entities, List<String> blockTags, List<String> entityFamilies, List<String> liquidItems, List<ItemCategory> items, String defaultCategory, String handCategory) {
        public Preset {
            CameraAimAssistData.name(name);
            blocks = names(blocks);
            entities = names(entities);
            blockTags = names(blockTags);
            entityFamilies = names(entityFamilies);
            liquidItems = names(liquidItems);
            items = copy(items);
            if (defaultCategory != null) CameraAimAssistData.name(defaultCategory);
            if (handCategory != null) CameraAimAssistData.name(handCategory);
        }
    }

    public record Definitions(List<Category> categories, List<Preset> presets, int operation) {
        public static final Type<Definitions> TYPE = new Type<>(Definitions.class) {
            @Override
            public Definitions read(final ByteBuf b) {
                final Reader reader = new Reader(b);
                // Java evaluates arguments left to right, so categories, then presets, then the
                // operation byte are read in wire order, and all of them share one Reader budget.
                return new Definitions(reader.list(reader::category), reader.list(reader::preset), b.readUnsignedByte());
            }

            @Override
            public void write(final ByteBuf b, final Definitions value) {
                list(b, value.categories, (out, category) -> {
                    BedrockTypes.STRING.write(out, category.name);
                    // The four lists go out in the order the Reader's category() reads them back;
                    // swapping them would turn entities into blocks on decode.
                    for (final List<Priority> priorities : List.of(category.entities, category.blocks, category.blockTags, category.entityFamilies)) {
                        list(out, priorities, (v, priority) -> {
                            BedrockTypes.STRING.write(v, priority.identifier);
                            v.writeIntLE(priority.value);
                        });
                    }
                    optional(out, category.entityDefault, ByteBuf::writeIntLE);
                    optional(out, category.blockDefault, ByteBuf::writeIntLE);
                });
                list(b, value.presets, (out, preset) -> {
                    BedrockTypes.STRING.write(out, preset.name);
                    for (final List<String> names : List.of(preset.blocks, preset.entities, preset.blockTags, preset.entityFamilies, preset.liquidItems)) {
                        list(out, names, BedrockTypes.STRING::write);
                    }
                    list(out, preset.items, (v, item) -> {
                        BedrockTypes.STRING.write(v, item.item);
                        BedrockTypes.STRING.write(v, item.category);
                    });
                    optional(out, preset.defaultCategory, BedrockTypes.STRING::write);
                    optional(out, preset.handCategory, BedrockTypes.STRING::write);
                });
                b.writeByte(value.operation);
            }
        };

        /**
         * Counts every category and preset plus each entry inside them. For example, one category
         * holding 3 entities and one preset holding 2 blocks total 1 + 1 + 3 + 2 = 7. The
         * operation must fit in the single byte written at the end.
         */
        public Definitions {
            categories = copy(categories);
            presets = copy(presets);
            long entries = categories.size() + presets.size();
            for (final Category category : categories) {
                entries += category.entities.size() + category.blocks.size() + category.blockTags.size() + category.entityFamilies.size();
            }
            for (final Preset preset : presets) {
                entries += preset.blocks.size() + preset.entities.size() + preset.blockTags.size() + preset.entityFamilies.size() + preset.liquidItems.size() + preset.items.size();
            }
            if (entries > MAX_TOTAL_ENTRIES || operation < 0 || operation > 0xFF) {
                throw new IllegalArgumentException("Aim-assist definition limits exceeded");
            }
        }
    }

    public record ActorPriority(int preset, int category, int actor, int priority) {
    }

    public record ActorPriorities(List<ActorPriority> entries) {
        public static final Type<ActorPriorities> TYPE = new Type<>(ActorPriorities.class) {
            @Override
            public ActorPriorities read(final ByteBuf b) {
                // Each entry is four little-endian ints (preset, category, actor, priority), so 16
                // bytes, after the varint count.
                return new ActorPriorities(new Reader(b).list(() -> new ActorPriority(b.readIntLE(), b.readIntLE(), b.readIntLE(), b.readIntLE())));
            }

            @Override
            public void write(final ByteBuf b, final ActorPriorities value) {
                list(b, value.entries, (out, entry) -> out.writeIntLE(entry.preset).writeIntLE(entry.category).writeIntLE(entry.actor).writeIntLE(entry.priority));
            }
        };

        public ActorPriorities {
            entries = copy(entries);
        }
    }

    public record Command(String preset, float angleX, float angleY, float distance, int mode, int action, boolean debug) {
        public static final Type<Command> TYPE = new Type<>(Command.class) {
            @Override
            public Command read(final ByteBuf b) {
                // Reads the preset string, three little-endian floats, two unsigned bytes and a
                // boolean, in the order write uses below.
                return new Command(new Reader(b).string(), b.readFloatLE(), b.readFloatLE(), b.readFloatLE(), b.readUnsignedByte(), b.readUnsignedByte(), b.readBoolean());
            }

            @Override
            public void write(final ByteBuf b, final Command value) {
                BedrockTypes.STRING.write(b, value.preset);
                b.writeFloatLE(value.angleX).writeFloatLE(value.angleY).writeFloatLE(value.distance);
                b.writeByte(value.mode).writeByte(value.action).writeBoolean(value.debug);
            }
        };

        public Command {
            name(preset);
            // mode and action are written with writeByte, so values outside 0–255 would not
            // survive a round trip.
            if (mode < 0 || mode > 0xFF || action < 0 || action > 0xFF) throw new IllegalArgumentException("Invalid aim-assist command enum");
        }
    }

    /**
     * A new Reader is created for each read, so the entry budget starts at MAX_TOTAL_ENTRIES for
     * every packet and is never carried between packets.
     */
    private static final class Reader {
        private final ByteBuf buffer;
        // Entry budget shared by all lists read from one packet
        private int remaining = MAX_TOTAL_ENTRIES;

        private Reader(final ByteBuf buffer) {
            this.buffer = buffer;
        }

        private String string() {
            final int length = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            // The length is a UTF-8 byte count. It is checked against the readable bytes before
            // anything is consumed, so a short buffer is rejected with this error.
            if (length < 0 || length > 4096 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid aim-assist string length");
            }
            final String value = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
            // A string that passes the byte check can still fail here: 2000 ASCII bytes decode to
            // 2000 chars, which is over the 1024-char limit.
            name(value);
            return value;
        }

        /**
         * The count is taken from the budget before any element is read, so nested lists read by
         * the supplier also draw from it. For example, a category list of 2 leaves 65534 for the
         * priority lists inside those categories.
         */
        private <T> List<T> list(final Supplier<T> reader) {
            final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            if (count < 0 || count > MAX_ENTRIES || count > remaining) throw new IllegalArgumentException("Too many aim-assist entries");
            remaining -= count;
            final List<T> values = new ArrayList<>(count);
            for (int i = 0; i < count; i++) values.add(reader.get());
            return values;
        }

        private List<Priority> priorities() {
            return list(() -> new Priority(string(), buffer.readIntLE()));
        }

        private Category category() {
            // The argument order matches the write side: name, the four priority lists, then the
            // entity and block default optionals.
            return new Category(string(), priorities(), priorities(), priorities(), priorities(), buffer.readBoolean() ? buffer.readIntLE() : null, buffer.readBoolean() ? buffer.readIntLE() : null);
        }

        private Preset preset() {
            // Reads the name, five string lists, the item/category pairs, then the default and
            // hand category optionals, in the order Definitions.TYPE writes them.
            return new Preset(string(), list(this::string), list(this::string), list(this::string), list(this::string), list(this::string), list(() -> new ItemCategory(string(), string())), buffer.readBoolean() ? string() : null, buffer.readBoolean() ? string() : null);
        }
    }
}
