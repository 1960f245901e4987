/*
 * Defines the plugin-channel payload for a Bedrock actor's state, either a full Snapshot or a
 * Remove, in two wire revisions. codec builds one Type per revision. Its read rejects oversize
 * buffers and checks the revision and a fixed second VarInt. It then decodes a type byte, two
 * UUIDs, a local-player flag and, for snapshots, the body, and it fails on leftover bytes; write
 * emits the same layout. Revision 3 adds only a long unique ID after the runtime ID, so revision 3
 * writes require one. TYPE pairs with CHANNEL and CURRENT_TYPE with CURRENT_CHANNEL.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public sealed interface NativeActorMessage permits NativeActorMessage.Snapshot, NativeActorMessage.Remove {
    String CHANNEL = "viabedrock:actor_state_v2";
    String CURRENT_CHANNEL = "viabedrock:actor_state_v3";
    /**
     * One mebibyte; read checks readable bytes up front, write checks only the bytes it appended.
     */
    int MAX_PAYLOAD_BYTES = 1 << 20;
    int MAX_PROPERTIES = 4096;
    /**
     * The property-count limit is also the maximum length given to StringType for every string in
     * the message.
     */
    StringType STRING = new StringType(MAX_PROPERTIES);
    Type<NativeActorMessage> TYPE = codec(2);
    Type<NativeActorMessage> CURRENT_TYPE = codec(3);

    private static Type<NativeActorMessage> codec(final int revision) {
        return new Type<>(NativeActorMessage.class) {
            @Override
            public NativeActorMessage read(final ByteBuf buffer) {
                // Conditions short-circuit, so an oversize buffer throws before anything is
                // consumed, and a wrong revision stops before the second VarInt is read.
                if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != revision || Types.VAR_INT.readPrimitive(buffer) != 2193)
                    throw new IllegalArgumentException("Unsupported native actor state");
                // 0 selects a Snapshot and 1 a Remove; any other value throws, but only after the
                // common header has been consumed.
                final int type = buffer.readUnsignedByte();
                final UUID uuid = Types.UUID.read(buffer);
                final UUID lifetime = Types.UUID.read(buffer);
                final boolean local = buffer.readBoolean();
                final NativeActorMessage result;
                if (type == 0) {
                    final long runtimeId = buffer.readLong();
                    // Revision 2 carries no unique ID, so its snapshots get null.
                    final Long uniqueId = revision == 3 ? buffer.readLong() : null;
                    final String identifier = STRING.read(buffer);
                    final String name = STRING.read(buffer);
                    final float scale = buffer.readFloat();
                    final int variant = buffer.readInt();
                    final int markVariant = buffer.readInt();
                    // Boolean presence prefix: false means no colour and no int follows.
                    final Integer spellColor = buffer.readBoolean() ? buffer.readInt() : null;
                    final Set<ActorFlags> flags = new HashSet<>();
                    // The count is capped at the number of ActorFlags constants; with duplicates
                    // rejected below, each flag can appear at most once.
                    final int flagCount = count(buffer, ActorFlags.values().length);
                    for (int index = 0; index < flagCount; index++) {
                        final ActorFlags flag = ActorFlags.getByValue(Types.VAR_INT.readPrimitive(buffer));
                        // Unknown flag values and repeated flags both reject the whole message.
                        if (flag == null || !flags.add(flag)) throw new IllegalArgumentException("Invalid native actor flag");
                    }
                    final Map<String, Object> properties = new HashMap<>();
                    final int propertyCount = count(buffer, MAX_PROPERTIES);
                    for (int index = 0; index < propertyCount; index++) {
                        final String key = STRING.read(buffer);
                        // One tag byte picks the value type: 0 string, 1 boolean, 2 int, 3 long, 4
                        // float, 5 double; write uses the same numbering.
                        final Object value = switch (buffer.readUnsignedByte()) {
                            case 0 -> STRING.read(buffer);
                            case 1 -> buffer.readBoolean();
                            case 2 -> buffer.readInt();
                            case 3 -> buffer.readLong();
                            case 4 -> buffer.readFloat();
                            case 5 -> buffer.readDouble();
                            default -> throw new IllegalArgumentException("Unknown native actor property type");
                        };
                        // A repeated key rejects the message instead of letting the later value
                        // win.
                        if (properties.putIfAbsent(key, value) != null)
                            throw new IllegalArgumentException("Duplicate native actor property");
                    }
                    result = new Snapshot(uuid, lifetime, local, runtimeId, identifier, name, scale, flags, variant, markVariant, spellColor, properties, uniqueId);
                } else {
                    if (type != 1) throw new IllegalArgumentException("Unknown native actor state message");
                    result = new Remove(uuid, lifetime, local);
                }
                // The payload must be consumed exactly.
                if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native actor state data");
                return result;
            }

            @Override
            public void write(final ByteBuf buffer, final NativeActorMessage value) {
                // Checked before any byte is written, so a rejected revision-3 snapshot leaves the
                // buffer untouched.
                if (revision == 3 && value instanceof final Snapshot snapshot && snapshot.uniqueId == null) {
                    throw new IllegalArgumentException("Missing native actor unique ID");
                }
                // Size is measured from here, so bytes already in the buffer do not count toward
                // the limit.
                final int start = buffer.writerIndex();
                Types.VAR_INT.writePrimitive(buffer, revision);
                Types.VAR_INT.writePrimitive(buffer, 2193);
                // Anything that is not a Snapshot is written as type 1, matching read's Remove
                // branch.
                buffer.writeByte(value instanceof Snapshot ? 0 : 1);
                Types.UUID.write(buffer, value.uuid());
                Types.UUID.write(buffer, value.lifetime());
                buffer.writeBoolean(value.localPlayer());
                if (value instanceof final Snapshot snapshot) {
                    buffer.writeLong(snapshot.runtimeId);
                    if (revision == 3) buffer.writeLong(snapshot.uniqueId);
                    STRING.write(buffer, snapshot.identifier);
                    STRING.write(buffer, snapshot.name);
                    // Scale, variant and mark variant, in the order read expects.
                    buffer.writeFloat(snapshot.scale).writeInt(snapshot.variant).writeInt(snapshot.markVariant);
                    buffer.writeBoolean(snapshot.spellColor != null);
                    if (snapshot.spellColor != null) buffer.writeInt(snapshot.spellColor);
                    Types.VAR_INT.writePrimitive(buffer, snapshot.flags.size());
                    // Sorting by flag value makes equal flag sets produce identical bytes whatever
                    // the set's iteration order.
                    for (final ActorFlags flag : snapshot.flags.stream().sorted(Comparator.comparingInt(ActorFlags::getValue)).toList())
                        Types.VAR_INT.writePrimitive(buffer, flag.getValue());
                    // Mirrors read's property limit, so an over-limit snapshot fails before its
                    // count is written.
                    if (snapshot.properties.size() > MAX_PROPERTIES) throw new IllegalArgumentException("Too many native actor properties");
                    Types.VAR_INT.writePrimitive(buffer, snapshot.properties.size());
                    // A TreeMap orders entries by key, making the output deterministic.
                    for (final Map.Entry<String, Object> property : new TreeMap<>(snapshot.properties).entrySet()) {
                        STRING.write(buffer, property.getKey());
                        switch (property.getValue()) {
                            case final String string -> {
                                buffer.writeByte(0);
                                STRING.write(buffer, string);
                            }
                            case final Boolean bool -> buffer.writeByte(1).writeBoolean(bool);
                            case final Integer integer -> buffer.writeByte(2).writeInt(integer);
                            case final Long integer -> buffer.writeByte(3).writeLong(integer);
                            case final Float number -> buffer.writeByte(4).writeFloat(number);
                            case final Double number -> buffer.writeByte(5).writeDouble(number);
                            default -> throw new IllegalArgumentException("Unsupported native actor property type");
                        }
                        // Checked after every property so an oversize payload fails as soon as it
                        // crosses the limit; the check after the loop also covers Remove and
                        // snapshots without properties.
                        checkSize(buffer, start);
                    }
                }
                checkSize(buffer, start);
            }

            private static int count(final ByteBuf buffer, final int maximum) {
                final int result = Types.VAR_INT.readPrimitive(buffer);
                // A negative result comes from a VarInt whose top bit is set; both that and
                // anything over maximum throw.
                if (result < 0 || result > maximum) throw new IllegalArgumentException("Invalid native actor state count");
                return result;
            }

            private static void checkSize(final ByteBuf buffer, final int start) {
                // By the time this throws, the bytes are already in the buffer; the writer index
                // is not reset.
                if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES)
                    throw new IllegalArgumentException("Native actor state exceeds the payload limit");
            }
        };
    }

    /**
     * When localPlayer is true, NativeActorStates ignores this and files the actor under the local
     * player's UUID.
     */
    UUID uuid();

    /**
     * Distinguishes successive incarnations of one actor; NativeActorStates honours a Remove only
     * if this matches the stored snapshot.
     */
    UUID lifetime();

    boolean localPlayer();

    /**
     * uniqueId is null for revision 2 messages and for the shorter constructor.
     */
    record Snapshot(UUID uuid, UUID lifetime, boolean localPlayer, long runtimeId, String identifier, String name, float scale, Set<ActorFlags> flags, int variant, int markVariant, Integer spellColor, Map<String, Object> properties, Long uniqueId) implements NativeActorMessage {
        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId, final String identifier, final String name, final float scale, final Set<ActorFlags> flags, final int variant, final int markVariant, final Integer spellColor, final Map<String, Object> properties) {
            // A snapshot built this way has no unique ID, so writing it with CURRENT_TYPE throws.
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant, spellColor, properties, null);
        }

        public Snapshot {
            // Copies make the record immutable; Set.copyOf and Map.copyOf also throw on null
            // elements, keys or values.
            flags = Set.copyOf(flags);
            properties = Map.copyOf(properties);
            for (final Object value : properties.values()) {
                // Accepts exactly the six types read can produce and write can encode.
                if (!(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Float) && !(value instanceof Double))
                    throw new IllegalArgumentException("Unsupported native actor property type");
            }
        }
    }

    /**
     * Only the identity header; read and write stop after it.
     */
    record Remove(UUID uuid, UUID lifetime, boolean localPlayer) implements NativeActorMessage {
    }
}
