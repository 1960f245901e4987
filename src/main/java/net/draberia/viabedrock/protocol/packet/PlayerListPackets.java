package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;

import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.LocatorBarUpdate;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.PlayerWaypointTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Other players as the client sees them: the locator bar's waypoints.
 */
public final class PlayerListPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.LOCATOR_BAR, null, wrapper -> {
            wrapper.cancel();
            // Each waypoint: group, update flags, then every field behind its own presence flag,
            // then the action.
            final LocatorBarUpdate[] updates = new LocatorBarUpdate[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            for (int i = 0; i < updates.length; i++) {
                updates[i] = new LocatorBarUpdate(
                    wrapper.read(BedrockTypes.UUID),
                    wrapper.read(BedrockTypes.INT_LE),
                    wrapper.read(Types.BOOLEAN) ? wrapper.read(Types.BOOLEAN) : null,
                    wrapper.read(Types.BOOLEAN) ? new LocatorBarWaypoint.WorldPosition(wrapper.read(BedrockTypes.POSITION_3F), wrapper.read(BedrockTypes.VAR_INT)) : null,
                    wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.STRING) : null,
                    wrapper.read(Types.BOOLEAN) ? new LocatorBarWaypoint.IconSize(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE)) : null,
                    wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.INT_LE) : null,
                    wrapper.read(Types.BOOLEAN) ? wrapper.read(Types.BOOLEAN) : null,
                    wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.VAR_LONG) : null,
                    wrapper.read(Types.UNSIGNED_BYTE));
            }
            final PlayerWaypointTracker tracker = wrapper.user().get(PlayerWaypointTracker.class);
            tracker.applyLocatorUpdates(updates);
            // The Java locator bar tracks every visible waypoint that has a position.
            for (final LocatorBarUpdate update : updates) {
                final LocatorBarWaypoint waypoint = tracker.snapshot().waypoints().get(update.group());
                if (waypoint != null && waypoint.visible() && waypoint.position() != null) {
                    final Position3f position = waypoint.position().position();
                    tracker.update(update.group(), position);
                } else {
                    tracker.remove(update.group());
                }
            }
        });
    }

    private PlayerListPackets() {
    }

}
