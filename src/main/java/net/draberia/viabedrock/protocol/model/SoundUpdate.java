/*
 * Models a sound update as a handle plus a single event and carries it over the wire through TYPE,
 * which spreads the event across fixed slots. readEvent and writeEvent code one slot as an
 * unsigned var-int id followed by that variant's floats. The sealed Event interface lists every
 * variant, and each variant's id() must agree with the case numbers in readEvent, because both the
 * slot layout and the id prefix rely on it.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record SoundUpdate(long handle, Event event) {

    /**
     * The layout is the handle as a little-endian long followed by seven event slots, one per
     * event id in id order (Stop, Volume, Pitch, Fade, Seek, Pause, Resume); a slot the server
     * leaves empty holds Stop. The event is the last one that sits in its own slot.
     */
    public static final Type<SoundUpdate> TYPE = new Type<>(SoundUpdate.class) {
        @Override
        public SoundUpdate read(final ByteBuf buffer) {
            final long handle = buffer.readLongLE();
            Event event = null;
            for (int i = 0; i < 7; i++) {
                final Event slot = readEvent(buffer);
                // Slot 0 normally carries Stop, whose id matches, so event starts as Stop and is
                // replaced only when a later slot holds its own variant. For a written Volume,
                // slot 0 gives Stop, slot 1 gives Volume, and slots 2 to 6 hold Stop with id 0 and
                // are skipped.
                if (slot.id() == i) event = slot;
            }
            return new SoundUpdate(handle, event);
        }

        @Override
        public void write(final ByteBuf buffer, final SoundUpdate value) {
            buffer.writeLongLE(value.handle);
            for (int i = 0; i < 7; i++) {
                // Filling every other slot with Stop means that reading this output back finds the
                // same event again.
                writeEvent(buffer, value.event.id() == i ? value.event : new Stop());
            }
        }
    };

    public static Event readEvent(final ByteBuf buffer) {
        return switch (BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer)) {
            case 0 -> new Stop();
            case 1 -> new Volume(buffer.readFloatLE());
            case 2 -> new Pitch(buffer.readFloatLE());
            // Java evaluates arguments left to right, so duration is read before targetVolume,
            // which matches the order writeEvent uses.
            case 3 -> new Fade(buffer.readFloatLE(), buffer.readFloatLE());
            case 4 -> new Seek(buffer.readFloatLE());
            case 5 -> new Pause();
            case 6 -> new Resume();
            default -> throw new IllegalArgumentException("Unknown sound update variant");
        };
    }

    public static void writeEvent(final ByteBuf buffer, final Event event) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, event.id());
        if (event instanceof final Volume volume) {
            buffer.writeFloatLE(volume.volume);
        } else if (event instanceof final Pitch pitch) {
            buffer.writeFloatLE(pitch.pitch);
        } else if (event instanceof final Fade fade) {
            buffer.writeFloatLE(fade.duration).writeFloatLE(fade.targetVolume);
        } else if (event instanceof final Seek seek) {
            buffer.writeFloatLE(seek.seconds);
        }
    }

    public sealed interface Event permits Stop, Volume, Pitch, Fade, Seek, Pause, Resume {
        int id();
    }

    public record Stop() implements Event {
        @Override
        public int id() {
            return 0;
        }
    }

    public record Volume(float volume) implements Event {
        @Override
        public int id() {
            return 1;
        }
    }

    public record Pitch(float pitch) implements Event {
        @Override
        public int id() {
            return 2;
        }
    }

    public record Fade(float duration, float targetVolume) implements Event {
        @Override
        public int id() {
            return 3;
        }
    }

    public record Seek(float seconds) implements Event {
        @Override
        public int id() {
            return 4;
        }
    }

    public record Pause() implements Event {
        @Override
        public int id() {
            return 5;
        }
    }

    public record Resume() implements Event {
        @Override
        public int id() {
            return 6;
        }
    }

}
