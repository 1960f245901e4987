/*
 * Drives an ExampleHost with Bedrock join packets and reads back the Java packets it emits. The
 * tests check the LOGIN fields, the session state stored from START_GAME, the respawn and
 * block-mirror reset on a dimension change, and the single Bedrock acknowledgement once the Java
 * client reports it has loaded. Each test builds a fresh host, so nothing is shared between them.
 * host.sent() returns what was emitted since its previous call, which is why setup output is
 * drained before the assertions. A START_GAME with a stray trailing byte must fail without
 * emitting anything or storing an entity tracker.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Difficulty;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.JoinGameStorage;
import org.junit.jupiter.api.Test;

class JoinPacketsTest {

    @Test
    void startGameJoinsTheJavaClient() throws Exception {
        final ExampleHost host = new ExampleHost();
        // START_GAME is handled synchronously, so LOGIN must already be the first packet sent.
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());

        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(ClientboundPackets26_3.LOGIN, sent.getFirst().type());
        final ByteBuf login = Unpooled.wrappedBuffer(sent.getFirst().data());
        // START_GAME creates the tracker and its client player, and LOGIN opens with that player's
        // Java id.
        final ClientPlayerEntity player = host.user().get(EntityTracker.class).getClientPlayer();
        assertEquals(player.javaId(), Types.INT.read(login));
        assertFalse(Types.BOOLEAN.read(login)); // not hardcore
        // Each name is a one-byte length plus its text: 20 = 1 + 19 for minecraft:overworld, 21 =
        // 1 + 20 for minecraft:the_nether, 18 = 1 + 17 for minecraft:the_end, after a one-byte
        // count of 1.
        login.skipBytes(1 + 20 + 21 + 18); // the three dimension names
        assertEquals(0, Types.VAR_INT.readPrimitive(login)); // max players
        assertEquals(4, Types.VAR_INT.readPrimitive(login)); // view distance
        login.skipBytes(4); // simulation distance, three flags
        assertEquals(0, Types.VAR_INT.readPrimitive(login)); // overworld type
        assertEquals("minecraft:overworld", Types.STRING.read(login));
        login.skipBytes(8); // hashed seed
        // Game mode 0 agrees with the GameType.Survival stored from the same packet.
        assertEquals((short) 0, Types.UNSIGNED_BYTE.read(login)); // survival

        assertEquals(-5L, player.uniqueId());
        assertEquals(7L, player.runtimeId());
        // Record equality compares every component, so any change to the fixture or to the parse
        // order of these fields fails here.
        assertEquals(new JoinGameStorage("Test world", Difficulty.Normal, 0.5F, 0.25F, 6000, 4), host.user().get(JoinGameStorage.class));
        assertEquals(GameType.Survival, host.user().get(GameSessionStorage.class).getLevelGameType());
        assertTrue(host.user().get(GameSessionStorage.class).isInventoryServerAuthoritative());
    }

    @Test
    void dimensionChangeRespawnsAndIsAcknowledgedOnceLoaded() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        // Registering this channel is what gives a Reset record at sent.get(1) on the dimension
        // change.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeBlockIdentifiers.CHANNEL));
        // Drains the LOGIN and registration output so the next list holds only the dimension
        // change.
        host.sent();
        host.bedrock(ClientboundBedrockPackets.CHANGE_DIMENSION, TestPackets.bytes(buffer -> {
            // Then the position as three little-endian floats, then two booleans.
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1); // the nether
            buffer.writeFloatLE(1).writeFloatLE(70).writeFloatLE(2);
            buffer.writeBoolean(false).writeBoolean(false);
        }));

        final List<ExampleHost.Sent> sent = host.sent();
        final ByteBuf respawn = Unpooled.wrappedBuffer(sent.get(0).data());
        assertEquals(ClientboundPackets26_3.RESPAWN, sent.get(0).type());
        // Skips the leading var-int so the dimension name can be read.
        Types.VAR_INT.readPrimitive(respawn);
        assertEquals("minecraft:the_nether", Types.STRING.read(respawn));
        // The Reset carries the same dimension id, 1, that was written in the packet.
        assertEquals(1, ((NativeBlockIdentifiers.Reset) sent.get(1).record()).dimension(), "the block mirror starts over");

        // Two PLAYER_LOADED packets in a row: only the first after the change may produce a
        // Bedrock answer.
        host.java(ServerboundPackets26_3.PLAYER_LOADED, new byte[0]);
        host.java(ServerboundPackets26_3.PLAYER_LOADED, new byte[0]);
        final List<ExampleHost.Sent> acks = host.sent();
        assertEquals(1, acks.size(), "acknowledged once");
        assertEquals(ServerboundBedrockPackets.PLAYER_ACTION, acks.get(0).type());
        final ByteBuf action = Unpooled.wrappedBuffer(acks.get(0).data());
        // Skips the leading unsigned var-long to reach the action id.
        BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(action);
        assertEquals(14, BedrockTypes.VAR_INT.readPrimitive(action));
    }

    @Test
    void trailingByteRejectsStartGame() {
        final ExampleHost host = new ExampleHost();
        // Arrays.copyOf pads with a zero byte, so this is the valid fixture with one extra byte at
        // the end.
        final byte[] packet = Arrays.copyOf(TestPackets.startGame(), TestPackets.startGame().length + 1);

        // The leftover byte must be rejected before any state changes, hence no packets and no
        // EntityTracker afterwards.
        assertThrows(IllegalArgumentException.class, () -> host.bedrock(ClientboundBedrockPackets.START_GAME, packet));
        assertTrue(host.sent().isEmpty());
        assertNull(host.user().get(EntityTracker.class));
    }

}
