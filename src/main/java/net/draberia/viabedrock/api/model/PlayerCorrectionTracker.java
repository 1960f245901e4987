/*
 * Holds at most one pending correction. accept overwrites any earlier one, and both consume
 * methods clear it whether or not it matches, so each correction is returned at most once and a
 * mismatched one is dropped.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class PlayerCorrectionTracker {

    private PlayerCorrection pending;

    public void accept(final PlayerCorrection correction) {
        pending = correction;
    }

    public PlayerCorrection consumePlayer(final int teleportId) {
        final PlayerCorrection correction = pending;
        clear();
        return correction == null || correction.vehicle() || correction.teleportId() != teleportId ? null : correction;
    }

    /**
     * Requires exact float equality of the offset-free position, the yaw and the pitch taken from
     * rotation.x.
     */
    public PlayerCorrection consumeVehicle(final Position3f position, final float yaw, final float pitch) {
        final PlayerCorrection correction = pending;
        clear();
        return correction == null || !correction.vehicle() || !correction.javaPosition().equals(position)
            || correction.javaYaw() != yaw || correction.rotation().x() != pitch ? null : correction;
    }

    public void clear() {
        pending = null;
    }

}
