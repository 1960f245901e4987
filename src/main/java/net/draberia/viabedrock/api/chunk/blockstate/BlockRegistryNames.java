/*
 * Resolves loosely written block identifiers to exact names in a given primary set, and expands
 * restriction entries into sets of those names. resolve tries an exact match, then the
 * ASCII-lowercased name with minecraft as the default namespace, then an alias, and for
 * unqualified names every namespace in the primary set in UTF-8 byte order. restrictionBlocks uses
 * the bundled groups and exact, which does no case folding. Aliases and groups are loaded from
 * bundled JSON resources at class initialization.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class BlockRegistryNames {

    private static final Map<String, String> BUILTIN_ALIASES = loadAliases();
    private static final Map<String, List<String>> RESTRICTION_GROUPS = loadRestrictionGroups();
    private final Set<String> primary;
    private final Map<String, String> aliases;
    /**
     * Sorted by unsigned UTF-8 bytes, so the namespace search in resolve runs in a fixed order.
     */
    private final Set<String> namespaces;

    public BlockRegistryNames(final Collection<String> primary) {
        this(primary, BUILTIN_ALIASES);
    }

    public BlockRegistryNames(final Collection<String> primary, final Map<String, String> aliases) {
        this.primary = Set.copyOf(primary);
        this.aliases = Map.copyOf(aliases);
        final Set<String> namespaces = new TreeSet<>((first, second) -> Arrays.compareUnsigned(
            first.getBytes(StandardCharsets.UTF_8), second.getBytes(StandardCharsets.UTF_8)));
        for (final String identifier : this.primary) {
            final int separator = identifier.indexOf(':');
            // Identifiers without a colon add no namespace; text before the first colon is the
            // namespace.
            if (separator >= 0) namespaces.add(identifier.substring(0, separator));
        }
        this.namespaces = Collections.unmodifiableSet(namespaces);
    }

    public String resolve(final String identifier) {
        if (primary.contains(identifier)) return identifier;
        final StringBuilder folded = new StringBuilder(identifier.length());
        for (int index = 0; index < identifier.length(); index++) {
            final char value = identifier.charAt(index);
            // Only ASCII A-Z are lowered, so other characters keep their case whatever the default
            // locale.
            folded.append(value >= 'A' && value <= 'Z' ? (char) (value + 'a' - 'A') : value);
        }
        final String normalized = folded.toString();
        final boolean qualified = normalized.indexOf(':') >= 0;
        // "Stone" becomes "minecraft:stone".
        final String name = qualified ? normalized : "minecraft:" + normalized;
        if (primary.contains(name)) return name;
        final String alias = aliases.get(name);
        // An alias counts only when its target is in the primary set, and it is looked up with the
        // folded, namespaced key.
        if (alias != null && primary.contains(alias)) return alias;
        if (!qualified) {
            // For "foo", candidates run in byte order, so "a:foo" is tried before "b:foo", and the
            // first match in the primary set is returned.
            for (final String namespace : namespaces) {
                final String candidate = namespace + ":" + normalized;
                if (primary.contains(candidate)) return candidate;
            }
        }
        return null;
    }

    public Set<String> restrictionBlocks(final String[] identifiers) {
        final Set<String> result = new HashSet<>();
        for (final String identifier : identifiers) {
            // No case folding here, unlike resolve.
            final String qualified = identifier.indexOf(':') >= 0 ? identifier : "minecraft:" + identifier;
            // A matching group replaces the identifier, so the identifier itself is added only if
            // it is a group member.
            final List<String> group = RESTRICTION_GROUPS.get(qualified);
            if (group != null) {
                for (final String member : group) {
                    final String resolved = exact(member);
                    // Unresolved members are skipped; later members are still expanded.
                    if (resolved == null) continue;
                    result.add(resolved);
                }
                continue;
            }
            final String resolved = exact(qualified);
            if (resolved != null) result.add(resolved);
        }
        // Duplicates collapse, and the caller gets an immutable set.
        return Set.copyOf(result);
    }

    /**
     * Exact name or alias only, with no namespace guessing, and null when neither is in the
     * primary set.
     */
    private String exact(final String identifier) {
        if (primary.contains(identifier)) return identifier;
        final String alias = aliases.get(identifier);
        return alias != null && primary.contains(alias) ? alias : null;
    }

    private static Map<String, List<String>> loadRestrictionGroups() {
        final String path = "/assets/viabedrock/data/bedrock/block_restriction_groups.json";
        try (final InputStream input = BlockRegistryNames.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing native block restriction groups");
            final JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            final Map<String, List<String>> groups = new HashMap<>();
            // Each value must be a JSON array of strings.
            json.entrySet().forEach(entry -> groups.put(entry.getKey(), entry.getValue().getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()));
            return Map.copyOf(groups);
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load native block restriction groups", e);
        }
    }

    private static Map<String, String> loadAliases() {
        final String path = "/assets/viabedrock/data/bedrock/block_registry_aliases.json";
        try (final InputStream input = BlockRegistryNames.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing native block registry aliases");
            final JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            final Map<String, String> aliases = new HashMap<>();
            json.entrySet().forEach(entry -> aliases.put(entry.getKey(), entry.getValue().getAsString()));
            return Map.copyOf(aliases);
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load native block registry aliases", e);
        }
    }

}
