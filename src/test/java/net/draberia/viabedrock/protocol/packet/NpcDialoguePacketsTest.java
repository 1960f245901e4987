/*
 * Tests that Bedrock NPC_DIALOGUE packets reach a Java client as NativeNpcDialogueMessage records
 * on a registered plugin channel, and that the client's click actions go back to the server as
 * NPC_REQUEST packets. withNpc builds a joined ExampleHost with the NPC spawned (unique id 30,
 * runtime id 31) and the given channels registered. dialogue encodes the server packet, and
 * requests turns the outgoing NPC_REQUEST packets into "type text index" strings for comparison.
 * Each step calls sent() to take what has been sent so far, so the next assertion sees only the
 * packets its own input caused.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;
import org.junit.jupiter.api.Test;

class NpcDialoguePacketsTest {

    /**
     * One button labelled "Go" that runs "say go". It is both the NPC's ACTIONS data and the
     * dialogue's action list, and the opened scene refers to it as action 0.
     */
    static final String ACTIONS = "[{\"button_name\":\"Go\",\"data\":[],\"mode\":0,\"text\":\"say go\",\"type\":1}]";

    /**
     * Writes the unique id 30 as a little-endian long, then the action as a VarInt (the tests use
     * 0 to open and 1 to close), then four strings: the text "Hello there", an empty string, the
     * name "Guide" and the action JSON.
     */
    static byte[] dialogue(final int action, final String actions) {
        return TestPackets.bytes(buffer -> {
            buffer.writeLongLE(30L);
            BedrockTypes.VAR_INT.writePrimitive(buffer, action);
            for (final String text : List.of("Hello there", "", "Guide", actions)) BedrockTypes.STRING.write(buffer, text);
        });
    }

    /**
     * Joined (as a creative operator for the editor), the NPC (unique id 30, runtime id 31) and
     * the mod's channels; no server UI pack, so the bundled UI draws the NPC screen.
     */
    private static ExampleHost withNpc(final boolean editor, final String... channels) throws Exception {
        final ExampleHost host = new ExampleHost();
        final byte[] join = TestPackets.startGame();
        // Only the editor test needs a creative operator; otherwise the unchanged START_GAME bytes
        // are used.
        if (editor) {
            join[2] = 2; // creative
            for (int i = 3; i < join.length; i++) if (join[i] == 2 && join[i + 1] == 4 && join[i + 2] == 0) join[i] = 4; // operator, before the chunk tick range 4
        }
        host.bedrock(ClientboundBedrockPackets.START_GAME, join);
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(30, 31, "minecraft:npc", new Position3f(0, 64, 0),
            List.of(TestPackets.data(ActorDataIds.NAME, EntityDataTypesBedrock.STRING, "Guide"),
                TestPackets.data(ActorDataIds.NPC_DATA, EntityDataTypesBedrock.STRING, "{\"skin_list\":[{\"variant\":0},{\"variant\":1}]}"),
                TestPackets.data(ActorDataIds.ACTIONS, EntityDataTypesBedrock.STRING, ACTIONS))));
        // Registering the channels tells the host which plugin channels the client listens on, and
        // only these get NPC messages.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(channels));
        // Drops the join and spawn output so that tests start from an empty queue.
        host.sent();
        return host;
    }

    /**
     * NPC_REQUEST type and action index of each packet to the server.
     */
    private static List<String> requests(final List<ExampleHost.Sent> sent) {
        // Matches by packet name and decodes each body: a leading unsigned VarLong is skipped,
        // then come the request type byte, a string and the action index byte. An empty string
        // leaves two spaces, as in "6  0".
        return sent.stream().filter(packet -> packet.type().getName().equals("NPC_REQUEST")).map(packet -> {
            final ByteBuf data = Unpooled.wrappedBuffer(packet.data());
            BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(data);
            final short type = data.readUnsignedByte();
            final String text = BedrockTypes.STRING.read(data);
            return type + " " + text + " " + data.readUnsignedByte();
        }).toList();
    }

    @Test
    void dialogueIsOpenedAnsweredAndClosed() throws Exception {
        final ExampleHost host = withNpc(false, NativeNpcDialogueMessage.CHANNEL);
        host.bedrock(ClientboundBedrockPackets.NPC_DIALOGUE, dialogue(0, ACTIONS));
        List<ExampleHost.Sent> sent = host.sent();
        // The dialogue message goes first, ahead of any NPC_REQUEST packets.
        assertEquals(NativeNpcDialogueMessage.CHANNEL, sent.getFirst().channel());
        final NativeNpcDialogueMessage opened = (NativeNpcDialogueMessage) sent.getFirst().record();
        assertTrue(opened.scene().contains("\"text\":\"Go\"") && opened.scene().contains("\"action\":0"));
        assertEquals(List.of("6  0"), requests(sent)); // opening commands

        // button_id 0 picks the "Go" button. The answer must carry the responseIdentifier of the
        // opened message.
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, FormPacketsTest.click(opened.responseIdentifier(), tag -> tag.putInt("button_id", 0)));
        sent = host.sent();
        // A message with a null scene tells the client to close the NPC screen.
        assertNull(((NativeNpcDialogueMessage) sent.getFirst().record()).scene());
        assertEquals(List.of("1  0", "2  0"), requests(sent)); // the action, then the closing commands
        // A response after the dialogue closed is dropped.
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, FormPacketsTest.click(opened.responseIdentifier(), tag -> tag.putInt("button_id", 0)));
        assertTrue(host.sent().isEmpty());

        // The server closes a dialogue it opened.
        host.bedrock(ClientboundBedrockPackets.NPC_DIALOGUE, dialogue(0, ACTIONS));
        // Discards the output of the reopened dialogue so that only the close is checked.
        host.sent();
        host.bedrock(ClientboundBedrockPackets.NPC_DIALOGUE, dialogue(1, ""));
        assertNull(((NativeNpcDialogueMessage) host.sent().getFirst().record()).scene());

        // NPC_DATA that is not a JSON object still opens the dialogue.
        host.bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA, TestPackets.setActorData(31, List.of(TestPackets.data(ActorDataIds.NPC_DATA, EntityDataTypesBedrock.STRING, "x"))));
        host.bedrock(ClientboundBedrockPackets.NPC_DIALOGUE, dialogue(0, ACTIONS));
        // Exactly one message on the dialogue channel: malformed NPC_DATA neither stops the
        // dialogue nor sends it twice.
        assertEquals(1, host.sent().stream().filter(packet -> NativeNpcDialogueMessage.CHANNEL.equals(packet.channel())).count());
    }

    @Test
    void editorEditsBecomeNpcRequests() throws Exception {
        final ExampleHost host = withNpc(true, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.EDITOR_CHANNEL);
        host.bedrock(ClientboundBedrockPackets.NPC_DIALOGUE, dialogue(0, ACTIONS));
        final List<ExampleHost.Sent> sent = host.sent();
        // For a creative operator who registered both channels, only the editor channel gets the
        // dialogue.
        assertEquals(List.of(NativeNpcDialogueMessage.EDITOR_CHANNEL), sent.stream().map(ExampleHost.Sent::channel).toList());
        final String id = ((NativeNpcDialogueMessage) sent.getFirst().record()).responseIdentifier();
        // edit_type, data and action_index map directly onto the NPC_REQUEST type, text and index,
        // giving "3 Bob 0".
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, FormPacketsTest.click(id, tag -> {
            tag.putInt("edit_type", 3);
            tag.putString("data", "Bob");
            tag.putInt("action_index", 0);
        }));
        assertEquals(List.of("3 Bob 0"), requests(host.sent()));
    }

}
