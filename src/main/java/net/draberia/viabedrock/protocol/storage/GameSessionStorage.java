package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;

/**
 * Session-wide values from START_GAME, kept current by the packets that change them.
 */
public final class GameSessionStorage implements StorableObject {

    // Null when the server sent a value GameType does not know.
    private GameType playerGameType;
    private GameType levelGameType;
    private final boolean inventoryServerAuthoritative;
    // Keyed by the lowercase Bedrock name, as GameRuleMappings.command looks rules up.
    private final Map<String, GameRule> gameRules = new HashMap<>();

    public GameSessionStorage(final GameType playerGameType, final GameType levelGameType, final boolean inventoryServerAuthoritative) {
        this.playerGameType = playerGameType;
        this.levelGameType = levelGameType;
        this.inventoryServerAuthoritative = inventoryServerAuthoritative;
    }

    public GameType getPlayerGameType() {
        return this.playerGameType;
    }

    public void setPlayerGameType(final GameType playerGameType) {
        this.playerGameType = playerGameType;
    }

    public GameType getLevelGameType() {
        return this.levelGameType;
    }

    public void setLevelGameType(final GameType levelGameType) {
        this.levelGameType = levelGameType;
    }

    /**
     * The player game type resolved against the level game type; an unknown level game type
     * counts as Survival.
     */
    public GameMode getJavaGameMode() {
        return GameTypeRewriter.getEffectiveGameMode(this.playerGameType, this.levelGameType != null ? this.levelGameType : GameType.Survival);
    }

    /**
     * Whether inventory changes go through item stack requests the server answers.
     */
    public boolean isInventoryServerAuthoritative() {
        return this.inventoryServerAuthoritative;
    }

    /**
     * Keeps the rules and returns their Java game rule values.
     */
    public Map<String, String> updateGameRules(final Collection<GameRule> rules) {
        for (final GameRule rule : rules) {
            this.gameRules.put(rule.name().toLowerCase(Locale.ROOT), rule);
        }
        return GameRuleMappings.toJavaValues(rules);
    }

    public GameRule getGameRule(final String lowercaseName) {
        return this.gameRules.get(lowercaseName);
    }

    /**
     * The Bedrock command for a Java game rule edit, or null when it is refused.
     */
    public String gameRuleCommand(final String javaKey, final String value) {
        return GameRuleMappings.command(this.gameRules, javaKey, value);
    }

}
