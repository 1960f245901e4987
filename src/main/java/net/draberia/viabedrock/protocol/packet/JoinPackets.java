package net.draberia.viabedrock.protocol.packet;

import com.google.common.hash.Hashing;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Difficulty;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.model.BaseGameVersion;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockResourceRewriter;
import net.draberia.viabedrock.protocol.storage.CameraEffectsStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityPropertyTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.HudVisibilityStorage;
import net.draberia.viabedrock.protocol.storage.JoinGameStorage;
import net.draberia.viabedrock.protocol.storage.NativeSkinStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerWaypointTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock START_GAME becomes the Java join-game packet; the storages that wait for the join are
 * joined and send their snapshots.
 */
public final class JoinPackets {

    private static final String[] DIMENSIONS = {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"};
    /**
     * Java dimension type registry ids of the three Bedrock dimensions (overworld, nether, end),
     * in the default registry's alphabetical order: overworld, overworld_caves, the_end, the_nether.
     */
    private static final int[] DIMENSION_TYPE_IDS = {0, 3, 2};
    /**
     * Bedrock PLAYER_ACTION's action id for the dimension change acknowledgement.
     */
    private static final int DIMENSION_CHANGE_ACK = 14;

    public static void register(final BedrockProtocol protocol) {
        registerDimensionChange(protocol);
        protocol.registerClientbound(ClientboundBedrockPackets.START_GAME, ClientboundPackets26_3.LOGIN, wrapper -> {
            final UserConnection user = wrapper.user();
            final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final GameType playerGameType = GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT));
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            wrapper.read(BedrockTypes.FLOAT_LE); // pitch
            wrapper.read(BedrockTypes.FLOAT_LE); // yaw

            // Level settings
            final long seed = wrapper.read(BedrockTypes.LONG_LE);
            wrapper.read(BedrockTypes.SHORT_LE); // spawn biome type
            wrapper.read(BedrockTypes.STRING); // user defined biome name
            final int dimension = wrapper.read(BedrockTypes.VAR_INT);
            final int generator = wrapper.read(BedrockTypes.VAR_INT);
            final GameType levelGameType = GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT));
            final boolean hardcore = wrapper.read(Types.BOOLEAN);
            final Difficulty difficulty = Difficulty.getByValue(wrapper.read(BedrockTypes.VAR_INT));
            wrapper.read(BedrockTypes.BLOCK_POSITION); // default spawn
            wrapper.read(Types.BOOLEAN); // achievements disabled
            wrapper.read(BedrockTypes.VAR_INT); // editor world type
            wrapper.read(Types.BOOLEAN); // created in editor
            wrapper.read(Types.BOOLEAN); // exported from editor
            final int dayCycleStopTime = wrapper.read(BedrockTypes.VAR_INT);
            wrapper.read(BedrockTypes.VAR_INT); // education edition offer
            wrapper.read(Types.BOOLEAN); // education features enabled
            wrapper.read(BedrockTypes.STRING); // education product id
            final float rainLevel = wrapper.read(BedrockTypes.FLOAT_LE);
            final float lightningLevel = wrapper.read(BedrockTypes.FLOAT_LE);
            wrapper.read(Types.BOOLEAN); // confirmed platform locked content
            wrapper.read(Types.BOOLEAN); // multiplayer game
            wrapper.read(Types.BOOLEAN); // broadcast to LAN
            wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // Xbox Live broadcast mode
            wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // platform broadcast mode
            wrapper.read(Types.BOOLEAN); // commands enabled
            final boolean texturePacksRequired = wrapper.read(Types.BOOLEAN);
            final List<GameRule> gameRules = GameSessionPackets.readGameRules(wrapper, BedrockTypes.UNSIGNED_VAR_INT);
            final int experiments = wrapper.read(BedrockTypes.INT_LE);
            for (int i = 0; i < experiments; i++) {
                wrapper.read(BedrockTypes.STRING); // name
                wrapper.read(Types.BOOLEAN); // enabled
            }
            wrapper.read(Types.BOOLEAN); // experiments previously toggled
            wrapper.read(Types.BOOLEAN); // bonus chest
            wrapper.read(Types.BOOLEAN); // start with map
            final int playerPermission = wrapper.read(BedrockTypes.VAR_INT);
            final int chunkTickRange = wrapper.read(BedrockTypes.INT_LE);
            for (int i = 0; i < 10; i++) {
                // locked behaviour pack, locked resource pack, from locked world template, MSA
                // gamertags only, from world template, world template option locked, only spawn
                // v1 villagers, persona disabled, custom skins disabled, emote chat muted
                wrapper.read(Types.BOOLEAN);
            }
            final String baseGameVersion = wrapper.read(BedrockTypes.STRING);
            wrapper.read(BedrockTypes.INT_LE); // limited world width
            wrapper.read(BedrockTypes.INT_LE); // limited world depth
            wrapper.read(Types.BOOLEAN); // new nether
            wrapper.read(BedrockTypes.STRING); // education shared resource button name
            wrapper.read(BedrockTypes.STRING); // education shared resource link
            if (wrapper.read(Types.BOOLEAN)) wrapper.read(Types.BOOLEAN); // forced experimental gameplay
            wrapper.read(Types.BYTE); // chat restriction level
            wrapper.read(Types.BOOLEAN); // disable player interactions
            wrapper.read(BedrockTypes.STRING); // server identifier
            wrapper.read(BedrockTypes.STRING); // world identifier
            wrapper.read(BedrockTypes.STRING); // scenario identifier
            wrapper.read(BedrockTypes.STRING); // owner identifier

            wrapper.read(BedrockTypes.STRING); // level id
            final String levelName = wrapper.read(BedrockTypes.STRING);
            wrapper.read(BedrockTypes.STRING); // premium world template id
            wrapper.read(Types.BOOLEAN); // trial
            final int rewindHistorySize = wrapper.read(BedrockTypes.VAR_INT);
            wrapper.read(Types.BOOLEAN); // server authoritative block breaking
            wrapper.read(BedrockTypes.LONG_LE); // current tick
            wrapper.read(BedrockTypes.VAR_INT); // enchantment seed
            final int blockPropertyCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final List<BlockProperties> blockProperties = new ArrayList<>();
            for (int i = 0; i < blockPropertyCount; i++) {
                blockProperties.add(new BlockProperties(wrapper.read(BedrockTypes.STRING), (CompoundTag) wrapper.read(BedrockTypes.NETWORK_TAG)));
            }
            wrapper.read(BedrockTypes.STRING); // multiplayer correlation id
            final boolean inventoryServerAuthoritative = wrapper.read(Types.BOOLEAN);
            wrapper.read(BedrockTypes.STRING); // game engine version
            // The player's actor property definitions.
            user.get(EntityPropertyTracker.class).addFromTag(wrapper.read(BedrockTypes.NETWORK_TAG), "minecraft:player");
            wrapper.read(BedrockTypes.LONG_LE); // block registry checksum
            wrapper.read(BedrockTypes.UUID); // world template id
            wrapper.read(Types.BOOLEAN); // client side generation
            final boolean hashedBlockIds = wrapper.read(Types.BOOLEAN);
            wrapper.read(Types.BOOLEAN); // tick death systems enabled
            wrapper.read(Types.BOOLEAN); // server authoritative sound
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) {
                throw new IllegalArgumentException("Unexpected start game fields");
            }

            final GameSessionStorage session = new GameSessionStorage(playerGameType, levelGameType, inventoryServerAuthoritative);
            user.put(session);
            final Map<String, String> javaGameRules = session.updateGameRules(gameRules);
            final EntityTracker entityTracker = new EntityTracker(user);
            user.put(entityTracker);
            final ClientPlayerEntity player = new ClientPlayerEntity(user, uniqueId, runtimeId, entityTracker.nextJavaId(), user.getProtocolInfo().getUuid(), position, new PlayerAbilities(playerPermission, Map.of()));
            entityTracker.addEntity(player);
            user.get(ItemRewriter.class).setBaseGameVersion(BaseGameVersion.parse(baseGameVersion));
            user.get(PlayerPredictionStorage.class).configureHistory(rewindHistorySize);
            user.put(new BlockStateRewriter(blockProperties, hashedBlockIds));
            user.put(new JoinGameStorage(levelName, difficulty, rainLevel, lightningLevel, dayCycleStopTime, chunkTickRange));

            final int dimensionIndex = dimension >= 0 && dimension < DIMENSIONS.length ? dimension : 0;
            user.get(ChunkTracker.class).changeDimension(dimensionIndex);
            wrapper.write(Types.INT, player.javaId());
            wrapper.write(Types.BOOLEAN, hardcore);
            wrapper.write(Types.VAR_INT, DIMENSIONS.length);
            for (final String name : DIMENSIONS) {
                wrapper.write(Types.STRING, name);
            }
            wrapper.write(Types.VAR_INT, 0); // max players, unused by the client
            wrapper.write(Types.VAR_INT, chunkTickRange); // view distance until CHUNK_RADIUS_UPDATED sets it
            wrapper.write(Types.VAR_INT, chunkTickRange); // simulation distance
            wrapper.write(Types.BOOLEAN, false); // reduced debug info
            wrapper.write(Types.BOOLEAN, true); // respawn screen
            wrapper.write(Types.BOOLEAN, false); // limited crafting
            wrapper.write(Types.VAR_INT, DIMENSION_TYPE_IDS[dimensionIndex]);
            wrapper.write(Types.STRING, DIMENSIONS[dimensionIndex]);
            wrapper.write(Types.LONG, Hashing.sha256().hashLong(seed).asLong()); // hashed seed, as Java hashes it
            wrapper.write(Types.UNSIGNED_BYTE, (short) player.javaGameMode().ordinal());
            wrapper.write(Types.BYTE, (byte) -1); // no previous game mode
            wrapper.write(Types.BOOLEAN, false); // debug world
            wrapper.write(Types.BOOLEAN, generator == 2); // flat world
            wrapper.write(Types.BOOLEAN, false); // no death location
            wrapper.write(Types.VAR_INT, 0); // portal cooldown
            wrapper.write(Types.VAR_INT, 63); // sea level
            wrapper.write(Types.BOOLEAN, false); // enforces secure chat
            wrapper.send(BedrockProtocol.class);
            wrapper.cancel();
            GameSessionPackets.sendJoinValues(user, javaGameRules);

            // Custom blocks are known only now, after the pack stack: the Java pack is built again
            // with their visuals and pushed.
            final BlockStateRewriter blocks = user.get(BlockStateRewriter.class);
            if (!blocks.customJavaStates().isEmpty()) {
                final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
                packs.setCustomBlockVisuals(CustomBlockResourceRewriter.visuals(packs, blocks));
                ResourcePackPackets.pushJavaPack(user, texturePacksRequired);
            }

            // The join packet goes out first; then each storage that waits for the join sends its
            // state.
            final PlayerInputStorage input = user.get(PlayerInputStorage.class);
            final HudVisibilityStorage hud = user.get(HudVisibilityStorage.class);
            final CameraEffectsStorage camera = user.get(CameraEffectsStorage.class);
            input.markJoined();
            hud.markJoined();
            camera.markJoined();
            user.get(PlayerWaypointTracker.class).markJoined();
            input.sendSnapshot();
            hud.sendSnapshot();
            camera.sendSnapshot();
            EntityPackets.sendNativeSnapshots(user);
            // Skins and list entries that came before the join are replayed now.
            user.get(NativeSkinStorage.class).markJoined();
        });
    }

    /**
     * Bedrock CHANGE_DIMENSION becomes the Java respawn into the new dimension; the chunks and the
     * block mirror start over. Once the Java client has loaded it, the Bedrock server gets the
     * dimension change acknowledgement.
     */
    private static void registerDimensionChange(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.CHANGE_DIMENSION, ClientboundPackets26_3.RESPAWN, wrapper -> {
            final UserConnection user = wrapper.user();
            final int dimension = wrapper.read(BedrockTypes.VAR_INT);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final boolean respawn = wrapper.read(Types.BOOLEAN);
            final Integer loadingScreenId = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.INT_LE) : null;
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            player.setDimensionChangeInfo(new ClientPlayerEntity.DimensionChangeInfo(dimension, position, respawn, loadingScreenId));
            player.setPosition(position);
            final int dimensionIndex = dimension >= 0 && dimension < DIMENSIONS.length ? dimension : 0;
            wrapper.write(Types.VAR_INT, DIMENSION_TYPE_IDS[dimensionIndex]);
            wrapper.write(Types.STRING, DIMENSIONS[dimensionIndex]);
            wrapper.write(Types.LONG, 0L); // hashed seed: only biome blending uses it
            wrapper.write(Types.UNSIGNED_BYTE, (short) player.javaGameMode().ordinal());
            wrapper.write(Types.BYTE, (byte) -1); // no previous game mode
            wrapper.write(Types.BOOLEAN, false); // debug world
            wrapper.write(Types.BOOLEAN, false); // flat world
            wrapper.write(Types.BOOLEAN, false); // no death location
            wrapper.write(Types.VAR_INT, 0); // portal cooldown
            wrapper.write(Types.VAR_INT, 63); // sea level
            wrapper.write(Types.BYTE, (byte) 0); // keep no data
            wrapper.send(BedrockProtocol.class);
            wrapper.cancel();
            // The respawn goes out first; the chunks and the block mirror start over after it.
            user.get(ChunkTracker.class).changeDimension(dimensionIndex);
        });
        protocol.registerServerbound(ServerboundPackets26_3.PLAYER_LOADED, ServerboundBedrockPackets.PLAYER_ACTION, wrapper -> {
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            if (player == null || player.dimensionChangeInfo() == null) {
                wrapper.cancel();
                return;
            }
            player.setDimensionChangeInfo(null);
            wrapper.write(BedrockTypes.UNSIGNED_VAR_LONG, player.runtimeId());
            wrapper.write(BedrockTypes.VAR_INT, DIMENSION_CHANGE_ACK);
            wrapper.write(BedrockTypes.BLOCK_POSITION, new BlockPosition(0, 0, 0)); // block position
            wrapper.write(BedrockTypes.BLOCK_POSITION, new BlockPosition(0, 0, 0)); // result position
            wrapper.write(BedrockTypes.VAR_INT, 0); // face
        });
    }

    private JoinPackets() {
    }

}
