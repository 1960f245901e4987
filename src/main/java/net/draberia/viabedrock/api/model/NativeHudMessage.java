/*
 * Carries a HUD scene string with a restart flag and a tick count, plus the channel names it is
 * sent on. The codec writes varints 1 and 2193, the flag, the ticks, and then a length-prefixed
 * UTF-8 scene that must use up the rest of the buffer.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public record NativeHudMessage(String scene, boolean restart, int ticks) {

    public static final String CHANNEL = "viabedrock:native_hud_title";
    public static final String ROOT_CHANNEL = "viabedrock:native_hud_root_v1";
    public static final String ACTIONBAR_CHANNEL = "viabedrock:native_hud_actionbar_v2";
    /**
     * This is the lowest ticks value the constructor accepts; the range is -1 to 216000.
     */
    public static final int ANIMATION_LIFETIME = -1;
    public static final int MAX_BYTES = 1048576;

    public NativeHudMessage {
        // scene.length() counts chars, so write separately checks the encoded byte count.
        if (scene == null || scene.length() > MAX_BYTES || ticks < ANIMATION_LIFETIME || ticks > 216_000) {
            throw new IllegalArgumentException("Invalid native HUD scene");
        }
    }

    public static final Type<NativeHudMessage> TYPE = new Type<>(NativeHudMessage.class) {
        @Override
        public NativeHudMessage read(final ByteBuf buffer) {
            // This codec has no readable-bytes cap up front. The scene is bounded instead by the
            // length check below.
            if (Types.VAR_INT.readPrimitive(buffer) != 1
                    || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native HUD message");
            }
            final boolean restart = buffer.readBoolean();
            final int ticks = Types.VAR_INT.readPrimitive(buffer);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // The length must equal the remaining bytes, which also rules out trailing data.
            if (length < 0 || length > MAX_BYTES || length != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native HUD length");
            }
            // The constructor enforces the ticks range, so a decoded out-of-range value throws
            // here.
            return new NativeHudMessage(
                    buffer.readCharSequence(length, StandardCharsets.UTF_8).toString(),
                    restart,
                    ticks
            );
        }

        @Override
        public void write(final ByteBuf buffer, final NativeHudMessage value) {
            final byte[] bytes = value.scene.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BYTES) {
                throw new IllegalArgumentException("Native HUD exceeds payload limit");
            }
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            buffer.writeBoolean(value.restart);
            Types.VAR_INT.writePrimitive(buffer, value.ticks);
            Types.VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };
}
