/*
 * Wire form of a named camera spline: a name, a total time, a spline type, curve points, progress
 * keyframes and rotation keyframes. TYPE reads and writes these fields in that fixed order, and
 * LIST_TYPE handles a count-prefixed list of definitions. The record constructor enforces the
 * string and list limits that the wire readers also apply. compile() turns a definition into a
 * CameraSplineProgram: it checks the type, carries easing forward between keyframes and converts
 * rotations from degrees to radians.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraSplineProgram;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record CameraSplineDefinition(
        String name,
        float totalTime,
        String type,
        List<CameraInstruction.Vec3> curve,
        List<CameraInstruction.Progress> progress,
        List<CameraInstruction.Rotation> rotations
) {

    /**
     * Upper bound on each of the three lists and on any count read or written by the list helpers;
     * CameraSplineRegistry also applies it to the number of definitions.
     */
    public static final int MAX_ENTRIES = 4096;
    public static final Type<CameraSplineDefinition> TYPE = new Type<>(CameraSplineDefinition.class) {
        @Override
        public CameraSplineDefinition read(final ByteBuf b) {
            // Java evaluates constructor arguments left to right, so this argument order is the
            // wire order and must match write() below.
            return new CameraSplineDefinition(
                    string(b),
                    b.readFloatLE(),
                    string(b),
                    list(b, CameraSplineDefinition::vector),
                    list(b, buffer -> new CameraInstruction.Progress(buffer.readFloatLE(), buffer.readFloatLE(), easing(buffer))),
                    list(b, buffer -> new CameraInstruction.Rotation(vector(buffer), buffer.readFloatLE(), easing(buffer)))
            );
        }

        @Override
        public void write(final ByteBuf b, final CameraSplineDefinition d) {
            BedrockTypes.STRING.write(b, d.name);
            b.writeFloatLE(d.totalTime);
            BedrockTypes.STRING.write(b, d.type);
            list(b, d.curve, CameraSplineDefinition::vector);
            list(b, d.progress, (buffer, frame) -> {
                // Writes the same field order that read() consumes, so a written definition reads
                // back field for field.
                buffer.writeFloatLE(frame.value()).writeFloatLE(frame.time());
                easing(buffer, frame.easeType());
            });
            list(b, d.rotations, (buffer, frame) -> {
                vector(buffer, frame.value()); buffer.writeFloatLE(frame.time());
                easing(buffer, frame.easeType());
            });
        }
    };
    public static final Type<List<CameraSplineDefinition>> LIST_TYPE = new Type<>(List.class) {
        @SuppressWarnings("unchecked")
        @Override public List<CameraSplineDefinition> read(final ByteBuf b) {return List.copyOf(list(b, TYPE::read));}
        @Override public void write(final ByteBuf b, final List<CameraSplineDefinition> value) {list(b, value, TYPE::write);}
    };

    public CameraSplineDefinition {
        // The lists are copied before the size checks, so the limits apply to the stored lists.
        curve = List.copyOf(curve);
        progress = List.copyOf(progress);
        rotations = List.copyOf(rotations);
        if (name == null || type == null || name.length() > 1024 || type.length() > 1024 || curve.size() > MAX_ENTRIES || progress.size() > MAX_ENTRIES || rotations.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid camera spline definition");
        }
    }

    public CameraSplineProgram compile() {
        // Type matching ignores ASCII case, so "Linear" and "CATMULLROM" are accepted; any other
        // type throws.
        final boolean linear = asciiEquals(this.type, "linear");
        if (!linear && !asciiEquals(this.type, "catmullrom")) throw new IllegalArgumentException("Unsupported camera spline type " + this.type);
        final List<CameraSplineProgram.Keyframe> progress = new ArrayList<>(this.progress.size());
        // An easing name carries forward to later keyframes that have none. Example: easings A,
        // null, B give A, A, B. Frames before the first name use LINEAR.
        CameraEase ease = CameraEase.LINEAR;
        for (final CameraInstruction.Progress frame : this.progress) {
            if (frame.easeType() != null) ease = CameraEase.fromName(frame.easeType());
            // A progress value is a scalar, stored in the x component with y and z at zero.
            progress.add(new CameraSplineProgram.Keyframe(new CameraPose.Vector(frame.value(), 0, 0), frame.time(), ease));
        }
        final List<CameraSplineProgram.Keyframe> rotations = new ArrayList<>(this.rotations.size());
        // Reset so rotation keyframes do not inherit the last progress easing.
        ease = CameraEase.LINEAR;
        for (final CameraInstruction.Rotation frame : this.rotations) {
            if (frame.easeType() != null) ease = CameraEase.fromName(frame.easeType());
            final CameraInstruction.Vec3 v = frame.value();
            // Each axis is converted from degrees to radians.
            rotations.add(new CameraSplineProgram.Keyframe(new CameraPose.Vector(v.x() * CameraFovState.DEGREES_TO_RADIANS, v.y() * CameraFovState.DEGREES_TO_RADIANS, v.z() * CameraFovState.DEGREES_TO_RADIANS), frame.time(), ease));
        }
        return new CameraSplineProgram(this.totalTime, linear, this.curve.stream().map(p -> new CameraPose.Vector(p.x(), p.y(), p.z())).toList(), progress, rotations);
    }

    // Case-insensitive for ASCII letters only, independent of locale.
    private static boolean asciiEquals(final String value, final String expected) {
        if (value.length() != expected.length()) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only A to Z are lowered, so expected must already be lowercase for a match.
            if (c >= 'A' && c <= 'Z') c += 'a' - 'A';
            if (c != expected.charAt(i)) return false;
        }
        return true;
    }

    private static String string(final ByteBuf b) {
        final String value = BedrockTypes.STRING.read(b);
        // Strings longer than 1024 characters are rejected as they are read, matching the
        // constructor's limit.
        if (value.length() > 1024) throw new IllegalArgumentException("Camera string exceeds 1024 characters");
        return value;
    }

    private static String easing(final ByteBuf b) {
        // An optional string is a presence boolean followed by the string; absent reads as null.
        return b.readBoolean() ? string(b) : null;
    }

    private static void easing(final ByteBuf b, final String name) {
        b.writeBoolean(name != null);
        if (name != null) BedrockTypes.STRING.write(b, name);
    }

    private static CameraInstruction.Vec3 vector(final ByteBuf b) {
        return new CameraInstruction.Vec3(b.readFloatLE(), b.readFloatLE(), b.readFloatLE());
    }

    private static void vector(final ByteBuf b, final CameraInstruction.Vec3 value) {
        b.writeFloatLE(value.x()).writeFloatLE(value.y()).writeFloatLE(value.z());
    }

    private static <T> List<T> list(final ByteBuf b, final Function<ByteBuf, T> reader) {
        final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(b);
        // Checked before allocating, so a count above MAX_ENTRIES, or one that reads as a negative
        // int, never sizes the ArrayList.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Too many camera spline entries");
        final List<T> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(reader.apply(b));
        return list;
    }

    private static <T> void list(final ByteBuf b, final List<T> l, final BiConsumer<ByteBuf, T> writer) {
        // The writer applies the same cap, so it never emits a count the reader would reject.
        if (l.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many camera spline entries");
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, l.size());
        for (final T o : l) writer.accept(b, o);
    }

}
