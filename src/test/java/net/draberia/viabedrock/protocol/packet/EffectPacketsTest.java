/*
 * Covers the Bedrock effect packets in two forms: animations, emotes, fishing bites, particles and
 * sounds. With a client mod channel registered, the host emits a record on that channel; without
 * one, it emits vanilla Java packets. withZombie joins on the given channels and spawns one zombie
 * under Bedrock ids 20 and 21, whose Java entity id these tests see as 2. Packets that name
 * unknown actors or lie out of range are checked to be filtered or dropped.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.api.model.NativeFishingEvent;
import net.draberia.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.ActorAnimationCommand;
import net.draberia.viabedrock.protocol.model.AnimateEntity;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SoundUpdate;
import net.draberia.viabedrock.protocol.model.SpawnParticleEffect;
import net.draberia.viabedrock.protocol.provider.EmoteProvider;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;
import org.junit.jupiter.api.Test;

class EffectPacketsTest {

    /**
     * Joins with the listed mod channels, spawns a zombie at y 64 and discards the spawn's output.
     */
    private static ExampleHost withZombie(final String... channels) throws Exception {
        final ExampleHost host = EntityPacketsTest.joined(channels);
        host.bedrock(ClientboundBedrockPackets.ADD_ACTOR, TestPackets.addActor(20, 21, "minecraft:zombie", new Position3f(0, 64, 0), List.of()));
        host.sent();
        return host;
    }

    @Test
    void actorAnimationReachesTheMod() throws Exception {
        final ExampleHost host = withZombie(NativeAnimationMessage.CHANNEL);
        final ActorAnimationCommand command = new ActorAnimationCommand("animation.zombie.wave", "", "", 0, "", 0.5F);
        // An unknown runtime id drops out of the targets.
        host.bedrock(ClientboundBedrockPackets.ANIMATE_ENTITY, TestPackets.bytes(AnimateEntity.TYPE, new AnimateEntity(command, List.of(21L, 99L))));
        // With the channel registered, the first sent entry is the mod's record.
        final NativeAnimationMessage message = (NativeAnimationMessage) host.sent().getFirst().record();
        assertEquals(command, message.command());
        // Only id 21 maps to a known actor, so 2 targets become 1.
        assertEquals(1, message.targets().size());
        // A critical hit is Java's animation 4; a swing (1) has none in Java 26.3.
        host.bedrock(ClientboundBedrockPackets.ANIMATE, TestPackets.bytes(buffer -> buffer.writeByte(4).writeByte(21).writeFloatLE(0F).writeBoolean(false)));
        host.bedrock(ClientboundBedrockPackets.ANIMATE, TestPackets.bytes(buffer -> buffer.writeByte(1).writeByte(21).writeFloatLE(0F).writeBoolean(false)));
        // The two packets together yield a single Java packet.
        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(1, sent.size());
        // Java entity id 2, then animation 4.
        assertArrayEquals(new byte[]{2, 4}, sent.getFirst().data());
    }

    @Test
    void emotePlaysThroughTheProvider() throws Exception {
        final ExampleHost host = withZombie(EmoteProvider.CHANNEL);
        final UUID emote = UUID.fromString("4c8ae710-df2e-47cd-814d-cc7bf21a3d67");
        // Bedrock EMOTE for id 21: the emote id, 40, two empty strings and a flag byte of 2.
        host.bedrock(ClientboundBedrockPackets.EMOTE, TestPackets.forActor(21, buffer -> {
            BedrockTypes.STRING.write(buffer, emote.toString());
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 40);
            BedrockTypes.STRING.write(buffer, "");
            BedrockTypes.STRING.write(buffer, "");
            buffer.writeByte(2);
        }));
        final ExampleHost.Sent sent = host.sent().getFirst();
        // The emote goes out on the provider's channel as a byte payload.
        assertEquals(EmoteProvider.CHANNEL, sent.channel());
        final ByteBuf payload = Unpooled.wrappedBuffer(sent.data());
        // Skip the payload's leading string.
        Types.STRING.read(payload);
        payload.skipBytes(2 + 16); // version, play, actor
        assertEquals(emote, Types.UUID.read(payload));
        // The 40 from the Bedrock packet arrives as a var long.
        assertEquals(40L, Types.VAR_LONG.readPrimitive(payload));
    }

    @Test
    void fishingBiteWithAndWithoutTheChannel() throws Exception {
        // A fishing hook at y 62.4 whose FISHX data is 1.5.
        final byte[] hook = TestPackets.addActor(50, 51, "minecraft:fishing_hook", new Position3f(0.5F, 62.4F, 0.5F),
            List.of(TestPackets.data(ActorDataIds.FISHX, EntityDataTypesBedrock.FLOAT, 1.5F)));
        // The bite event for the hook's id 51.
        final byte[] bite = TestPackets.forActor(51, buffer -> buffer.writeByte(13).writeByte(0));
        final ExampleHost mod = EntityPacketsTest.joined(NativeFishingEvent.CHANNEL);
        mod.bedrock(ClientboundBedrockPackets.ADD_ACTOR, hook);
        mod.sent();
        mod.bedrock(ClientboundBedrockPackets.ACTOR_EVENT, bite);
        // With the channel, the bite reaches the mod carrying the hook's FISHX value.
        final NativeFishingEvent event = (NativeFishingEvent) mod.sent().getFirst().record();
        assertEquals(NativeFishingEvent.Kind.BITE, event.kind());
        assertEquals(1.5F, event.fishX());

        // The same two packets on a host without the channel.
        final ExampleHost vanilla = EntityPacketsTest.joined();
        vanilla.bedrock(ClientboundBedrockPackets.ADD_ACTOR, hook);
        vanilla.sent();
        vanilla.bedrock(ClientboundBedrockPackets.ACTOR_EVENT, bite);
        // Bubble, then two fishing particles, one block above the hook's floor.
        final List<ExampleHost.Sent> particles = vanilla.sent();
        assertEquals(3, particles.size());
        final ByteBuf first = Unpooled.wrappedBuffer(particles.getFirst().data());
        // Skip the Java particle packet's two leading bytes and the x double, so that the next
        // double is y.
        first.skipBytes(2 + 8);
        // Worked: the floor of 62.4 is 62, and one block above that gives 63.
        assertEquals(63D, Types.DOUBLE.read(first));
        // Skip z, four floats and the count int to reach the particle type.
        first.skipBytes(8 + 16 + 4);
        assertEquals(3, Types.VAR_INT.readPrimitive(first)); // bubble
    }

    @Test
    void particleWithAndWithoutTheChannel() throws Exception {
        // A heart particle on actor 20, two blocks up.
        final byte[] heart = TestPackets.bytes(SpawnParticleEffect.TYPE, new SpawnParticleEffect(0, 20, new Position3f(0, 2, 0), "minecraft:heart_particle", null));
        final ExampleHost mod = withZombie(NativeParticlePlaybackMessage.CHANNEL);
        mod.bedrock(ClientboundBedrockPackets.SPAWN_PARTICLE_EFFECT, heart);
        final NativeParticlePlaybackMessage message = (NativeParticlePlaybackMessage) mod.sent().getFirst().record();
        // The zombie's y of 64 plus the offset of 2 gives the origin at 66.
        assertEquals(new Position3f(0, 66, 0), message.origin());
        // The actor is passed as its Java entity id 2.
        assertEquals(2, message.actor().javaId());

        final ExampleHost vanilla = withZombie();
        vanilla.bedrock(ClientboundBedrockPackets.SPAWN_PARTICLE_EFFECT, heart);
        final ExampleHost.Sent particles = vanilla.sent().getFirst();
        // Without the channel, the particle becomes Java LEVEL_PARTICLES.
        assertEquals(ClientboundPackets26_3.LEVEL_PARTICLES, particles.type());
        // The mod's fallback is the same Java packet.
        assertArrayEquals(particles.data(), message.fallback());
        // An effect on an unknown actor is dropped.
        vanilla.bedrock(ClientboundBedrockPackets.SPAWN_PARTICLE_EFFECT, TestPackets.bytes(SpawnParticleEffect.TYPE, new SpawnParticleEffect(0, 99, Position3f.ZERO, "minecraft:heart_particle", null)));
        assertTrue(vanilla.sent().isEmpty());
    }

    @Test
    void soundWithAndWithoutTheChannel() throws Exception {
        // A sound at block position (8, 520, 8) with server handle 7.
        final byte[] sound = TestPackets.bytes(PlaySound.TYPE, new PlaySound("random.orb", new BlockPosition(8, 520, 8), 1F, 1F, 0, false, 7L, null));
        final ExampleHost mod = EntityPacketsTest.joined(SoundPlaybackMessage.CHANNEL);
        mod.bedrock(ClientboundBedrockPackets.PLAY_SOUND, sound);
        final SoundPlaybackMessage.Play play = (SoundPlaybackMessage.Play) mod.sent().getFirst().record();
        // The fallback name gains the minecraft namespace.
        assertEquals("minecraft:random.orb", play.fallback());
        // The record keeps handle 7, the same handle that the update test addresses.
        assertEquals(7L, play.sound().serverHandle());

        final ExampleHost vanilla = EntityPacketsTest.joined();
        vanilla.bedrock(ClientboundBedrockPackets.PLAY_SOUND, sound);
        // Without the channel, the sound becomes a Java packet.
        final ByteBuf java = Unpooled.wrappedBuffer(vanilla.sent().getFirst().data());
        // A holder id of 0 means the sound is given inline by the name that follows.
        assertEquals(0, Types.VAR_INT.readPrimitive(java));
        assertEquals("minecraft:random.orb", Types.STRING.read(java));
        // Skip two bytes before the coordinates.
        java.skipBytes(2);
        assertEquals(8, Types.INT.read(java));
        // The coordinates come through unchanged as 8 and 520.
        assertEquals(520, Types.INT.read(java));
        // Out of the listener's range nothing plays.
        vanilla.bedrock(ClientboundBedrockPackets.PLAY_SOUND, TestPackets.bytes(PlaySound.TYPE, new PlaySound("random.orb", new BlockPosition(8000, 520, 8), 1F, 1F, 0, false, null, null)));
        assertTrue(vanilla.sent().isEmpty());
    }

    @Test
    void soundUpdateTakesTheEventInItsOwnSlot() throws Exception {
        final ExampleHost host = EntityPacketsTest.joined(SoundPlaybackMessage.CHANNEL);
        // A volume change with the other slots left at Stop is a volume change, not a stop.
        host.bedrock(ClientboundBedrockPackets.CLIENTBOUND_UPDATE_SOUND_DATA, TestPackets.bytes(buffer -> {
            // The sound's handle 7, written little-endian.
            buffer.writeLongLE(7L);
            // Seven event slots: Volume 0.5 in slot 1 and Stop in every other slot.
            for (int slot = 0; slot < 7; slot++) SoundUpdate.writeEvent(buffer, slot == 1 ? new SoundUpdate.Volume(0.5F) : new SoundUpdate.Stop());
        }));
        // The single update carries handle 7 and the volume event.
        assertEquals(new SoundPlaybackMessage.Update(7L, new SoundUpdate.Volume(0.5F)), host.sent().getFirst().record());
    }

}
