package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.model.CommandBlockEdit;
import net.draberia.viabedrock.api.model.CommandBlockOpen;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.CommandBlockSession;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The command block screen: the server opens it, the companion mod edits the block through it.
 */
public final class CommandBlockPackets {

    /**
     * A Bedrock CONTAINER_OPEN of a command block starts a session and shows the mod's screen.
     */
    public static void open(final UserConnection user, final byte containerId, final BlockPosition position) {
        user.put(new CommandBlockSession(containerId, position));
        send(user, new CommandBlockOpen(true, containerId, position));
    }

    /**
     * The client closed the screen: edits stop and the server is told; the session ends with the
     * server's close. Returns whether the container was the session's.
     */
    public static boolean closeFromClient(final UserConnection user, final byte containerId) {
        final CommandBlockSession session = user.get(CommandBlockSession.class);
        if (session == null || !session.matches(containerId)) return false;
        session.beginClose();
        final PacketWrapper close = PacketWrapper.create(ServerboundBedrockPackets.CONTAINER_CLOSE, user);
        close.write(Types.BYTE, containerId);
        close.write(Types.BYTE, (byte) ContainerType.COMMAND_BLOCK.getValue());
        close.write(Types.BOOLEAN, false); // not server initiated
        close.sendToServer(BedrockProtocol.class);
        return true;
    }

    /**
     * The server closed the session's container: the session and the mod's screen end. Returns
     * whether the container was the session's.
     */
    public static boolean closeFromServer(final UserConnection user, final byte containerId) {
        final CommandBlockSession session = user.get(CommandBlockSession.class);
        if (session == null || !session.matches(containerId)) return false;
        user.remove(CommandBlockSession.class);
        send(user, new CommandBlockOpen(false, containerId, null));
        return true;
    }

    /**
     * The mod's edit becomes a Bedrock COMMAND_BLOCK_UPDATE, only for the open block; the name and
     * last output are the block entity's own.
     */
    public static void edit(final UserConnection user, final CommandBlockEdit edit) {
        final CommandBlockSession session = user.get(CommandBlockSession.class);
        if (session == null || !session.canEdit(edit.position())) return;
        final BedrockBlockEntity blockEntity = user.get(ChunkTracker.class).getBlockEntity(edit.position());
        final CompoundTag tag = blockEntity == null ? new CompoundTag() : blockEntity.tag();
        final PacketWrapper update = PacketWrapper.create(ServerboundBedrockPackets.COMMAND_BLOCK_UPDATE, user);
        update.write(Types.BOOLEAN, true); // a block, not a minecart
        update.write(BedrockTypes.BLOCK_POSITION, edit.position());
        update.write(BedrockTypes.UNSIGNED_VAR_INT, edit.mode());
        update.write(Types.BOOLEAN, !edit.automatic()); // needs redstone
        update.write(Types.BOOLEAN, edit.conditional());
        update.write(BedrockTypes.STRING, edit.command());
        update.write(BedrockTypes.STRING, tag.getString("LastOutput", ""));
        update.write(BedrockTypes.STRING, tag.getString("CustomName", ""));
        update.write(BedrockTypes.STRING, tag.getString("CustomName", "")); // filtered name
        update.write(Types.BOOLEAN, edit.trackOutput());
        update.write(BedrockTypes.INT_LE, edit.tickDelay());
        update.write(Types.BOOLEAN, edit.executeOnFirstTick());
        update.sendToServer(BedrockProtocol.class);
    }

    private static void send(final UserConnection user, final CommandBlockOpen message) {
        if (!user.get(ChannelStorage.class).hasChannel(CommandBlockOpen.CHANNEL)) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, CommandBlockOpen.CHANNEL);
        packet.write(CommandBlockOpen.TYPE, message);
        packet.send(BedrockProtocol.class);
    }

    private CommandBlockPackets() {
    }

}
