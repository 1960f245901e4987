/*
 * Indexes a list of item registrations by identifier and numeric id, and derives per-item names
 * and cooking, food and stacking properties from them. The constructor keeps the raw registrations
 * in order and builds a last-wins identifier-to-id map over them. Each derived map layers three
 * sources: builtin definitions from BuiltinItemFactories, each registration's construction
 * version, and any component NBT. The result is then trimmed to the registered identifiers.
 * Network stacks are decoded through ItemStackHeader with numericItemId as the id lookup; every
 * stored collection is an immutable copy, and the property methods rebuild their maps on each
 * call.
 */
package net.draberia.viabedrock.protocol.model;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.util.Key;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.api.model.NativeItemNames;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

public final class ItemRegistry {

    /**
     * Identifier to numeric id, one to one; when two registrations share an id or an identifier
     * the later one wins, so no id maps to two identifiers.
     */
    private final BiMap<String, Integer> ids;
    /**
     * One entry per live identifier, the last registration that claimed it, kept in step with ids
     * by the constructor.
     */
    private final Map<String, ItemEntry> definitions;
    /**
     * Live entries in the order their identifiers were last registered, taken from the ordered map
     * before copying, since Map.copyOf does not keep order.
     */
    private final List<ItemEntry> entries;
    /**
     * Every registration as given, including id -1 entries and duplicates; the property builders
     * read this so first or last occurrences can take precedence.
     */
    private final List<ItemEntry> registrations;
    /**
     * True only when written_book resolves to the Legacy factory version; also false when
     * written_book is absent, since the lookup then yields null.
     */
    private final boolean writtenBookNames;
    private final Map<String, String> componentDescriptions;

    public ItemRegistry(final ItemEntry[] entries) {
        final BiMap<String, Integer> ids = HashBiMap.create(entries.length);
        final Map<String, ItemEntry> definitions = new LinkedHashMap<>();
        for (final ItemEntry entry : entries) {
            // Entries with id -1 take no numeric id and remain only in registrations.
            if (entry.id() == -1) {
                continue;
            }
            // Freeing the id first lets the BiMap put below succeed, and the identifier that held
            // it loses its definition too, so A→1 then B→1 leaves only B→1.
            final String previousIdentifier = ids.inverse().remove(entry.id());
            if (previousIdentifier != null) {
                definitions.remove(previousIdentifier);
            }
            // If this identifier already held another id, put replaces it, so A→1 then A→2 leaves
            // only A→2.
            ids.put(entry.identifier(), entry.id());
            // Removing before putting moves the identifier to the end of the LinkedHashMap, so
            // entries follows the latest registration order.
            definitions.remove(entry.identifier());
            definitions.put(entry.identifier(), entry);
        }
        this.registrations = List.of(entries.clone());
        this.ids = ImmutableBiMap.copyOf(ids);
        this.definitions = Map.copyOf(definitions);
        this.entries = List.copyOf(definitions.values());
        // factories() reads registrations, so that field must be assigned first.
        this.writtenBookNames = factories().get("minecraft:written_book") == ItemVersion.Legacy;
        // Must run last, as it reads registrations, ids and entries.
        this.componentDescriptions = this.resolveComponentDescriptions();
    }

    public BiMap<String, Integer> ids() {
        return this.ids;
    }

    public List<ItemEntry> entries() {
        return this.entries;
    }

    public List<ItemEntry> registrations() {
        return this.registrations;
    }

    public ItemEntry definition(final String identifier) {
        return this.definitions.get(identifier);
    }

    public ItemEntry definition(final int id) {
        final String identifier = this.ids.inverse().get(id);
        return identifier != null ? this.definitions.get(identifier) : null;
    }

    /**
     * Metadata is narrowed to short and negatives clamp to 0, e.g. 65535 becomes -1 and then 0;
     * unknown identifiers give null.
     */
    public ItemRecipeKey namedRecipeKey(final String identifier, final int metadata) {
        final ItemEntry entry = this.definition(identifier);
        return entry != null ? new ItemRecipeKey(entry.id() & 0xFFFF, (short) Math.max(0, (short) metadata)) : null;
    }

    public ItemRecipeKey recipeKey(final BedrockItem item, final BlockItemDescriptor block) {
        if (item == null || item.isEmpty()) {
            return null;
        }
        return ItemRecipeKey.fromDefinition(item.identifier(), item.data(), block, this::numericItemId);
    }

    /**
     * fromNetwork returns null for an unknown id or an unresolvable block, which becomes an empty
     * item; the header id (0 to 0xFFFF) is narrowed to short, so ids above 32767 turn negative.
     */
    public BedrockItem createNetworkItem(final int identifier, final short metadata, final byte amount, final ItemStackHeader.Block runtimeBlock, final Supplier<ItemStackHeader.Block> associatedBlock) {
        final ItemStackHeader header = ItemStackHeader.fromNetwork(identifier, metadata, amount, runtimeBlock, associatedBlock, this::numericItemId);
        if (header == null) {
            return BedrockItem.empty();
        }
        final BedrockItem item = new BedrockItem((short) header.identifier(), header.metadata(), header.amount());
        if (header.block() != null) {
            item.setBlockRuntimeId(header.block().runtimeId());
        }
        return item;
    }

    /**
     * Narrows to 16 bits; 0 and -1 give null, and any other id gives itself back only when
     * registered, e.g. 0x10005 gives 5 if id 5 exists, while 0xFFFF narrows to -1 and gives null.
     */
    private Integer numericItemId(final int id) {
        final short narrowed = (short) id;
        final ItemEntry entry = narrowed == 0 || narrowed == -1 ? null : this.definition(narrowed);
        return entry != null ? entry.id() : null;
    }

    /**
     * Builtin cooking values come from each identifier's first registration; a DataDriven
     * construction then forces NONE over them, while other versions only fill gaps.
     */
    public Map<String, ItemCookingProperties> cookingProperties(final Function<String, String> resolveBlock) {
        final Map<String, ItemVersion> factories = this.factories();
        final Map<String, ItemCookingProperties> properties = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null) {
                properties.putIfAbsent(entry.identifier(), builtin.cooking());
            }
        }
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                properties.put(construction.getKey(), ItemCookingProperties.NONE);
            } else {
                properties.putIfAbsent(construction.getKey(), ItemCookingProperties.NONE);
            }
        }
        for (final ItemEntry entry : this.registrations) {
            final String identifier = entry.identifier();
            final ItemCookingProperties previous = properties.get(identifier);
            final CompoundTag data = entry.componentData();
            // Identifiers with neither a builtin nor a non-None version have no base here and
            // ignore their component data.
            if (previous == null || data == null || !(data.get("components") instanceof CompoundTag components)) {
                continue;
            }
            // Applied in registration order, so several registrations of one identifier refine the
            // same value in turn, read as component or legacy data per factories().
            properties.put(
                identifier,
                factories.get(identifier) == ItemVersion.DataDriven
                    ? previous.withComponentItemData(components, identifier, resolveBlock)
                    : previous.withLegacyItemData(components, resolveBlock)
            );
        }
        // Only live identifiers are returned, each falling back to NONE.
        final Map<String, ItemCookingProperties> result = new HashMap<>();
        for (final ItemEntry entry : this.entries) {
            result.put(entry.identifier(), properties.getOrDefault(entry.identifier(), ItemCookingProperties.NONE));
        }
        return Map.copyOf(result);
    }

    /**
     * Null for unregistered identifiers; the written-book flag is true only for written_book when
     * its factory version is Legacy.
     */
    public String customName(final String identifier, final CompoundTag data) {
        if (!this.ids.containsKey(identifier)) {
            return null;
        }
        return NativeItemNames.customName(data, this.writtenBookNames && identifier.equals("minecraft:written_book"));
    }

    public String componentDescription(final String identifier) {
        return this.componentDescriptions.get(identifier);
    }

    /**
     * A component description wins over the builtin ordinary-name factory; null when neither
     * applies or the identifier is unregistered.
     */
    public String ordinaryNameKey(final String identifier, final Short auxiliaryData, final CompoundTag data, final ItemNameContext context) {
        if (!this.ids.containsKey(identifier)) {
            return null;
        }
        final String component = this.componentDescriptions.get(identifier);
        if (component != null) {
            return component;
        }
        final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(identifier);
        return builtin != null && builtin.ordinaryName() != null
            ? builtin.ordinaryName().key(identifier, auxiliaryData, data, context)
            : null;
    }

    /**
     * Precedence rises pass by pass: builtin descriptions (first registration wins), the default
     * key for each DataDriven construction, then a non-empty minecraft:display_name value. An
     * empty display name falls back to the default key.
     */
    private Map<String, String> resolveComponentDescriptions() {
        final Map<String, String> descriptions = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null && builtin.componentDescription() != null) {
                descriptions.putIfAbsent(entry.identifier(), builtin.componentDescription());
            }
        }
        final Set<String> networkDefinitions = new HashSet<>();
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                networkDefinitions.add(construction.getKey());
                descriptions.put(construction.getKey(), ordinaryDescription(construction.getKey()));
            }
        }
        // Only DataDriven-constructed identifiers read a display name, and later registrations
        // overwrite earlier ones.
        for (final ItemEntry entry : this.registrations) {
            if (!networkDefinitions.contains(entry.identifier())) {
                continue;
            }
            final CompoundTag data = entry.componentData();
            if (data != null && data.get("components") instanceof CompoundTag components
                && components.get("minecraft:display_name") instanceof CompoundTag displayName
                && displayName.get("value") instanceof StringTag value) {
                descriptions.put(entry.identifier(), value.getValue().isEmpty() ? ordinaryDescription(entry.identifier()) : value.getValue());
            }
        }
        final Map<String, ItemVersion> factories = this.factories();
        // Covers items that resolve to DataDriven only through the componentBased flag, and only
        // if nothing set a description yet.
        for (final ItemEntry entry : this.entries) {
            if (BuiltinItemFactories.get(entry.identifier()) == null && factories.get(entry.identifier()) == ItemVersion.DataDriven) {
                descriptions.putIfAbsent(entry.identifier(), ordinaryDescription(entry.identifier()));
            }
        }
        // Keys from id -1 registrations or from identifiers that lost their id are dropped.
        descriptions.keySet().retainAll(this.ids.keySet());
        return Map.copyOf(descriptions);
    }

    /**
     * Default translation key, e.g. minecraft:apple gives item.apple.
     */
    private static String ordinaryDescription(final String identifier) {
        return "item." + Key.stripMinecraftNamespace(identifier);
    }

    /**
     * Folds each components compound of an identifier onto NONE in registration order; unlike the
     * other property maps, identifiers without component data are left out.
     */
    public Map<String, ItemFoodProperties> foodProperties() {
        final Map<String, ItemFoodProperties> properties = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final CompoundTag data = entry.componentData();
            if (data == null || !(data.get("components") instanceof CompoundTag components)) {
                continue;
            }
            properties.compute(entry.identifier(), (identifier, previous) -> (previous == null ? ItemFoodProperties.NONE : previous)
                .withComponentData(components));
        }
        properties.keySet().retainAll(this.ids.keySet());
        return Map.copyOf(properties);
    }

    public Set<String> componentItems() {
        final Map<String, ItemVersion> factories = this.factories();
        return this.ids.keySet().stream()
            .filter(identifier -> factories.get(identifier) == ItemVersion.DataDriven)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Same three layers as cookingProperties, with the component default forced for DataDriven
     * constructions and the legacy default filling other gaps; every registered identifier
     * appears, falling back to the default for its factory version.
     */
    public Map<String, ItemStackingProperties> stackingProperties() {
        final Map<String, ItemVersion> factories = this.factories();
        final Map<String, ItemStackingProperties> properties = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null) {
                properties.putIfAbsent(entry.identifier(), builtin.stacking());
            }
        }
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                properties.put(construction.getKey(), ComponentItemStackingProperties.DEFAULT);
            } else {
                properties.putIfAbsent(construction.getKey(), LegacyItemStackingProperties.DEFAULT);
            }
        }
        for (final ItemEntry entry : this.registrations) {
            final ItemStackingProperties previous = properties.get(entry.identifier());
            final CompoundTag data = entry.componentData();
            if (previous == null || data == null || !(data.get("components") instanceof CompoundTag components)) {
                continue;
            }
            properties.put(entry.identifier(), previous.withComponentData(components));
        }
        final Map<String, ItemStackingProperties> result = new HashMap<>();
        for (final String identifier : this.ids.keySet()) {
            final ItemStackingProperties state = properties.get(identifier);
            if (state != null) {
                result.put(identifier, state);
            } else {
                result.put(identifier, factories.get(identifier) == ItemVersion.DataDriven ? ComponentItemStackingProperties.DEFAULT : LegacyItemStackingProperties.DEFAULT);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * First non-None version per identifier in registration order; includes id -1 registrations,
     * which callers filter out later.
     */
    private Map<String, ItemVersion> constructionVersions() {
        final Map<String, ItemVersion> versions = new LinkedHashMap<>();
        for (final ItemEntry entry : this.registrations) {
            if (entry.version() != ItemVersion.None) {
                versions.putIfAbsent(entry.identifier(), entry.version());
            }
        }
        return versions;
    }

    /**
     * Precedence: DataDriven construction, then the builtin version, then Legacy for any other
     * construction version, then componentBased for entries with an id; e.g. a builtin Legacy item
     * constructed DataDriven resolves to DataDriven.
     */
    private Map<String, ItemVersion> factories() {
        final Map<String, ItemVersion> factories = new HashMap<>();
        for (final ItemEntry entry : this.registrations) {
            final BuiltinItemFactories.Definition builtin = BuiltinItemFactories.get(entry.identifier());
            if (builtin != null) {
                factories.putIfAbsent(entry.identifier(), builtin.version());
            }
        }
        for (final Map.Entry<String, ItemVersion> construction : this.constructionVersions().entrySet()) {
            if (construction.getValue() == ItemVersion.DataDriven) {
                factories.put(construction.getKey(), ItemVersion.DataDriven);
            } else {
                factories.putIfAbsent(construction.getKey(), ItemVersion.Legacy);
            }
        }
        for (final ItemEntry entry : this.registrations) {
            if (entry.id() != -1) {
                factories.putIfAbsent(entry.identifier(), entry.componentBased() ? ItemVersion.DataDriven : ItemVersion.Legacy);
            }
        }
        return factories;
    }

}
