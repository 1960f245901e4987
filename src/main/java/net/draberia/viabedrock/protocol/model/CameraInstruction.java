/*
 * Models the payload of a camera instruction as a record of nine optional parts, and reads and
 * writes it through a ViaVersion Type. Reading and writing walk the fields in the same fixed
 * order. Every optional value carries a boolean presence flag, and every list carries an unsigned
 * varint count capped at 4096. action() picks one action by priority when several parts are set.
 * Spline data is checked in its constructor and can be turned into a CameraSplineProgram by
 * compile(), which converts rotations from degrees to radians.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraSplineProgram;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * A null component means that part was absent on the wire. The flags are boxed Booleans so an
 * absent flag (null) stays distinct from one sent as false.
 */
public record CameraInstruction(CameraInstruction.SetCamera set, Boolean clear, CameraInstruction.Fade fade, CameraInstruction.Target target, Boolean removeTarget, CameraInstruction.FieldOfView fieldOfView, CameraInstruction.Spline spline, Long attachToEntity, Boolean detachFromEntity) {
    public enum Action {SET, ATTACH, DETACH, REMOVE_TARGET, TARGET, FIELD_OF_VIEW, SPLINE, CLEAR, NONE}

    /**
     * Checks the parts in a fixed priority, so an instruction with both set and clear present
     * reports SET. Flags count only when they hold TRUE; a detach flag sent as false falls through
     * to later checks, and ends at NONE if nothing else is set.
     */
    public Action action() {
        if (this.set != null) return Action.SET;
        if (this.attachToEntity != null) return Action.ATTACH;
        if (Boolean.TRUE.equals(this.detachFromEntity)) return Action.DETACH;
        if (Boolean.TRUE.equals(this.removeTarget)) return Action.REMOVE_TARGET;
        if (this.target != null) return Action.TARGET;
        if (this.fieldOfView != null) return Action.FIELD_OF_VIEW;
        if (this.spline != null) return Action.SPLINE;
        if (Boolean.TRUE.equals(this.clear)) return Action.CLEAR;
        return Action.NONE;
    }

    public record Vec2(float x, float y) {
    }
    public record Vec3(float x, float y, float z) {
    }
    public record Ease(int type, float duration) {
    }
    public record SetCamera(long preset, Ease ease, Vec3 position, Vec2 rotation, Vec3 facing, Vec2 viewOffset, Vec3 entityOffset, Boolean defaults, boolean ignoreStartingValues) {
    }
    public record Fade(Times times, Vec3 color) {
    }
    public record Times(float fadeIn, float hold, float fadeOut) {
    }
    public record Target(Vec3 centerOffset, long actorUniqueId) {
    }
    public record FieldOfView(float value, float easeTime, String easeType, boolean clear) {
    }

    public record Progress(float value, float time, String easeType) {
    }

    public record Rotation(Vec3 value, float time, String easeType) {
    }

    public record Spline(float totalTime, int type, List<Vec3> curve, List<Progress> progress, List<Rotation> rotations, String identifier, boolean loadFromJson) {
        /**
         * List.copyOf makes the lists unmodifiable and throws NullPointerException on a null list
         * or a null element. The 4096 cap matches the cap the list reader enforces.
         */
        public Spline {
            curve = List.copyOf(curve);
            progress = List.copyOf(progress);
            rotations = List.copyOf(rotations);
            if (curve.size() > 4096 || progress.size() > 4096 || rotations.size() > 4096) {
                throw new IllegalArgumentException("Too many camera spline entries");
            }
            // type must fit the single byte that writeSpline emits. identifier must be non-null
            // because it is always written without a presence flag.
            if (type < 0 || type > 255 || identifier == null || identifier.length() > 1024) {
                throw new IllegalArgumentException("Invalid camera spline fields");
            }
        }

        /**
         * Named splines that load from JSON cannot be resolved here and are rejected. Only types 0
         * and 1 are accepted; type 1 becomes the boolean argument true. Progress values go into
         * the x slot of a vector, with y and z set to zero.
         */
        public CameraSplineProgram compile() {
            if (this.loadFromJson) {
                throw new IllegalArgumentException("Unresolved named camera spline " + this.identifier);
            }
            if (this.type != 0 && this.type != 1) {
                throw new IllegalArgumentException("Unsupported camera spline type " + this.type);
            }
            return new CameraSplineProgram(
                    this.totalTime,
                    this.type == 1,
                    this.curve.stream().map(v -> new CameraPose.Vector(v.x, v.y, v.z)).toList(),
                    this.progress.stream().map(f -> new CameraSplineProgram.Keyframe(new CameraPose.Vector(f.value, 0.0F, 0.0F), f.time, CameraEase.fromName(f.easeType))).toList(),
                    this.rotations.stream().map(f -> new CameraSplineProgram.Keyframe(new CameraPose.Vector(
                            f.value.x * (float) (Math.PI / 180.0),
                            f.value.y * (float) (Math.PI / 180.0),
                            f.value.z * (float) (Math.PI / 180.0)
                    ), f.time, CameraEase.fromName(f.easeType))).toList()
            );
        }
    }

    public static final Type<CameraInstruction> TYPE = new Type<>(CameraInstruction.class) {
        @Override
        public CameraInstruction read(final ByteBuf buffer) {
            // Argument order must match both the wire order and the order used in write(), or the
            // later fields would be read from the wrong bytes.
            return new CameraInstruction(
                    optional(buffer, CameraInstruction::readSet),
                    optional(buffer, ByteBuf::readBoolean),
                    optional(buffer, CameraInstruction::readFade),
                    optional(buffer, b -> new Target(optional(b, CameraInstruction::readVec3), b.readLongLE())),
                    optional(buffer, ByteBuf::readBoolean),
                    optional(buffer, b -> new FieldOfView(b.readFloatLE(), b.readFloatLE(), string(b), b.readBoolean())),
                    optional(buffer, CameraInstruction::readSpline),
                    optional(buffer, ByteBuf::readLongLE),
                    optional(buffer, ByteBuf::readBoolean)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final CameraInstruction value) {
            // Mirrors read() field by field. Each call writes the presence flag first and then the
            // body only when the value is non-null.
            optional(buffer, value.set, CameraInstruction::writeSet);
            optional(buffer, value.clear, ByteBuf::writeBoolean);
            optional(buffer, value.fade, CameraInstruction::writeFade);
            optional(buffer, value.target, (b, target) -> {
                optional(b, target.centerOffset, CameraInstruction::writeVec3);
                b.writeLongLE(target.actorUniqueId);
            });
            optional(buffer, value.removeTarget, ByteBuf::writeBoolean);
            optional(buffer, value.fieldOfView, (b, fov) -> {
                b.writeFloatLE(fov.value).writeFloatLE(fov.easeTime);
                BedrockTypes.STRING.write(b, fov.easeType);
                b.writeBoolean(fov.clear);
            });
            optional(buffer, value.spline, CameraInstruction::writeSpline);
            optional(buffer, value.attachToEntity, ByteBuf::writeLongLE);
            optional(buffer, value.detachFromEntity, ByteBuf::writeBoolean);
        }
    };

    private static SetCamera readSet(final ByteBuf b) {
        // The preset is read as an unsigned 32-bit value into a long, and writeSet casts it back
        // to int. A preset of 4294967295 therefore becomes -1 as an int, which writes the same
        // four bytes.
        return new SetCamera(
                b.readUnsignedIntLE(),
                optional(b, v -> new Ease(v.readUnsignedByte(), v.readFloatLE())),
                optional(b, CameraInstruction::readVec3),
                optional(b, CameraInstruction::readVec2),
                optional(b, CameraInstruction::readVec3),
                optional(b, CameraInstruction::readVec2),
                optional(b, CameraInstruction::readVec3),
                optional(b, ByteBuf::readBoolean),
                b.readBoolean()
        );
    }

    private static void writeSet(final ByteBuf b, final SetCamera value) {
        b.writeIntLE((int) value.preset);
        optional(b, value.ease, (v, ease) -> v.writeByte(ease.type).writeFloatLE(ease.duration));
        optional(b, value.position, CameraInstruction::writeVec3);
        optional(b, value.rotation, CameraInstruction::writeVec2);
        optional(b, value.facing, CameraInstruction::writeVec3);
        optional(b, value.viewOffset, CameraInstruction::writeVec2);
        optional(b, value.entityOffset, CameraInstruction::writeVec3);
        optional(b, value.defaults, ByteBuf::writeBoolean);
        b.writeBoolean(value.ignoreStartingValues);
    }

    private static Fade readFade(final ByteBuf b) {
        return new Fade(
                optional(b, v -> new Times(v.readFloatLE(), v.readFloatLE(), v.readFloatLE())),
                optional(b, CameraInstruction::readVec3)
        );
    }

    private static void writeFade(final ByteBuf b, final Fade value) {
        optional(b, value.times, (v, time) -> v.writeFloatLE(time.fadeIn).writeFloatLE(time.hold).writeFloatLE(time.fadeOut));
        optional(b, value.color, CameraInstruction::writeVec3);
    }

    private static Spline readSpline(final ByteBuf b) {
        // A spline is laid out as total time, a type byte, three counted lists (curve points,
        // progress frames, rotation frames), then the identifier string and the JSON flag.
        final float time = b.readFloatLE();
        final int type = b.readUnsignedByte();
        final List<Vec3> curve = list(b, CameraInstruction::readVec3);
        final List<Progress> progress = list(b, v -> new Progress(v.readFloatLE(), v.readFloatLE(), string(v)));
        final List<Rotation> rotation = list(b, v -> new Rotation(readVec3(v), v.readFloatLE(), string(v)));
        // The Spline constructor checks these values, so bad data ends the read with
        // IllegalArgumentException.
        return new Spline(time, type, curve, progress, rotation, string(b), b.readBoolean());
    }

    private static void writeSpline(final ByteBuf b, final Spline value) {
        b.writeFloatLE(value.totalTime);
        b.writeByte(value.type);
        list(b, value.curve, CameraInstruction::writeVec3);
        list(b, value.progress, (v, frame) -> {
            v.writeFloatLE(frame.value).writeFloatLE(frame.time);
            BedrockTypes.STRING.write(v, frame.easeType);
        });
        list(b, value.rotations, (v, frame) -> {
            writeVec3(v, frame.value);
            v.writeFloatLE(frame.time);
            BedrockTypes.STRING.write(v, frame.easeType);
        });
        BedrockTypes.STRING.write(b, value.identifier);
        b.writeBoolean(value.loadFromJson);
    }

    /**
     * The 1024-character cap is checked after the string is decoded and applies only on read. On
     * write, the identifier is bounded by the Spline constructor instead.
     */
    private static String string(final ByteBuf b) {
        final String value = BedrockTypes.STRING.read(b);
        if (value.length() > 1024) {
            throw new IllegalArgumentException("Camera string exceeds 1024 characters");
        }
        return value;
    }

    private static Vec2 readVec2(final ByteBuf b) {
        return new Vec2(b.readFloatLE(), b.readFloatLE());
    }

    private static Vec3 readVec3(final ByteBuf b) {
        return new Vec3(b.readFloatLE(), b.readFloatLE(), b.readFloatLE());
    }

    private static void writeVec2(final ByteBuf b, final Vec2 v) {
        b.writeFloatLE(v.x).writeFloatLE(v.y);
    }

    private static void writeVec3(final ByteBuf b, final Vec3 v) {
        b.writeFloatLE(v.x).writeFloatLE(v.y).writeFloatLE(v.z);
    }

    /**
     * Consumes one boolean. When it is false, nothing else is read and null is returned, so the
     * caller's next read starts at the following field.
     */
    private static <T> T optional(final ByteBuf b, final Function<ByteBuf, T> reader) {
        return b.readBoolean() ? reader.apply(b) : null;
    }

    /**
     * Write counterpart of the optional reader: a null value costs just one false byte.
     */
    private static <T> void optional(final ByteBuf b, final T value, final BiConsumer<ByteBuf, T> writer) {
        b.writeBoolean(value != null);
        if (value != null) writer.accept(b, value);
    }

    /**
     * The count is checked before the ArrayList is created, so a large count cannot size a huge
     * allocation. The negative check also catches varints that do not fit in a positive int.
     */
    private static <T> List<T> list(final ByteBuf b, final Function<ByteBuf, T> reader) {
        final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(b);
        if (count < 0 || count > 4096) {
            throw new IllegalArgumentException("Too many camera spline entries");
        }
        final List<T> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(reader.apply(b));
        return values;
    }

    /**
     * No cap is applied here. Lists reaching this point come from Spline, whose constructor
     * already limits them to 4096 entries.
     */
    private static <T> void list(final ByteBuf b, final List<T> values, final BiConsumer<ByteBuf, T> writer) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, values.size());
        for (final T value : values) writer.accept(b, value);
    }
}
