/*
 * Translates game rules between lowercase Bedrock rule names and namespaced Java keys.
 * toJavaValues turns a collection of Bedrock rules into Java key/value strings, and command goes
 * the other way, building a "/gamerule" command line for a Java key and value. The reverse table
 * is derived from the forward one, so the two directions stay in step. Only editable rules whose
 * current value is a Boolean or Integer pass either way.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.draberia.viabedrock.protocol.model.GameRule;

final class GameRuleMappings {

    /**
     * Keys are lowercase because lookups lowercase the rule name with Locale.ROOT, so
     * "doDaylightCycle" finds "dodaylightcycle". Map.ofEntries fails at class load if a key
     * appears twice.
     */
    private static final Map<String, String> BEDROCK_TO_JAVA = Map.ofEntries(
        Map.entry("commandblockoutput", "command_block_output"),
        Map.entry("commandblocksenabled", "command_blocks_work"),
        Map.entry("dodaylightcycle", "advance_time"),
        Map.entry("doweathercycle", "advance_weather"),
        Map.entry("dotiledrops", "block_drops"),
        Map.entry("doentitydrops", "entity_drops"),
        Map.entry("domobloot", "mob_drops"),
        Map.entry("domobspawning", "spawn_mobs"),
        Map.entry("drowningdamage", "drowning_damage"),
        Map.entry("falldamage", "fall_damage"),
        Map.entry("firedamage", "fire_damage"),
        Map.entry("freezedamage", "freeze_damage"),
        Map.entry("doimmediaterespawn", "immediate_respawn"),
        Map.entry("keepinventory", "keep_inventory"),
        Map.entry("dolimitedcrafting", "limited_crafting"),
        Map.entry("locatorbar", "locator_bar"),
        Map.entry("mobgriefing", "mob_griefing"),
        Map.entry("naturalregeneration", "natural_health_regeneration"),
        Map.entry("playerssleepingpercentage", "players_sleeping_percentage"),
        Map.entry("projectilescanbreakblocks", "projectiles_can_break_blocks"),
        Map.entry("pvp", "pvp"),
        Map.entry("randomtickspeed", "random_tick_speed"),
        Map.entry("sendcommandfeedback", "send_command_feedback"),
        Map.entry("showdeathmessages", "show_death_messages"),
        Map.entry("spawnradius", "respawn_radius"),
        Map.entry("tntexplodes", "tnt_explodes"),
        Map.entry("tntexplosiondropdecay", "tnt_explosion_drop_decay")
    );
    /**
     * Each Java key gets the "minecraft:" prefix here. toUnmodifiableMap throws
     * IllegalStateException if two Bedrock names ever map to the same Java key.
     */
    private static final Map<String, String> JAVA_TO_BEDROCK = BEDROCK_TO_JAVA.entrySet().stream()
        .collect(Collectors.toUnmodifiableMap(e -> "minecraft:" + e.getValue(), Map.Entry::getKey));

    /**
     * Rules with no mapping, rules that are not editable, and rules whose value is neither Boolean
     * nor Integer are dropped. For example, an editable "keepInventory" = true yields
     * "minecraft:keep_inventory" -> "true".
     */
    static Map<String, String> toJavaValues(final Collection<GameRule> gameRules) {
        final Map<String, String> values = new HashMap<>();
        for (final GameRule rule : gameRules) {
            final String key = BEDROCK_TO_JAVA.get(rule.name().toLowerCase(Locale.ROOT));
            if (key != null && rule.editable() && (rule.value() instanceof Boolean || rule.value() instanceof Integer)) {
                values.put("minecraft:" + key, rule.value().toString());
            }
        }
        return values;
    }

    /**
     * Returns null when the Java key is unknown, the rule is absent or not editable, or the value
     * does not fit. The rules map must be keyed by the lowercase Bedrock name, since that is what
     * the reverse table yields. The command itself uses rule.name() exactly as stored.
     */
    static String command(final Map<String, GameRule> rules, final String javaKey, final String value) {
        final String bedrockKey = JAVA_TO_BEDROCK.get(javaKey);
        final GameRule rule = rules.get(bedrockKey);
        if (rule != null && rule.editable() && validValue(rule.value(), value)) {
            return "/gamerule " + rule.name() + " " + value;
        }
        return null;
    }

    /**
     * The current value's type picks the check. Boolean rules accept only the exact strings "true"
     * and "false", so "TRUE" fails. Integer rules accept anything parseInt takes, such as "-5",
     * but "2147483648" fails by overflow. Any other type is rejected.
     */
    private static boolean validValue(final Object currentValue, final String value) {
        if (currentValue instanceof Boolean) {
            return "true".equals(value) || "false".equals(value);
        } else if (currentValue instanceof Integer) {
            try {
                Integer.parseInt(value);
                return true;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return false;
    }

    private GameRuleMappings() {
    }

}
