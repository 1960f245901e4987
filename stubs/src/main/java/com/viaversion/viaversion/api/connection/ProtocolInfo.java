// Stand-in for the translation host's API: see stubs/README.md.
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.State;
import java.util.UUID;

/** The phase each side of a connection is in, and the UUID the Java client logged in with. */
public final class ProtocolInfo {

    private State clientState = State.PLAY;
    private State serverState = State.PLAY;
    private UUID uuid;

    public State getClientState() {
        return this.clientState;
    }

    public void setClientState(final State clientState) {
        this.clientState = clientState;
    }

    public State getServerState() {
        return this.serverState;
    }

    public void setServerState(final State serverState) {
        this.serverState = serverState;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }
}
