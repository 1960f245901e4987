/*
 * Handles the Bedrock packet that locks client inputs. It decodes an unsigned var-int bitmask into
 * PlayerInputPermissions and stores it in PlayerInputStorage. It then pushes the client player's
 * current input flags through setInputFlags again and finally sends the storage snapshot. Order
 * matters: permissions first, flags second, snapshot last.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;

import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class InputPermissionPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_CLIENT_INPUT_LOCKS, null, wrapper -> {
            wrapper.cancel();
            // The permission bits travel as one unsigned var-int, wrapped unchanged into the
            // model.
            final PlayerInputPermissions permissions = new PlayerInputPermissions(wrapper.read(BedrockTypes.UNSIGNED_VAR_INT));
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) throw new IllegalArgumentException("Unexpected input permission fields");
            final PlayerInputStorage input = wrapper.user().get(PlayerInputStorage.class);
            // Must run before setInputFlags below, because that call has to see the new
            // permissions.
            input.setPermissions(permissions);
            // Re-apply the current input flags under the new permissions.
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            player.setInputFlags(player.inputFlags());
            // Sent last, so the snapshot covers both the new permissions and the re-applied flags.
            input.sendSnapshot();
        });
    }

    private InputPermissionPackets() {
    }

}
