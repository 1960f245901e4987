package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.ScoreboardStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock objectives and scores become the Java scoreboard. Java always sorts a sidebar by
 * descending score, so the Bedrock sort order is read and not kept.
 */
public final class ScoreboardPackets {

    // Java SET_OBJECTIVE modes and the Bedrock SET_SCORE actions and identity types.
    private static final byte CREATE = 0, REMOVE = 1, UPDATE = 2;
    private static final byte SCORE_CHANGE = 0;
    private static final byte IDENTITY_PLAYER = 1, IDENTITY_ENTITY = 2;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.SET_DISPLAY_OBJECTIVE, ClientboundPackets26_3.SET_OBJECTIVE, wrapper -> {
            final String slot = wrapper.read(BedrockTypes.STRING);
            final String objective = wrapper.read(BedrockTypes.STRING);
            final String displayName = wrapper.read(BedrockTypes.STRING);
            wrapper.read(BedrockTypes.STRING); // criteria, always dummy
            wrapper.read(BedrockTypes.VAR_INT); // sort order
            // The Java display positions: 0 player list, 1 sidebar, 2 below the name.
            final int position = switch (slot) {
                case "list" -> 0;
                case "sidebar" -> 1;
                case "belowname" -> 2;
                default -> -1;
            };
            if (position < 0) {
                wrapper.cancel();
                return;
            }
            final boolean created = wrapper.user().get(ScoreboardStorage.class).addObjective(objective);
            wrapper.write(Types.STRING, objective);
            wrapper.write(Types.BYTE, created ? CREATE : UPDATE);
            wrapper.write(Types.TAG, title(wrapper, displayName));
            wrapper.write(Types.VAR_INT, 0); // integer render type
            wrapper.write(Types.BOOLEAN, false); // no number format
            // The objective must exist on the client before it is displayed.
            wrapper.send(BedrockProtocol.class);
            wrapper.cancel();
            final PacketWrapper display = wrapper.create(ClientboundPackets26_3.SET_DISPLAY_OBJECTIVE);
            display.write(Types.VAR_INT, position);
            display.write(Types.STRING, objective);
            display.send(BedrockProtocol.class);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.REMOVE_OBJECTIVE, ClientboundPackets26_3.SET_OBJECTIVE, wrapper -> {
            final String objective = wrapper.read(BedrockTypes.STRING);
            if (!wrapper.user().get(ScoreboardStorage.class).removeObjective(objective)) {
                wrapper.cancel();
                return;
            }
            wrapper.write(Types.STRING, objective);
            wrapper.write(Types.BYTE, REMOVE);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_SCORE, null, wrapper -> {
            wrapper.cancel();
            final ScoreboardStorage storage = wrapper.user().get(ScoreboardStorage.class);
            final byte action = wrapper.read(Types.BYTE);
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < count; i++) {
                final long scoreboardId = wrapper.read(BedrockTypes.VAR_LONG);
                final String objective = wrapper.read(BedrockTypes.STRING);
                final int score = wrapper.read(BedrockTypes.INT_LE);
                if (action == SCORE_CHANGE) {
                    final byte identity = wrapper.read(Types.BYTE);
                    final String holder;
                    if (identity == IDENTITY_PLAYER || identity == IDENTITY_ENTITY) {
                        holder = entityHolder(wrapper, wrapper.read(BedrockTypes.VAR_LONG));
                    } else {
                        holder = wrapper.read(BedrockTypes.STRING);
                    }
                    storage.putHolder(scoreboardId, holder);
                    // Java drops a score for an objective it does not know.
                    if (!storage.hasObjective(objective)) continue;
                    final PacketWrapper set = wrapper.create(ClientboundPackets26_3.SET_SCORE);
                    set.write(Types.STRING, holder);
                    set.write(Types.STRING, objective);
                    set.write(Types.VAR_INT, score);
                    set.write(Types.BOOLEAN, false); // no display name
                    set.write(Types.BOOLEAN, false); // no number format
                    set.send(BedrockProtocol.class);
                } else {
                    final String holder = storage.holder(scoreboardId);
                    if (holder == null || !storage.hasObjective(objective)) continue;
                    final PacketWrapper reset = wrapper.create(ClientboundPackets26_3.RESET_SCORE);
                    reset.write(Types.STRING, holder);
                    reset.write(Types.BOOLEAN, true);
                    reset.write(Types.STRING, objective);
                    reset.send(BedrockProtocol.class);
                }
            }
        });
    }

    private static Tag title(final PacketWrapper wrapper, final String displayName) {
        // A title that the server pack's sidebar replaces with an image becomes that image.
        final ResourcePackStorage resources = wrapper.user().get(ResourcePackStorage.class);
        return resources.getScoreboardUi().titleComponent(displayName, resources.getTexts().translate(displayName));
    }

    /**
     * A player's score is held under the player's name (Java matches player scores by name); an
     * entity score under the entity's name tag when it has one, else under its Java UUID (as Java
     * holds entity scores); an unknown entity under its unique id.
     */
    private static String entityHolder(final PacketWrapper wrapper, final long uniqueId) {
        final EntityTracker entities = wrapper.user().get(EntityTracker.class);
        final Entity entity = entities == null ? null : entities.getEntityByUid(uniqueId);
        if (entity == null) return Long.toString(uniqueId);
        final String playerName = wrapper.user().get(ScoreboardStorage.class).playerName(entity.javaUuid());
        if (playerName != null) return playerName;
        final EntityData name = entity.entityData().get(ActorDataIds.NAME);
        return name != null && name.value() instanceof String text && !text.isEmpty() ? text : entity.javaUuid().toString();
    }

    private ScoreboardPackets() {
    }

}
