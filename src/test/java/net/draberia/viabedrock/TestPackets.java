package net.draberia.viabedrock;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/**
 * Packet bodies for the tests and the example's input, written in the public Bedrock layouts.
 */
public final class TestPackets {

    /**
     * The bytes one writer produces.
     */
    public static byte[] bytes(final Consumer<ByteBuf> writer) {
        final ByteBuf buffer = Unpooled.buffer();
        writer.accept(buffer);
        return ByteBufUtil.getBytes(buffer);
    }

    public static <T> byte[] bytes(final Type<T> type, final T value) {
        return bytes(buffer -> type.write(buffer, value));
    }

    /**
     * A Java custom payload: the channel, then the data.
     */
    public static byte[] payload(final String channel, final byte[] data) {
        return bytes(buffer -> {
            Types.STRING.write(buffer, channel);
            buffer.writeBytes(data);
        });
    }

    /**
     * A Java minecraft:register payload for the channels.
     */
    public static byte[] register(final String... channels) {
        return payload("minecraft:register", String.join("\0", channels).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * START_GAME for a survival player (unique id -5, runtime id 7) at (1, 65.62, 3) in a survival
     * overworld named "Test world", rain 0.5, lightning 0.25, day cycle stopped at 6000, chunk
     * tick range 4, server-authoritative inventory.
     */
    public static byte[] startGame() {
        return startGame(new CompoundTag());
    }

    /**
     * START_GAME as above, with the player's actor property definitions.
     */
    public static byte[] startGame(final CompoundTag playerProperties) {
        return startGame(playerProperties, Map.of());
    }

    /**
     * START_GAME as above, with custom blocks (name to block properties).
     */
    public static byte[] startGame(final CompoundTag playerProperties, final Map<String, CompoundTag> blocks) {
        return bytes(buffer -> {
            BedrockTypes.VAR_LONG.writePrimitive(buffer, -5L); // unique id
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 7L); // runtime id
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // player game type
            BedrockTypes.POSITION_3F.write(buffer, new Position3f(1F, 65.62F, 3F));
            buffer.writeFloatLE(0F).writeFloatLE(90F); // pitch, yaw
            buffer.writeLongLE(12345L); // seed
            buffer.writeShortLE(0); // spawn biome type
            BedrockTypes.STRING.write(buffer, "plains");
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // dimension
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1); // generator
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // level game type
            buffer.writeBoolean(false); // hardcore
            BedrockTypes.VAR_INT.writePrimitive(buffer, 2); // difficulty
            BedrockTypes.BLOCK_POSITION.write(buffer, new BlockPosition(0, 64, 0));
            buffer.writeBoolean(false); // achievements disabled
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // editor world type
            buffer.writeBoolean(false).writeBoolean(false); // created in / exported from editor
            BedrockTypes.VAR_INT.writePrimitive(buffer, 6000); // day cycle stop time
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // education offer
            buffer.writeBoolean(false); // education features
            BedrockTypes.STRING.write(buffer, "");
            buffer.writeFloatLE(0.5F).writeFloatLE(0.25F); // rain, lightning
            buffer.writeBoolean(false).writeBoolean(true).writeBoolean(false); // platform content, multiplayer, LAN
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0); // broadcast modes
            buffer.writeBoolean(true).writeBoolean(false); // commands, texture packs required
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 2); // game rules
            BedrockTypes.STRING.write(buffer, "dodaylightcycle");
            buffer.writeBoolean(true);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeBoolean(true);
            BedrockTypes.STRING.write(buffer, "randomtickspeed");
            buffer.writeBoolean(true);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 2);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeIntLE(0); // experiments
            buffer.writeBoolean(false).writeBoolean(false).writeBoolean(false); // toggled, bonus chest, map
            BedrockTypes.VAR_INT.writePrimitive(buffer, 1); // player permission
            buffer.writeIntLE(4); // chunk tick range
            buffer.writeZero(10); // the ten template and persona flags
            BedrockTypes.STRING.write(buffer, "*");
            buffer.writeIntLE(16).writeIntLE(16); // limited world size
            buffer.writeBoolean(true); // new nether
            BedrockTypes.STRING.write(buffer, "");
            BedrockTypes.STRING.write(buffer, "");
            buffer.writeBoolean(false); // no forced experimental gameplay
            buffer.writeByte(0).writeBoolean(false); // chat restriction, player interactions
            for (int i = 0; i < 4; i++) {
                BedrockTypes.STRING.write(buffer, ""); // server, world, scenario, owner ids
            }
            BedrockTypes.STRING.write(buffer, "level");
            BedrockTypes.STRING.write(buffer, "Test world");
            BedrockTypes.STRING.write(buffer, "");
            buffer.writeBoolean(false); // trial
            BedrockTypes.VAR_INT.writePrimitive(buffer, 40); // rewind history
            buffer.writeBoolean(true); // server authoritative block breaking
            buffer.writeLongLE(0L); // current tick
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0); // enchantment seed
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, blocks.size()); // block properties
            blocks.forEach((name, properties) -> {
                BedrockTypes.STRING.write(buffer, name);
                BedrockTypes.NETWORK_TAG.write(buffer, properties);
            });
            BedrockTypes.STRING.write(buffer, "");
            buffer.writeBoolean(true); // server authoritative inventory
            BedrockTypes.STRING.write(buffer, "1.26.51");
            BedrockTypes.NETWORK_TAG.write(buffer, playerProperties);
            buffer.writeLongLE(0L); // block checksum
            BedrockTypes.UUID.write(buffer, new UUID(0, 0));
            buffer.writeZero(4); // client generation, hashed ids, death systems, sound
        });
    }

    /**
     * One actor data entry.
     */
    public static EntityData data(final ActorDataIds id, final EntityDataTypesBedrock type, final Object value) {
        return new EntityData(id.getValue(), type, value);
    }

    /**
     * ADD_ACTOR with no motion, rotation, attributes or links; intProperties are index, value
     * pairs.
     */
    public static byte[] addActor(final long uniqueId, final long runtimeId, final String identifier, final Position3f position, final List<EntityData> data, final int... intProperties) {
        return bytes(buffer -> {
            BedrockTypes.VAR_LONG.writePrimitive(buffer, uniqueId);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, runtimeId);
            BedrockTypes.STRING.write(buffer, identifier);
            BedrockTypes.POSITION_3F.write(buffer, position);
            BedrockTypes.POSITION_3F.write(buffer, Position3f.ZERO); // motion
            buffer.writeZero(16); // pitch, yaw, head yaw, body yaw
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0); // attributes
            EntityDataTypesBedrock.LIST.write(buffer, data);
            properties(buffer, intProperties);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0); // links
        });
    }

    public static byte[] setActorData(final long runtimeId, final List<EntityData> data, final int... intProperties) {
        return bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, runtimeId);
            EntityDataTypesBedrock.LIST.write(buffer, data);
            properties(buffer, intProperties);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, 0L); // tick
        });
    }

    private static void properties(final ByteBuf buffer, final int... intProperties) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, intProperties.length / 2);
        for (int i = 0; i < intProperties.length; i += 2) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, intProperties[i]);
            BedrockTypes.VAR_INT.writePrimitive(buffer, intProperties[i + 1]);
        }
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0); // float properties
    }

    /**
     * MOVE_ACTOR_ABSOLUTE on ground with no rotation.
     */
    public static byte[] moveActor(final long runtimeId, final Position3f position) {
        return bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, runtimeId);
            buffer.writeByte(1);
            BedrockTypes.POSITION_3F.write(buffer, position);
            buffer.writeZero(3);
        });
    }

    public static byte[] removeActor(final long uniqueId) {
        return bytes(buffer -> BedrockTypes.VAR_LONG.writePrimitive(buffer, uniqueId));
    }

    /**
     * A runtime id, then the writer's fields.
     */
    public static byte[] forActor(final long runtimeId, final Consumer<ByteBuf> fields) {
        return bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, runtimeId);
            fields.accept(buffer);
        });
    }

    private TestPackets() {
    }

}
