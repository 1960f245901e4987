/*
 * Applies the Bedrock set-HUD packet to the connection's HUD visibility storage. The handler
 * decodes a visibility value and a list of HUD element ids and checks for leftover bytes. It
 * resolves the value against the HudVisibility enum, updates those elements in
 * HudVisibilityStorage and then sends the storage's snapshot. An unknown visibility value is
 * logged and leaves the storage unchanged.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.HudVisibility;
import net.draberia.viabedrock.protocol.model.HudVisibilityUpdate;
import net.draberia.viabedrock.protocol.storage.HudVisibilityStorage;

public final class HudVisibilityPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.SET_HUD, null, wrapper -> {
            wrapper.cancel();
            final HudVisibilityUpdate update = wrapper.read(HudVisibilityUpdate.TYPE);
            final int rawVisibility = update.visibility();
            final HudVisibility visibility = HudVisibility.getByValue(rawVisibility);
            // The trailing-byte check runs before the unknown-value check, so a malformed packet
            // throws even when its visibility value is unknown.
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) {
                throw new IllegalArgumentException("Unexpected HUD visibility fields");
            }
            if (visibility == null) {
                ViaBedrock.getPlatform().getLogger().warning("Unknown HUD visibility: " + rawVisibility);
                return;
            }

            final HudVisibilityStorage storage = wrapper.user().get(HudVisibilityStorage.class);
            // The Integer list is unboxed into an int array, so a null element would throw here.
            storage.update(update.elements().stream().mapToInt(Integer::intValue).toArray(), visibility);
            // The snapshot is sent only after update, so it already reflects this packet's change.
            storage.sendSnapshot();
        });
    }

    private HudVisibilityPackets() {
    }

}
