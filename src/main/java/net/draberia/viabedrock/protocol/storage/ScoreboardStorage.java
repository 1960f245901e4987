package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The objectives the Bedrock server displays, and the Java score holder of each scoreboard id:
 * Bedrock removes a score by its scoreboard id alone. Java holds a player's scores under the
 * player's name, kept here from the player list by the player's Java UUID.
 */
public final class ScoreboardStorage implements StorableObject {

    private final Set<String> objectives = new HashSet<>();
    private final Map<Long, String> holders = new HashMap<>();
    private final Map<UUID, String> playerNames = new HashMap<>();

    /**
     * Returns false when the objective was already known.
     */
    public boolean addObjective(final String objective) {
        return this.objectives.add(objective);
    }

    public boolean removeObjective(final String objective) {
        return this.objectives.remove(objective);
    }

    public boolean hasObjective(final String objective) {
        return this.objectives.contains(objective);
    }

    public void putHolder(final long scoreboardId, final String holder) {
        this.holders.put(scoreboardId, holder);
    }

    /**
     * Null for a scoreboard id that never got a score.
     */
    public String holder(final long scoreboardId) {
        return this.holders.get(scoreboardId);
    }

    public void putPlayerName(final UUID javaUuid, final String name) {
        this.playerNames.put(javaUuid, name);
    }

    /**
     * Null for a Java UUID the player list never named.
     */
    public String playerName(final UUID javaUuid) {
        return this.playerNames.get(javaUuid);
    }

}
