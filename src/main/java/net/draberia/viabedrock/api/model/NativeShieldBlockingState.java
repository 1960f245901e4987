/*
 * Records the ticks at which shield blocking started, a shield block landed and a damaged-shield
 * block landed. Each is taken from the rising edge of an actor flag. advance returns the same
 * instance when nothing changed and a new record otherwise. bob turns the state into an offset
 * from 0 to 4.
 */
package net.draberia.viabedrock.api.model;

import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public record NativeShieldBlockingState(long startedTick, long blockedTick, long damagedTick, boolean transitioningLastTick, boolean blockedLastTick, boolean damagedLastTick) {

    public static final NativeShieldBlockingState EMPTY = new NativeShieldBlockingState(0L, 0L, 0L, false, false, false);

    public NativeShieldBlockingState advance(final Set<ActorFlags> flags, final long tick, final boolean localPlayer) {
        final boolean blocking = flags.contains(ActorFlags.BLOCKING);
        final boolean transitioning = flags.contains(ActorFlags.TRANSITION_BLOCKING);
        final boolean blocked = flags.contains(ActorFlags.BLOCKED_USING_SHIELD);
        final boolean damaged = flags.contains(ActorFlags.BLOCKED_USING_DAMAGED_SHIELD);
        // Set only for the local player, on the tick TRANSITION_BLOCKING first appears while
        // blocking. It is kept while blocking continues and reset to 0 otherwise, so flags that
        // appear at tick 100 and stay keep it at 100.
        final long nextStarted = localPlayer && blocking ? transitioning && !this.transitioningLastTick ? tick : this.startedTick : 0L;
        // Block and damage ticks are only tracked once the transition has ended. Each latches on
        // the first tick its flag is seen.
        final long nextBlocked = blocking && !transitioning ? blocked && !this.blockedLastTick ? tick : this.blockedTick : 0L;
        final long nextDamaged = blocking && !transitioning ? damaged && !this.damagedLastTick ? tick : this.damagedTick : 0L;

        return nextStarted == this.startedTick
            && nextBlocked == this.blockedTick
            && nextDamaged == this.damagedTick
            && transitioning == this.transitioningLastTick
            && blocked == this.blockedLastTick
            && damaged == this.damagedLastTick
            ? this
            : new NativeShieldBlockingState(nextStarted, nextBlocked, nextDamaged, transitioning, blocked, damaged);
    }

    public float bob(final boolean blocking, final long tick, final float frameAlpha) {
        if (!blocking || this.startedTick <= 0) return 0.0F;
        final long elapsed = tick - this.damagedTick;
        // A negative elapsed value is converted as an unsigned long, which gives a huge number
        // that clamps to 1.
        final float unsignedElapsed = elapsed >= 0 ? elapsed : (elapsed >>> 1 | elapsed & 1L) * 2.0F;
        // Example: 0 ticks after the damage tick with frameAlpha 0.5 gives 0.25 * 4 = 1, and two
        // or more ticks give the full 4.
        return Math.max(0.0F, Math.min(1.0F, (frameAlpha + unsignedElapsed) * 0.5F)) * 4.0F;
    }
}
