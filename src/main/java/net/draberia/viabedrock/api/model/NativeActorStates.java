/*
 * Holds the client-side view of actors announced over the native actor channels, keyed by UUID.
 * The NativeActorMessage apply maintains the snapshot map plus runtime-ID and unique-ID indexes
 * and decides which per-actor side state survives a new snapshot: shield blocking, bounds,
 * movement and animations. The other apply overloads attach side state only when the message's
 * lifetime matches the stored snapshot. tick advances the blocking states with a shared counter
 * that shieldBlockingBob reads back, and clear resets everything, including that counter.
 */
package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public final class NativeActorStates {
    private final Map<UUID, NativeActorMessage.Snapshot> actors = new HashMap<>();
    /**
     * Reverse indexes: each ID maps to one UUID, and an ID claimed by a different actor retires
     * the previous holder.
     */
    private final Map<Long, UUID> runtimeIds = new HashMap<>();
    private final Map<Long, UUID> uniqueIds = new HashMap<>();
    private final Map<UUID, NativeShieldBlockingState> blocking = new HashMap<>();
    private final Map<UUID, NativeActorBoundsMessage> bounds = new HashMap<>();
    private final Map<UUID, NativeMovementSources> movement = new HashMap<>();
    /**
     * Incremented by tick and passed to blocking states; only clear resets it.
     */
    private long tick;
    private final Map<UUID, NativeAnimationControllers> animations = new HashMap<>();

    public void apply(final NativeActorMessage message, final UUID localPlayerUuid) {
        // Local-player messages are filed under the caller's UUID whatever UUID they carry; a null
        // localPlayerUuid throws here.
        final UUID uuid = message.localPlayer() ? Objects.requireNonNull(localPlayerUuid) : message.uuid();
        if (message instanceof final NativeActorMessage.Snapshot snapshot) {
            final NativeActorMessage.Snapshot previous = this.actors.put(uuid, snapshot);
            if (previous != null) {
                // Movement, blocking and bounds are reset by either a lifetime change or a
                // local-player flip, animations only by a lifetime change; a snapshot that just
                // updates flags keeps all of them.
                if (previous.localPlayer() != snapshot.localPlayer()) {
                    this.movement.remove(uuid);
                }
                // The two-argument remove drops the mapping only if it still points at this actor,
                // so an ID already taken over stays intact.
                this.runtimeIds.remove(previous.runtimeId(), uuid);
                if (previous.uniqueId() != null) this.uniqueIds.remove(previous.uniqueId(), uuid);
                if (!previous.lifetime().equals(snapshot.lifetime()) || previous.localPlayer() != snapshot.localPlayer()) {
                    this.blocking.remove(uuid);
                    this.bounds.remove(uuid);
                }
                if (!previous.lifetime().equals(snapshot.lifetime())) {
                    this.movement.remove(uuid);
                    this.animations.remove(uuid);
                }
            }
            // Only player actors keep a blocking state; putIfAbsent preserves its progress across
            // snapshots.
            if ("minecraft:player".equals(snapshot.identifier())) {
                this.blocking.putIfAbsent(uuid, NativeShieldBlockingState.EMPTY);
            } else {
                this.blocking.remove(uuid);
            }
            final UUID replacedRuntime = this.runtimeIds.put(snapshot.runtimeId(), uuid);
            // Another actor holding this runtime ID is retired entirely, side state included.
            if (replacedRuntime != null && !replacedRuntime.equals(uuid)) this.retire(replacedRuntime);
            if (snapshot.uniqueId() != null) {
                final UUID replacedUnique = this.uniqueIds.put(snapshot.uniqueId(), uuid);
                if (replacedUnique != null && !replacedUnique.equals(uuid)) this.retire(replacedUnique);
            }
        } else if (message instanceof final NativeActorMessage.Remove remove) {
            final NativeActorMessage.Snapshot current = this.actors.get(uuid);
            // A Remove with a different lifetime is ignored, so a late removal of an earlier
            // incarnation cannot delete the current one.
            if (current != null && current.lifetime().equals(remove.lifetime())) this.retire(uuid);
        }
    }

    private void retire(final UUID uuid) {
        // Drops the snapshot and all side state; indexes are cleaned only where they still point
        // at this UUID.
        final NativeActorMessage.Snapshot actor = this.actors.remove(uuid);
        if (actor != null) {
            this.runtimeIds.remove(actor.runtimeId(), uuid);
            if (actor.uniqueId() != null) this.uniqueIds.remove(actor.uniqueId(), uuid);
        }
        this.blocking.remove(uuid);
        this.animations.remove(uuid);
        this.bounds.remove(uuid);
        this.movement.remove(uuid);
    }

    public void apply(final ActorSpatialCommand message, final UUID localPlayerUuid) {
        final UUID uuid = message.localPlayer() ? Objects.requireNonNull(localPlayerUuid) : message.uuid();
        final NativeActorMessage.Snapshot actor = this.actors.get(uuid);
        // Commands for unknown actors, another lifetime or a mismatched local-player flag are
        // dropped.
        if (actor == null || !actor.lifetime().equals(message.lifetime()) || actor.localPlayer() != message.localPlayer()) {
            return;
        }
        final NativeMovementSources sources = this.movement.get(uuid);
        if (sources == null) {
            // The first command creates the sources; later ones update that object in place.
            this.movement.put(uuid, new NativeMovementSources(message));
        } else {
            sources.apply(message);
        }
    }

    public NativeMovementSources movement(final UUID uuid) {
        return this.movement.get(uuid);
    }

    public void forEachMovement(final BiConsumer<UUID, NativeMovementSources> consumer) {
        this.movement.forEach(consumer);
    }

    public void apply(final NativeActorBoundsMessage message, final UUID localPlayerUuid) {
        final UUID uuid = message.localPlayer() ? Objects.requireNonNull(localPlayerUuid) : message.uuid();
        final NativeActorMessage.Snapshot actor = this.actors.get(uuid);
        // The latest matching bounds message replaces any earlier one.
        if (actor != null && actor.lifetime().equals(message.lifetime()) && actor.localPlayer() == message.localPlayer()) {
            this.bounds.put(uuid, message);
        }
    }

    public NativeActorBoundsMessage bounds(final UUID uuid) {
        return this.bounds.get(uuid);
    }

    public UUID uuidByUniqueId(final long uniqueId) {
        return this.uniqueIds.get(uniqueId);
    }

    public NativeActorMessage.Snapshot get(final UUID uuid) {
        return this.actors.get(uuid);
    }

    public void apply(final NativeAnimationMessage message, final UUID localPlayerUuid) {
        // Each target is checked on its own; unlike the movement and bounds overloads, the
        // local-player flag is not compared.
        for (final NativeAnimationMessage.Target target : message.targets()) {
            final UUID uuid = target.localPlayer() ? Objects.requireNonNull(localPlayerUuid) : target.uuid();
            final NativeActorMessage.Snapshot actor = this.actors.get(uuid);
            if (actor == null || !actor.lifetime().equals(target.lifetime())) {
                continue;
            }
            this.animations.computeIfAbsent(uuid, ignored -> new NativeAnimationControllers()).apply(message.command());
        }
    }

    public NativeAnimationControllers animations(final UUID uuid) {
        return this.animations.get(uuid);
    }

    public NativeActorMessage.Snapshot getByRuntimeId(final long runtimeId) {
        // An unknown runtime ID yields a null key, and HashMap.get(null) then returns null.
        return this.actors.get(this.runtimeIds.get(runtimeId));
    }

    public void tick() {
        this.tick++;
        for (final Map.Entry<UUID, NativeShieldBlockingState> entry : this.blocking.entrySet()) {
            final NativeActorMessage.Snapshot actor = this.actors.get(entry.getKey());
            // Replaces each value in place through its entry, using the actor's current flags and
            // the new tick.
            entry.setValue(entry.getValue().advance(actor.flags(), this.tick, actor.localPlayer()));
        }
    }

    public float shieldBlockingBob(final UUID uuid, final float partialTick) {
        final NativeShieldBlockingState state = this.blocking.get(uuid);
        final NativeActorMessage.Snapshot actor = this.actors.get(uuid);
        // Yields 0 for any UUID lacking either a snapshot or a blocking state, such as non-player
        // actors.
        return state != null && actor != null
            ? state.bob(actor.flags().contains(ActorFlags.BLOCKING), this.tick, partialTick)
            : 0.0F;
    }

    public void clear() {
        this.actors.clear();
        this.runtimeIds.clear();
        this.uniqueIds.clear();
        this.blocking.clear();
        this.bounds.clear();
        this.movement.clear();
        this.tick = 0L;
        this.animations.clear();
    }
}
