/*
 * Carries a Bedrock particle spawn effect to a client over a custom plugin channel. The message
 * holds the effect, its origin, an optional Java entity identity for the actor the effect belongs
 * to, and a raw fallback payload of at most 65,536 bytes. TYPE reads and writes the message behind
 * two fixed header varints. Every instance, whether built locally or decoded by TYPE, passes
 * through the compact constructor, which enforces the actor and size rules. supports tells whether
 * the connection has registered the channel.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SpawnParticleEffect;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record NativeParticlePlaybackMessage(SpawnParticleEffect effect, Position3f origin, Actor actor, byte[] fallback) {

    public static final String CHANNEL = "viabedrock:particle_playback";

    public static final Type<NativeParticlePlaybackMessage> TYPE = new Type<>(NativeParticlePlaybackMessage.class) {
        @Override
        public NativeParticlePlaybackMessage read(final ByteBuf buffer) {
            // Both header varints must match exactly, or the message is rejected before any field
            // is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native particle message");
            }
            final SpawnParticleEffect effect = SpawnParticleEffect.TYPE.read(buffer);
            final Position3f origin = BedrockTypes.POSITION_3F.read(buffer);
            // A leading boolean says whether the actor id and UUID follow. The constructor then
            // checks that the actor's presence agrees with the effect's actor unique id.
            final Actor actor = buffer.readBoolean() ? new Actor(Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer)) : null;
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // The length is checked against both the cap and the bytes actually left, so a large
            // prefix can neither allocate a big array nor read past the buffer.
            if (length < 0 || length > 65_536 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid Java particle fallback size");
            }
            final byte[] fallback = new byte[length];
            buffer.readBytes(fallback);
            return new NativeParticlePlaybackMessage(effect, origin, actor, fallback);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeParticlePlaybackMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            SpawnParticleEffect.TYPE.write(buffer, value.effect);
            BedrockTypes.POSITION_3F.write(buffer, value.origin);
            buffer.writeBoolean(value.actor != null);
            if (value.actor != null) {
                Types.VAR_INT.writePrimitive(buffer, value.actor.javaId);
                Types.UUID.write(buffer, value.actor.javaUuid);
            }
            Types.VAR_INT.writePrimitive(buffer, value.fallback.length);
            buffer.writeBytes(value.fallback);
        }
    };

    public NativeParticlePlaybackMessage {
        // An actorUniqueId of -1 requires a null actor, and any other id requires an actor, so a
        // mismatch in either direction throws.
        if ((effect.actorUniqueId() == -1L) != (actor == null)) {
            throw new IllegalArgumentException("Particle actor identity does not match its source");
        }
        if (fallback.length > 65_536) {
            throw new IllegalArgumentException("Java particle fallback exceeds its size limit");
        }
        // The array is cloned here and again in the accessor, so callers cannot change the stored
        // fallback bytes.
        fallback = fallback.clone();
    }

    @Override
    public byte[] fallback() {
        return this.fallback.clone();
    }

    /**
     * Parses the effect's Molang variable string on every call, and parse failures surface as
     * IOException.
     */
    public MolangVariables variables() throws IOException {
        return MolangVariables.parse(this.effect.molangVariables());
    }

    public static boolean supports(final UserConnection connection) {
        return connection.get(ChannelStorage.class).hasChannel(CHANNEL);
    }

    public record Actor(int javaId, UUID javaUuid) {
    }

}
