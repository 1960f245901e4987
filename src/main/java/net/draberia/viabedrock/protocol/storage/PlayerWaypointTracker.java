/*
 * Keeps the client's waypoint list and its locator bar in step with what the server reports.
 * Per-UUID block positions are held in a map, and a TRACKED_WAYPOINT packet goes out only when a
 * UUID is first seen, moves to another block, or is removed. Locator bar updates are applied to a
 * shared state object and forwarded as a custom payload on the "viabedrock:locator_bar_v1"
 * channel, but only once the player has joined and at least one locator update has arrived.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.LocatorBarState;
import net.draberia.viabedrock.protocol.model.LocatorBarUpdate;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class PlayerWaypointTracker extends StoredObject {

    private static final int TRACK = 0;
    private static final int UNTRACK = 1;
    private static final int UPDATE = 2;
    private static final int EMPTY = 0;
    private static final int VEC3I = 1;

    private final Map<UUID, BlockPosition> positions = new HashMap<>();
    private final LocatorBarState locator = new LocatorBarState();
    private boolean joined;
    private boolean locatorReceived;

    public PlayerWaypointTracker(final UserConnection user) {
        super(user);
    }

    public void applyLocatorUpdates(final LocatorBarUpdate[] updates) {
        // On the first received update, send the snapshot even if applying the updates changed nothing
        final boolean first = !this.locatorReceived;
        // Set before applying, so any sendSnapshot callback made during apply gets past the
        // locatorReceived check in the private sendSnapshot.
        this.locatorReceived = true;
        if (!this.locator.apply(updates, this::sendSnapshot) && first) {
            this.sendSnapshot();
        }
    }

    public LocatorBarSnapshot snapshot() {
        return new LocatorBarSnapshot(this.locator.waypoints());
    }

    public void markJoined() {
        // Set before sending, so that a snapshot held back until join goes out now, provided a
        // locator update has already arrived.
        this.joined = true;
        this.sendSnapshot();
    }

    public void sendSnapshot() {
        this.sendSnapshot(this.snapshot());
    }

    private void sendSnapshot(final LocatorBarSnapshot snapshot) {
        // Nothing is sent until join, the first locator update, the PLAY state and a registered
        // locator channel all hold; calls made earlier are dropped rather than queued.
        if (!this.joined || !this.locatorReceived || this.user().getProtocolInfo().getServerState() != State.PLAY || !this.user().get(ChannelStorage.class).hasChannel("viabedrock:locator_bar_v1")) {
            return;
        }
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:locator_bar_v1");
        packet.write(LocatorBarSnapshot.TYPE, snapshot);
        packet.send(BedrockProtocol.class);
    }

    public void update(final UUID uuid, final Position3f position) {
        // Math.floor, not a plain cast, so negative coordinates land in the right block: x = -0.5
        // floors to -1, whereas (int) -0.5 would give 0.
        final BlockPosition blockPosition = new BlockPosition((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()));
        final BlockPosition previous = this.positions.put(uuid, blockPosition);
        // A move within one block sends nothing, for example x going from 10.2 to 10.8 stays at
        // block 10. A new UUID gets a null previous, which never equals, so it always sends.
        if (blockPosition.equals(previous)) {
            return;
        }

        final PacketWrapper waypoint = PacketWrapper.create(ClientboundPackets26_3.TRACKED_WAYPOINT, this.user());
        writeWaypoint(waypoint, previous == null ? TRACK : UPDATE, uuid, blockPosition);
        waypoint.send(BedrockProtocol.class);
    }

    public void remove(final UUID uuid) {
        // Unknown UUIDs send nothing, so removing twice sends only one UNTRACK.
        if (this.positions.remove(uuid) == null) {
            return;
        }

        final PacketWrapper waypoint = PacketWrapper.create(ClientboundPackets26_3.TRACKED_WAYPOINT, this.user());
        writeWaypoint(waypoint, UNTRACK, uuid, null);
        waypoint.send(BedrockProtocol.class);
    }

    public void clear() {
        // Iterates over a copied array because remove() changes the map, which would break a
        // direct keySet iteration.
        for (final UUID uuid : this.positions.keySet().toArray(new UUID[0])) {
            this.remove(uuid);
        }
    }

    /**
     * Writes the fields in a fixed order: operation, true, UUID, "minecraft:default", false, then
     * the waypoint type. Three coordinate VarInts follow only when a position is given; a null
     * position, as for UNTRACK, writes EMPTY and no coordinates.
     */
    static void writeWaypoint(final PacketWrapper wrapper, final int operation, final UUID uuid, final BlockPosition position) {
        wrapper.write(Types.VAR_INT, operation);
        wrapper.write(Types.BOOLEAN, true);
        wrapper.write(Types.UUID, uuid);
        wrapper.write(Types.STRING, "minecraft:default");
        wrapper.write(Types.BOOLEAN, false);
        wrapper.write(Types.VAR_INT, position == null ? EMPTY : VEC3I);
        if (position != null) {
            wrapper.write(Types.VAR_INT, position.x());
            wrapper.write(Types.VAR_INT, position.y());
            wrapper.write(Types.VAR_INT, position.z());
        }
    }
}
