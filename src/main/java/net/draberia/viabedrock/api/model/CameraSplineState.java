/*
 * Encodes and decodes camera spline state for a plugin channel: a sequence, an epoch, an elapsed
 * time, a live flag and an optional program. The layout starts with varint version 2, two longs, a
 * float, the live boolean and a program presence flag. A present program follows with its
 * duration, linear flag, a counted list of points, then counted keyframe lists for progress and
 * then rotations. Counts are bounded by MAX_ENTRIES, and the record constructors check values, so
 * malformed input raises IllegalArgumentException.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public record CameraSplineState(long sequence, long epoch, float elapsed, boolean live, CameraSplineProgram program) {
    public static final String CHANNEL = "viabedrock:camera_spline_v2";
    public static final Type<CameraSplineState> TYPE = new Type<>(CameraSplineState.class) {
        @Override
        public CameraSplineState read(final ByteBuf b) {
            // The 1048576-byte limit is checked before anything is read, and the version must be
            // exactly 2.
            if (b.readableBytes() > 1048576 || Types.VAR_INT.readPrimitive(b) != 2) throw new IllegalArgumentException("Unsupported camera spline state");
            final long sequence = b.readLong();
            final long epoch = b.readLong();
            final float elapsed = b.readFloat();
            final boolean live = b.readBoolean();
            final CameraSplineProgram program;
            if (b.readBoolean()) {
                final float duration = b.readFloat();
                final boolean linear = b.readBoolean();
                final List<CameraPose.Vector> points = new ArrayList<>();
                final int pointCount = count(b);
                for (int i = 0; i < pointCount; i++) points.add(vector(b));
                // Arguments are evaluated left to right, so the first frames(b) reads the progress
                // channel and the second reads rotations, matching write.
                program = new CameraSplineProgram(duration, linear, points, frames(b), frames(b));
            } else {
                program = null;
            }
            // Any unread byte rejects the payload.
            if (b.isReadable()) throw new IllegalArgumentException("Trailing camera spline fields");
            return new CameraSplineState(sequence, epoch, elapsed, live, program);
        }

        @Override
        public void write(final ByteBuf b, final CameraSplineState state) {
            Types.VAR_INT.writePrimitive(b, 2);
            // The presence flag is written last in this chain; read checks it before the program
            // fields.
            b.writeLong(state.sequence).writeLong(state.epoch).writeFloat(state.elapsed).writeBoolean(state.live)
                    .writeBoolean(state.program != null);
            if (state.program != null) {
                b.writeFloat(state.program.duration()).writeBoolean(state.program.linear());
                Types.VAR_INT.writePrimitive(b, state.program.points().size());
                for (final CameraPose.Vector point : state.program.points()) vector(b, point);
                frames(b, state.program.progress());
                frames(b, state.program.rotations());
            }
        }
    };

    public CameraSplineState {
        // A non-live state with a program needs non-empty channels, as playback requires; a live
        // state may carry empty ones.
        if (sequence < 0 || epoch < 0 || !Float.isFinite(elapsed) || elapsed < 0
                || (!live && program != null && (program.progress().isEmpty() || program.rotations().isEmpty()))) {
            throw new IllegalArgumentException("Invalid camera spline state");
        }
    }

    private static int count(final ByteBuf b) {
        final int count = Types.VAR_INT.readPrimitive(b);
        // Rejects negative or oversized counts before any loop runs.
        if (count < 0 || count > CameraSplineProgram.MAX_ENTRIES) throw new IllegalArgumentException("Invalid camera spline entry count");
        return count;
    }

    private static List<CameraSplineProgram.Keyframe> frames(final ByteBuf b) {
        final List<CameraSplineProgram.Keyframe> frames = new ArrayList<>();
        final int count = count(b);
        for (int i = 0; i < count; i++) {
            final CameraPose.Vector value = vector(b);
            final float time = b.readFloat();
            final int easing = b.readUnsignedByte();
            // The byte is an index into CameraEase.values(), bounds-checked before use; write
            // sends ordinal(), so the order of the enum constants defines the wire values.
            if (easing >= CameraEase.values().length) throw new IllegalArgumentException("Invalid camera spline easing");
            frames.add(new CameraSplineProgram.Keyframe(value, time, CameraEase.values()[easing]));
        }
        return frames;
    }

    private static void frames(final ByteBuf b, final List<CameraSplineProgram.Keyframe> frames) {
        Types.VAR_INT.writePrimitive(b, frames.size());
        for (final CameraSplineProgram.Keyframe frame : frames) {
            vector(b, frame.value());
            b.writeFloat(frame.time()).writeByte(frame.ease().ordinal());
        }
    }

    private static CameraPose.Vector vector(final ByteBuf b) {
        // A vector is three floats in x, y, z order, the same order the writer below uses.
        return new CameraPose.Vector(b.readFloat(), b.readFloat(), b.readFloat());
    }

    private static void vector(final ByteBuf b, final CameraPose.Vector v) {
        b.writeFloat(v.x()).writeFloat(v.y()).writeFloat(v.z());
    }
}
