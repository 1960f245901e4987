/*
 * Keeps projectile-to-owner bindings taken from ownership messages and pushes them to entities
 * through the lookup and assign callbacks. sources maps a projectile UUID to its single current
 * binding. targets indexes the same bindings by owner entity id, so the spawn or removal of an
 * owner finds every projectile waiting on it. Each binding remembers the projectile and owner
 * instances it last assigned, so repeated resolves call assign only when one of them changes.
 */
package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Tracks projectile owner bindings and applies them once the involved entities are present.
 */
public final class NativeProjectileOwners<E> {

    /**
     * Returns the present entity for a target, or null when that entity is not there. It is also
     * used to find the projectile itself, through source.
     */
    private final Function<NativeProjectileOwnerMessage.Target, E> lookup;
    /**
     * Called as (projectile, owner). A null owner clears the projectile's owner.
     */
    private final BiConsumer<E, E> assign;
    private final Map<UUID, Binding<E>> sources = new HashMap<>();
    private final Map<Integer, Set<Binding<E>>> targets = new HashMap<>();

    public NativeProjectileOwners(final Function<NativeProjectileOwnerMessage.Target, E> lookup, final BiConsumer<E, E> assign) {
        this.lookup = lookup;
        this.assign = assign;
    }

    public void apply(final NativeProjectileOwnerMessage message) {
        // Any earlier binding for this projectile is dropped first. A new SetOwner therefore
        // replaces it, and a Remove leaves nothing tracked.
        final Binding<E> previous = this.sources.remove(message.uuid());
        if (previous != null) this.detach(previous);
        if (message instanceof final NativeProjectileOwnerMessage.SetOwner owner) {
            final Binding<E> binding = new Binding<>(owner);
            this.sources.put(owner.uuid(), binding);
            if (owner.owner() != null) {
                this.targets.computeIfAbsent(owner.owner().entityId(), ignored -> new LinkedHashSet<>()).add(binding);
            }
            // Resolves at once, in case both entities already exist.
            this.resolve(binding);
        }
    }

    public void actorSpawned(final int entityId, final UUID uuid) {
        final Binding<E> source = this.sources.get(uuid);
        // The entity id must match as well, so the same UUID arriving with a different id does not
        // resolve this binding.
        if (source != null && source.message.entityId() == entityId) this.resolve(source);
        for (final Binding<E> binding : this.targets.getOrDefault(entityId, Set.of())) this.resolve(binding);
    }

    public void actorRemoved(final int entityId, final UUID uuid, final E actor) {
        final Binding<E> source = this.sources.get(uuid);
        if (source != null && source.message.entityId() == entityId) {
            this.sources.remove(uuid);
            this.detach(source);
        }
        for (final Binding<E> binding : this.targets.getOrDefault(entityId, Set.of())) {
            // The comparison is by reference, so only projectiles assigned to this exact owner
            // instance are cleared. Resetting resolvedTarget makes a later spawn of the owner
            // assign it again.
            if (binding.resolvedTarget != null && binding.resolvedTarget == actor) {
                binding.resolvedTarget = null;
                final E projectile = this.lookup.apply(source(binding.message));
                if (projectile != null) this.assign.accept(projectile, null);
            }
        }
    }

    public void clear() {
        this.sources.clear();
        this.targets.clear();
    }

    private void resolve(final Binding<E> binding) {
        final E projectile = this.lookup.apply(source(binding.message));
        if (projectile == null) return;

        final E owner = binding.message.owner() == null ? null : this.lookup.apply(binding.message.owner());
        // Example: if the projectile is found but the owner has not spawned yet, assign runs once
        // with null. When the owner later spawns it no longer equals the stored null, so assign
        // runs again.
        if (binding.resolvedSource != projectile || binding.resolvedTarget != owner) {
            this.assign.accept(projectile, owner);
            binding.resolvedSource = projectile;
            binding.resolvedTarget = owner;
        }
    }

    private void detach(final Binding<E> binding) {
        // Bindings without an owner were never added to targets.
        if (binding.message.owner() == null) return;
        final Set<Binding<E>> dependents = this.targets.get(binding.message.owner().entityId());
        dependents.remove(binding);
        // Empty sets are removed, so targets only holds owners that still have waiting bindings.
        if (dependents.isEmpty()) this.targets.remove(binding.message.owner().entityId());
    }

    private static NativeProjectileOwnerMessage.Target source(final NativeProjectileOwnerMessage.SetOwner message) {
        // The projectile is looked up through the same Target shape, always with localPlayer set
        // to false.
        return new NativeProjectileOwnerMessage.Target(message.uuid(), message.entityId(), false);
    }

    private static final class Binding<E> {
        private final NativeProjectileOwnerMessage.SetOwner message;
        private E resolvedSource;
        private E resolvedTarget;

        private Binding(final NativeProjectileOwnerMessage.SetOwner message) {
            this.message = message;
        }
    }
}
