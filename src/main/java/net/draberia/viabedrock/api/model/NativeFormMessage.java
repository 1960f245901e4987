/*
 * Carries a form ID and a scene string over a plugin channel. The codec writes varints 1 and 2193,
 * the form ID, and then the scene as a length-prefixed UTF-8 byte run that must fill the rest of
 * the buffer.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public record NativeFormMessage(int formId, String scene) {

    public static final String CHANNEL = "viabedrock:native_form";
    public static final String CUSTOM_CHANNEL = "viabedrock:native_custom_form";
    public static final int MAX_PAYLOAD_BYTES = 1048576;

    public NativeFormMessage {
        // length() counts UTF-16 chars, not encoded bytes, so write separately checks the UTF-8
        // byte count against the same limit.
        if (scene == null || scene.length() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid native form scene");
        }
    }

    public static final Type<NativeFormMessage> TYPE = new Type<>(NativeFormMessage.class) {
        @Override
        public NativeFormMessage read(final ByteBuf buffer) {
            // The extra 32 bytes leave room for the header, form ID and length varints ahead of a
            // maximum-size scene.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES + 32
                    || Types.VAR_INT.readPrimitive(buffer) != 1
                    || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native form message");
            }
            final int id = Types.VAR_INT.readPrimitive(buffer);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // Requiring the length to equal the remaining bytes rules out both truncated and
            // trailing data in one check.
            if (length < 0 || length > MAX_PAYLOAD_BYTES || length != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native form scene length");
            }
            return new NativeFormMessage(id, buffer.readCharSequence(length, StandardCharsets.UTF_8).toString());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeFormMessage value) {
            // The scene is encoded before anything is written, so an oversized scene throws with
            // the buffer untouched.
            final byte[] bytes = value.scene.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Native form exceeds the payload limit");
            }
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.formId);
            Types.VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };
}
