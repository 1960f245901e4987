/*
 * Encodes and decodes custom-entity messages on a plugin channel, each either a snapshot of an
 * entity's evaluated render models or a removal by UUID. TYPE writes two header varints (1 and
 * 2193), a kind byte (0 for snapshot, 1 for remove) and the UUID. A snapshot then adds its
 * identifier, scale and a counted list of models, each with three strings, a counted material map,
 * lighting fields and an optional UV animation. Read and write apply the same model and material
 * caps and the same 1048576-byte payload bound, and read also rejects unknown kinds, duplicate
 * material keys and leftover bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.entity.CustomEntity;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;

public sealed interface NativeCustomEntityMessage permits NativeCustomEntityMessage.Snapshot, NativeCustomEntityMessage.Remove {

    String CHANNEL = "viabedrock:custom_entity";
    int MAX_PAYLOAD_BYTES = 1048576;
    int MAX_MODELS = 128;
    int MAX_MATERIALS = 128;
    /**
     * One string codec is shared by every string field, so the 4096 length cap applies equally to
     * identifiers, model strings, material bindings and UV expressions.
     */
    StringType STRING = new StringType(4096);

    UUID uuid();

    record Snapshot(UUID uuid, String identifier, float scale, List<CustomEntity.EvaluatedModel> models) implements NativeCustomEntityMessage {
        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * reach the record, and a null list or null model throws NullPointerException.
         */
        public Snapshot {
            models = List.copyOf(models);
        }
    }

    record Remove(UUID uuid) implements NativeCustomEntityMessage {
    }

    Type<NativeCustomEntityMessage> TYPE = new Type<>(NativeCustomEntityMessage.class) {
        @Override
        public NativeCustomEntityMessage read(final ByteBuf buffer) {
            // The size check runs before any byte is consumed, so an oversized frame fails without
            // parsing. The two varints are then read in order, and the first mismatch stops the
            // check.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native actor message");
            }
            // The byte is read unsigned, so it ranges over 0 to 255, but only 0 and 1 are accepted
            // below.
            final int kind = buffer.readUnsignedByte();
            final UUID uuid = Types.UUID.read(buffer);
            final NativeCustomEntityMessage message;
            if (kind == 0) {
                final String identifier = STRING.read(buffer);
                final float scale = buffer.readFloat();
                // count rejects a negative count or one above 128 before the ArrayList is created,
                // which keeps its initial capacity bounded.
                final int modelCount = count(buffer, MAX_MODELS);
                final List<CustomEntity.EvaluatedModel> models = new ArrayList<>(modelCount);
                for (int modelIndex = 0; modelIndex < modelCount; modelIndex++) {
                    final String key = STRING.read(buffer);
                    final String geometry = STRING.read(buffer);
                    final String texture = STRING.read(buffer);
                    final Map<String, String> materials = new LinkedHashMap<>();
                    // The material count is read once, when the loop starts, and counts key/value
                    // pairs.
                    for (int materialIndex = 0, count = count(buffer, MAX_MATERIALS); materialIndex < count; materialIndex++) {
                        // Java evaluates arguments left to right, so the first string is the key
                        // and the second the value. A non-null result from putIfAbsent means the
                        // key was already bound, so a repeated key fails the read.
                        if (materials.putIfAbsent(STRING.read(buffer), STRING.read(buffer)) != null) {
                            throw new IllegalArgumentException("Duplicate actor material binding");
                        }
                    }
                    final boolean ignoreLighting = buffer.readBoolean();
                    final float lightMultiplier = buffer.readFloat();
                    // A boolean flag precedes the four UV strings, read in the same order write
                    // emits them: offsetU, offsetV, scaleU, scaleV.
                    final BedrockRenderController.UvAnimation uv = buffer.readBoolean()
                            ? new BedrockRenderController.UvAnimation(STRING.read(buffer), STRING.read(buffer), STRING.read(buffer), STRING.read(buffer))
                            : null;
                    models.add(new CustomEntity.EvaluatedModel(key, geometry, texture, materials, ignoreLighting, lightMultiplier, uv));
                }
                message = new Snapshot(uuid, identifier, scale, models);
            } else if (kind == 1) {
                message = new Remove(uuid);
            } else {
                throw new IllegalArgumentException("Unknown native actor message");
            }
            // Bytes left over after a complete message fail the read, so any change to the write
            // layout must be mirrored here exactly.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native actor data");
            }
            return message;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCustomEntityMessage value) {
            // Recording the starting writer index makes checkSize measure only the bytes this call
            // appends, not data already in the buffer.
            final int start = buffer.writerIndex();
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // The sealed interface permits only Snapshot and Remove, so every non-Snapshot value
            // is encoded as kind 1.
            buffer.writeByte(value instanceof Snapshot ? 0 : 1);
            Types.UUID.write(buffer, value.uuid());
            if (value instanceof final Snapshot snapshot) {
                if (snapshot.models.size() > MAX_MODELS) {
                    throw new IllegalArgumentException("Too many native actor models");
                }
                STRING.write(buffer, snapshot.identifier);
                buffer.writeFloat(snapshot.scale);
                Types.VAR_INT.writePrimitive(buffer, snapshot.models.size());
                for (final CustomEntity.EvaluatedModel model : snapshot.models) {
                    if (model.materials().size() > MAX_MATERIALS) {
                        throw new IllegalArgumentException("Too many native actor materials");
                    }
                    STRING.write(buffer, model.key());
                    STRING.write(buffer, model.geometryValue());
                    STRING.write(buffer, model.textureValue());
                    Types.VAR_INT.writePrimitive(buffer, model.materials().size());
                    for (final Map.Entry<String, String> entry : model.materials().entrySet()) {
                        STRING.write(buffer, entry.getKey());
                        STRING.write(buffer, entry.getValue());
                        // Checking inside the material loop, again after each model and once at
                        // the end, makes an oversized message fail during writing instead of after
                        // the whole payload is built.
                        checkSize(buffer, start);
                    }
                    buffer.writeBoolean(model.ignoreLighting()).writeFloat(model.lightColorMultiplier());
                    final BedrockRenderController.UvAnimation uv = model.uvAnimation();
                    buffer.writeBoolean(uv != null);
                    if (uv != null) {
                        STRING.write(buffer, uv.offsetU());
                        STRING.write(buffer, uv.offsetV());
                        STRING.write(buffer, uv.scaleU());
                        STRING.write(buffer, uv.scaleV());
                    }
                    checkSize(buffer, start);
                }
            }
            checkSize(buffer, start);
        }

        // This reads one varint count and accepts only values from 0 to maximum. For example, 129
        // with a maximum of 128 throws.
        private static int count(final ByteBuf buffer, final int maximum) {
            final int count = Types.VAR_INT.readPrimitive(buffer);
            if (count < 0 || count > maximum) {
                throw new IllegalArgumentException("Invalid native actor entry count");
            }
            return count;
        }

        // The size is the distance from start to the current writer index, so a message of exactly
        // 1048576 bytes passes.
        private static void checkSize(final ByteBuf buffer, final int start) {
            if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Native actor message exceeds the payload limit");
            }
        }
    };
}
