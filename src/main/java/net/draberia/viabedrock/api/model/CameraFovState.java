/*
 * Holds a camera field-of-view state for transfer: a sequence number, the elapsed time, the
 * running Transition and an optional pending Command, encoded by TYPE as format version 1. Value
 * stores an angle as a factor of the local FOV plus a fixed part in radians, so a transition can
 * head for the player's own FOV before that FOV is known. CameraFovTimeline advances the
 * Transition and applies Commands to it. resolveLocal turns the local parts into fixed radians.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CameraFovState(long sequence, float elapsed, Transition transition, Command command) {
    public static final String CHANNEL = "viabedrock:camera_fov";
    /**
     * Degrees-to-radians factor, also used by the follow runtime.
     */
    public static final float DEGREES_TO_RADIANS = 0.017453292F;
    public static final Type<CameraFovState> TYPE = new Type<>(CameraFovState.class) {
        @Override
        public CameraFovState read(final ByteBuf b) {
            if (Types.VAR_INT.readPrimitive(b) != 1) {
                throw new IllegalArgumentException("Unsupported camera FOV payload version");
            }
            final long sequence = b.readLong();
            final float elapsed = b.readFloat();
            // Read in constructor argument order: three flags, then start, target and current (two
            // floats each), progress, duration and the ease ordinal.
            final Transition transition = new Transition(
                b.readBoolean(), b.readBoolean(), b.readBoolean(), readValue(b), readValue(b), readValue(b),
                b.readFloat(), b.readFloat(), readEase(b));
            // A boolean flag comes before the optional command.
            final Command command = b.readBoolean()
                ? new Command(b.readFloat(), b.readFloat(), readEase(b), b.readBoolean()) : null;
            if (b.isReadable()) {
                throw new IllegalArgumentException("Unexpected camera FOV payload fields");
            }
            return new CameraFovState(sequence, elapsed, transition, command);
        }

        @Override
        public void write(final ByteBuf b, final CameraFovState state) {
            Types.VAR_INT.writePrimitive(b, 1);
            b.writeLong(state.sequence).writeFloat(state.elapsed);
            final Transition t = state.transition;
            b.writeBoolean(t.active).writeBoolean(t.easing).writeBoolean(t.clear);
            writeValue(b, t.start); writeValue(b, t.target); writeValue(b, t.current);
            b.writeFloat(t.progress).writeFloat(t.duration);
            // Easing is sent by ordinal, so reordering the CameraEase constants changes the wire
            // format.
            Types.VAR_INT.writePrimitive(b, t.ease.ordinal());
            b.writeBoolean(state.command != null);
            if (state.command != null) {
                b.writeFloat(state.command.value).writeFloat(state.command.duration);
                Types.VAR_INT.writePrimitive(b, state.command.ease.ordinal());
                b.writeBoolean(state.command.clear);
            }
        }
    };

    public CameraFovState {
        // command may be null; elapsed must be finite and non-negative.
        if (sequence < 0L || !Float.isFinite(elapsed) || elapsed < 0.0F || transition == null) throw new IllegalArgumentException("Invalid camera FOV state");
    }

    private static CameraEase readEase(final ByteBuf b) {
        final int ordinal = Types.VAR_INT.readPrimitive(b);
        // Out-of-range ordinals fail with a format error rather than an index error.
        if (ordinal < 0 || ordinal >= CameraEase.values().length) throw new IllegalArgumentException("Invalid camera easing function");
        return CameraEase.values()[ordinal];
    }

    private static Value readValue(final ByteBuf b) {
        return new Value(b.readFloat(), b.readFloat());
    }

    private static void writeValue(final ByteBuf b, final Value value) {
        b.writeFloat(value.localFactor).writeFloat(value.radians);
    }

    /**
     * An angle equal to localFactor times the local FOV plus radians.
     */
    public record Value(float localFactor, float radians) {
        /**
         * Follows the local FOV exactly.
         */
        public static final Value LOCAL = new Value(1.0F, 0.0F);

        public Value {
            if (!Float.isFinite(localFactor) || !Float.isFinite(radians)) {
                throw new IllegalArgumentException("Invalid camera FOV value");
            }
        }

        public static Value constant(final float radians) {
            return new Value(0.0F, radians);
        }

        public float resolve(final float localRadians) {
            // For example, factor 0.5 and 0.2 radians with a local FOV of 1.2 give 0.8.
            return this.localFactor * localRadians + this.radians;
        }

        public Value resolveLocal(final float localRadians) {
            // Bakes the local FOV in, giving a constant that no longer follows it.
            return constant(resolve(localRadians));
        }

        /**
         * Blends both parts linearly; factor 0 returns this value's numbers and factor 1 the
         * target's.
         */
        public Value interpolate(final Value target, final float factor) {
            return new Value(
                (target.localFactor - this.localFactor) * factor + this.localFactor,
                (target.radians - this.radians) * factor + this.radians
            );
        }
    }

    public record Command(float value, float duration, CameraEase ease, boolean clear) {
        public Command {
            if (!Float.isFinite(value) || !Float.isFinite(duration) || ease == null) {
                throw new IllegalArgumentException("Invalid camera FOV command");
            }
            // The value is in degrees and gets clamped, so 150 becomes 110. Duration may be zero
            // or negative, which the timeline treats as instant.
            value = Math.clamp(value, 30.0F, 110.0F);
        }
    }

    public record Transition(boolean active, boolean easing, boolean clear, Value start, Value target, Value current, float progress, float duration, CameraEase ease) {
        public static final Transition EMPTY = new Transition(false, false, false, Value.LOCAL, Value.LOCAL, Value.LOCAL, 0.0F, 0.0F, CameraEase.LINEAR);

        public Transition {
            // Progress must stay within 0 to 1; duration only has to be finite.
            if (start == null || target == null || current == null || ease == null || !Float.isFinite(progress) || progress < 0.0F || progress > 1.0F || !Float.isFinite(duration)) {
                throw new IllegalArgumentException("Invalid camera FOV transition");
            }
        }

        /**
         * Resolves start, target and current against the same local FOV and keeps the flags,
         * progress and timing.
         */
        public Transition resolveLocal(final float localRadians) {
            return new Transition(this.active, this.easing, this.clear, this.start.resolveLocal(localRadians),
                this.target.resolveLocal(localRadians), this.current.resolveLocal(localRadians), this.progress, this.duration, this.ease);
        }
    }
}
