/*
 * Keeps the set of custom payload channel names registered for a connection; CameraEffectsStorage
 * checks it before sending each payload.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ChannelStorage implements StorableObject {

    /**
     * Duplicates collapse, and removing an unregistered name does nothing.
     */
    private final Set<String> channels = new HashSet<>();

    public void addChannels(final Collection<String> channels) {
        this.channels.addAll(channels);
    }

    public void removeChannels(final Collection<String> channels) {
        this.channels.removeAll(channels);
    }

    public boolean hasChannel(final String channel) {
        return this.channels.contains(channel);
    }
}
