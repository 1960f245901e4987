/*
 * Turns Bedrock clientbound actor effects into Java packets or companion-mod payloads. These cover
 * animations, emotes, emote lists, actor events, particle effects, sound playback, sound stops and
 * sound updates. Every handler cancels the Bedrock packet and resolves actors through
 * EntityTracker, by runtime id or, for particles, by unique id. Where the client registered the
 * matching mod channel the richer payload goes out; otherwise a Java packet approximates it.
 * ANIMATE_ENTITY and sound updates have no Java form and take only the mod path. The particles
 * helper builds the LEVEL_PARTICLES packets that both particle effects and the fishing hook
 * fallback send.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.Key;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.api.model.NativeFishingEvent;
import net.draberia.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.model.entity.LivingEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.java.AnimateAction;
import net.draberia.viabedrock.protocol.model.AnimateEntity;
import net.draberia.viabedrock.protocol.model.EmoteData;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SoundUpdate;
import net.draberia.viabedrock.protocol.model.SpawnParticleEffect;
import net.draberia.viabedrock.protocol.provider.EmoteProvider;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * What actors show and play: animations, emotes, fishing hook events, particles and sounds. Each
 * goes to the client mod where it registered the channel, else to the nearest Java packet.
 */
public final class EffectPackets {

    // Bedrock ANIMATE actions that have a Java counterpart.
    private static final int WAKE_UP = 3, CRITICAL_HIT = 4, MAGIC_CRITICAL_HIT = 5;
    // The ACTOR_EVENT of a death.
    private static final int DEATH = 3;
    /**
     * Java sound source MASTER: Bedrock's PLAY_SOUND carries no category.
     */
    private static final int MASTER = 0;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.ANIMATE, null, wrapper -> {
            wrapper.cancel();
            final int action = wrapper.read(Types.UNSIGNED_BYTE);
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            // Only Bedrock actions 3, 4 and 5 map; any other action yields null and the packet is
            // dropped below.
            final AnimateAction javaAction = switch (action) {
                case WAKE_UP -> AnimateAction.WAKE_UP;
                case CRITICAL_HIT -> AnimateAction.CRITICAL_HIT;
                case MAGIC_CRITICAL_HIT -> AnimateAction.MAGIC_CRITICAL_HIT;
                default -> null;
            };
            // An unknown runtime id, an unmapped action or an entity with no Java type each end
            // the handler without sending anything.
            if (entity == null || javaAction == null || entity.javaType() == null) return;
            final PacketWrapper animate = PacketWrapper.create(ClientboundPackets26_3.ANIMATE, wrapper.user());
            animate.write(Types.VAR_INT, entity.javaId());
            // The Java action field is an unsigned byte, hence the short cast of the enum id.
            animate.write(Types.UNSIGNED_BYTE, (short) javaAction.getId());
            animate.send(BedrockProtocol.class);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.ANIMATE_ENTITY, null, wrapper -> {
            wrapper.cancel();
            final AnimateEntity animation = wrapper.read(AnimateEntity.TYPE);
            final EntityTracker tracker = wrapper.user().get(EntityTracker.class);
            final List<NativeAnimationMessage.Target> targets = new ArrayList<>();
            // Runtime ids with no tracked entity are skipped, so an animation can reach only part
            // of its targets. Each target carries the Java UUID, nativeLifetime and whether it is
            // the client player.
            for (final long runtimeId : animation.runtimeIds()) {
                final Entity entity = tracker.getEntityByRid(runtimeId);
                if (entity != null) targets.add(new NativeAnimationMessage.Target(entity.javaUuid(), entity.nativeLifetime(), entity instanceof ClientPlayerEntity));
            }
            // Java has no actor animations: only the client mod plays them.
            if (!targets.isEmpty()) {
                EntityPackets.sendPayload(wrapper.user(), NativeAnimationMessage.CHANNEL, NativeAnimationMessage.TYPE, new NativeAnimationMessage(animation.command(), targets));
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.EMOTE, null, wrapper -> {
            wrapper.cancel();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final String emoteId = wrapper.read(BedrockTypes.STRING);
            // The length is widened to long as unsigned, so a value above Integer.MAX_VALUE stays
            // positive; for example, -1 as read becomes 4294967295.
            final long ticks = Integer.toUnsignedLong(wrapper.read(BedrockTypes.UNSIGNED_VAR_INT));
            // Java evaluates arguments left to right, so the two strings and the flag byte are
            // read in wire order. The emote id string must parse as a UUID, or UUID.fromString
            // throws IllegalArgumentException.
            final EmoteData emote = new EmoteData(runtimeId, UUID.fromString(emoteId), ticks, wrapper.read(BedrockTypes.STRING), wrapper.read(BedrockTypes.STRING), wrapper.read(Types.UNSIGNED_BYTE));
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(emote.runtimeId());
            // An emote for an unknown runtime id is dropped only after the whole packet has been
            // parsed.
            if (entity == null) return;
            Via.getManager().getProviders().get(EmoteProvider.class).play(wrapper.user(), entity.javaUuid(), emote.emoteId(), emote.lengthTicks(), emote.flags());
        });
        protocol.registerClientbound(ClientboundBedrockPackets.EMOTE_LIST, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            // The array is sized from the count, and every UUID is read even when the entity turns
            // out to be unknown.
            final UUID[] emotes = new UUID[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            for (int i = 0; i < emotes.length; i++) emotes[i] = wrapper.read(BedrockTypes.UUID);
            if (entity == null) return;
            Via.getManager().getProviders().get(EmoteProvider.class).setAvailable(wrapper.user(), entity.javaUuid(), emotes);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.ACTOR_EVENT, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final int event = wrapper.read(Types.UNSIGNED_BYTE);
            // The event's data value is read and not used.
            wrapper.read(BedrockTypes.VAR_INT); // data
            // Event 3 is a death; the client player's life follows its respawn.
            if (event == DEATH && entity instanceof final LivingEntity living && !(entity instanceof ClientPlayerEntity)) living.setDead(true);
            // Events 12 to 14 are the fishing hook's approach, bite and tease.
            if (entity != null && "minecraft:fishing_hook".equals(entity.type()) && event >= 12 && event <= 14 && entity.position() != null) {
                // fromId receives only 12, 13 or 14, because of the range test, and a hook whose
                // position is still unknown never gets here.
                fishingEvent(wrapper.user(), entity, NativeFishingEvent.Kind.fromId(event));
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SPAWN_PARTICLE_EFFECT, null, wrapper -> {
            wrapper.cancel();
            final SpawnParticleEffect effect = wrapper.read(SpawnParticleEffect.TYPE);
            // WORLD marks an effect bound to no actor. Otherwise the actor is looked up by unique
            // id, not runtime id, and is null when that id is untracked.
            final Entity actor = effect.actorUniqueId() == SpawnParticleEffect.WORLD ? null : wrapper.user().get(EntityTracker.class).getEntityByUid(effect.actorUniqueId());
            // resolvePosition gets the actor's position, or null for a world effect or an unknown
            // actor; a null result ends the handler.
            final Position3f origin = effect.resolvePosition(actor == null ? null : actor.position());
            // An effect on an unknown actor has nowhere to play.
            if (origin == null) return;
            final String javaParticle = BedrockProtocol.MAPPINGS.getJavaParticle(effect.identifier());
            // The Java packet is built only when the Bedrock identifier maps to a Java particle. A
            // count of 1 with a zero offset places a single particle at the origin.
            final PacketWrapper particles = javaParticle == null ? null : particles(wrapper.user(), javaParticle, origin, Position3f.ZERO, 1);
            // The mod path is taken even when no Java particle maps, in which case the fallback is
            // empty; without the mod, only a mapped particle produces anything.
            if (NativeParticlePlaybackMessage.supports(wrapper.user())) {
                // The fallback is the Java packet's body, without its id.
                final ByteBuf packet = particles == null ? null : particles.toBytes();
                // The serialized packet starts with its id as a var int, and reading that off
                // leaves the body in the buffer.
                if (packet != null) Types.VAR_INT.readPrimitive(packet);
                final byte[] fallback = packet == null ? new byte[0] : ByteBufUtil.getBytes(packet);
                EntityPackets.sendPayload(wrapper.user(), NativeParticlePlaybackMessage.CHANNEL, NativeParticlePlaybackMessage.TYPE,
                    new NativeParticlePlaybackMessage(effect, origin, actor == null ? null : new NativeParticlePlaybackMessage.Actor(actor.javaId(), actor.javaUuid()), fallback));
            } else if (particles != null) {
                particles.send(BedrockProtocol.class);
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.PLAY_SOUND, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final PlaySound sound = wrapper.read(PlaySound.TYPE);
            // The Bedrock name is lower-cased and given the minecraft namespace when it has none,
            // for example "Random.Click" becomes "minecraft:random.click".
            final String javaSound = Key.namespaced(sound.name().toLowerCase(Locale.ROOT));
            if (user.get(ChannelStorage.class).hasChannel(SoundPlaybackMessage.CHANNEL)) {
                // When the sound channel is registered, the mod gets the whole PlaySound along
                // with the Java id and source, and no range check is made here.
                EntityPackets.sendPayload(user, SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE, new SoundPlaybackMessage.Play(sound, javaSound, MASTER));
                return;
            }
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            // Without the mod, a sound outside the listener range is dropped. If the client player
            // or its position is unknown, the check is skipped and the sound plays.
            if (player != null && player.position() != null && !sound.passesListenerRange(player.position().x(), player.position().y(), player.position().z())) return;
            final PacketWrapper play = PacketWrapper.create(ClientboundPackets26_3.SOUND, user);
            // An inline sound event: the Bedrock name as the Java sound id, with no fixed range.
            play.write(Types.VAR_INT, 0);
            play.write(Types.STRING, javaSound);
            play.write(Types.BOOLEAN, false);
            play.write(Types.VAR_INT, MASTER);
            // Both editions place a sound in eighths of a block.
            play.write(Types.INT, sound.positionEighths().x());
            play.write(Types.INT, sound.positionEighths().y());
            play.write(Types.INT, sound.positionEighths().z());
            play.write(Types.FLOAT, sound.volume());
            play.write(Types.FLOAT, sound.pitch());
            // Each packet gets a fresh random seed, which the Java client uses for the sound's
            // random variation.
            play.write(Types.LONG, ThreadLocalRandom.current().nextLong());
            play.send(BedrockProtocol.class);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.STOP_SOUND, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final String name = wrapper.read(BedrockTypes.STRING);
            final boolean all = wrapper.read(Types.BOOLEAN);
            final boolean music = wrapper.read(Types.BOOLEAN);
            if (user.get(ChannelStorage.class).hasChannel(SoundPlaybackMessage.CHANNEL)) {
                EntityPackets.sendPayload(user, SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE, new SoundPlaybackMessage.Stop(name, all, music));
                return;
            }
            // Flags 0 stop every sound; 2 stops the named one in every source.
            final PacketWrapper stop = PacketWrapper.create(ClientboundPackets26_3.STOP_SOUND, user);
            // When all is set the packet ends after the flag byte. Otherwise the flag is followed
            // by the namespaced name, for example "mob.cat" becomes "minecraft:mob.cat". The music
            // flag is not used on this path.
            stop.write(Types.BYTE, (byte) (all ? 0 : 2));
            if (!all) stop.write(Types.STRING, Key.namespaced(name.toLowerCase(Locale.ROOT)));
            stop.send(BedrockProtocol.class);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CLIENTBOUND_UPDATE_SOUND_DATA, null, wrapper -> {
            wrapper.cancel();
            // Unlike PLAY_SOUND and STOP_SOUND, this handler makes no channel check of its own and
            // has no Java fallback.
            final SoundUpdate update = wrapper.read(SoundUpdate.TYPE);
            // Java cannot address one playing sound: only the client mod follows the handle.
            EntityPackets.sendPayload(wrapper.user(), SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE, new SoundPlaybackMessage.Update(update.handle(), update.event()));
        });
    }

    /**
     * A fishing hook's approach, bite or tease: the event for the client mod, or its particles.
     */
    private static void fishingEvent(final UserConnection user, final Entity hook, final NativeFishingEvent.Kind kind) {
        // The event is built from the hook's entity data before the branch, because both the mod
        // payload and the particle fallback use it.
        final NativeFishingEvent event = NativeFishingEvent.fromMetadata(hook.javaId(), hook.javaUuid(), kind, hook.entityData());
        if (user.get(ChannelStorage.class).hasChannel(NativeFishingEvent.CHANNEL)) {
            EntityPackets.sendPayload(user, NativeFishingEvent.CHANNEL, NativeFishingEvent.TYPE, event);
            return;
        }
        // The fallback works from the hook's Java position, passes its y again as a separate
        // argument, and uses the hook's width and one random float drawn per event.
        final Position3f position = hook.javaPosition();
        // The server sends tease events only for a hook in water.
        for (final NativeFishingEvent.Emission emission : event.particles(position, position.y(), width(hook), ThreadLocalRandom.current().nextFloat(), true)) {
            final String javaParticle = BedrockProtocol.MAPPINGS.getJavaParticle(emission.identifier());
            // Emissions whose Bedrock particle has no Java mapping are skipped, and each mapped
            // emission goes out as its own packet with a count of 0.
            if (javaParticle != null) particles(user, javaParticle, emission.origin(), emission.direction(), 0).send(BedrockProtocol.class);
        }
    }

    /**
     * A Java particle packet; with a count of 0 the offset is the particle's velocity.
     */
    private static PacketWrapper particles(final UserConnection user, final String javaParticle, final Position3f origin, final Position3f offset, final int count) {
        // A negative id means the mapped name has no Java particle id. Instead of sending a bad
        // id, this throws IllegalStateException, which escapes the calling handler.
        final int particleId = BedrockProtocol.MAPPINGS.getJavaParticleId(javaParticle);
        if (particleId < 0) throw new IllegalStateException("Unknown Java particle " + javaParticle);
        final PacketWrapper particles = PacketWrapper.create(ClientboundPackets26_3.LEVEL_PARTICLES, user);
        particles.write(Types.BOOLEAN, false); // override limiter
        particles.write(Types.BOOLEAN, false); // always show
        particles.write(Types.DOUBLE, (double) origin.x());
        particles.write(Types.DOUBLE, (double) origin.y());
        particles.write(Types.DOUBLE, (double) origin.z());
        particles.write(Types.FLOAT, offset.x());
        particles.write(Types.FLOAT, offset.y());
        particles.write(Types.FLOAT, offset.z());
        particles.write(Types.FLOAT, 1F); // speed
        particles.write(Types.INT, count);
        particles.write(Types.VAR_INT, particleId);
        return particles;
    }

    /**
     * The hook's bounding box width from its actor data (id 53), 0 when not sent.
     */
    private static float width(final Entity hook) {
        // The width is used only when the entry is an EntityData holding a Float; a missing entry
        // or any other value type gives 0.
        return hook.entityData().get(ActorDataIds.RESERVED_053) instanceof final EntityData data && data.value() instanceof final Float width ? width : 0F;
    }

    private EffectPackets() {
    }

}
