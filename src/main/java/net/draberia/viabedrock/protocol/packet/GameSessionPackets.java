/*
 * Carries session-level state between the Bedrock server and the Java client. Bedrock game rule
 * changes go into GameSessionStorage and come out as Java GAME_RULE_VALUES. Game type changes
 * become CHANGE_GAME_MODE events, and Java SET_GAME_RULE edits go back to the server as Bedrock
 * command requests. The chunk radius runs through ChunkRadiusNegotiation in order: sendJoinValues
 * starts it, CLIENT_INFORMATION updates the request once a session exists, and
 * CHUNK_RADIUS_UPDATED acknowledges it while handing the Java client its radius. A PLAY_STATUS
 * spawn marks both the negotiation and the client player as spawned.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.protocol.remapper.PacketHandler;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.storage.ChunkRadiusNegotiation;
import net.draberia.viabedrock.protocol.storage.ClientViewDistance;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.JoinGameStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Session rules: game rules both ways, game mode changes, the join values START_GAME feeds and
 * the chunk radius negotiation.
 */
public final class GameSessionPackets {

    /**
     * Any other PLAY_STATUS value is read and dropped.
     */
    private static final int PLAYER_SPAWN = 3; // PLAY_STATUS
    // Java GAME_EVENT ids.
    private static final short START_RAINING = 1;
    private static final short CHANGE_GAME_MODE = 3;
    private static final short RAIN_LEVEL_CHANGE = 7;
    private static final short THUNDER_LEVEL_CHANGE = 8;
    // The Java client's default render distance, for a join before any CLIENT_INFORMATION.
    private static final int DEFAULT_VIEW_DISTANCE = 12;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.GAME_RULES_CHANGED, null, wrapper -> {
            wrapper.cancel();
            // GAME_RULES_CHANGED encodes integer rules as little-endian ints. updateGameRules
            // returns a map of names to string values; sendGameRules sends nothing when that map
            // is empty.
            sendGameRules(wrapper.user(), wrapper.user().get(GameSessionStorage.class).updateGameRules(readGameRules(wrapper, BedrockTypes.INT_LE)));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_PLAYER_GAME_TYPE, null, wrapper -> {
            wrapper.cancel();
            final GameSessionStorage session = wrapper.user().get(GameSessionStorage.class);
            // The game type is stored first, so getJavaGameMode already reflects it. The Java
            // GameMode ordinal goes out as the float event value, so ordinal 1 is sent as 1.0.
            session.setPlayerGameType(GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT)));
            sendGameEvent(wrapper.user(), CHANGE_GAME_MODE, session.getJavaGameMode().ordinal());
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_DEFAULT_GAME_TYPE, null, wrapper -> {
            wrapper.cancel();
            final GameSessionStorage session = wrapper.user().get(GameSessionStorage.class);
            // The previous mode is captured before the level game type changes, so the comparison
            // below can detect an effective change.
            final GameMode previous = session.getJavaGameMode();
            session.setLevelGameType(GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT)));
            // Only a player on the world default game type sees the change.
            if (session.getJavaGameMode() != previous) {
                sendGameEvent(wrapper.user(), CHANGE_GAME_MODE, session.getJavaGameMode().ordinal());
            }
        });
        // The acknowledged radius is the Java client's view distance.
        protocol.registerClientbound(ClientboundBedrockPackets.CHUNK_RADIUS_UPDATED, ClientboundPackets26_3.SET_CHUNK_CACHE_RADIUS, wrapper -> {
            // The radius passes through unchanged, from a Bedrock signed var int to a Java var
            // int.
            wrapper.write(Types.VAR_INT, wrapper.read(BedrockTypes.VAR_INT));
            wrapper.user().get(ChunkRadiusNegotiation.class).acknowledge();
        });
        protocol.registerClientbound(ClientboundBedrockPackets.PLAY_STATUS, null, wrapper -> {
            wrapper.cancel();
            // The status is read as Types.INT, not as a Bedrock var int.
            if (wrapper.read(Types.INT) == PLAYER_SPAWN) {
                wrapper.user().get(ChunkRadiusNegotiation.class).markSpawned();
                // From its spawn on, the player reports its input each tick.
                wrapper.user().get(EntityTracker.class).getClientPlayer().setInitiallySpawned(true);
            }
        });

        protocol.registerServerbound(ServerboundPackets26_3.SET_GAME_RULE, null, wrapper -> {
            wrapper.cancel();
            final GameSessionStorage session = wrapper.user().get(GameSessionStorage.class);
            final int entries = wrapper.read(Types.VAR_INT);
            for (int i = 0; i < entries; i++) {
                // Each entry is a name string followed by a value string. A null from
                // gameRuleCommand skips that entry; every other entry becomes its own
                // COMMAND_REQUEST.
                final String command = session.gameRuleCommand(wrapper.read(Types.STRING), wrapper.read(Types.STRING));
                if (command != null) {
                    sendCommand(wrapper.user(), command);
                }
            }
        });
        // The client reports its settings in configuration and again in play when they change.
        final PacketHandler clientInformation = wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            wrapper.read(Types.STRING); // locale
            // Only the view distance byte is used; the rest of the packet is left unread because
            // the packet is cancelled.
            final ClientViewDistance viewDistance = new ClientViewDistance(wrapper.read(Types.BYTE));
            // An unchanged distance does nothing, including the same value reported again in play
            // after configuration.
            if (viewDistance.equals(user.get(ClientViewDistance.class))) return;
            user.put(viewDistance);
            // Before the join, start sends the request.
            if (user.has(GameSessionStorage.class)) {
                final ChunkRadiusNegotiation negotiation = user.get(ChunkRadiusNegotiation.class);
                // The result of updateRequest is what sendRequest sends.
                negotiation.sendRequest(negotiation.updateRequest(viewDistance.chunks()));
            }
        };
        // The same handler serves both states, so the stored distance carries over from
        // configuration into play.
        protocol.registerServerbound(State.CONFIGURATION, ServerboundPackets26_3.CLIENT_INFORMATION, null, clientInformation);
        protocol.registerServerbound(State.PLAY, ServerboundPackets26_3.CLIENT_INFORMATION, null, clientInformation);
    }

    /**
     * Reads a Bedrock game rule list. Integer values are var ints in START_GAME and little-endian
     * ints in GAME_RULES_CHANGED.
     */
    public static List<GameRule> readGameRules(final PacketWrapper wrapper, final Type<Integer> intType) {
        // The count sizes the list and bounds the loop; a count of zero yields an empty list.
        final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        final List<GameRule> rules = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final String name = wrapper.read(BedrockTypes.STRING);
            final boolean editable = wrapper.read(Types.BOOLEAN);
            // Each rule is read in wire order: name, editable flag, type tag, then a value whose
            // type depends on the tag (1 boolean, 2 integer, 3 float). An unknown tag throws and
            // stops the read partway through the list.
            rules.add(new GameRule(name, editable, switch (wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)) {
                case 1 -> wrapper.read(Types.BOOLEAN);
                case 2 -> wrapper.read(intType);
                case 3 -> wrapper.read(BedrockTypes.FLOAT_LE);
                default -> throw new IllegalArgumentException("Unknown game rule type");
            }));
        }
        return rules;
    }

    /**
     * After the Java join packet: the game rules, then the values JoinGameStorage keeps
     * (difficulty, weather, time of day), then the first chunk radius request.
     */
    public static void sendJoinValues(final UserConnection user, final Map<String, String> gameRules) {
        sendGameRules(user, gameRules);
        final JoinGameStorage join = user.get(JoinGameStorage.class);
        // With no difficulty stored, no CHANGE_DIFFICULTY packet is sent.
        if (join.difficulty() != null) {
            final PacketWrapper difficulty = PacketWrapper.create(ClientboundPackets26_3.CHANGE_DIFFICULTY, user);
            difficulty.write(Types.UNSIGNED_BYTE, (short) join.difficulty().getValue());
            difficulty.write(Types.BOOLEAN, false); // locked
            difficulty.send(BedrockProtocol.class);
        }
        // Weather is sent only when rain is positive. START_RAINING carries 0, the two level
        // events carry the stored levels, and the lightning level is sent whatever its value.
        if (join.rainLevel() > 0) {
            sendGameEvent(user, START_RAINING, 0);
            sendGameEvent(user, RAIN_LEVEL_CHANGE, join.rainLevel());
            sendGameEvent(user, THUNDER_LEVEL_CHANGE, join.lightningLevel());
        }
        // The day time stays at the stop time while the daylight cycle game rule is off.
        final GameRule daylightCycle = user.get(GameSessionStorage.class).getGameRule("dodaylightcycle");
        final PacketWrapper time = PacketWrapper.create(ClientboundPackets26_3.SET_TIME, user);
        time.write(Types.LONG, 0L); // game time, not known from START_GAME
        time.write(Types.LONG, (long) join.dayCycleStopTime());
        // The day time advances unless the rule exists and its value is Boolean.FALSE. A missing
        // rule, or a value that is not a boolean, counts as advancing. For example, a value of
        // false writes false.
        time.write(Types.BOOLEAN, daylightCycle == null || !Boolean.FALSE.equals(daylightCycle.value()));
        time.send(BedrockProtocol.class);

        final ClientViewDistance viewDistance = user.get(ClientViewDistance.class);
        // Without a CLIENT_INFORMATION before the join, the request starts from 12 chunks.
        user.get(ChunkRadiusNegotiation.class).start(viewDistance != null ? viewDistance.chunks() : DEFAULT_VIEW_DISTANCE);
    }

    private static void sendGameRules(final UserConnection user, final Map<String, String> values) {
        // An empty map sends no packet at all.
        if (values.isEmpty()) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.GAME_RULE_VALUES, user);
        packet.write(Types.VAR_INT, values.size());
        // The TreeMap orders the names alphabetically, so the packet order does not depend on the
        // input map. The count written above matches the entry count because only the ordering
        // changes.
        for (final Map.Entry<String, String> entry : new TreeMap<>(values).entrySet()) {
            packet.write(Types.STRING, entry.getKey());
            packet.write(Types.STRING, entry.getValue());
        }
        packet.send(BedrockProtocol.class);
    }

    private static void sendGameEvent(final UserConnection user, final short event, final float value) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.GAME_EVENT, user);
        // The short event id is written as one unsigned byte.
        packet.write(Types.UNSIGNED_BYTE, event);
        packet.write(Types.FLOAT, value);
        packet.send(BedrockProtocol.class);
    }

    private static void sendCommand(final UserConnection user, final String command) {
        final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.COMMAND_REQUEST, user);
        request.write(BedrockTypes.STRING, command);
        request.write(BedrockTypes.STRING, "player"); // origin
        // Every request gets a fresh random UUID.
        request.write(BedrockTypes.UUID, UUID.randomUUID()); // this command's instance
        request.write(BedrockTypes.STRING, ""); // request id
        // This reads the unique id of the client player from EntityTracker, so that player must
        // already be tracked.
        request.write(BedrockTypes.LONG_LE, user.get(EntityTracker.class).getClientPlayer().uniqueId());
        request.write(Types.BOOLEAN, false); // internal
        request.write(BedrockTypes.STRING, "latest"); // version; the value is our choice, servers ignore it
        request.sendToServer(BedrockProtocol.class);
    }

    private GameSessionPackets() {
    }

}
