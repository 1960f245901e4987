/*
 * Per-connection holder of the client's HUD visibility state, which it can push to the client as a
 * custom payload. Incoming changes are folded in through update. sendSnapshot sends nothing until
 * markJoined has been called, the connection is in the PLAY state and the client has registered
 * the "viabedrock:hud_visibility" channel. Until then, changes only accumulate in the stored
 * state.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.HudVisibilityState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.HudVisibility;

public final class HudVisibilityStorage extends StoredObject {

    private HudVisibilityState state = HudVisibilityState.DEFAULT;
    private boolean joined;

    public HudVisibilityStorage(UserConnection user) {
        super(user);
    }

    public HudVisibilityState state() {
        return this.state;
    }

    /**
     * Keeps whatever state.update returns rather than changing the field's object in place.
     */
    public void update(int[] elements, HudVisibility visibility) {
        this.state = this.state.update(elements, visibility);
    }

    public void markJoined() {
        this.joined = true;
    }

    /**
     * Returns silently when any condition fails. A change made before joining reaches the client
     * only at a later sendSnapshot call.
     */
    public void sendSnapshot() {
        if (!this.joined || this.user().getProtocolInfo().getServerState() != State.PLAY || !this.user().get(ChannelStorage.class).hasChannel("viabedrock:hud_visibility")) {
            return;
        }
        // The payload holds the channel name followed by the full state, encoded by
        // HudVisibilityState.TYPE.
        final PacketWrapper customPayload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        customPayload.write(Types.STRING, "viabedrock:hud_visibility");
        customPayload.write(HudVisibilityState.TYPE, this.state);
        customPayload.send(BedrockProtocol.class);
    }

}
