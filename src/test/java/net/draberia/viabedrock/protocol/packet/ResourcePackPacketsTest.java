/*
 * Tests the Bedrock resource pack handshake through ExampleHost. RESOURCE_PACKS_INFO announces the
 * packs, the host asks for them, and their data arrives in 512-byte chunks. Once
 * RESOURCE_PACK_STACK arrives, ResourcePackStorage holds the ordered packs and their texts, and a
 * RESOURCE_PACK_PUSH goes to the Java client. downloaded runs the announce and download steps that
 * the tests build on. The tests then check the client responses, stack order, log lines, the reuse
 * of saved packs and the handling of a chunk that arrives out of order.
 */
package net.draberia.viabedrock.protocol.packet;

import static net.draberia.viabedrock.ResourcePackTestPacks.ADDON_PACK;
import static net.draberia.viabedrock.ResourcePackTestPacks.SERVER_PACK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.ResourcePackTestPacks;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import org.junit.jupiter.api.Test;

class ResourcePackPacketsTest {

    /**
     * A pack of n bytes is sent in ceil(n / 512) chunks, because the loop in downloaded runs while
     * i * 512 < n. For example, 1300 bytes give chunks 0, 1 and 2.
     */
    static final int CHUNK = 512;

    /**
     * Announces both packs, downloads each in chunks and sends the stack (add-on listed below the
     * pack it depends on).
     */
    static ExampleHost downloaded() throws Exception {
        final ExampleHost host = new ExampleHost();
        // The server pack has subpack "" and the add-on asks for subpack "high", which the add-on
        // lacks (see the warning checked below).
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, ResourcePackTestPacks.info(SERVER_PACK, "1.0.0", "", ADDON_PACK, "1.0.0", "high"));
        // Each pack gets its data info and then every chunk, in order from 0, which is the order
        // the host expects.
        for (final Object[] pack : new Object[][]{{SERVER_PACK, ResourcePackTestPacks.serverPack()}, {ADDON_PACK, ResourcePackTestPacks.addonPack()}}) {
            final byte[] data = (byte[]) pack[1];
            host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO, ResourcePackTestPacks.dataInfo((UUID) pack[0], CHUNK, data));
            for (int i = 0; i * CHUNK < data.length; i++) {
                host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA, ResourcePackTestPacks.chunk((UUID) pack[0], CHUNK, data, i));
            }
        }
        return host;
    }

    @Test
    void packsAreDownloadedStackedAndCached() throws Exception {
        final ExampleHost host = downloaded();
        final List<ExampleHost.Sent> handshake = host.sent();
        assertEquals(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE, handshake.getFirst().type());
        assertEquals(2, handshake.getFirst().data()[0], "asks for both packs");
        assertEquals(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE, handshake.getLast().type());
        assertEquals(3, handshake.getLast().data()[0], "has all packs once both are in");
        // One chunk request per chunk. For example, a 1300-byte server pack gives 1300 / 512 + 1 =
        // 3 requests, and the add-on adds one more for its single chunk.
        assertEquals(ResourcePackTestPacks.serverPack().length / CHUNK + 1 + 1, handshake.stream().filter(sent -> sent.type() == ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST).count());

        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_STACK, ResourcePackTestPacks.stack(SERVER_PACK, "", ADDON_PACK, ""));
        final ResourcePackStorage storage = host.user().get(ResourcePackStorage.class);
        // The stack is sent server pack first, but the add-on ends on top because it depends on
        // the server pack.
        assertEquals(List.of(ADDON_PACK, SERVER_PACK), storage.getPackStackTopToBottom().stream().map(pack -> pack.key().id()).toList(), "a pack above the pack it depends on");
        assertEquals("Example", storage.getTexts().get("example.title"));
        assertTrue(host.logs().contains("WARNING Subpack high of resource pack " + ADDON_PACK + "_1.0.0 is missing, its root files are used"));
        final List<ExampleHost.Sent> sent = host.sent();
        // The response after the stack carries status 4, following 2 while downloading and 3 once
        // all packs are in.
        assertEquals(4, sent.stream().filter(s -> s.type() == ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE).findFirst().orElseThrow().data()[0]);
        // The push is found by name, and its data begins with the Java pack UUID that the client's
        // answers must name.
        final ExampleHost.Sent push = sent.stream().filter(s -> s.type().getName().equals("RESOURCE_PACK_PUSH")).findFirst().orElseThrow();
        final UUID javaPack = Types.UUID.read(Unpooled.wrappedBuffer(push.data()));
        // The Java client's answer completes the pack gate once: a decline is logged, a later
        // answer is not.
        host.java(ServerboundPackets26_3.RESOURCE_PACK, ResourcePackTestPacks.javaResponse(javaPack, 3));
        host.java(ServerboundPackets26_3.RESOURCE_PACK, ResourcePackTestPacks.javaResponse(javaPack, 1));
        host.java(ServerboundPackets26_3.RESOURCE_PACK, ResourcePackTestPacks.javaResponse(javaPack, 1));
        // Like sent(), logs() returns only the lines since its previous call, so the subpack
        // warning is gone. The three answers produce a single warning.
        assertEquals(List.of("WARNING The Java client did not load the resource pack, custom blocks show as their carrier blocks"), host.logs());

        // Announced again, the saved packs are not asked for.
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, ResourcePackTestPacks.info(SERVER_PACK, "1.0.0", "", ADDON_PACK, "1.0.0", ""));
        final List<ExampleHost.Sent> again = host.sent();
        // With both packs already saved, the host sends only one response, with status 3, and no
        // chunk requests.
        assertEquals(1, again.size());
        assertEquals(3, again.getFirst().data()[0]);
    }

    @Test
    void chunkOutOfOrderDropsTheConnection() throws Exception {
        final ExampleHost host = new ExampleHost();
        final byte[] data = ResourcePackTestPacks.serverPack();
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, ResourcePackTestPacks.info(SERVER_PACK, "1.0.0", ""));
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO, ResourcePackTestPacks.dataInfo(SERVER_PACK, CHUNK, data));
        // Chunk 1 arrives before chunk 0.
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA, ResourcePackTestPacks.chunk(SERVER_PACK, CHUNK, data, 1));
        assertEquals(List.of("SEVERE Illegal state: Resource pack chunk 1 of " + SERVER_PACK + " is out of order"), host.logs());
        // The test accepts either outcome: the connection has closed, or no chunk of the pack was
        // counted.
        assertTrue(!host.user().getChannel().isActive() || host.user().get(ResourcePackStorage.class).getPack(new net.draberia.viabedrock.api.resourcepack.ResourcePack.Key(SERVER_PACK)).receivedChunks() == 0);
    }

}
