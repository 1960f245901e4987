/*
 * Defines a plugin-channel message carrying an NPC response identifier and optional scene text,
 * with its wire format. TYPE writes two fixed var-int header values, the identifier string, a
 * var-int scene byte length with -1 for no scene, then the UTF-8 scene bytes; reading checks the
 * header values and requires the scene to fill exactly the rest of the buffer. The constructor
 * restricts the identifier's prefix and length and the scene's length, so both reading and direct
 * construction reject invalid values.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public record NativeNpcDialogueMessage(String responseIdentifier, String scene) {

    public static final String CHANNEL = "viabedrock:native_npc_dialogue";
    public static final String EDITOR_CHANNEL = "viabedrock:native_npc_editor";
    public static final int MAX_PAYLOAD_BYTES = 1048576;
    public static final Type<NativeNpcDialogueMessage> TYPE = new Type<>(NativeNpcDialogueMessage.class) {
        @Override
        public NativeNpcDialogueMessage read(final ByteBuf buffer) {
            // Oversized buffers are rejected before any field is read, allowing 128 bytes beyond
            // the scene limit for the other fields.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES + 128 || Types.VAR_INT.readPrimitive(buffer) != 1
                || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native NPC message");
            }
            final String responseIdentifier = Types.STRING.read(buffer);
            // A length of -1 marks an absent scene; otherwise the scene fills the rest of the buffer
            final int sceneBytes = Types.VAR_INT.readPrimitive(buffer);
            // The length must equal the bytes left, so trailing data is rejected, and -1 is valid
            // only when nothing remains.
            if (sceneBytes < -1 || sceneBytes > MAX_PAYLOAD_BYTES || (sceneBytes == -1 ? 0 : sceneBytes) != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native NPC scene length");
            }
            return new NativeNpcDialogueMessage(responseIdentifier, sceneBytes == -1 ? null : buffer.readCharSequence(sceneBytes, StandardCharsets.UTF_8).toString());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeNpcDialogueMessage message) {
            final byte[] scene = message.scene == null ? null : message.scene.getBytes(StandardCharsets.UTF_8);
            // This limit is in UTF-8 bytes while the constructor's is in characters, so a scene of
            // 600000 two-byte characters is accepted but fails here.
            if (scene != null && scene.length > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Native NPC scene exceeds the payload limit");
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.STRING.write(buffer, message.responseIdentifier);
            Types.VAR_INT.writePrimitive(buffer, scene == null ? -1 : scene.length);
            if (scene != null) buffer.writeBytes(scene);
        }
    };

    public NativeNpcDialogueMessage(final String responseIdentifier, final String scene) {
        // The identifier must start with "viabedrock:npc/" and be at most 64 characters; a null
        // scene is allowed.
        if (responseIdentifier == null || !responseIdentifier.startsWith("viabedrock:npc/")
            || responseIdentifier.length() > 64 || scene != null && scene.length() > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Invalid native NPC message");
        this.responseIdentifier = responseIdentifier;
        this.scene = scene;
    }

}
