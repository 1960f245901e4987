/*
 * Tracks block sounds the client is expected to have played itself, so that matching sounds
 * reported later can be recognised. Interactions and placements queue timed entries, and
 * consumeLocallyPlayed and consumeLocallyPlayedDoorEvent match incoming sounds against them by
 * event and position, oldest first. A separate short-lived queue pairs break sounds arriving from
 * the two packet sources, and one remembered mining position identifies hit sounds from the
 * player's own digging. Both queues are trimmed by age against the injected clock and hold at most
 * MAX_PENDING entries, dropping the oldest when full.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.function.LongSupplier;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BlockInteractionSoundTracker implements StorableObject {

    /**
     * Interaction and placement entries older than two seconds are dropped before each record and
     * each lookup.
     */
    private static final long MAX_AGE_NANOS = 2_000_000_000L;
    // Window within which a break sound from the other source counts as a duplicate.
    private static final long BREAK_EVENT_AGE_NANOS = 500_000_000L;
    /**
     * Shared cap for both queues; adding a ninth entry evicts the oldest.
     */
    private static final int MAX_PENDING = 8;

    private final ArrayDeque<PendingSound> pending = new ArrayDeque<>();
    private final ArrayDeque<PendingBreakSound> pendingBreakSounds = new ArrayDeque<>();
    /**
     * Nanosecond time source; the public constructor uses System.nanoTime and the package-private
     * one accepts any other.
     */
    private final LongSupplier clock;

    /**
     * Null when not mining; set by startMining and cleared only by stopMining at the same
     * position.
     */
    private BlockPosition miningPosition;

    public BlockInteractionSoundTracker() {
        this(System::nanoTime);
    }

    BlockInteractionSoundTracker(final LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Maps a door, trapdoor, fence gate or button interaction to a sound event; a null state, any
     * other block, or a toggleable block without an open property records nothing.
     */
    public void recordInteraction(final BlockPosition position, final BlockState state) {
        if (state == null) return;
        final String identifier = state.identifier();

        final String event;
        // Iron doors and trapdoors are excluded whether the identifier is namespaced or bare, so
        // both forms fall through to the next check.
        if (identifier.endsWith("_trapdoor") && !identifier.endsWith(":iron_trapdoor") && !identifier.equals("iron_trapdoor")) {
            event = toggledEvent("trapdoor.", state);
        } else if (identifier.endsWith("_door") && !identifier.endsWith(":iron_door") && !identifier.equals("iron_door")) {
            event = toggledEvent("door.", state);
        } else if (identifier.endsWith("_fence_gate")) {
            event = toggledEvent("fence_gate.", state);
        } else if (identifier.endsWith("_button") && state.hasProperty("powered", "false")) {
            event = "button.click_on";
        } else {
            return;
        }
        if (event == null) return;
        // Upper halves are recorded at the lower half's position
        final int lowerY = state.hasProperty("half", "upper") ? position.y() - 1 : position.y();
        this.record(new BlockPosition(position.x(), lowerY, position.z()), null, event);
    }

    /**
     * The clicked block becomes the alternate position when the block was placed on a neighbour,
     * so a place sound at either block matches.
     */
    public void recordPlacement(final BlockPosition clickedPosition, final BlockPosition placedPosition) {
        this.record(placedPosition, clickedPosition.equals(placedPosition) ? null : clickedPosition, "place");
    }

    private void record(final BlockPosition position, final BlockPosition alternatePosition, final String event) {
        final long now = this.clock.getAsLong();
        this.removeExpired(now);
        // Expired entries were pruned just above, so the cap evicts only live entries.
        if (this.pending.size() == MAX_PENDING) this.pending.removeFirst();
        this.pending.addLast(new PendingSound(position, alternatePosition, event, now, EnumSet.noneOf(InteractionSoundSource.class)));
    }

    private static String toggledEvent(final String prefix, final BlockState state) {
        // Reads the open property of the given state: open=true yields close and any other value
        // open, so prefix "door." with open=true gives "door.close". Without an open property the
        // result is null.
        final String status = !state.properties().containsKey("open") ? null : state.hasProperty("open", "true") ? "close" : "open";
        return status == null ? null : prefix + status;
    }

    /**
     * Matches a sound that carries an event name and counts it as the level-sound-event source.
     */
    public boolean consumeLocallyPlayed(final String event, final Position3f position) {
        return this.consumeLocallyPlayed(event, position, InteractionSoundSource.LEVEL_SOUND_EVENT);
    }

    // Level events carry no event string, so match them against any still-unconsumed
    // door, trapdoor or fence gate entry. Works regardless of which packet path arrives first.
    public boolean consumeLocallyPlayedDoorEvent(final Position3f position) {
        return this.consumeLocallyPlayed(null, position, InteractionSoundSource.LEVEL_EVENT);
    }

    private boolean consumeLocallyPlayed(final String event, final Position3f position, final InteractionSoundSource source) {
        // Non-finite coordinates could never pass the distance checks in matches, so they are
        // rejected up front along with null.
        if (position == null || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z())) return false;
        this.removeExpired(this.clock.getAsLong());
        final Iterator<PendingSound> iterator = this.pending.iterator();
        while (iterator.hasNext()) {
            final PendingSound sound = iterator.next();
            // Door, trapdoor and fence gate entries can be matched once by each source: once with
            // an event name and once by a level event without one.
            final boolean closeable = sound.event().startsWith("door.") || sound.event().startsWith("trapdoor.") || sound.event().startsWith("fence_gate.");
            final boolean eventMatches = event == null ? closeable : sound.event().equals(event);
            if (!eventMatches) continue;
            // EnumSet.add returns false when this source already consumed the entry, so each
            // source matches a closeable entry at most once and later candidates are tried
            // instead.
            if ((!matches(position, sound.position()) && (sound.alternatePosition() == null || !matches(position, sound.alternatePosition()))) || !sound.consumedSources().add(source)) continue;
            // Other entries are removed on their first match; closeable ones are removed only
            // after both sources have consumed them.
            if (!closeable || sound.consumedSources().size() == InteractionSoundSource.values().length) iterator.remove();
            return true;
        }
        return false;
    }

    /**
     * Tests a box of ±0.75 horizontally and ±1.25 vertically around the block centre; e.g. block
     * (10,64,-3) has centre (10.5,64.5,-2.5), and a sound at (11.2,65.7,-2.5) is inside.
     */
    private static boolean matches(final Position3f soundPosition, final BlockPosition blockPosition) {
        return Math.abs(soundPosition.x() - (blockPosition.x() + 0.5F)) <= 0.75F
                && Math.abs(soundPosition.y() - (blockPosition.y() + 0.5F)) <= 1.25F
                && Math.abs(soundPosition.z() - (blockPosition.z() + 0.5F)) <= 0.75F;
    }

    public void startMining(final BlockPosition position) {
        this.miningPosition = position;
    }

    public void stopMining(final BlockPosition position) {
        if (position.equals(this.miningPosition)) this.miningPosition = null;
    }

    public boolean isLocallyPlayedMiningSound(final String event, final Position3f position, final long actorUniqueId, final long localPlayerUniqueId) {
        // Actor ids 0 and -1 are accepted alongside the local player's id; any other actor, or no
        // mining in progress, gives false.
        if (this.miningPosition == null || actorUniqueId != 0 && actorUniqueId != -1 && actorUniqueId != localPlayerUniqueId) return false;
        // With actor 0 or -1 this is true only if the local player's id equals that value.
        if ("attack.nodamage".equals(event)) return actorUniqueId == localPlayerUniqueId;
        // A hit must lie near the mining block; any other event name gives false.
        return "hit".equals(event) && position != null && matches(position, this.miningPosition);
    }

    /**
     * Returns true and consumes the entry when a sound with the same block state from the other
     * source was queued within 500 ms near this position; otherwise queues this one and returns
     * false.
     */
    public boolean isDuplicateBreakSound(final Position3f position, final int blockState, final BreakSoundSource source) {
        if (position == null || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z())) return false;
        final long now = this.clock.getAsLong();
        while (!this.pendingBreakSounds.isEmpty() && now - this.pendingBreakSounds.peekFirst().createdAt() > BREAK_EVENT_AGE_NANOS) this.pendingBreakSounds.removeFirst();
        final Iterator<PendingBreakSound> iterator = this.pendingBreakSounds.iterator();
        while (iterator.hasNext()) {
            final PendingBreakSound previous = iterator.next();
            // Same-source entries are skipped, so two sounds from one source never cancel each
            // other.
            if (previous.blockState() != blockState || previous.source() == source || !matches(position, previous.position())) continue;
            iterator.remove();
            return true;
        }
        if (this.pendingBreakSounds.size() == MAX_PENDING) this.pendingBreakSounds.removeFirst();
        // Stored floored to a block so matches compares against that block's centre; e.g.
        // (3.4,70.0,-2.5) is stored as (3,70,-3), whose centre is (3.5,70.5,-2.5).
        this.pendingBreakSounds.addLast(new PendingBreakSound(new BlockPosition((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z())), blockState, source, now));
        return false;
    }

    private void removeExpired(final long now) {
        while (!this.pending.isEmpty() && now - this.pending.peekFirst().createdAt() > MAX_AGE_NANOS) this.pending.removeFirst();
    }

    /**
     * consumedSources is mutated in place as each source consumes the entry.
     */
    private record PendingSound(BlockPosition position, BlockPosition alternatePosition, String event, long createdAt, EnumSet<InteractionSoundSource> consumedSources) {}
    private enum InteractionSoundSource { LEVEL_EVENT, LEVEL_SOUND_EVENT }
    private record PendingBreakSound(BlockPosition position, int blockState, BreakSoundSource source, long createdAt) {}
    /**
     * Public so callers can state which packet path reported a break sound.
     */
    public enum BreakSoundSource { LEVEL_EVENT, LEVEL_SOUND_EVENT }
}
