/*
 * Sends emote events to the Java client as custom payloads on the viabedrock:emote channel, but
 * only when the client has registered that channel. Each message starts with the channel, the
 * version and a type id (0 plays an emote, 1 sets the available emotes), followed by the actor's
 * UUID.
 */
package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.platform.providers.Provider;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.UUID;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;

public class EmoteProvider implements Provider {

    public static final String CHANNEL = "viabedrock:emote";
    public static final int VERSION = 1;

    private PacketWrapper payload(final UserConnection user, final UUID actor, final int type) {
        // Returns null when the channel is not registered, and both senders then send nothing.
        if (!user.get(ChannelStorage.class).hasChannel(CHANNEL)) return null;
        final PacketWrapper wrapper = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        wrapper.write(Types.STRING, CHANNEL);
        wrapper.write(Types.VAR_INT, VERSION);
        wrapper.write(Types.VAR_INT, type);
        wrapper.write(Types.UUID, actor);
        return wrapper;
    }

    /**
     * This default always reports that the user is not emoting.
     */
    public boolean isEmoting(final UserConnection user) {
        return false;
    }

    public void play(final UserConnection user, final UUID actor, final UUID emote, final long ticks, final int flags) {
        final PacketWrapper wrapper = this.payload(user, actor, 0);
        if (wrapper == null) return;
        wrapper.write(Types.UUID, emote);
        wrapper.write(Types.VAR_LONG, ticks);
        // The flags follow the emote UUID and tick count as a single unsigned byte.
        wrapper.write(Types.UNSIGNED_BYTE, (short) flags);
        wrapper.send(BedrockProtocol.class);
    }

    public void setAvailable(final UserConnection user, final UUID actor, final UUID[] emotes) {
        final PacketWrapper wrapper = this.payload(user, actor, 1);
        if (wrapper == null) return;
        wrapper.write(Types.UUID_ARRAY, emotes);
        wrapper.send(BedrockProtocol.class);
    }

}
