package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.AbstractProtocol;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.ProtocolConstants;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;

/**
 * Builds and sends the packets that several parts of the translation share.
 */
public final class PacketFactory {

    private PacketFactory() {
    }

    /**
     * Runs a Bedrock packet through the protocol's handlers again, as if it had just arrived, and
     * sends what they produce.
     */
    public static void replayClientbound(final PacketWrapper wrapper) {
        final AbstractProtocol<?, ?, ?, ?> protocol = (AbstractProtocol<?, ?, ?, ?>) Via.getManager().getProtocolManager().getProtocol(ProtocolConstants.JAVA_VERSION, BedrockProtocolVersion.BEDROCK_LATEST);
        try {
            protocol.transform(Direction.CLIENTBOUND, wrapper);
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new IllegalStateException("Could not replay " + wrapper.getPacketType().getName(), e);
        }
    }

    /**
     * Tells the Bedrock server that the client closed the container.
     */
    public static void sendBedrockContainerClose(final UserConnection user, final byte containerId, final ContainerType type) {
        final PacketWrapper close = PacketWrapper.create(ServerboundBedrockPackets.CONTAINER_CLOSE, user);
        close.write(Types.BYTE, containerId);
        close.write(Types.BYTE, (byte) type.getValue());
        close.write(Types.BOOLEAN, false); // server initiated
        close.sendToServer(BedrockProtocol.class);
    }

}
