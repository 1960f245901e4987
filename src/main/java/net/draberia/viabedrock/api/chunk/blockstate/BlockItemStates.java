/*
 * Maps a block identifier and item metadata to a palette block state. Construction keeps only
 * palette states that have a descriptor and picks one default per identifier: the first seen,
 * replaced by the bundled definition's default when one exists. It ties bundled auxiliary variants
 * and the given legacy states to registered palette instances and throws if any of them is
 * unregistered. resolve normalizes the identifier, then tries the auxiliary table, then the
 * (legacyId << 6) | metadata table, and falls back to the default. Results are memoized in a cache
 * that reads fill.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;

public final class BlockItemStates {

    private static final Definitions DEFINITIONS = loadDefinitions();
    private final BlockRegistryNames names;
    private final Map<String, BedrockBlockState> defaults;
    /**
     * Identifier to metadata to state, kept only for identifiers that have a default.
     */
    private final Map<String, Map<Short, BedrockBlockState>> auxiliary;
    private final Map<String, Integer> legacyIds;
    private final Map<Integer, BedrockBlockState> legacyStates;
    /**
     * Filled lazily by resolve; fallback results are cached too, so a miss is not computed again.
     */
    private final Map<String, Map<Short, BedrockBlockState>> cache = new HashMap<>();

    public BlockItemStates(final List<BedrockBlockState> palette, final BlockRegistryNames names,
            final BlockItemDescriptors descriptors, final Map<String, Integer> legacyIds,
            final Map<Integer, BedrockBlockState> legacyStates) {
        this.names = names;
        this.legacyIds = Map.copyOf(legacyIds);
        final Map<BlockState, BedrockBlockState> registered = new HashMap<>();
        final Map<String, BedrockBlockState> defaults = new HashMap<>();
        for (final BedrockBlockState state : palette) {
            // States without a descriptor never become defaults or registered lookup targets.
            if (descriptors.resolve(state) == null) continue;
            // Maps each state to the first equal palette instance, so states parsed from strings
            // resolve to the palette's own objects.
            registered.putIfAbsent(state, state);
            defaults.putIfAbsent(state.namespacedIdentifier(), state);
        }
        DEFINITIONS.defaults.forEach((name, canonical) -> {
            // A bundled default replaces the first-seen one only for identifiers already in the
            // palette; other identifiers are not added.
            if (defaults.containsKey(name)) defaults.put(name, requireRegistered(registered, canonical));
        });
        final Map<Integer, BedrockBlockState> canonicalLegacy = new HashMap<>();
        // Every given legacy state must be registered, or the constructor throws.
        legacyStates.forEach((id, canonical) -> canonicalLegacy.put(id, requireRegistered(registered, canonical)));
        this.legacyStates = Map.copyOf(canonicalLegacy);
        this.defaults = Map.copyOf(defaults);
        final Map<String, Map<Short, BedrockBlockState>> auxiliary = new HashMap<>();
        DEFINITIONS.auxiliary.forEach((name, variants) -> {
            if (!defaults.containsKey(name)) return;
            final Map<Short, BedrockBlockState> resolved = new HashMap<>();
            variants.forEach((metadata, canonical) -> resolved.put(metadata, requireRegistered(registered, canonical)));
            auxiliary.put(name, Map.copyOf(resolved));
        });
        this.auxiliary = Map.copyOf(auxiliary);
    }

    public BedrockBlockState resolve(final String identifier, final short metadata) {
        final String registered = names.resolve(identifier);
        if (registered == null) return null;
        final BedrockBlockState fallback = defaults.get(registered);
        // Unknown names give null, and metadata outside 0..63 returns the default without caching,
        // since the legacy key keeps only 6 metadata bits.
        if (fallback == null || metadata < 0 || metadata > 63) return fallback;
        // Identifiers outside the minecraft namespace always get their default state.
        if (!registered.startsWith("minecraft:")) return fallback;
        return cache.computeIfAbsent(registered, ignored -> new HashMap<>())
            .computeIfAbsent(metadata, ignored -> resolveUncached(registered, metadata, fallback));
    }

    private BedrockBlockState resolveUncached(final String identifier, final short metadata, final BedrockBlockState fallback) {
        // An explicit auxiliary variant takes precedence over the legacy table.
        final BedrockBlockState variant = auxiliary.getOrDefault(identifier, Map.of()).get(metadata);
        if (variant != null) return variant;
        // Some identifiers look up their legacy ID under a different name; others use their own
        // name.
        final String legacyName = DEFINITIONS.legacyNames.getOrDefault(identifier, identifier);
        final Integer legacyId = legacyIds.get(legacyName);
        // Legacy ID 5 with metadata 3 gives key 5 << 6 | 3 = 323, and a missing ID or key returns
        // the fallback.
        return legacyId != null ? legacyStates.getOrDefault((legacyId << 6) | metadata, fallback) : fallback;
    }

    /**
     * Looks up by equality and throws when the state is not in the registered palette.
     */
    private static BedrockBlockState requireRegistered(final Map<BlockState, BedrockBlockState> registered, final BlockState state) {
        final BedrockBlockState resolved = registered.get(state);
        if (resolved == null) throw new IllegalStateException("Unregistered block item state: " + state.toBlockStateString());
        return resolved;
    }

    private static Definitions loadDefinitions() {
        try (final InputStream stream = BlockItemStates.class.getResourceAsStream("/assets/viabedrock/data/bedrock/block_item_states.json")) {
            if (stream == null) throw new IllegalStateException("Missing block item state definitions");
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Block item state definitions do not match the target protocol");
            }
            final Map<String, BlockState> defaults = new HashMap<>();
            data.getAsJsonObject("defaults").entrySet().forEach(entry -> defaults.put(entry.getKey(), BlockState.fromString(entry.getValue().getAsString())));
            final Map<String, Map<Short, BlockState>> auxiliary = new HashMap<>();
            data.getAsJsonObject("auxiliary").entrySet().forEach(entry -> {
                final Map<Short, BlockState> variants = new HashMap<>();
                entry.getValue().getAsJsonObject().entrySet().forEach(variant -> {
                    final short metadata = Short.parseShort(variant.getKey());
                    // Keys must parse as shorts, and the range matches the 0..63 window that
                    // resolve caches.
                    if (metadata < 0 || metadata > 63) {
                        throw new IllegalStateException("Block item auxiliary value is outside the native cache range");
                    }
                    variants.put(metadata, BlockState.fromString(variant.getValue().getAsString()));
                });
                auxiliary.put(entry.getKey(), Map.copyOf(variants));
            });
            final Map<String, String> legacyNames = new HashMap<>();
            data.getAsJsonObject("legacyNames").entrySet().forEach(entry -> legacyNames.put(entry.getKey(), entry.getValue().getAsString()));
            return new Definitions(Map.copyOf(defaults), Map.copyOf(auxiliary), Map.copyOf(legacyNames));
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load block item state definitions", e);
        }
    }

    private record Definitions(Map<String, BlockState> defaults, Map<String, Map<Short, BlockState>> auxiliary, Map<String, String> legacyNames) {
    }

}
