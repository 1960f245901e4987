/*
 * Tests how Bedrock player list, player skin and locator bar packets are translated for a Java
 * client through ExampleHost. playerList, playerSkin and waypoint encode the server packet bodies.
 * The tests check that entries received before START_GAME are only sent after it, with the client
 * player's Bedrock UUID replaced by the UUID the Java client logged in with. Skins go out as
 * NativeSkinFragment records once their channel is registered, and a skin over the size cap throws
 * without blocking later skins. Each locator bar change produces a LocatorBarSnapshot payload
 * followed by a TRACKED_WAYPOINT packet.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.LocatorBarUpdate;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class PlayerListPacketsTest {

    /**
     * LOCAL is the client player's Bedrock UUID, OTHER a second player's, and GROUP the id of the
     * waypoint group.
     */
    private static final UUID LOCAL = new UUID(0xAAAAL, 1L), OTHER = new UUID(0xBBBBL, 2L), GROUP = new UUID(0x1111L, 0x2222L);

    /**
     * The skin image is 1 wide, and its height is the byte count divided by 4: 4 bytes give a 1x1
     * image, while MAX_SKIN_BYTES bytes give a column MAX_SKIN_BYTES / 4 high. The second image is
     * empty, at 0x0.
     */
    private static SkinData skin(final byte[] pixels) {
        return new SkinData("skin", "", "{}", new SkinData.Image(1, pixels.length / 4, pixels), List.of(), new SkinData.Image(0, 0, new byte[0]), "", "1.0.0", "", "", "skin", "wide", "#0",
            List.of(), List.of(), false, false, false, false, false);
    }

    /**
     * PLAYER_LIST adding the client player (unique id -5) and another player.
     */
    static byte[] playerList() {
        return TestPackets.bytes(buffer -> {
            buffer.writeByte(0); // add
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 2);
            // Each entry writes its UUID, its unique id as a VarLong and its name. The client
            // player is the one with -5.
            for (final Object[] entry : new Object[][]{{LOCAL, -5L, "Steve"}, {OTHER, -9L, "Alex"}}) {
                BedrockTypes.UUID.write(buffer, (UUID) entry[0]);
                BedrockTypes.VAR_LONG.writePrimitive(buffer, (Long) entry[1]);
                BedrockTypes.STRING.write(buffer, (String) entry[2]);
                BedrockTypes.STRING.write(buffer, "");
                BedrockTypes.STRING.write(buffer, "");
                buffer.writeIntLE(7);
                // Both entries carry the same 4-byte skin, which is sent later as a fragment.
                BedrockTypes.SKIN.write(buffer, skin(new byte[]{1, 2, 3, 4}));
                buffer.writeBoolean(false).writeBoolean(false).writeBoolean(false).writeIntLE(-1);
            }
            buffer.writeBoolean(true).writeBoolean(true);
        });
    }

    /**
     * Encodes the player's UUID and the skin, then two empty strings and a true flag.
     */
    private static byte[] playerSkin(final UUID player, final SkinData skin) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UUID.write(buffer, player);
            BedrockTypes.SKIN.write(buffer, skin);
            BedrockTypes.STRING.write(buffer, "");
            BedrockTypes.STRING.write(buffer, "");
            buffer.writeBoolean(true);
        });
    }

    /**
     * Encodes one update for GROUP. The flag int is LocatorBarUpdate.POSITION only when a position
     * is given, and in that case the position and a VarInt 0 follow. The action byte comes last.
     */
    private static byte[] waypoint(final int action, final Position3f position) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            BedrockTypes.UUID.write(buffer, GROUP);
            buffer.writeIntLE(position == null ? 0 : LocatorBarUpdate.POSITION);
            buffer.writeBoolean(false);
            buffer.writeBoolean(position != null);
            if (position != null) {
                BedrockTypes.POSITION_3F.write(buffer, position);
                BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
            }
            buffer.writeZero(5); // texture, icon size, color, authority, actor absent
            buffer.writeByte(action);
        });
    }

    @Test
    void skinsBeforeTheJoinAreReplayedAndWaitForTheirChannel() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.PLAYER_LIST, playerList());
        // Before START_GAME the host has no player to translate for, so the list is held back.
        assertEquals(List.of(), host.sent(), "nothing before the join");
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        final UUID localJava = host.user().getProtocolInfo().getUuid();
        final List<ExampleHost.Sent> joined = host.sent();
        final ExampleHost.Sent info = joined.stream().filter(sent -> sent.type() == ClientboundPackets26_3.PLAYER_INFO_UPDATE).findFirst().orElseThrow();
        // Skips the first byte of the Java packet, then reads the entry count and the first
        // entry's UUID.
        final ByteBuf entries = Unpooled.wrappedBuffer(info.data()).skipBytes(1);
        assertEquals(2, Types.VAR_INT.readPrimitive(entries));
        assertEquals(localJava, Types.UUID.read(entries), "the client player keeps the UUID it logged in with");
        // Only packets without a plugin channel have gone out; the skin fragments are still
        // queued.
        assertEquals(List.of(), joined.stream().filter(sent -> sent.channel() != null).toList(), "the skins wait for their channel");

        // Registering the skin channel releases the queued fragments in list order. localPlayer is
        // set only for the client player's fragment.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeSkinFragment.CHANNEL));
        final List<NativeSkinFragment> fragments = host.sent().stream().map(sent -> (NativeSkinFragment) sent.record()).toList();
        assertEquals(List.of(localJava, OTHER), fragments.stream().map(NativeSkinFragment::player).toList());
        assertEquals(List.of(true, false), fragments.stream().map(NativeSkinFragment::localPlayer).toList());

        // After the join a skin goes straight out, the client player's under its Java UUID.
        host.bedrock(ClientboundBedrockPackets.PLAYER_SKIN, playerSkin(LOCAL, skin(new byte[]{5, 6, 7, 8})));
        final NativeSkinFragment local = (NativeSkinFragment) host.sent().getFirst().record();
        assertEquals(localJava, local.player());
        // The fragment data decodes with the Bedrock SKIN type, and its first pixel byte is the 5
        // from the new skin.
        assertEquals(skin(new byte[]{5, 6, 7, 8}).skinImage().data()[0], BedrockTypes.SKIN.read(Unpooled.wrappedBuffer(local.data())).skinImage().data()[0]);

        // Removing the client player removes the entry it was added with.
        host.bedrock(ClientboundBedrockPackets.PLAYER_LIST, TestPackets.bytes(buffer -> {
            // Action 1 removes entries. The only entry here is the client's Bedrock UUID.
            buffer.writeByte(1).writeByte(1); // remove, one entry
            BedrockTypes.UUID.write(buffer, LOCAL);
        }));
        // Skips the first byte as at the join. The Java remove packet names the Java UUID, not
        // LOCAL.
        assertEquals(localJava, Types.UUID.read(Unpooled.wrappedBuffer(host.sent().getFirst().data()).skipBytes(1)));
    }

    @Test
    void skinLargerThanTheCapIsRefused() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeSkinFragment.CHANNEL));
        host.sent();
        // Handling the skin throws, because its image alone is MAX_SKIN_BYTES and the other skin
        // fields add more, and nothing is queued.
        assertThrows(IndexOutOfBoundsException.class, () -> host.bedrock(ClientboundBedrockPackets.PLAYER_SKIN, playerSkin(OTHER, skin(new byte[NativeSkinFragment.MAX_SKIN_BYTES]))));
        assertEquals(List.of(), host.sent());
        // The refused skin leaves no state behind, so a 4-byte skin for the same player goes out
        // as usual.
        host.bedrock(ClientboundBedrockPackets.PLAYER_SKIN, playerSkin(OTHER, skin(new byte[4])));
        assertEquals(1, host.sent().size(), "the next skin still goes out");
    }

    @Test
    void waypointsAreTrackedUntilRemoved() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        // The locator bar channel is registered by its literal name.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register("viabedrock:locator_bar_v1"));
        host.sent();
        // The waypoint is added at x 10.5, moved to x 12.5 and then removed.
        host.bedrock(ClientboundBedrockPackets.LOCATOR_BAR, waypoint(LocatorBarUpdate.ADD, new Position3f(10.5F, 70F, -20.5F)));
        host.bedrock(ClientboundBedrockPackets.LOCATOR_BAR, waypoint(LocatorBarUpdate.UPDATE, new Position3f(12.5F, 70F, -20.5F)));
        host.bedrock(ClientboundBedrockPackets.LOCATOR_BAR, waypoint(LocatorBarUpdate.REMOVE, null));
        final List<ExampleHost.Sent> sent = host.sent();
        // Each update yields a snapshot payload followed by a waypoint packet, so indices 0, 2 and
        // 4 are snapshots and 1, 3 and 5 are waypoint packets.
        assertEquals(List.of(ClientboundPackets26_3.CUSTOM_PAYLOAD, ClientboundPackets26_3.TRACKED_WAYPOINT, ClientboundPackets26_3.CUSTOM_PAYLOAD, ClientboundPackets26_3.TRACKED_WAYPOINT,
            ClientboundPackets26_3.CUSTOM_PAYLOAD, ClientboundPackets26_3.TRACKED_WAYPOINT), sent.stream().map(ExampleHost.Sent::type).toList());
        assertEquals(new Position3f(12.5F, 70F, -20.5F), ((LocatorBarSnapshot) sent.get(2).record()).waypoints().get(GROUP).position().position());
        // After the remove, the snapshot has no waypoints left.
        assertEquals(List.of(), ((LocatorBarSnapshot) sent.get(4).record()).waypoints().keySet().stream().toList());
        // Track, update (block x 12) and untrack.
        assertEquals(List.of(0, 2, 1), List.of(1, 3, 5).stream().map(i -> (int) sent.get(i).data()[0]).toList());
        // Skips the operation byte, one more byte and the 16-byte UUID, then a string and two
        // bytes, which brings the read to the x coordinate, 12.5 written as block 12.
        final ByteBuf update = Unpooled.wrappedBuffer(sent.get(3).data()).skipBytes(1 + 1 + 16);
        Types.STRING.read(update);
        update.skipBytes(1 + 1);
        assertEquals(12, Types.VAR_INT.readPrimitive(update));
    }

}
