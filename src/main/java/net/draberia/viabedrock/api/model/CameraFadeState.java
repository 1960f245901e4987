/*
 * Holds a fade color, an elapsed time and up to 64 time/alpha keyframes, and converts them to and
 * from a versioned binary payload. The constructor requires finite color, non-negative elapsed,
 * and keyframes with non-decreasing times and alpha in 0 to 1. alpha interpolates linearly from an
 * implicit alpha 0 at time 0. It returns 0 before time 0 and from the last keyframe on.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public record CameraFadeState(float red, float green, float blue, float elapsed, List<Point> points) {

    public static final String CHANNEL = "viabedrock:camera_fade";
    public static final CameraFadeState EMPTY = new CameraFadeState(0, 0, 0, 0, List.of());

    public static final Type<CameraFadeState> TYPE = new Type<>(CameraFadeState.class) {
        @Override
        public CameraFadeState read(final ByteBuf b) {
            // Layout: VarInt version, which must be 1; four floats for red, green, blue and
            // elapsed; a VarInt point count; then one time/alpha float pair per point.
            final int version = Types.VAR_INT.readPrimitive(b);
            if (version != 1) {
                throw new IllegalArgumentException("Unsupported camera fade payload version");
            }
            final float red = b.readFloat();
            final float green = b.readFloat();
            final float blue = b.readFloat();
            final float elapsed = b.readFloat();
            final int count = Types.VAR_INT.readPrimitive(b);
            // The count is checked before it sizes the list, and the constructor enforces the same
            // 64 limit again.
            if (count < 0 || count > 64) {
                throw new IllegalArgumentException("Invalid camera fade point count");
            }
            final List<Point> points = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                points.add(new Point(b.readFloat(), b.readFloat()));
            }
            final CameraFadeState state = new CameraFadeState(red, green, blue, elapsed, points);
            // Leftover bytes after a valid state are rejected, so the buffer must hold exactly one
            // payload.
            if (b.isReadable()) {
                throw new IllegalArgumentException("Unexpected camera fade payload fields");
            }
            return state;
        }

        @Override
        public void write(final ByteBuf b, final CameraFadeState value) {
            // write adds no checks, relying on the limits the constructor has already enforced.
            Types.VAR_INT.writePrimitive(b, 1);
            b.writeFloat(value.red).writeFloat(value.green).writeFloat(value.blue).writeFloat(value.elapsed);
            Types.VAR_INT.writePrimitive(b, value.points.size());
            for (final Point point : value.points) {
                b.writeFloat(point.time).writeFloat(point.alpha);
            }
        }
    };

    public CameraFadeState {
        points = List.copyOf(points);
        if (!Float.isFinite(red) || !Float.isFinite(green) || !Float.isFinite(blue) || !Float.isFinite(elapsed) || elapsed < 0 || points.size() > 64) {
            throw new IllegalArgumentException("Invalid camera fade state");
        }
        // Starting at -1 lets the first time be any non-negative value; equal consecutive times
        // pass.
        float previous = -1;
        for (final Point point : points) {
            if (!Float.isFinite(point.time) || point.time < 0 || point.time < previous
                    || !Float.isFinite(point.alpha) || point.alpha < 0 || point.alpha > 1) {
                throw new IllegalArgumentException("Invalid camera fade point");
            }
            previous = point.time;
        }
    }

    public float alpha(final float time) {
        // Exactly at the last keyframe time the alpha is already 0.
        if (this.points.isEmpty() || time < 0 || time >= this.points.getLast().time) {
            return 0;
        }
        float previousTime = 0;
        float previousAlpha = 0;
        for (final Point point : this.points) {
            // The first keyframe beyond time, past a 1.0E-4 tolerance, triggers interpolation from
            // the previous keyframe. For example, points (1, 1) and (3, 0) at time 2 give 1 + (0 -
            // 1) * 0.5 = 0.5.
            if (!(point.time - 1.0E-4F <= time)) {
                final float mix = (time - previousTime) / (point.time - previousTime);
                // A mix outside 0 to 1, or NaN when two points share a time, falls back to the
                // point's own alpha.
                return mix >= 0 && mix <= 1 ? previousAlpha + (point.alpha - previousAlpha) * mix : point.alpha;
            }
            // Within tolerance of a keyframe, that keyframe's alpha is returned as is.
            if (time <= point.time + 1.0E-4F) return point.alpha;
            previousTime = point.time;
            previousAlpha = point.alpha;
        }
        return 0;
    }

    public record Point(float time, float alpha) {}

}
