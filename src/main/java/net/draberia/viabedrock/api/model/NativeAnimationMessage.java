/*
 * Defines the payload sent on the actor animation channel: one animation command plus the actors
 * it applies to. TYPE reads and writes it as two fixed header VarInts, the command, a VarInt
 * target count, and then each target's two UUIDs and its local-player flag. Size limits are
 * checked on both sides before large buffers are trusted.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.ActorAnimationCommand;

public record NativeAnimationMessage(ActorAnimationCommand command, List<NativeAnimationMessage.Target> targets) {

    public static final String CHANNEL = "viabedrock:actor_animation";
    /**
     * Caps targets on both the decode and constructor paths.
     */
    public static final int MAX_TARGETS = 16_384;
    /**
     * The one mebibyte byte limit applies to the whole encoded message.
     */
    public static final int MAX_PAYLOAD_BYTES = 1024 * 1024;

    public static final Type<NativeAnimationMessage> TYPE = new Type<>(NativeAnimationMessage.class) {

        @Override
        public NativeAnimationMessage read(final ByteBuf buffer) {
            // The size check runs before anything is read, and both header VarInts must equal the
            // constants that write emits.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native animation message");
            }
            final ActorAnimationCommand command = ActorAnimationCommand.TYPE.read(buffer);
            // The count is checked below before the list is sized, so a forged count cannot force
            // a large allocation.
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // Each target takes two UUIDs and a boolean (33 bytes)
            if (count < 0 || count > MAX_TARGETS || count > buffer.readableBytes() / 33) {
                throw new IllegalArgumentException("Invalid native animation target count");
            }
            final List<Target> targets = new ArrayList<>(count);
            for (int i = 0; i < count; i++) targets.add(new Target(Types.UUID.read(buffer), Types.UUID.read(buffer), buffer.readBoolean()));
            // The whole payload must be consumed; extra bytes after the last target reject the
            // message.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native animation data");
            return new NativeAnimationMessage(command, targets);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeAnimationMessage value) {
            // The start index is recorded so the limit measures only this message, not bytes
            // already in the buffer.
            final int start = buffer.writerIndex();
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            ActorAnimationCommand.TYPE.write(buffer, value.command);
            Types.VAR_INT.writePrimitive(buffer, value.targets.size());
            for (final Target target : value.targets) {
                Types.UUID.write(buffer, target.uuid);
                Types.UUID.write(buffer, target.lifetime);
                buffer.writeBoolean(target.localPlayer);
            }
            // The check runs after all bytes are written.
            if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Native animation exceeds the payload limit");
        }

    };

    public NativeAnimationMessage {
        // The list is copied before the size check; List.copyOf also rejects null elements.
        targets = List.copyOf(targets);
        if (targets.size() > MAX_TARGETS) throw new IllegalArgumentException("Too many native animation targets");
    }

    /**
     * lifetime is a second UUID written after uuid.
     */
    public record Target(UUID uuid, UUID lifetime, boolean localPlayer) {}

}
