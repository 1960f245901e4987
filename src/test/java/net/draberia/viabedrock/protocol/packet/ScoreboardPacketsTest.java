/*
 * Sends hand-built Bedrock scoreboard packets through an ExampleHost and checks which Java packets
 * come out and what they hold. The display and score builders write payloads field by field in
 * Bedrock order. Each test feeds them in a chosen order, collects host.sent(), and reads the Java
 * bytes back with ViaVersion types. The cases cover a sidebar title drawn by a UI pack, a player
 * score mapped to the local player's name, and packets dropped for objectives or ids the host has
 * not seen.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.UiTestPacks;
import net.draberia.viabedrock.api.resourcepack.definition.ScoreboardUiDefinitions;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class ScoreboardPacketsTest {

    /**
     * Writes the four strings in list order (slot, objective id, display name, then the fixed
     * "dummy"), followed by a var-int of 1, so argument order decides field order.
     */
    static byte[] display(final String slot, final String objective, final String name) {
        return TestPackets.bytes(buffer -> {
            for (final String text : List.of(slot, objective, name, "dummy")) BedrockTypes.STRING.write(buffer, text);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1);
        });
    }

    /**
     * One fake-player score (change), or its removal.
     */
    static byte[] score(final boolean remove, final long id, final String objective, final int value, final String name) {
        return TestPackets.bytes(buffer -> {
            // Action byte 1 removes and 0 sets. One entry follows, keyed by the var-long
            // scoreboard id and carrying a little-endian int score.
            buffer.writeByte(remove ? 1 : 0);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            BedrockTypes.VAR_LONG.writePrimitive(buffer, id);
            BedrockTypes.STRING.write(buffer, objective);
            buffer.writeIntLE(value);
            if (!remove) {
                // Only a change writes the entry type byte and the holder name, so removals pass
                // null for name and their payload ends after the score.
                buffer.writeByte(3);
                BedrockTypes.STRING.write(buffer, name);
            }
        });
    }

    /**
     * Type names alone let the tests compare packet order as plain string lists.
     */
    private static List<String> types(final List<ExampleHost.Sent> sent) {
        return sent.stream().map(packet -> packet.type().getName()).toList();
    }

    @Test
    void sidebarScoresReachTheJavaScoreboard() throws Exception {
        final ExampleHost host = new ExampleHost();
        UiTestPacks.load(host.user());
        host.bedrock(ClientboundBedrockPackets.SET_DISPLAY_OBJECTIVE, display("sidebar", "coins", "Coins"));
        host.bedrock(ClientboundBedrockPackets.SET_SCORE, score(false, 4, "coins", 12, "Steve"));
        // The removal carries no name; the RESET_SCORE expected below still names Steve, the
        // holder that id 4 was given by the change before it.
        host.bedrock(ClientboundBedrockPackets.SET_SCORE, score(true, 4, "coins", 12, null));
        host.bedrock(ClientboundBedrockPackets.REMOVE_OBJECTIVE, TestPackets.bytes(buffer -> BedrockTypes.STRING.write(buffer, "coins")));
        final List<ExampleHost.Sent> sent = host.sent();
        // Four Bedrock packets give five Java ones: the first display also creates the objective,
        // and REMOVE_OBJECTIVE comes out as a SET_OBJECTIVE rather than a packet of its own.
        assertEquals(List.of("SET_OBJECTIVE", "SET_DISPLAY_OBJECTIVE", "SET_SCORE", "RESET_SCORE", "SET_OBJECTIVE"), types(sent));
        // The pack shows the title "Coins" as an image: its glyph in the image's font.
        final ByteBuf objective = Unpooled.wrappedBuffer(sent.getFirst().data());
        // Skips the objective name and the mode byte to reach the title component tag.
        Types.STRING.read(objective);
        objective.readByte();
        final CompoundTag title = (CompoundTag) Types.TAG.read(objective);
        assertEquals(ScoreboardUiDefinitions.IMAGE_CHARACTER, title.getString("text"));
        assertTrue(title.getString("font").startsWith("viabedrock:scoreboard/"));
        // Index 2 is the SET_SCORE that follows the create and display packets; its fields are
        // holder, objective, then value.
        final ByteBuf score = Unpooled.wrappedBuffer(sent.get(2).data());
        assertEquals("Steve", Types.STRING.read(score));
        assertEquals("coins", Types.STRING.read(score));
        assertEquals(12, Types.VAR_INT.readPrimitive(score));
        // The removal names the holder the scoreboard id was given.
        assertEquals("Steve", Types.STRING.read(Unpooled.wrappedBuffer(sent.get(3).data())));
    }

    @Test
    void theLocalPlayersScoreIsHeldUnderItsName() throws Exception {
        final ExampleHost host = new ExampleHost();
        // START_GAME and the player list come first so the host can tie unique id -5 to the player
        // named Steve.
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        host.bedrock(ClientboundBedrockPackets.PLAYER_LIST, PlayerListPacketsTest.playerList());
        host.bedrock(ClientboundBedrockPackets.SET_DISPLAY_OBJECTIVE, display("list", "kills", "Kills"));
        // A change of one player score (identity 1, scoreboard id 1) for the local player, unique id -5.
        host.bedrock(ClientboundBedrockPackets.SET_SCORE, TestPackets.bytes(buffer -> {
            // Single bytes serve as one-byte varints: 0 is the change action, 1 the entry count,
            // and 2 the zigzag form of scoreboard id 1.
            buffer.writeByte(0).writeByte(1).writeByte(2);
            BedrockTypes.STRING.write(buffer, "kills");
            // Score 3 as a little-endian int, then identity type 1, which is followed by a unique
            // id instead of a name.
            buffer.writeIntLE(3).writeByte(1);
            BedrockTypes.VAR_LONG.writePrimitive(buffer, -5L);
        }));
        final List<ExampleHost.Sent> sent = host.sent();
        // Finds the first SET_SCORE by type, because packets from the join and the player list
        // come before it in sent.
        assertEquals("Steve", Types.STRING.read(Unpooled.wrappedBuffer(sent.get(types(sent).indexOf("SET_SCORE")).data())));
    }

    @Test
    void scoresOfUnknownObjectivesAndIdsAreDropped() throws Exception {
        final ExampleHost host = new ExampleHost();
        // Sent before any display, so coins is still unknown and nothing comes out.
        host.bedrock(ClientboundBedrockPackets.SET_SCORE, score(false, 4, "coins", 12, "Steve"));
        host.bedrock(ClientboundBedrockPackets.SET_DISPLAY_OBJECTIVE, display("sidebar", "coins", "Coins"));
        // Id 9 was never given a holder, so this removal is dropped.
        host.bedrock(ClientboundBedrockPackets.SET_SCORE, score(true, 9, "coins", 0, null));
        host.bedrock(ClientboundBedrockPackets.REMOVE_OBJECTIVE, TestPackets.bytes(buffer -> BedrockTypes.STRING.write(buffer, "gems")));
        // A second display of the same objective updates it instead of creating it again.
        host.bedrock(ClientboundBedrockPackets.SET_DISPLAY_OBJECTIVE, display("list", "coins", "Coins"));
        final List<ExampleHost.Sent> sent = host.sent();
        // Only the two displays produce output; the second display yields SET_OBJECTIVE again,
        // checked below as an update.
        assertEquals(List.of("SET_OBJECTIVE", "SET_DISPLAY_OBJECTIVE", "SET_OBJECTIVE", "SET_DISPLAY_OBJECTIVE"), types(sent));
        final ByteBuf update = Unpooled.wrappedBuffer(sent.get(2).data());
        Types.STRING.read(update);
        // After the objective name, mode byte 2 marks the update.
        assertEquals(2, update.readByte());
    }

}
