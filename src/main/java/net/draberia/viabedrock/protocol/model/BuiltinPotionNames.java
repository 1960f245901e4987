/*
 * Loads a bundled JSON resource once into an immutable list of potion definitions indexed by
 * auxiliary data, and returns the entry for a given value and base game version. Out-of-range
 * values and entries gated to a newer version than the caller's both resolve to the first entry,
 * so loading fails when the list is empty.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/// Immutable native potion registration loaded from the bundled potion names resource.
final class BuiltinPotionNames {

    /**
     * Loaded during class initialization, so a load failure surfaces as an initialization error on
     * first use of the class.
     */
    private static final List<Definition> DEFINITIONS = load();

    private BuiltinPotionNames() {
    }

    static Definition get(Short auxiliaryData, BaseGameVersion baseGameVersion) {
        // Missing data becomes 0x7FFF, and unsigned conversion turns negative shorts into values
        // above that, so both take the first entry unless the list is that long.
        final int auxiliary = auxiliaryData == null ? 0x7FFF : Short.toUnsignedInt(auxiliaryData);
        final Definition definition = auxiliary < DEFINITIONS.size() ? DEFINITIONS.get(auxiliary) : DEFINITIONS.getFirst();
        // An entry whose minimumVersion is higher than the caller's version is replaced by the
        // first entry.
        return definition.minimumVersion() == null || !baseGameVersion.isLowerThan(definition.minimumVersion()) ? definition : DEFINITIONS.getFirst();
    }

    private static List<Definition> load() {
        try (InputStream stream = BuiltinPotionNames.class.getResourceAsStream("/assets/viabedrock/data/bedrock/potion_names.json")) {
            if (stream == null) throw new IllegalStateException("Missing native potion names");
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Rejects a resource whose format or protocol field differs from the expected value.
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2193) throw new IllegalStateException("Native potion names do not match the target protocol");
            final List<Definition> definitions = new ArrayList<>();
            for (JsonElement value : data.getAsJsonArray("entries")) {
                final JsonObject definition = value.getAsJsonObject();
                // minimumVersion is optional but must be valid when given, and a missing effect is
                // stored as null, which callers read as no effect.
                final BaseGameVersion minimumVersion = definition.has("minimumVersion") ? BaseGameVersion.parse(definition.get("minimumVersion").getAsString()) : null;
                if (minimumVersion != null && !minimumVersion.valid()) throw new IllegalStateException("Invalid native potion version gate");
                definitions.add(new Definition(definition.get("description").getAsString(), definition.has("effect") ? definition.get("effect").getAsString() : null, minimumVersion));
            }
            if (definitions.isEmpty()) throw new IllegalStateException("Native potion registration has no default entry");
            return List.copyOf(definitions);
        } catch (IOException error) {
            throw new IllegalStateException("Failed to load native potion names", error);
        }
    }

    record Definition(String description, String effect, BaseGameVersion minimumVersion) {
    }
}
