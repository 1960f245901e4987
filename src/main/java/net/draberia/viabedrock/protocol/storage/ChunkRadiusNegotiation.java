/*
 * Requests a chunk radius from the Bedrock server and retries on the channel's event loop until
 * the request is acknowledged, the player spawns, or the object is removed. start marks the join
 * and sends the first request. updateRequest clamps the radius, resets the attempt count and arms
 * a retry, while acknowledge, markSpawned and onRemove cancel it. Unanswered retries first resend
 * the same radius, then fall back to radius 8, then kick the player.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import io.netty.util.concurrent.ScheduledFuture;

import java.util.concurrent.TimeUnit;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public class ChunkRadiusNegotiation extends StoredObject {

    private static final int RECOVERY_RADIUS = 8;
    private ScheduledFuture<?> retry;
    private int requestedRadius;
    private int attempts;
    private boolean joined;
    private boolean spawned;
    /**
     * Once set, a retry that is already scheduled returns without sending, and updateRequest arms
     * no new one.
     */
    private volatile boolean removed;

    public ChunkRadiusNegotiation(final UserConnection user) {
        super(user);
    }

    public void start(final int radius) {
        // This must be set before updateRequest runs, or updateRequest would not arm the first
        // retry.
        this.joined = true;
        this.updateRequest(radius);
        this.sendRequest(this.requestedRadius);
    }

    public int updateRequest(final int radius) {
        this.cancelRetry();
        // For example, 40 becomes 28 and 0 becomes 2, and the clamped value is also what the
        // caller gets back.
        this.requestedRadius = Math.clamp(radius, 2, 28);
        // This is the only place the count resets, so acknowledge stops the timer but leaves the
        // fallback sequence where it was.
        this.attempts = 0;
        if (this.joined && !this.spawned && !this.removed) {
            this.scheduleRetry(5);
        }
        return this.requestedRadius;
    }

    public void acknowledge() {
        this.cancelRetry();
    }

    public void markSpawned() {
        this.spawned = true;
        this.cancelRetry();
    }

    public void onRemove() {
        this.removed = true;
        this.cancelRetry();
    }

    private void scheduleRetry(final int seconds) {
        this.retry = this.user().getChannel().eventLoop().schedule(this::retry, seconds, TimeUnit.SECONDS);
    }

    private void retry() {
        this.retry = null;
        if (this.removed || !this.user().getChannel().isActive() || this.user().isPendingDisconnect()) {
            return;
        }
        // First resend the same radius, then fall back to a smaller one, then give up
        switch (++this.attempts) {
            case 1 -> {
                if (this.sendRequest(this.requestedRadius)) this.scheduleRetry(5);
            }
            case 2 -> {
                // With a requested radius of 8 or less, nothing is sent on this attempt but the
                // 20-second wait is still armed. If the send fails, the player has already been
                // kicked, so no retry follows.
                if (this.requestedRadius <= RECOVERY_RADIUS || this.sendRequest(RECOVERY_RADIUS)) {
                    this.scheduleRetry(20);
                }
            }
            default -> this.fail();
        }
    }

    private void cancelRetry() {
        if (this.retry != null) {
            this.retry.cancel(false);
            this.retry = null;
        }
    }

    public boolean sendRequest(final int radius) {
        try {
            final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.REQUEST_CHUNK_RADIUS, this.user());
            request.write(BedrockTypes.VAR_INT, radius);
            request.write(Types.BYTE, (byte) 28);
            request.sendToServer(BedrockProtocol.class);
            // Within this class, only the step-two fallback sends a radius that differs from the
            // requested one, so only it logs here.
            if (radius != this.requestedRadius) {
                ViaBedrock.getPlatform().getLogger().warning("Server did not acknowledge chunk radius " + this.requestedRadius + "; retrying with radius " + radius);
            }
            return true;
        } catch (final Exception e) {
            // Stops any pending retry before kicking, and the false return tells retry not to
            // schedule another.
            this.cancelRetry();
            BedrockProtocol.kickForIllegalState(this.user(), "Failed to request Bedrock chunks.", e);
            return false;
        }
    }

    protected void fail() {
        BedrockProtocol.kickForIllegalState(this.user(), "Server did not acknowledge the chunk radius. Please reconnect.");
    }

}
