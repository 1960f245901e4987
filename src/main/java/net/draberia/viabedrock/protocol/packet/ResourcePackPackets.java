/*
 * Mediates the Bedrock resource pack handshake between the Bedrock server and the Java client,
 * answering for the client in both the configuration and play states. The info packet records each
 * announced pack in ResourcePackStorage, loading it from the provider when possible and otherwise
 * asking the server for it. The data-info and chunk packets then download each missing pack one
 * chunk at a time and save it. The stack packet orders the loaded packs, and the Java pack built
 * from them is pushed to the Java client. That client's RESOURCE_PACK answer resolves the
 * CustomBlockPackStorage gate that pushJavaPack stored.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.protocol.remapper.PacketHandler;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.ResourcePackStack;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.draberia.viabedrock.protocol.provider.ResourcePackProvider;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.CustomBlockPackStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The Bedrock pack handshake, played as the Bedrock client: the packs the provider lacks are
 * downloaded chunk by chunk and saved, the stack is ordered, and the Java pack built from it is
 * pushed to the Java client.
 */
public final class ResourcePackPackets {

    /**
     * RESOURCE_PACK_CLIENT_RESPONSE statuses.
     */
    private static final int SEND_PACKS = 2, HAVE_ALL_PACKS = 3, COMPLETED = 4;
    /**
     * The Java client's RESOURCE_PACK action for a pack it loaded; 3 (accepted) and 4 (downloaded)
     * come before the end, every other one ends it without the pack.
     */
    private static final int JAVA_LOADED = 0, JAVA_ACCEPTED = 3, JAVA_DOWNLOADED = 4;

    private ResourcePackPackets() {
    }

    /**
     * Every Bedrock handler cancels its wrapper and answers with packets it builds itself, so none
     * of these Bedrock packets reach the Java client.
     */
    public static void register(final BedrockProtocol protocol) {
        bothStates(protocol, ClientboundBedrockPackets.RESOURCE_PACKS_INFO, wrapper -> {
            wrapper.cancel();
            // The rest of the packet is wrapped in a ByteBuf so BedrockTypes can parse its fields
            // straight from the buffer.
            final ByteBuf data = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            data.skipBytes(4); // required, has add-ons, has scripts, vibrant visuals disabled
            BedrockTypes.UUID.read(data); // world template id
            BedrockTypes.STRING.read(data); // world template version
            final ResourcePackStorage storage = wrapper.user().get(ResourcePackStorage.class);
            final List<String> missing = new ArrayList<>();
            // The pack count is an unsigned little-endian short, so it ranges from 0 to 65535.
            final int count = data.readUnsignedShortLE();
            for (int i = 0; i < count; i++) {
                final ResourcePack.Key key = new ResourcePack.Key(BedrockTypes.UUID.read(data));
                final String version = BedrockTypes.STRING.read(data);
                data.skipBytes(8); // size
                BedrockTypes.STRING.read(data); // content key
                final String subpack = BedrockTypes.STRING.read(data);
                BedrockTypes.STRING.read(data); // content identity
                data.skipBytes(3); // has scripts, add-on, ray tracing
                BedrockTypes.STRING.read(data); // CDN URL
                // A pack is treated as missing when the provider lacks it or when load returns
                // null; a missing pack is stored unloaded and will be filled by the download.
                ResourcePack pack = provider().has(key, version) ? provider().load(key, version) : null;
                if (pack == null) {
                    pack = new ResourcePack(key, version);
                    // This string is what the server echoes back as the pack id in the data
                    // packets, and pack() resolves it by the text before its first underscore.
                    missing.add(pack.toString());
                }
                pack.setSubpackName(subpack);
                storage.addPack(pack);
            }
            final PacketWrapper response = PacketWrapper.create(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE, wrapper.user());
            // With no missing packs the client reports it has them all; otherwise it asks for the
            // listed ids. For example, three packs with one missing yield status 2, a count of 1
            // and that one id.
            response.write(Types.BYTE, (byte) (missing.isEmpty() ? HAVE_ALL_PACKS : SEND_PACKS));
            response.write(BedrockTypes.SHORT_LE, (short) missing.size());
            for (final String id : missing) response.write(BedrockTypes.STRING, id);
            response.sendToServer(BedrockProtocol.class);
        });
        bothStates(protocol, ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO, wrapper -> {
            wrapper.cancel();
            final String packId = wrapper.read(BedrockTypes.STRING);
            final int chunkSize = wrapper.read(BedrockTypes.INT_LE);
            final int chunkCount = wrapper.read(BedrockTypes.INT_LE);
            final long size = wrapper.read(BedrockTypes.LONG_LE);
            final ResourcePack pack = pack(wrapper.user(), packId);
            if (pack == null) return;
            // Only chunk 0 is requested here; each later chunk is requested by the chunk handler
            // once the one before it has been processed.
            pack.startDownload(chunkSize, chunkCount, size);
            requestChunk(wrapper.user(), packId, 0);
        });
        bothStates(protocol, ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA, wrapper -> {
            wrapper.cancel();
            final String packId = wrapper.read(BedrockTypes.STRING);
            final int index = wrapper.read(BedrockTypes.INT_LE);
            final long offset = wrapper.read(BedrockTypes.LONG_LE);
            // The chunk length is a var-int prefix, and exactly that many bytes are copied out of
            // the remaining payload.
            final byte[] bytes = new byte[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES)).readBytes(bytes);
            final ResourcePack pack = pack(wrapper.user(), packId);
            if (pack == null) return;
            final boolean complete;
            try {
                // processChunk reports whether the pack is complete, and a rejected chunk throws
                // IllegalStateException, which drops the connection.
                complete = pack.processChunk(index, offset, bytes);
            } catch (final IllegalStateException e) {
                BedrockProtocol.kickForIllegalState(wrapper.user(), e.getMessage());
                return;
            }
            if (!complete) {
                // Chunks are fetched strictly in sequence. With a chunk count of 3, chunk 0
                // requests 1, chunk 1 requests 2, and chunk 2 completes the pack.
                requestChunk(wrapper.user(), packId, index + 1);
                return;
            }
            provider().save(pack, pack.toString());
            // With several missing packs, only the chunk that completes the last unloaded pack
            // sends the final HAVE_ALL_PACKS.
            if (wrapper.user().get(ResourcePackStorage.class).getPacks().stream().allMatch(ResourcePack::isLoaded)) {
                final PacketWrapper response = PacketWrapper.create(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE, wrapper.user());
                response.write(Types.BYTE, (byte) HAVE_ALL_PACKS);
                response.write(BedrockTypes.SHORT_LE, (short) 0);
                response.sendToServer(BedrockProtocol.class);
            }
        });
        bothStates(protocol, ClientboundBedrockPackets.RESOURCE_PACK_STACK, wrapper -> {
            wrapper.cancel();
            final boolean required = wrapper.read(Types.BOOLEAN);
            final ResourcePackStorage storage = wrapper.user().get(ResourcePackStorage.class);
            final List<ResourcePack> packs = new ArrayList<>();
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < count; i++) {
                final ResourcePack.Key key = new ResourcePack.Key(UUID.fromString(wrapper.read(BedrockTypes.STRING)));
                wrapper.read(BedrockTypes.STRING); // version
                final String subpack = wrapper.read(BedrockTypes.STRING);
                final ResourcePack pack = storage.getPack(key);
                // Packs the client already has (the vanilla ones) were never announced.
                if (pack == null || !pack.isLoaded()) continue;
                // An empty subpack name in the stack keeps the name set from the info packet.
                if (!subpack.isEmpty()) pack.setSubpackName(subpack);
                // A subpack whose folder holds no files still leaves the pack in the stack, so the
                // root files are used.
                if (!pack.subpackName().isEmpty() && pack.rawContent().getFilesDeep("subpacks/" + pack.subpackName() + "/", "").isEmpty()) {
                    ViaBedrock.getPlatform().getLogger().warning("Subpack " + pack.subpackName() + " of resource pack " + pack + " is missing, its root files are used");
                }
                packs.add(pack);
            }
            // The ordered server packs are stored together with the builtin packs that the builtin
            // provider loads for this user.
            storage.setPackStack(ResourcePackStack.orderTopToBottom(packs), Via.getManager().getProviders().get(BuiltinResourcePackProvider.class).load(wrapper.user()));

            final PacketWrapper response = PacketWrapper.create(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE, wrapper.user());
            // The server is told the handshake is complete before the Java pack is built, so the
            // build does not hold up the Bedrock login.
            response.write(Types.BYTE, (byte) COMPLETED);
            response.write(BedrockTypes.SHORT_LE, (short) 0);
            response.sendToServer(BedrockProtocol.class);
            // Any exception from building, serving or hashing the pack propagates out of this
            // handler.
            pushJavaPack(wrapper.user(), required);
        });
        // Java actions 3 and 4 are intermediate, so they leave the gate open. Any other action
        // completes it, with loaded true only for action 0; for example, action 1 completes it
        // with false.
        final PacketHandler javaResponse = wrapper -> {
            wrapper.cancel();
            final UUID packId = wrapper.read(Types.UUID);
            final int action = wrapper.read(Types.VAR_INT);
            final CustomBlockPackStorage gate = wrapper.user().get(CustomBlockPackStorage.class);
            // The gate is null until pushJavaPack has stored one, so an answer that arrives
            // earlier is ignored.
            if (gate != null && action != JAVA_ACCEPTED && action != JAVA_DOWNLOADED) {
                gate.complete(packId, action == JAVA_LOADED);
            }
        };
        // The mapping is null and the handler cancels the packet, so the Java answer is consumed
        // here and never forwarded to the Bedrock server.
        protocol.registerServerbound(State.CONFIGURATION, ServerboundPackets26_3.RESOURCE_PACK, null, javaResponse);
        protocol.registerServerbound(State.PLAY, ServerboundPackets26_3.RESOURCE_PACK, null, javaResponse);
    }

    private static void bothStates(final BedrockProtocol protocol, final ClientboundBedrockPackets packet, final PacketHandler handler) {
        // The same handler is registered for a packet in both the configuration and play states.
        protocol.registerClientboundTransition(packet, State.CONFIGURATION, handler, State.PLAY, handler);
    }

    private static ResourcePackProvider provider() {
        // The provider is looked up from the Via manager on every call, not cached.
        return Via.getManager().getProviders().get(ResourcePackProvider.class);
    }

    /**
     * The announced pack a "uuid_version" id names; an unknown one drops the connection.
     */
    private static ResourcePack pack(final UserConnection user, final String packId) {
        // For "uuid_version" the UUID part ends at the first underscore, and an id with no
        // underscore is parsed whole.
        final int separator = packId.indexOf('_');
        ResourcePack pack = null;
        try {
            pack = user.get(ResourcePackStorage.class).getPack(new ResourcePack.Key(UUID.fromString(separator < 0 ? packId : packId.substring(0, separator))));
        } catch (final IllegalArgumentException ignored) {
        }
        if (pack == null) BedrockProtocol.kickForIllegalState(user, "Unknown resource pack " + packId);
        return pack;
    }

    private static void requestChunk(final UserConnection user, final String packId, final int index) {
        final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST, user);
        request.write(BedrockTypes.STRING, packId);
        request.write(BedrockTypes.INT_LE, index);
        request.sendToServer(BedrockProtocol.class);
    }

    /**
     * Builds the Java pack, has the platform serve it, and pushes its URL and SHA-1 to the Java
     * client. Its answer completes the CustomBlockPackStorage gate.
     */
    static void pushJavaPack(final UserConnection user, final boolean required) throws Exception {
        final byte[] javaPack = ResourcePackRewriter.zip(ResourcePackRewriter.buildJavaPack(user.get(ResourcePackStorage.class)));
        // The name-based UUID comes from the zip bytes, so an identical pack always gets the same
        // id.
        final UUID packId = UUID.nameUUIDFromBytes(javaPack);
        final String url = ViaBedrock.getPlatform().serveResourcePack(packId, javaPack);
        final CustomBlockPackStorage gate = new CustomBlockPackStorage(loaded -> {
            if (!loaded) ViaBedrock.getPlatform().getLogger().warning("The Java client did not load the resource pack, custom blocks show as their carrier blocks");
        });
        // The gate expects this id and is stored before the push is sent, so the Java client's
        // answer always finds it.
        gate.expect(packId);
        user.put(gate);
        final PacketWrapper push = PacketWrapper.create(ClientboundPackets26_3.RESOURCE_PACK_PUSH, user);
        push.write(Types.UUID, packId);
        push.write(Types.STRING, url);
        // The hash is the SHA-1 of exactly the zipped bytes that were served, written as 40
        // lowercase hex characters.
        push.write(Types.STRING, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(javaPack)));
        push.write(Types.BOOLEAN, required);
        push.write(Types.BOOLEAN, false); // no prompt
        push.send(BedrockProtocol.class);
    }

}
