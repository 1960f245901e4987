package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.List;

import net.draberia.viabedrock.SpecialTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.CommandBlockEdit;
import net.draberia.viabedrock.api.model.CommandBlockOpen;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import org.junit.jupiter.api.Test;

class SpecialContainersTest {

    private static final BlockPosition POSITION = new BlockPosition(0, 64, 0);

    private static List<String> names(final List<ExampleHost.Sent> sent) {
        return sent.stream().map(packet -> packet.toString().substring(0, packet.toString().lastIndexOf(' '))).toList();
    }

    @Test
    void furnaceShowsItsProgress() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(3, 2));
        final List<ExampleHost.Sent> opened = host.sent();
        assertEquals(List.of("to java OPEN_SCREEN", "to java CONTAINER_SET_DATA"), names(opened));
        // Java's arrow needs the total cook time, which Bedrock does not send: 200 ticks.
        assertEquals("to java CONTAINER_SET_DATA 03000300c8", opened.get(1).toString());

        // Planks as ingredient and fuel.
        host.bedrock(ClientboundBedrockPackets.INVENTORY_CONTENT, InventoryPacketsTest.content(host, 3, 3,
            InventoryPacketsTest.item(5, 4, 7), InventoryPacketsTest.item(5, 2, 8)));
        assertEquals(List.of("to java CONTAINER_SET_CONTENT"), names(host.sent()));
        // Cook time 100 (Java property 2), lit time 250 of 300 (0 and 1); the stored experience
        // (Bedrock data 3) has no Java property.
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 0, 100));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 1, 250));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 2, 300));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_SET_DATA, SpecialTestPackets.containerSetData(3, 3, 7));
        assertEquals(List.of("to java CONTAINER_SET_DATA 0300020064", "to java CONTAINER_SET_DATA 03000000fa", "to java CONTAINER_SET_DATA 030001012c"),
            host.sent().stream().map(Object::toString).toList());
    }

    @Test
    void commandBlockEditsOnlyItsOwnBlockUntilClosed() throws Exception {
        final ExampleHost host = InventoryPacketsTest.joined();
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(CommandBlockOpen.CHANNEL));
        host.bedrock(ClientboundBedrockPackets.CONTAINER_OPEN, InventoryPacketsTest.containerOpen(5, 16));
        List<ExampleHost.Sent> sent = host.sent();
        assertEquals(1, sent.size());
        assertEquals(new CommandBlockOpen(true, (byte) 5, POSITION), sent.getFirst().record());

        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, SpecialTestPackets.commandBlockEdit(POSITION, "say hi"));
        sent = host.sent();
        assertEquals(List.of("to bedrock COMMAND_BLOCK_UPDATE"), names(sent));
        // A block, at 0 64 0, impulse, needs redstone, unconditional, the command, no last output
        // or name, output tracked, delay 3, not on the first tick.
        assertEquals("to bedrock COMMAND_BLOCK_UPDATE 0100400000010006736179206869000000010300000000", sent.getFirst().toString());

        // Another block than the one open is refused.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, SpecialTestPackets.commandBlockEdit(new BlockPosition(1, 64, 0), "say hi"));
        assertTrue(host.sent().isEmpty());

        // The client closes: the server is told, and edits stop until the server's close ends it.
        host.java(ServerboundPackets26_3.CONTAINER_CLOSE, new byte[]{5});
        assertEquals(List.of("to bedrock CONTAINER_CLOSE 051000"), host.sent().stream().map(Object::toString).toList());
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, SpecialTestPackets.commandBlockEdit(POSITION, "say hi"));
        assertTrue(host.sent().isEmpty());
        host.bedrock(ClientboundBedrockPackets.CONTAINER_CLOSE, new byte[]{5, 16, 0});
        assertEquals(new CommandBlockOpen(false, (byte) 5, null), host.sent().getFirst().record());
    }

}
