/*
 * Encodes and decodes three kinds of sound message (play, update and stop) as one sealed type with
 * a shared codec. Each payload starts with two var-ints that must read 1 and then 2193. Next comes
 * an unsigned tag byte taken from kind(), then the fields of the chosen record. read dispatches on
 * the tag and write on the record's runtime type, so the tag values and the field order must stay
 * in step in both.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.SoundUpdate;

/**
 * Sound play, update and stop messages sent over the sound playback channel.
 */
public sealed interface SoundPlaybackMessage permits SoundPlaybackMessage.Play, SoundPlaybackMessage.Update, SoundPlaybackMessage.Stop {

    String CHANNEL = "viabedrock:sound_playback";
    Type<SoundPlaybackMessage> TYPE = new Type<>(SoundPlaybackMessage.class) {
        @Override
        public SoundPlaybackMessage read(final ByteBuf buffer) {
            // The header is checked before the tag. If the first var-int is not 1, the second is
            // never read, and either mismatch throws.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported sound playback message");
            }
            // Tags 0, 1 and 2 map to Play, Update and Stop, matching their kind() values; any
            // other byte throws.
            return switch (buffer.readUnsignedByte()) {
                case 0 -> new Play(PlaySound.TYPE.read(buffer), Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer));
                // The handle is read little-endian, unlike the big-endian longs in
                // VehiclePredictionContext, so write must keep using writeLongLE.
                case 1 -> new Update(buffer.readLongLE(), SoundUpdate.readEvent(buffer));
                case 2 -> new Stop(Types.STRING.read(buffer), buffer.readBoolean(), buffer.readBoolean());
                default -> throw new IllegalArgumentException("Unknown sound playback message");
            };
        }

        @Override
        public void write(final ByteBuf buffer, final SoundPlaybackMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // The tag byte comes from kind(), so a new record needs its own kind value plus
            // matching branches here and in read.
            buffer.writeByte(value.kind());
            if (value instanceof final Play play) {
                PlaySound.TYPE.write(buffer, play.sound());
                Types.STRING.write(buffer, play.fallback());
                Types.VAR_INT.writePrimitive(buffer, play.category());
            } else if (value instanceof final Update update) {
                buffer.writeLongLE(update.handle());
                SoundUpdate.writeEvent(buffer, update.event());
            } else if (value instanceof final Stop stop) {
                Types.STRING.write(buffer, stop.name());
                // all is written before music, the same order in which read passes them to the
                // Stop constructor.
                buffer.writeBoolean(stop.all()).writeBoolean(stop.music());
            }
        }
    };

    int kind();

    record Play(PlaySound sound, String fallback, int category) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return 0;
        }
    }

    record Update(long handle, SoundUpdate.Event event) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return 1;
        }
    }

    record Stop(String name, boolean all, boolean music) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return 2;
        }
    }

}
