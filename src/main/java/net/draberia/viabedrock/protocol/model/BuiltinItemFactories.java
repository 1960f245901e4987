/*
 * Loads the bundled item factory table once, when the class initialises, into an unmodifiable map
 * from item identifier to Definition, which get reads. Loading checks the format and protocol
 * header and builds a name descriptor per identifier from several JSON sections. It then collects
 * the cooking identifier sets and expands each factory entry into one Definition per listed
 * identifier. A missing resource, a header mismatch or a duplicate throws, which fails class
 * initialisation.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

final class BuiltinItemFactories {

    /**
     * Filled by the static initialiser: an exception from load surfaces as
     * ExceptionInInitializerError, and later uses of the class then fail with
     * NoClassDefFoundError.
     */
    private static final Map<String, Definition> FACTORIES = load();

    static Definition get(final String identifier) {
        // Returns null for an identifier that no factory lists.
        return FACTORIES.get(identifier);
    }

    private static Map<String, Definition> load() {
        final String path = "/assets/viabedrock/data/bedrock/item_factories.json";
        try (InputStream stream = BuiltinItemFactories.class.getResourceAsStream(path)) {
            if (stream == null) throw new IllegalStateException("Missing native item factories");
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Both header values must match exactly; any other format or protocol number rejects
            // the whole file rather than loading part of it.
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Native item factories do not match the target protocol");
            }
            final JsonObject componentDescriptions = data.getAsJsonObject("componentDescriptions");
            final JsonObject ordinaryNames = data.getAsJsonObject("ordinaryNames");
            final Map<String, BuiltinItemName> names = new HashMap<>();
            // All name sections write into one HashMap with put, so an identifier listed in
            // several sections keeps the one read last. The sections are read in this order:
            // ordinary, descriptor, block, potion, arrow, compound.
            ordinaryNames.entrySet().forEach(entry -> names.put(entry.getKey(), new BuiltinItemName.Fixed(entry.getValue().getAsString())));
            data.getAsJsonObject("descriptorNames").entrySet().forEach(entry -> {
                final JsonObject definition = entry.getValue().getAsJsonObject();
                names.put(entry.getKey(), new BuiltinItemName.Descriptor(
                    BuiltinItemName.Kind.valueOf(definition.get("kind").getAsString()),
                    definition.get("description").getAsString(),
                    definition.get("variant").getAsInt()
                ));
            });
            data.getAsJsonObject("blockNames").entrySet().forEach(entry -> {
                final JsonObject definition = entry.getValue().getAsJsonObject();
                // description and fallback stay null when their keys are absent.
                names.put(entry.getKey(), new BuiltinItemName.Block(
                    BuiltinItemName.BlockKind.valueOf(definition.get("kind").getAsString()),
                    definition.get("block").getAsString(),
                    definition.has("description") ? definition.get("description").getAsString() : null,
                    definition.has("fallback") ? definition.get("fallback").getAsString() : null
                ));
            });
            data.getAsJsonObject("potionNames").entrySet().forEach(entry -> names.put(entry.getKey(), new BuiltinItemName.Potion(entry.getValue().getAsInt())));
            data.getAsJsonObject("arrowNames").entrySet().forEach(entry -> names.put(entry.getKey(), new BuiltinItemName.Arrow(entry.getValue().getAsString())));
            data.getAsJsonArray("compoundNames").forEach(entry -> names.put(entry.getAsString(), new BuiltinItemName.Compound()));

            final JsonObject cooking = data.getAsJsonObject("cooking");
            final Set<String> food = identifiers(cooking.getAsJsonArray("food"));
            final Set<String> blocks = identifiers(cooking.getAsJsonArray("blocks"));
            // identifiers rejects a value repeated within one array but not across arrays, so one
            // identifier may be both food and a block.
            final Set<String> replacements = identifiers(cooking.getAsJsonArray("replacementBlockItems"));
            final JsonObject blockAliases = cooking.getAsJsonObject("blockAliases");

            final Map<String, Definition> factories = new HashMap<>();
            for (final JsonElement element : data.getAsJsonArray("factories")) {
                final JsonObject factory = element.getAsJsonObject();
                final ItemVersion version = ItemVersion.getByValue(factory.get("version").getAsInt());
                final int maximum = factory.get("maximum").getAsInt();
                final boolean stackedByData = factory.get("stackedByData").getAsBoolean();
                // One stacking object is built per factory and shared by every identifier in its
                // list. Only DataDriven and Legacy are accepted; any other version stops loading.
                final ItemStackingProperties stacking = switch (version) {
                    case DataDriven -> new ComponentItemStackingProperties(
                        maximum,
                        null,
                        stackedByData,
                        factory.get("damageable").getAsBoolean()
                    );
                    // fixedMaximum is null when absent and forcedSubtype is false when absent,
                    // while maximumDamage must be present.
                    case Legacy -> new LegacyItemStackingProperties(
                        maximum,
                        stackedByData,
                        factory.get("maximumDamage").getAsShort(),
                        factory.has("fixedMaximum") ? factory.get("fixedMaximum").getAsInt() : null,
                        factory.has("forcedSubtype") && factory.get("forcedSubtype").getAsBoolean()
                    );
                    default -> throw new IllegalStateException("Invalid native item factory version");
                };
                for (final JsonElement name : factory.getAsJsonArray("identifiers")) {
                    final String identifier = name.getAsString();
                    final String description = componentDescriptions.has(identifier) ? componentDescriptions.get(identifier).getAsString() : null;
                    // An identifier in the blocks array maps to itself and ignores any alias.
                    // Otherwise blockAliases may name its block; if not, block is null.
                    final String block = blocks.contains(identifier)
                        ? identifier
                        : blockAliases.has(identifier) ? blockAliases.get(identifier).getAsString() : null;
                    final ItemCookingProperties traits = new ItemCookingProperties(
                        food.contains(identifier),
                        block,
                        replacements.contains(identifier)
                    );
                    // putIfAbsent returns the earlier Definition when the identifier was already
                    // seen, whether in this factory or an earlier one, so any repeat aborts
                    // loading.
                    if (factories.putIfAbsent(identifier, new Definition(version, stacking, description, names.get(identifier), traits)) != null) {
                        throw new IllegalStateException("Duplicate native item factory: " + identifier);
                    }
                }
            }
            return Map.copyOf(factories);
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load native item factories", error);
        }
    }

    private static Set<String> identifiers(final JsonArray values) {
        final Set<String> identifiers = new HashSet<>();
        for (final JsonElement value : values) {
            if (!identifiers.add(value.getAsString())) throw new IllegalStateException("Duplicate native item trait: " + value.getAsString());
        }
        // Set.copyOf returns an unmodifiable set.
        return Set.copyOf(identifiers);
    }

    private BuiltinItemFactories() {
    }

    /**
     * componentDescription is null for identifiers missing from componentDescriptions, and
     * ordinaryName is null for identifiers missing from every name section.
     */
    record Definition(ItemVersion version, ItemStackingProperties stacking, String componentDescription, BuiltinItemName ordinaryName, ItemCookingProperties cooking) {
    }

}
