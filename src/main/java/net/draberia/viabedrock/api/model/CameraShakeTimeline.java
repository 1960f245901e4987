/*
 * Keeps the active camera shake events and turns them into noise-driven offsets. apply adds an
 * event from a command, or clears everything on a stop command. advance ages the events and
 * updates the two intensities and the phase, and offset samples CameraShakeNoise on three channels
 * to get x, y and z. snapshot and restore convert to and from the immutable
 * CameraShakeState.Snapshot. The noise field is non-null exactly while the event list is
 * non-empty, and offset relies on this to return ZERO when idle.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

public final class CameraShakeTimeline {
    private static final float FREQUENCY = 10;
    private static final float AMPLITUDE = (float) Math.toRadians(5);
    private static final float NOISE_MULTIPLIER = 4;

    private final List<CameraShakeState.Event> events = new ArrayList<>();
    private long seed;
    private float phase;
    private float positional;
    private float rotational;
    private CameraShakeNoise noise;

    public void apply(final CameraShakeState.Command command, final long seed) {
        if (command.stop()) {
            this.clear();
            return;
        }
        // Checked before adding, so the list never exceeds the limit that the Snapshot constructor
        // enforces.
        if (this.events.size() >= CameraShakeState.MAX_EVENTS) throw new IllegalArgumentException("Too many camera shake events");
        // Only the command that starts from an empty list sets the seed; while events remain,
        // later seeds are ignored and the same noise keeps running.
        if (this.events.isEmpty()) {
            this.seed = seed;
            this.noise = new CameraShakeNoise(seed);
        }
        this.events.add(new CameraShakeState.Event(command.type(), command.intensity(), command.duration()));
    }

    /**
     * The seed is left as it is, so a snapshot taken after clearing still carries the last seed.
     */
    public void clear() {
        this.events.clear();
        this.rotational = 0;
        this.positional = 0;
        this.phase = 0;
        this.noise = null;
    }

    public CameraShakeState.Snapshot snapshot() {
        return new CameraShakeState.Snapshot(this.seed, this.phase, this.positional, this.rotational, this.events);
    }

    public void restore(final CameraShakeState.Snapshot snapshot) {
        this.events.clear();
        this.events.addAll(snapshot.events());
        this.seed = snapshot.seed();
        this.phase = snapshot.phase();
        this.positional = snapshot.positional();
        this.rotational = snapshot.rotational();
        // The noise is rebuilt from the seed instead of being stored, keeping the invariant that
        // noise exists only while events do.
        this.noise = this.events.isEmpty() ? null : new CameraShakeNoise(this.seed);
    }

    public void advance(final double elapsed) {
        if (!Double.isFinite(elapsed) || elapsed < 0) throw new IllegalArgumentException("Invalid camera shake elapsed time");
        if (this.events.isEmpty()) return;

        float positionalSum = 0;
        float rotationalSum = 0;
        for (final CameraShakeState.Event event : this.events) {
            if (event.type() == 0) positionalSum += event.intensity();
            else rotationalSum += event.intensity();
        }
        // Intensity falls by at most elapsed per call, but never below the active events' summed
        // intensity capped at 4: current 3, elapsed 0.5, sum 1 gives max(2.5, 1) = 2.5; a sum of 6
        // gives 4.
        this.positional = Math.max(Math.max(0, this.positional - (float) elapsed), Math.min(4, positionalSum));
        this.rotational = Math.max(Math.max(0, this.rotational - (float) elapsed), Math.min(4, rotationalSum));
        // The phase advances only while some shake is visible.
        if (this.positional > 0 || this.rotational > 0) this.phase += elapsed;

        // Iterating backwards keeps indices not yet visited valid when an element is removed.
        for (int i = this.events.size() - 1; i >= 0; i--) {
            final CameraShakeState.Event event = this.events.get(i);
            final float remaining = (float) (event.remaining() - elapsed);
            // Events whose time runs out are dropped; surviving ones are replaced with a new
            // record, since Event is immutable and needs a positive remaining.
            if (remaining <= 0) this.events.remove(i);
            else this.events.set(i, new CameraShakeState.Event(event.type(), event.intensity(), remaining));
        }
        // When the last event expires, intensities reset to zero at once instead of decaying.
        if (this.events.isEmpty()) this.clear();
    }

    public Offset offset(final int type) {
        if (type < 0 || type > 1) throw new IllegalArgumentException("Invalid camera shake type");
        if (this.noise == null) return Offset.ZERO;
        final float angle = this.phase * NOISE_MULTIPLIER;
        final float intensity = type == 0 ? this.positional : this.rotational;
        // With intensity 1 the scale is about 0.0873 * 4 ≈ 0.349; channels 0, 1 and 2 give
        // independent x, y and z samples at the same angle.
        final float scale = AMPLITUDE * NOISE_MULTIPLIER * intensity;
        return new Offset(
                this.noise.sample(0, angle, FREQUENCY) * scale,
                this.noise.sample(1, angle, FREQUENCY) * scale,
                this.noise.sample(2, angle, FREQUENCY) * scale
        );
    }

    public record Offset(float x, float y, float z) {
        public static final Offset ZERO = new Offset(0, 0, 0);
    }
}
