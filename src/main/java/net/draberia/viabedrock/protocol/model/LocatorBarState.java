/*
 * Keeps the current locator-bar waypoints per group UUID in insertion order and applies add,
 * remove and update messages to them. A batch applies its updates in order and reports map
 * snapshots to an observer. A single update returns whether anything changed, merging only the
 * fields its flag bits select.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;

public final class LocatorBarState {

    private final Map<UUID, LocatorBarWaypoint> waypoints = new LinkedHashMap<>();

    public Map<UUID, LocatorBarWaypoint> waypoints() {
        // Read-only view; callers cannot change the map through it.
        return Collections.unmodifiableMap(this.waypoints);
    }

    /**
     * Returns true when any update changed the map; one snapshot follows if anything changed since
     * the last flush, so an empty or fully ignored batch reports nothing, and [REMOVE g, ADD g]
     * gives a snapshot without g, then one with the new g.
     */
    public boolean apply(final LocatorBarUpdate[] updates, final Consumer<LocatorBarSnapshot> observer) {
        final HashSet<UUID> removed = new HashSet<>();
        boolean changed = false;
        boolean pending = false;
        for (final LocatorBarUpdate update : updates) {
            // A waypoint removed and re-added in the same batch flushes a snapshot first,
            // so the observer sees the removal before the new waypoint.
            if (update.action() == LocatorBarUpdate.ADD && removed.contains(update.group())) {
                observer.accept(new LocatorBarSnapshot(this.waypoints));
                removed.clear();
                pending = false;
            }
            if (!this.apply(update)) {
                continue;
            }
            changed = true;
            pending = true;
            if (update.action() == LocatorBarUpdate.REMOVE) {
                removed.add(update.group());
            }
        }
        if (pending) {
            observer.accept(new LocatorBarSnapshot(this.waypoints));
        }
        return changed;
    }

    /**
     * An ADD on an existing group, a REMOVE or UPDATE on a missing one, an UPDATE that changes
     * nothing, and NONE or unknown actions all return false.
     */
    public boolean apply(final LocatorBarUpdate update) {
        final LocatorBarWaypoint previous = this.waypoints.get(update.group());
        switch (update.action()) {
            case LocatorBarUpdate.ADD -> {
                if (previous != null) {
                    return false;
                }
                this.waypoints.put(update.group(), merge(LocatorBarWaypoint.EMPTY, update, update.actorUniqueId()));
                return true;
            }
            case LocatorBarUpdate.REMOVE -> {
                return this.waypoints.remove(update.group()) != null;
            }
            case LocatorBarUpdate.UPDATE -> {
                if (previous == null) {
                    return false;
                }
                // Updates keep the actor id set by the ADD; the update's own actor id is ignored.
                final LocatorBarWaypoint next = merge(previous, update, previous.actorUniqueId());
                if (next.equals(previous)) {
                    return false;
                }
                this.waypoints.put(update.group(), next);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public void clear() {
        this.waypoints.clear();
    }

    /**
     * A field changes only when its flag bit is set, and most also ignore a null value, but
     * texture and color reset to an empty string and -1; flags 0x05 with a null texture replaces a
     * given position and clears the texture.
     */
    private static LocatorBarWaypoint merge(final LocatorBarWaypoint previous, final LocatorBarUpdate update, final Long actorId) {
        final int flags = update.flags();
        return new LocatorBarWaypoint(
            (flags & LocatorBarUpdate.VISIBILITY) != 0 && update.visible() != null ? update.visible() : previous.visible(),
            (flags & LocatorBarUpdate.POSITION) != 0 && update.position() != null ? update.position() : previous.position(),
            (flags & LocatorBarUpdate.TEXTURE) != 0 ? update.texture() == null ? "" : update.texture() : previous.texture(),
            (flags & LocatorBarUpdate.ICON_SIZE) != 0 && update.size() != null ? update.size() : previous.size(),
            (flags & LocatorBarUpdate.COLOR) != 0 ? update.color() == null ? -1 : update.color() : previous.color(),
            (flags & LocatorBarUpdate.CLIENT_POSITION_AUTHORITY) != 0 && update.clientPositionAuthority() != null ? update.clientPositionAuthority() : previous.clientPositionAuthority(),
            actorId
        );
    }

}
