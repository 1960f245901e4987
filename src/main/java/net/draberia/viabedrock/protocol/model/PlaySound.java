/*
 * Models a sound-play packet as an immutable record and converts it to and from a little-endian
 * byte buffer through the TYPE codec, whose read and write handle the fields in the same order.
 * Positions are kept in eighths of a block and are turned into block coordinates only by
 * passesListenerRange, when deciding whether a listener should hear the sound.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.api.model.SoundListenerRange;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record PlaySound(
        String name,
        BlockPosition positionEighths,
        float volume,
        float pitch,
        int loopCount,
        boolean bypassListenerRange,
        Long serverHandle,
        Float playbackPosition
) {

    public static final Type<PlaySound> TYPE = new Type<>(PlaySound.class) {
        @Override
        public PlaySound read(final ByteBuf buffer) {
            final String name = BedrockTypes.STRING.read(buffer);
            final BlockPosition position = BedrockTypes.BLOCK_POSITION.read(buffer);
            final float volume = buffer.readFloatLE();
            final float pitch = buffer.readFloatLE();
            final int loops = BedrockTypes.VAR_INT.readPrimitive(buffer);
            final boolean bypassRange = buffer.readBoolean();
            // Each of the two optional fields is a presence boolean followed by the value only
            // when that boolean is true; an absent value becomes null, and write emits false with
            // no payload for null.
            final Long handle = buffer.readBoolean() ? buffer.readLongLE() : null;
            final Float playbackPosition = buffer.readBoolean() ? buffer.readFloatLE() : null;
            return new PlaySound(name, position, volume, pitch, loops, bypassRange, handle, playbackPosition);
        }

        @Override
        public void write(final ByteBuf buffer, final PlaySound value) {
            BedrockTypes.STRING.write(buffer, value.name);
            BedrockTypes.BLOCK_POSITION.write(buffer, value.positionEighths);
            buffer.writeFloatLE(value.volume);
            buffer.writeFloatLE(value.pitch);
            BedrockTypes.VAR_INT.writePrimitive(buffer, value.loopCount);
            buffer.writeBoolean(value.bypassListenerRange);
            buffer.writeBoolean(value.serverHandle != null);
            if (value.serverHandle != null) {
                buffer.writeLongLE(value.serverHandle);
            }
            buffer.writeBoolean(value.playbackPosition != null);
            if (value.playbackPosition != null) {
                buffer.writeFloatLE(value.playbackPosition);
            }
        }
    };

    /**
     * Converts the stored eighths to blocks by dividing each axis by 8, so x = 20 becomes 2.5,
     * then passes the listener position and the volume to SoundListenerRange; a set bypass flag
     * returns true without making that call.
     */
    public boolean passesListenerRange(final float listenerX, final float listenerY, final float listenerZ) {
        return this.bypassListenerRange || SoundListenerRange.passes(new Position3f(this.positionEighths.x() / 8.0f, this.positionEighths.y() / 8.0f, this.positionEighths.z() / 8.0f), new Position3f(listenerX, listenerY, listenerZ), this.volume);
    }

}
