/*
 * Looks up a block's name key by identifier in a static table loaded once from a bundled JSON
 * resource. Loading requires format 1 and protocol 2193 and throws IllegalStateException for
 * missing or mismatched data, which fails class initialization.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class BuiltinBlockNames {

    private static final Map<String, String> NAMES = load();

    private BuiltinBlockNames() {
    }

    public static String get(final String identifier) {
        // Unknown identifiers give null, and because the map comes from Map.copyOf, a null
        // identifier throws NullPointerException.
        return NAMES.get(identifier);
    }

    private static Map<String, String> load() {
        try (final InputStream stream = BuiltinBlockNames.class.getResourceAsStream("/assets/viabedrock/data/bedrock/block_name_keys.json")) {
            if (stream == null) throw new IllegalStateException("Missing native block name keys");
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Native block names do not match the target protocol");
            }
            final Map<String, String> names = new HashMap<>();
            data.getAsJsonObject("names").entrySet().forEach(entry -> names.put(entry.getKey(), entry.getValue().getAsString()));
            return Map.copyOf(names);
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load native block name keys", e);
        }
    }

}
