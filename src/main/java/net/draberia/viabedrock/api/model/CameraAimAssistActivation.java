/*
 * Decides when an aim-assist activation request must be sent and defines the wire records for it.
 * update remembers the last epoch, camera preset index and allowed flag, and returns null while
 * they repeat; a change yields a Request that either names the camera preset (action 0) or carries
 * an empty name (action 1). allowed turns the camera's base perspective into a yes/no through
 * perspectiveAllowed, or uses the local-view flag when there is no camera. Request and Control
 * each pair a record with a Type that reads and writes it on a ByteBuf.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.draberia.viabedrock.protocol.model.CameraAimAssistData;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class CameraAimAssistActivation {

    /**
     * The starting values match no real input: Long.MIN_VALUE differs from the -1 used for no
     * camera, and a null allowed never equals a boolean, so the first update always returns a
     * request.
     */
    private long epoch = -1L;
    private long preset = Long.MIN_VALUE;
    private Boolean allowed;

    public Request update(
        final long epoch,
        final CameraAimAssistView.Context camera,
        final CameraAimAssistData.Definitions data,
        final boolean allowed
    ) {
        final long preset = camera == null ? -1L : camera.presetIndex();
        if (this.epoch == epoch && this.preset == preset && Objects.equals(this.allowed, allowed)) return null;
        // State is stored before the request is built, so if the branch below returns null, the
        // same inputs keep returning null until one of them changes.
        this.epoch = epoch;
        this.preset = preset;
        this.allowed = allowed;

        if (allowed && camera != null && camera.preset().aimAssist() != null) {
            final CameraPreset.AimAssist aimAssist = camera.preset().aimAssist();
            final String name = aimAssist.preset() == null ? "minecraft:aim_assist_default" : aimAssist.preset();
            // Action 0 carries the camera preset name, but only when the aim-assist preset exists
            // in data and the name fits the request's 64 bytes. A missing preset name falls back
            // to minecraft:aim_assist_default.
            return data.presets().stream().noneMatch(p -> p.name().equals(name)) || camera.preset().name().getBytes(StandardCharsets.UTF_8).length > 64 ? null : new Request(camera.preset().name(), 0, true);
        }

        // Not allowed, no camera, or a preset without aim-assist all send action 1 with an empty
        // name and the current allowed flag.
        return new Request("", 1, allowed);
    }

    /**
     * False only in first person: the FIRST_PERSON base, or no camera while localPlayerView is
     * true.
     */
    public static boolean allowed(final CameraAimAssistView.Context camera, final boolean localPlayerView) {
        if (camera == null) return perspectiveAllowed(localPlayerView ? 0 : 1);
        return switch (camera.base()) {
            case FIRST_PERSON -> perspectiveAllowed(0);
            case THIRD_PERSON, THIRD_PERSON_FRONT -> perspectiveAllowed(1);
            case FREE, FOLLOW_ORBIT, FIXED_BOOM -> perspectiveAllowed(null);
        };
    }

    static boolean perspectiveAllowed(final Integer perspective) {
        return perspective == null || perspective != 0;
    }

    public record Request(String cameraPreset, int action, boolean allowed) {

        public static final Type<Request> TYPE = new Type<>(Request.class) {
            public Request read(final ByteBuf buffer) {
                // The length is checked against 64 and against the readable bytes before the
                // string is read; action is an unsigned byte.
                final int length = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
                if (length < 0 || length > 64 || length > buffer.readableBytes()) throw new IllegalArgumentException("Invalid aim-assist camera name length");
                return new Request(buffer.readCharSequence(length, StandardCharsets.UTF_8).toString(), buffer.readUnsignedByte(), buffer.readBoolean());
            }

            public void write(final ByteBuf buffer, final Request value) {
                final byte[] name = value.cameraPreset.getBytes(StandardCharsets.UTF_8);
                // Names longer than 64 UTF-8 bytes are refused, so written output always passes
                // read's length check.
                final int length = name.length;
                if (length > 64) throw new IllegalArgumentException("Aim-assist camera name too long");
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, length);
                buffer.writeBytes(name, 0, length).writeByte(value.action).writeBoolean(value.allowed);
            }
        };

        /**
         * action must fit the single byte TYPE writes. The 1024 limit counts chars, so TYPE.write
         * still applies its own 64-byte UTF-8 check.
         */
        public Request {
            Objects.requireNonNull(cameraPreset);
            if (cameraPreset.length() > 1024 || action < 0 || action > 255) {
                throw new IllegalArgumentException("Invalid aim-assist activation request");
            }
        }
    }

    public record Control(long viewSequence, boolean allowed) {

        public static final String CHANNEL = "viabedrock:camera_aim_assist_control_v1";
        public static final Type<Control> TYPE = new Type<>(Control.class) {
            public Control read(final ByteBuf buffer) {
                // A header of var-ints 1 then 2193 is required, and any bytes left after the long
                // and the boolean are rejected.
                if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) throw new IllegalArgumentException("Unsupported aim-assist control format");
                final Control control = new Control(buffer.readLong(), buffer.readBoolean());
                if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected aim-assist control fields");
                return control;
            }

            public void write(final ByteBuf buffer, final Control value) {
                Types.VAR_INT.writePrimitive(buffer, 1);
                Types.VAR_INT.writePrimitive(buffer, 2193);
                buffer.writeLong(value.viewSequence).writeBoolean(value.allowed);
            }
        };

        public Control {
            if (viewSequence < 0L) throw new IllegalArgumentException("Invalid aim-assist view sequence");
        }
    }
}
