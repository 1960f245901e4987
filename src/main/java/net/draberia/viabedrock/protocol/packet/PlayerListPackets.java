/*
 * Turns Bedrock player list, skin and locator bar packets into Java player info packets and
 * per-connection state, cancelling each Bedrock packet. Player list entries are parsed, the client
 * player's Bedrock UUID is swapped for its Java UUID, one PLAYER_INFO_UPDATE or PLAYER_INFO_REMOVE
 * is sent, and then skins and names go into NativeSkinStorage and ScoreboardStorage. Player list
 * and skin packets that arrive while no EntityTracker exists are stored whole through
 * deferredBeforeJoin. Locator bar updates are applied to PlayerWaypointTracker, which then keeps
 * or drops each group.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.LocatorBarUpdate;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.NativeSkinStorage;
import net.draberia.viabedrock.protocol.storage.PlayerWaypointTracker;
import net.draberia.viabedrock.protocol.storage.ScoreboardStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Other players as the client sees them: the player list with its skins, and the locator bar's
 * waypoints.
 */
public final class PlayerListPackets {

    /**
     * Bedrock action byte for adding entries; any other value is handled as a removal.
     */
    private static final int ADD = 0;
    // Java PLAYER_INFO_UPDATE actions: add player, update listed.
    private static final int ADD_PLAYER = 0x01, UPDATE_LISTED = 0x08;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_LIST, null, wrapper -> {
            // The Bedrock packet is never passed on; the Java packet is built and sent separately
            // below.
            wrapper.cancel();
            // Checked before any read, so the deferred copy holds the whole payload.
            if (deferredBeforeJoin(wrapper, ClientboundBedrockPackets.PLAYER_LIST)) return;
            final UserConnection user = wrapper.user();
            final boolean add = wrapper.read(Types.UNSIGNED_BYTE) == ADD;
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            // Parallel lists indexed by entry; names, skins and local are only filled for adds, so
            // they stay empty on a removal.
            final List<UUID> uuids = new ArrayList<>();
            final List<String> names = new ArrayList<>();
            final List<SkinData> skins = new ArrayList<>();
            final List<Boolean> local = new ArrayList<>();
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            for (int i = 0; i < count; i++) {
                final UUID uuid = wrapper.read(BedrockTypes.UUID);
                if (!add) {
                    uuids.add(player != null && uuid.equals(user.get(NativeSkinStorage.class).localPlayer()) ? player.javaUuid() : uuid);
                    continue;
                }
                final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
                // An add entry matches the client player by its unique entity id, not by UUID.
                final boolean localPlayer = player != null && uniqueId == player.uniqueId();
                // The client player keeps the Java UUID it joined with.
                uuids.add(localPlayer ? player.javaUuid() : uuid);
                local.add(localPlayer);
                // Remembers the client player's Bedrock UUID so later removals and PLAYER_SKIN
                // packets can map it back to the Java UUID.
                if (localPlayer) user.get(NativeSkinStorage.class).setLocalPlayer(uuid);
                names.add(wrapper.read(BedrockTypes.STRING));
                wrapper.read(BedrockTypes.STRING); // XUID
                wrapper.read(BedrockTypes.STRING); // platform chat id
                wrapper.read(BedrockTypes.INT_LE); // build platform
                skins.add(wrapper.read(BedrockTypes.SKIN));
                wrapper.read(Types.BOOLEAN); // teacher
                wrapper.read(Types.BOOLEAN); // host
                wrapper.read(Types.BOOLEAN); // sub-client
                wrapper.read(BedrockTypes.INT_LE); // player color
            }
            if (add) {
                // Add packets end with one trusted-skin flag per entry, after all entries; they
                // are read and discarded.
                for (int i = 0; i < count; i++) wrapper.read(Types.BOOLEAN); // trusted skin
            }
            final PacketWrapper info = PacketWrapper.create(add ? ClientboundPackets26_3.PLAYER_INFO_UPDATE : ClientboundPackets26_3.PLAYER_INFO_REMOVE, user);
            // Actions byte 0x01 | 0x08 = 0x09, so each entry carries a name and property count,
            // then a listed flag, in that order.
            if (add) info.write(Types.BYTE, (byte) (ADD_PLAYER | UPDATE_LISTED));
            info.write(Types.VAR_INT, uuids.size());
            for (int i = 0; i < uuids.size(); i++) {
                info.write(Types.UUID, uuids.get(i));
                if (!add) continue;
                info.write(Types.STRING, names.get(i));
                info.write(Types.VAR_INT, 0); // no profile properties
                info.write(Types.BOOLEAN, true); // listed
            }
            // The Java player info goes out before skins and names are stored.
            info.send(BedrockProtocol.class);
            // skins.size() is count for an add and 0 for a removal, so removals touch neither skin
            // nor scoreboard storage.
            for (int i = 0; i < skins.size(); i++) {
                user.get(NativeSkinStorage.class).update(uuids.get(i), local.get(i), skins.get(i));
                user.get(ScoreboardStorage.class).putPlayerName(uuids.get(i), names.get(i));
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_SKIN, null, wrapper -> {
            wrapper.cancel();
            if (deferredBeforeJoin(wrapper, ClientboundBedrockPackets.PLAYER_SKIN)) return;
            final UUID uuid = wrapper.read(BedrockTypes.UUID);
            final SkinData skin = wrapper.read(BedrockTypes.SKIN);
            wrapper.read(BedrockTypes.STRING); // new skin name
            wrapper.read(BedrockTypes.STRING); // old skin name
            wrapper.read(Types.BOOLEAN); // trusted
            final NativeSkinStorage skins = wrapper.user().get(NativeSkinStorage.class);
            final boolean localPlayer = uuid.equals(skins.localPlayer());
            // A skin for the client player is stored under its Java UUID and flagged as local.
            skins.update(localPlayer ? wrapper.user().get(EntityTracker.class).getClientPlayer().javaUuid() : uuid, localPlayer, skin);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.LOCATOR_BAR, null, wrapper -> {
            wrapper.cancel();
            // Each waypoint: group, update flags, then every field behind its own presence flag,
            // then the action.
            final LocatorBarUpdate[] updates = new LocatorBarUpdate[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            for (int i = 0; i < updates.length; i++) {
                // Java evaluates constructor arguments left to right, so each presence boolean is
                // read just before the value it guards, matching the wire order.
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
            // Applied first so the snapshot read below already holds this packet's changes.
            tracker.applyLocatorUpdates(updates);
            // The Java locator bar tracks every visible waypoint that has a position.
            for (final LocatorBarUpdate update : updates) {
                // The merged waypoint for the group is looked up, not the raw update, since the
                // update may carry only some fields.
                final LocatorBarWaypoint waypoint = tracker.snapshot().waypoints().get(update.group());
                if (waypoint != null && waypoint.visible() && waypoint.position() != null) {
                    final Position3f position = waypoint.position().position();
                    tracker.update(update.group(), position);
                } else {
                    // A group is dropped when its waypoint is gone, hidden, or has no world
                    // position.
                    tracker.remove(update.group());
                }
            }
        });
    }

    /**
     * Before the join (START_GAME) there is no player to match the list against: the packet is
     * kept whole, and the join replays it.
     */
    private static boolean deferredBeforeJoin(final PacketWrapper wrapper, final ClientboundBedrockPackets type) {
        // An existing EntityTracker marks the join as done, so the packet is handled now.
        if (wrapper.user().get(EntityTracker.class) != null) return false;
        // Reads every unread byte, which here is the whole packet body.
        final ByteBuf packet = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
        wrapper.user().get(NativeSkinStorage.class).deferBeforeJoin(type, packet);
        return true;
    }

    /**
     * Only static members; no instances are made.
     */
    private PlayerListPackets() {
    }

}
