/*
 * Queues skin data and skin-related packets for each connection until the Java client can take
 * them. Player-list and skin packets that arrive before join are copied by deferBeforeJoin and
 * replayed through the protocol pipeline by markJoined. Encoded skins from update wait in pending
 * until the connection has joined, is in PLAY state and the client has registered the
 * viabedrock:player_skin channel; flush then sends them as split custom payload fragments. Both
 * queues are bounded by record count and byte total and drain first in, first out.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.SkinData;

public final class NativeSkinStorage extends StoredObject {

    /**
     * Both caps apply to each queue separately.
     */
    private static final int MAX_PENDING_RECORDS = 10_000;
    private static final long MAX_PENDING_BYTES = 128L * 1024L * 1024L;

    private final Deque<Update> pending = new ArrayDeque<>();
    /**
     * Sum of the data lengths in pending, adjusted on every add and removal.
     */
    private long pendingBytes;
    private final Deque<DeferredPacket> beforeJoin = new ArrayDeque<>();
    private long beforeJoinBytes;
    private boolean joined;
    // The Bedrock player-list UUID of the client player, once the list named it.
    private UUID localPlayer;

    public NativeSkinStorage(final UserConnection user) {
        super(user);
    }

    public UUID localPlayer() {
        return this.localPlayer;
    }

    public void setLocalPlayer(final UUID localPlayer) {
        this.localPlayer = localPlayer;
    }

    /**
     * Copies the readable bytes without moving the reader index. Throws instead of dropping when
     * the type is not player list or skin, when already joined, when the payload is empty, or when
     * adding it would exceed the record or byte cap.
     */
    public void deferBeforeJoin(final ClientboundBedrockPackets type, final ByteBuf input) {
        if (type != ClientboundBedrockPackets.PLAYER_LIST && type != ClientboundBedrockPackets.PLAYER_SKIN) {
            throw new IllegalArgumentException("Not a skin or player-list packet");
        }
        if (this.joined || input.readableBytes() == 0 || this.beforeJoin.size() >= MAX_PENDING_RECORDS
            || this.beforeJoinBytes + input.readableBytes() > MAX_PENDING_BYTES) {
            throw new IllegalArgumentException("Invalid pre-join skin packet queue");
        }
        final byte[] payload = new byte[input.readableBytes()];
        input.getBytes(input.readerIndex(), payload);
        this.beforeJoin.addLast(new DeferredPacket(type, payload));
        this.beforeJoinBytes += payload.length;
    }

    /**
     * Each packet is dispatched before it is removed, so if dispatch throws, the packet stays at
     * the head and the byte count still matches the queue.
     */
    void drainBeforeJoin(final BiConsumer<ClientboundBedrockPackets, byte[]> dispatch) {
        while (!this.beforeJoin.isEmpty()) {
            final DeferredPacket packet = this.beforeJoin.getFirst();
            dispatch.accept(packet.type(), packet.payload());
            this.beforeJoinBytes -= packet.payload().length;
            this.beforeJoin.removeFirst();
        }
    }

    /**
     * Unlike deferBeforeJoin, overflow here drops the oldest pending skins with a warning until
     * both caps hold again, then tries to send.
     */
    public void update(final UUID player, final boolean localPlayer, final SkinData skin) {
        final byte[] encoded = NativeSkinFragment.encode(skin);
        this.pending.addLast(new Update(player, localPlayer, encoded));
        this.pendingBytes += encoded.length;
        while (this.pendingBytes > MAX_PENDING_BYTES || this.pending.size() > MAX_PENDING_RECORDS) {
            final Update dropped = this.pending.removeFirst();
            this.pendingBytes -= dropped.data().length;
            ViaBedrock.getPlatform().getLogger().warning("Native skin negotiation cache is full; discarded pending skin for " + dropped.player());
        }
        flush();
    }

    /**
     * joined is set first, so deferBeforeJoin rejects any further packets; the deferred packets
     * are replayed in arrival order, then pending skins are flushed.
     */
    public void markJoined() {
        this.joined = true;
        drainBeforeJoin((type, payload) -> {
            // The wrapped buffer shares the payload array; releasing it in finally runs even if
            // the replay throws.
            final ByteBuf buffer = Unpooled.wrappedBuffer(payload);
            try {
                PacketFactory.replayClientbound(PacketWrapper.create(type, buffer, user()));
            } finally {
                buffer.release();
            }
        });
        flush();
    }

    public void flush() {
        // One update can be split into several fragments, each sent as its own custom payload on
        // the viabedrock:player_skin channel.
        flush(update -> NativeSkinFragment.split(update.player(), update.localPlayer(), update.data(), fragment -> {
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            packet.write(Types.STRING, "viabedrock:player_skin");
            packet.write(NativeSkinFragment.TYPE, fragment);
            packet.send(BedrockProtocol.class);
        }));
    }

    /**
     * Returns without sending until all three conditions hold, leaving the skins queued for a
     * later update or markJoined call. Removing an update only after send keeps it queued if send
     * throws.
     */
    void flush(final Consumer<Update> send) {
        if (!this.joined || this.user().getProtocolInfo().getServerState() != State.PLAY || !this.user().get(ChannelStorage.class).hasChannel("viabedrock:player_skin")) return;
        while (!this.pending.isEmpty()) {
            final Update update = this.pending.getFirst();
            send.accept(update);
            this.pendingBytes -= update.data().length;
            this.pending.removeFirst();
        }
    }

    private record DeferredPacket(ClientboundBedrockPackets type, byte[] payload) {
    }

    /**
     * data holds the skin as encoded by NativeSkinFragment.encode.
     */
    record Update(UUID player, boolean localPlayer, byte[] data) {
    }
}
