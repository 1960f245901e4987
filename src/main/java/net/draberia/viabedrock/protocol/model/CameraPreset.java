/*
 * Holds a Bedrock camera preset and converts it to and from its wire form. The format is a fixed
 * sequence of fields, most preceded by a boolean presence flag, so read() and write() must keep
 * the same order field for field. LIST_TYPE frames a list of presets with an unsigned varint
 * count, capped by MAX_PRESETS in both directions. inherit() builds an effective preset by filling
 * a child's unset fields from a parent, and AimAssist validates its target mode byte on
 * construction.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record CameraPreset(
    String name,
    String parent,
    Float posX,
    Float posY,
    Float posZ,
    Float rotX,
    Float rotY,
    Float rotationSpeed,
    Boolean snapToTarget,
    CameraInstruction.Vec2 horizontalRotationLimit,
    CameraInstruction.Vec2 verticalRotationLimit,
    Boolean continueTargeting,
    Float trackingRadius,
    CameraInstruction.Vec2 viewOffset,
    CameraInstruction.Vec3 entityOffset,
    Float radius,
    Float minYawLimit,
    Float maxYawLimit,
    Integer audioListener,
    Boolean playerEffects,
    AimAssist aimAssist,
    Integer controlScheme,
    boolean applyInheritedStartingRotation,
    CameraInstruction.Vec2 startingRotation
) {

    /**
     * Upper bound on the preset count, checked when reading and when writing lists.
     */
    public static final int MAX_PRESETS = 4096;

    public static final Type<CameraPreset> TYPE = new Type<>(CameraPreset.class) {
        @Override
        public CameraPreset read(final ByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so this argument order is the
            // wire order; reordering record components or these arguments would misread every
            // later field.
            return new CameraPreset(
                CameraPreset.string(buffer),
                CameraPreset.string(buffer),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, ByteBuf::readBoolean),
                CameraPreset.optional(buffer, CameraPreset::vec2),
                CameraPreset.optional(buffer, CameraPreset::vec2),
                CameraPreset.optional(buffer, ByteBuf::readBoolean),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, CameraPreset::vec2),
                CameraPreset.optional(buffer, CameraPreset::vec3),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, ByteBuf::readFloatLE),
                CameraPreset.optional(buffer, buf -> (int) buf.readUnsignedByte()),
                CameraPreset.optional(buffer, ByteBuf::readBoolean),
                CameraPreset.optional(buffer, buf -> new AimAssist(
                    CameraPreset.optional(buf, CameraPreset::string),
                    CameraPreset.optional(buf, b -> (int) b.readUnsignedByte()),
                    CameraPreset.optional(buf, CameraPreset::vec2),
                    CameraPreset.optional(buf, ByteBuf::readFloatLE)
                )),
                CameraPreset.optional(buffer, buf -> (int) buf.readUnsignedByte()),
                buffer.readBoolean(),
                CameraPreset.optional(buffer, CameraPreset::vec2)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final CameraPreset value) {
            // Name and parent are written as plain strings with no presence flag, mirroring the
            // two reads at the start of read().
            BedrockTypes.STRING.write(buffer, value.name);
            BedrockTypes.STRING.write(buffer, value.parent);
            CameraPreset.optional(buffer, value.posX, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.posY, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.posZ, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.rotX, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.rotY, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.rotationSpeed, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.snapToTarget, ByteBuf::writeBoolean);
            CameraPreset.optional(buffer, value.horizontalRotationLimit, CameraPreset::vec2);
            CameraPreset.optional(buffer, value.verticalRotationLimit, CameraPreset::vec2);
            CameraPreset.optional(buffer, value.continueTargeting, ByteBuf::writeBoolean);
            CameraPreset.optional(buffer, value.trackingRadius, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.viewOffset, CameraPreset::vec2);
            CameraPreset.optional(buffer, value.entityOffset, CameraPreset::vec3);
            CameraPreset.optional(buffer, value.radius, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.minYawLimit, ByteBuf::writeFloatLE);
            CameraPreset.optional(buffer, value.maxYawLimit, ByteBuf::writeFloatLE);
            // writeByte keeps only the low 8 bits, which matches the unsigned byte read back in
            // read().
            CameraPreset.optional(buffer, value.audioListener, ByteBuf::writeByte);
            CameraPreset.optional(buffer, value.playerEffects, ByteBuf::writeBoolean);
            CameraPreset.optional(buffer, value.aimAssist, (buf, aim) -> {
                CameraPreset.optional(buf, aim.preset, (b, str) -> BedrockTypes.STRING.write(b, str));
                // The AimAssist constructor limits the target mode to 0..255, so this byte reads
                // back as the same value.
                CameraPreset.optional(buf, aim.targetMode, ByteBuf::writeByte);
                CameraPreset.optional(buf, aim.angle, CameraPreset::vec2);
                CameraPreset.optional(buf, aim.distance, ByteBuf::writeFloatLE);
            });
            CameraPreset.optional(buffer, value.controlScheme, ByteBuf::writeByte);
            // Written bare, with no presence flag, to match read().
            buffer.writeBoolean(value.applyInheritedStartingRotation);
            CameraPreset.optional(buffer, value.startingRotation, CameraPreset::vec2);
        }
    };

    public static final Type<List<CameraPreset>> LIST_TYPE = new Type<>(List.class) {
        @Override
        public List<CameraPreset> read(final ByteBuf buffer) {
            // The count is checked before the list is allocated with that capacity, so a huge or
            // negative value fails instead of reserving memory.
            final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            if (count < 0 || count > MAX_PRESETS) {
                throw new IllegalArgumentException("Too many camera presets");
            }
            final List<CameraPreset> presets = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                presets.add(TYPE.read(buffer));
            }
            // The returned list is unmodifiable and rejects null elements.
            return List.copyOf(presets);
        }

        @Override
        public void write(final ByteBuf buffer, final List<CameraPreset> value) {
            // The size is checked before any byte is written, so a rejected list leaves the buffer
            // unchanged.
            if (value.size() > MAX_PRESETS) {
                throw new IllegalArgumentException("Too many camera presets");
            }
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.size());
            for (final CameraPreset preset : value) {
                TYPE.write(buffer, preset);
            }
        }
    };

    /**
     * Each field the child leaves unset takes the parent's value; for example, a child posX of
     * null with a parent posX of 2.0 yields 2.0. Name, parent, applyInheritedStartingRotation and
     * startingRotation always come from the child.
     */
    public CameraPreset inherit(final CameraPreset parent) {
        return new CameraPreset(
            this.name,
            this.parent,
            first(this.posX, parent.posX),
            first(this.posY, parent.posY),
            first(this.posZ, parent.posZ),
            first(this.rotX, parent.rotX),
            first(this.rotY, parent.rotY),
            first(this.rotationSpeed, parent.rotationSpeed),
            first(this.snapToTarget, parent.snapToTarget),
            first(this.horizontalRotationLimit, parent.horizontalRotationLimit),
            first(this.verticalRotationLimit, parent.verticalRotationLimit),
            first(this.continueTargeting, parent.continueTargeting),
            first(this.trackingRadius, parent.trackingRadius),
            first(this.viewOffset, parent.viewOffset),
            first(this.entityOffset, parent.entityOffset),
            first(this.radius, parent.radius),
            first(this.minYawLimit, parent.minYawLimit),
            first(this.maxYawLimit, parent.maxYawLimit),
            first(this.audioListener, parent.audioListener),
            first(this.playerEffects, parent.playerEffects),
            first(this.aimAssist, parent.aimAssist),
            first(this.controlScheme, parent.controlScheme),
            this.applyInheritedStartingRotation,
            this.startingRotation
        );
    }

    /**
     * Returns the child when it is non-null, otherwise the parent, which may itself be null.
     */
    private static <T> T first(final T child, final T parent) {
        return child != null ? child : parent;
    }

    /**
     * The limit is checked on character length after the whole string has been read from the
     * buffer.
     */
    private static String string(final ByteBuf buffer) {
        final String value = BedrockTypes.STRING.read(buffer);
        if (value.length() > 1024) {
            throw new IllegalArgumentException("Camera preset string exceeds 1024 characters");
        }
        return value;
    }

    private static CameraInstruction.Vec2 vec2(final ByteBuf buffer) {
        return new CameraInstruction.Vec2(buffer.readFloatLE(), buffer.readFloatLE());
    }

    private static CameraInstruction.Vec3 vec3(final ByteBuf buffer) {
        return new CameraInstruction.Vec3(buffer.readFloatLE(), buffer.readFloatLE(), buffer.readFloatLE());
    }

    private static void vec2(final ByteBuf buffer, final CameraInstruction.Vec2 value) {
        buffer.writeFloatLE(value.x()).writeFloatLE(value.y());
    }

    private static void vec3(final ByteBuf buffer, final CameraInstruction.Vec3 value) {
        buffer.writeFloatLE(value.x()).writeFloatLE(value.y()).writeFloatLE(value.z());
    }

    /**
     * The presence flag is consumed first; the reader runs only when the flag is true, otherwise
     * the result is null.
     */
    private static <T> T optional(final ByteBuf buffer, final Function<ByteBuf, T> reader) {
        return buffer.readBoolean() ? reader.apply(buffer) : null;
    }

    /**
     * Writes false for null and stops there; otherwise writes true followed by the payload, which
     * is the form read by the reader overload above.
     */
    private static <T> void optional(final ByteBuf buffer, final T value, final BiConsumer<ByteBuf, T> writer) {
        buffer.writeBoolean(value != null);
        if (value != null) {
            writer.accept(buffer, value);
        }
    }

    public record AimAssist(
        String preset,
        Integer targetMode,
        CameraInstruction.Vec2 angle,
        Float distance
    ) {
        /**
         * Reads from the wire produce 0..255 and pass this check; the check stops values created
         * directly in code that one byte could not carry.
         */
        public AimAssist {
            if (targetMode != null && (targetMode < 0 || targetMode > 255)) {
                throw new IllegalArgumentException("Invalid aim-assist target mode byte");
            }
        }
    }

}
