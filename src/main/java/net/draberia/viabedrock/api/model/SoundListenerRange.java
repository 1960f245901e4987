package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Range test between a sound source and its listener, scaled by the sound volume.
 */
public final class SoundListenerRange {

    private SoundListenerRange() {
    }

    public static boolean passes(final Position3f source, final Position3f listener, final float volume) {
        final float x = source.x() - listener.x();
        final float y = source.y() - listener.y();
        final float z = source.z() - listener.z();
        // The radius is 16 times the volume and never less than 16: volume 2 gives 32, volume 0.5
        // stays 16.
        final float radius = 16f * (volume > 1f ? volume : 1f);
        // Squared distances are compared, so no square root is needed. A source exactly on the
        // radius fails.
        return radius * radius > x * x + y * y + z * z;
    }

}
