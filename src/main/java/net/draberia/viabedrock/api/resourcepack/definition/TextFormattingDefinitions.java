/*
 * Resolves formatting-code colors from the ui/_global_variables.json of server packs, scanned from
 * top to bottom. Each code is decided by the first pack that declares its variable, even when that
 * value is invalid, so lower packs cannot fill it in. Codes with no valid value are absent from
 * colors, and the result is read-only.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class TextFormattingDefinitions {

    /**
     * Maps codes 0-9 and a-f, plus a fixed set of extra letters, to the names of their color
     * variables.
     */
    private static final Map<Character, String> COLOR_VARIABLES = colorVariables();

    private final Map<Character, Integer> colors;

    public TextFormattingDefinitions(final ResourcePackStorage storage) {
        final Map<Character, Integer> colors = new HashMap<>();
        // Codes already claimed by a higher pack, whether or not their value parsed.
        final Set<Character> seen = new HashSet<>();
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            // Skips client packs and variable files larger than 256 KiB.
            if (!storage.isServerPack(pack) || !pack.content().contains("ui/_global_variables.json") || pack.content().get("ui/_global_variables.json").length > 256 * 1024) {
                continue;
            }
            // A parse or read error skips the rest of this pack only; codes it already resolved
            // stay.
            try {
                final JsonObject variables = pack.content().getJson("ui/_global_variables.json");
                for (final Map.Entry<Character, String> entry : COLOR_VARIABLES.entrySet()) {
                    // A false result from add means a higher pack already declared this code.
                    if (!variables.has(entry.getValue()) || !seen.add(entry.getKey())) {
                        continue;
                    }
                    final Integer color = rgb(variables.get(entry.getValue()));
                    if (color != null) {
                        colors.put(entry.getKey(), color);
                    }
                }
            } catch (final RuntimeException ignored) {
            }
        }
        this.colors = Map.copyOf(colors);
    }

    public Map<Character, Integer> colors() {
        return this.colors;
    }

    private static Map<Character, String> colorVariables() {
        final Map<Character, String> variables = new HashMap<>();
        for (final char code : "0123456789abcdef".toCharArray()) {
            variables.put(code, "$" + code + "_color_format");
        }
        variables.put('g', "$coin_color");
        variables.put('h', "$material_quartz_color");
        variables.put('i', "$material_iron_color");
        variables.put('j', "$material_netherite_color");
        variables.put('m', "$material_redstone_color");
        variables.put('n', "$material_copper_color");
        variables.put('p', "$material_gold_color");
        variables.put('q', "$material_emerald_color");
        variables.put('s', "$material_diamond_color");
        variables.put('t', "$material_lapis_color");
        variables.put('u', "$material_amethyst_color");
        variables.put('v', "$material_resin_color");
        variables.put('w', "$party_blue_color");
        return Map.copyOf(variables);
    }

    /**
     * Reads the first three entries as floats from 0 to 1 and ignores any extra entries. Each
     * becomes round(n × 255), packed as 0xRRGGBB. Example: [1, 0.5, 0] gives 255, 128, 0, which is
     * 0xFF8000.
     */
    private static Integer rgb(final JsonElement value) {
        if (!value.isJsonArray() || value.getAsJsonArray().size() < 3) {
            return null;
        }
        int rgb = 0;
        for (int i = 0; i < 3; i++) {
            final JsonElement channel = value.getAsJsonArray().get(i);
            if (!channel.isJsonPrimitive() || !channel.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            final float n = channel.getAsFloat();
            if (!Float.isFinite(n) || n < 0 || n > 1) {
                return null;
            }
            rgb = rgb << 8 | Math.round(n * 255);
        }
        return rgb;
    }
}
