/*
 * Holds one camera position update and its wire format for the channel named by CHANNEL. TYPE
 * writes a VarInt format version of 1, then the fields in record order with mode and ease as
 * single-byte ordinals. Its read checks the version and both ordinals, and it refuses leftover
 * bytes. The compact constructor rejects a negative sequence or elapsed time, non-finite floats
 * and null references, so a decoded state obeys the same rules as one built in code.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CameraPositionState(
        long sequence,
        float elapsed,
        boolean live,
        CameraPositionState.Mode mode,
        CameraPose.Vector position,
        float pitch,
        float yaw,
        float duration,
        CameraEase ease,
        boolean playerEffects,
        boolean playerAudio
) {
    /**
     * Ordinals go on the wire, so adding or reordering constants changes what encoded bytes mean.
     */
    public enum Mode {LOCAL, FIRST_PERSON, THIRD_PERSON, THIRD_PERSON_FRONT, FREE, BOOM}

    public static final String CHANNEL = "viabedrock:camera_position";
    /**
     * Default state: sequence 0, local mode, at the origin, no blend time, player effects on and
     * audio off.
     */
    public static final CameraPositionState EMPTY = new CameraPositionState(0, 0.0F, false, Mode.LOCAL, CameraPose.Vector.ZERO, 0.0F, 0.0F, 0.0F, CameraEase.LINEAR, true, false);

    public static final Type<CameraPositionState> TYPE = new Type<>(CameraPositionState.class) {
        @Override
        public CameraPositionState read(final ByteBuf buffer) {
            final int version = Types.VAR_INT.readPrimitive(buffer);
            if (version != 1) throw new IllegalArgumentException("Unsupported camera position version");
            final long sequence = buffer.readLong();
            final float elapsed = buffer.readFloat();
            final boolean live = buffer.readBoolean();
            final int modeIndex = buffer.readUnsignedByte();
            // An unsigned byte allows 0 to 255, so an index past the last constant is refused
            // before values() is indexed.
            if (modeIndex >= Mode.values().length) throw new IllegalArgumentException("Invalid camera mode");
            final Mode mode = Mode.values()[modeIndex];
            // Vector's constructor throws on a non-finite coordinate.
            final CameraPose.Vector position = new CameraPose.Vector(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
            final float pitch = buffer.readFloat();
            final float yaw = buffer.readFloat();
            final float duration = buffer.readFloat();
            final int easeIndex = buffer.readUnsignedByte();
            if (easeIndex >= CameraEase.values().length) throw new IllegalArgumentException("Invalid camera ease");
            final CameraEase ease = CameraEase.values()[easeIndex];
            // The two trailing booleans are read in argument order, playerEffects then
            // playerAudio, matching write.
            final CameraPositionState state = new CameraPositionState(
                    sequence,
                    elapsed,
                    live,
                    mode,
                    position,
                    pitch,
                    yaw,
                    duration,
                    ease,
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
            // The buffer must hold exactly one state; extra bytes mean a mismatched format.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected camera position fields");
            return state;
        }

        @Override
        public void write(final ByteBuf buffer, final CameraPositionState state) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            // Field order here must match read exactly; changing one side needs the other changed
            // too.
            buffer.writeLong(state.sequence).writeFloat(state.elapsed).writeBoolean(state.live).writeByte(state.mode.ordinal());
            buffer.writeFloat(state.position.x()).writeFloat(state.position.y()).writeFloat(state.position.z());
            buffer.writeFloat(state.pitch).writeFloat(state.yaw).writeFloat(state.duration).writeByte(state.ease.ordinal());
            buffer.writeBoolean(state.playerEffects).writeBoolean(state.playerAudio);
        }
    };

    public CameraPositionState {
        // Duration only has to be finite and the position is checked by Vector, so a negative
        // duration passes.
        if (sequence < 0L
                || !Float.isFinite(elapsed)
                || elapsed < 0.0F
                || mode == null
                || position == null
                || !Float.isFinite(pitch)
                || !Float.isFinite(yaw)
                || !Float.isFinite(duration)
                || ease == null) throw new IllegalArgumentException("Invalid camera position state");
    }
}
