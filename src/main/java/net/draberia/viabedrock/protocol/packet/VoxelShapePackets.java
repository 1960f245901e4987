/*
 * Feeds Bedrock voxel shape packets into the connection's VoxelShapeRegistry in both the
 * configuration and play states, forwarding nothing to the Java client.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.protocol.remapper.PacketHandler;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.VoxelShapeRegistry;

public final class VoxelShapePackets {

    private VoxelShapePackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        final PacketHandler handler = wrapper -> {
            wrapper.cancel();
            // The remaining bytes are wrapped for the registry to parse, and the finally block
            // releases the buffer even when parsing throws.
            final ByteBuf data = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            try {
                wrapper.user().get(VoxelShapeRegistry.class).read(data);
            } finally {
                data.release();
            }
        };
        protocol.registerClientboundTransition(ClientboundBedrockPackets.VOXEL_SHAPES, State.CONFIGURATION, handler, State.PLAY, handler);
    }

}
