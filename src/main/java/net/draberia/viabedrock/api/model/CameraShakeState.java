/*
 * Validates and serializes camera shake state sent on a plugin channel: a sequence number, an
 * elapsed time, a snapshot of active shake events with noise parameters, and an optional command.
 * TYPE writes a fixed binary layout. It starts with a varint version of 1 and the fixed-width
 * fields, then a varint event count and the events, then a flag and the command. On read, it
 * rejects any other version, an out-of-range count, or trailing bytes. The record constructors
 * check value ranges, so decoding bad data and constructing bad values directly both end in
 * IllegalArgumentException.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record CameraShakeState(long sequence, float elapsed, Snapshot snapshot, Command command) {
    public static final String CHANNEL = "viabedrock:camera_shake";
    /**
     * Bounds both the decoded event count and the size of a Snapshot's event list;
     * CameraShakeTimeline uses the same limit.
     */
    public static final int MAX_EVENTS = 8192;
    public static final Type<CameraShakeState> TYPE = new Type<>(CameraShakeState.class) {
        @Override
        public CameraShakeState read(final ByteBuf b) {
            // The version prefix is checked before any other field is read.
            if (Types.VAR_INT.readPrimitive(b) != 1) throw new IllegalArgumentException("Unsupported camera shake payload version");
            final long sequence = b.readLong();
            final float elapsed = b.readFloat();
            final long seed = b.readLong();
            final float phase = b.readFloat();
            final float positional = b.readFloat();
            final float rotational = b.readFloat();
            final int count = Types.VAR_INT.readPrimitive(b);
            // The count is checked before it sizes the ArrayList, so a negative or huge varint
            // never reaches the allocation.
            if (count < 0 || count > MAX_EVENTS) throw new IllegalArgumentException("Invalid camera shake event count");
            final List<Event> events = new ArrayList<>(count);
            // Java evaluates constructor arguments left to right, so the bytes are taken as type,
            // intensity, remaining, the same order write uses; each Event validates itself, so one
            // bad event aborts the read.
            for (int i = 0; i < count; i++) events.add(new Event(b.readUnsignedByte(), b.readFloat(), b.readFloat()));
            // The flag says whether a command follows; a stop command still carries type,
            // intensity and duration bytes, because the layout is fixed.
            final Command command = b.readBoolean()
                    ? new Command(b.readBoolean(), b.readUnsignedByte(), b.readFloat(), b.readFloat())
                    : null;
            // The payload must be consumed exactly; even one leftover byte rejects it.
            if (b.isReadable()) throw new IllegalArgumentException("Unexpected camera shake payload fields");
            return new CameraShakeState(sequence, elapsed, new Snapshot(seed, phase, positional, rotational, events), command);
        }

        @Override
        public void write(final ByteBuf b, final CameraShakeState state) {
            Types.VAR_INT.writePrimitive(b, 1);
            b.writeLong(state.sequence)
                    .writeFloat(state.elapsed)
                    .writeLong(state.snapshot.seed)
                    .writeFloat(state.snapshot.phase)
                    .writeFloat(state.snapshot.positional)
                    .writeFloat(state.snapshot.rotational);
            Types.VAR_INT.writePrimitive(b, state.snapshot.events.size());
            // writeByte keeps only the low 8 bits of type, which validate limits to 0 or 1 for
            // events.
            for (final Event event : state.snapshot.events) b.writeByte(event.type).writeFloat(event.intensity).writeFloat(event.remaining);
            b.writeBoolean(state.command != null);
            if (state.command != null) {
                b.writeBoolean(state.command.stop)
                        .writeByte(state.command.type)
                        .writeFloat(state.command.intensity)
                        .writeFloat(state.command.duration);
            }
        }
    };

    public CameraShakeState {
        // The command may be null; the snapshot may not.
        if (sequence < 0 || !Float.isFinite(elapsed) || elapsed < 0) throw new IllegalArgumentException("Invalid camera shake timing");
        Objects.requireNonNull(snapshot);
    }

    /**
     * Type must be 0 or 1, and both floats must be finite and strictly positive; for example
     * intensity 0, or a NaN duration, throws.
     */
    private static void validate(final int type, final float intensity, final float duration) {
        if (type < 0 || type > 1 || !Float.isFinite(intensity) || intensity <= 0 || !Float.isFinite(duration) || duration <= 0) {
            throw new IllegalArgumentException("Invalid camera shake event");
        }
    }

    public record Event(int type, float intensity, float remaining) {
        public Event {
            CameraShakeState.validate(type, intensity, remaining);
        }
    }

    public record Command(boolean stop, int type, float intensity, float duration) {
        public Command {
            // Stop commands skip validation, so their other fields may hold any value.
            if (!stop) CameraShakeState.validate(type, intensity, duration);
        }
    }

    public record Snapshot(long seed, float phase, float positional, float rotational, List<Event> events) {
        /**
         * Zero intensities and phase pass the checks below, because their lower bounds include
         * zero.
         */
        public static final Snapshot EMPTY = new Snapshot(0L, 0f, 0f, 0f, List.of());

        public Snapshot {
            // List.copyOf yields an unmodifiable list and rejects null elements; the size check
            // runs on this copy.
            events = List.copyOf(events);
            // Positional and rotational must lie in [0, 4], the same cap
            // CameraShakeTimeline.advance applies.
            if (!Float.isFinite(phase) || phase < 0 || !Float.isFinite(positional) || positional < 0 || positional > 4
                    || !Float.isFinite(rotational) || rotational < 0 || rotational > 4 || events.size() > MAX_EVENTS) {
                throw new IllegalArgumentException("Invalid camera shake snapshot");
            }
        }
    }
}
