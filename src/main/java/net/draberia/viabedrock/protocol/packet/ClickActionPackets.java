/*
 * Java custom click actions never go on to the Bedrock server as they are: the packet is
 * cancelled, its id and tag are read, and the id picks the handler. Ids with the cartography
 * name-response prefix go to the open cartography container. Any other id goes to the NPC dialogue
 * handler first, and to the form handler when that one declines it.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * Java custom click actions (dialog buttons and the companion mod's scenes): each handler takes
 * the ids of its own namespace. None has a Bedrock counterpart.
 */
public final class ClickActionPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerServerbound(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, null, wrapper -> {
            wrapper.cancel();
            final String id = wrapper.read(Types.STRING);
            final Tag tag = wrapper.read(Types.TAG);
            // Any tag that is not a compound becomes a null payload, so every handler below must
            // accept null.
            final CompoundTag payload = tag instanceof CompoundTag compound ? compound : null;
            if (id.startsWith(CartographyContainer.NAME_RESPONSE_PREFIX)) {
                // The return is reached even when no cartography container is open, so a stale
                // name response is dropped and never falls through to the dialogue or form
                // handlers.
                if (wrapper.user().get(InventoryTracker.class).getCurrentContainer() instanceof final CartographyContainer cartography) cartography.handleNameResponse(id, payload);
                return;
            }
            // handleResponse reports whether the NPC dialogue handler took the id; the form
            // handler is tried only when it did not.
            if (!NpcDialoguePackets.handleResponse(wrapper, id, payload)) FormPackets.handleResponse(wrapper, id, payload);
        });
    }

    private ClickActionPackets() {
    }

}
