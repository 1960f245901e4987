package net.draberia.viabedrock.protocol.data;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Enchant_Type;

import net.draberia.viabedrock.api.model.BlockState;

/**
 * The mapping data the protocol translates with, read from the plug-in's bundled files.
 */
public class BedrockMappingData {

    private final Map<EntityTypes26_3, List<String>> javaEntityDataFields = new EnumMap<>(EntityTypes26_3.class);
    private final Map<String, EntityTypes26_3> bedrockToJavaEntities = new HashMap<>();
    private final Map<String, String> bedrockToJavaParticles = new HashMap<>();
    private final Map<String, Integer> javaParticleIds = new HashMap<>();
    private final Map<BlockState, BlockState> bedrockToJavaBlockStates = new HashMap<>();
    private final Map<BlockState, Integer> javaBlockStates = new HashMap<>();
    private final BiMap<String, Integer> javaItems = HashBiMap.create();
    private final Map<String, CompoundTag> bedrockToJavaItems = new HashMap<>();
    private final Map<String, Set<String>> bedrockItemTags = new HashMap<>();
    private final Map<Enchant_Type, String> bedrockToJavaEnchantments = new EnumMap<>(Enchant_Type.class);
    private final BiMap<String, String> bedrockToJavaBannerPatterns = HashBiMap.create();
    private final CompoundTag javaRegistries = new CompoundTag();
    private final CompoundTag javaTags = new CompoundTag();
    private final List<String> javaMenus = new ArrayList<>();
    private final List<String> javaBlockEntityTypes = new ArrayList<>();

    public BedrockMappingData() {
        // Each Java entity type lists its entity data fields in index order, inherited ones first.
        for (final Map.Entry<String, JsonElement> entry : readJson("java/entity_data_fields.json").entrySet()) {
            final List<String> fields = new ArrayList<>();
            entry.getValue().getAsJsonArray().forEach(field -> fields.add(field.getAsString()));
            this.javaEntityDataFields.put(EntityTypes26_3.valueOf(entry.getKey()), List.copyOf(fields));
        }
        // A type the file does not list has the fields of every entity (ENTITY) or of every living
        // entity (LIVING_ENTITY).
        for (final EntityTypes26_3 type : EntityTypes26_3.values()) {
            this.javaEntityDataFields.putIfAbsent(type, this.javaEntityDataFields.get(type.isOrHasParent(EntityTypes26_3.LIVING_ENTITY) ? EntityTypes26_3.LIVING_ENTITY : EntityTypes26_3.ENTITY));
        }
        // A Bedrock actor identifier names its Java entity type, except for the listed ones.
        for (final EntityTypes26_3 type : EntityTypes26_3.values()) {
            if (type.getId() >= 0) this.bedrockToJavaEntities.put("minecraft:" + type.name().toLowerCase(Locale.ROOT), type);
        }
        for (final Map.Entry<String, JsonElement> entry : readJson("bedrock/entity_identifiers.json").entrySet()) {
            this.bedrockToJavaEntities.put(entry.getKey(), EntityTypes26_3.valueOf(entry.getValue().getAsString()));
        }
        for (final Map.Entry<String, JsonElement> entry : readJson("bedrock/particle_effects.json").entrySet()) {
            this.bedrockToJavaParticles.put(entry.getKey(), entry.getValue().getAsString());
        }
        // The Java particle types in registry order: the index is the network id.
        final JsonArray particles = read("java/particle_types.json").getAsJsonArray();
        for (int i = 0; i < particles.size(); i++) {
            this.javaParticleIds.put(particles.get(i).getAsString(), i);
        }
        // Block states as text: each Bedrock state to the Java state it becomes, and each Java
        // state to its network id.
        readJson("bedrock/block_states_to_java.json").entrySet().forEach(entry -> this.bedrockToJavaBlockStates.put(BlockState.fromString(entry.getKey()), BlockState.fromString(entry.getValue().getAsString())));
        readJson("java/block_states.json").entrySet().forEach(entry -> this.javaBlockStates.put(BlockState.fromString(entry.getKey()), entry.getValue().getAsInt()));

        final JsonObject items = readJson("item_mappings.json");
        // Each Java item to its registry id (1.21.11's, as the Java block states).
        items.getAsJsonObject("javaItems").entrySet().forEach(entry -> this.javaItems.put(entry.getKey(), entry.getValue().getAsInt()));
        // A key "identifier" or "identifier:aux" gives the Java item "id" and the components that
        // the rest of the compound overrides (Potion, BlockStateTag, instrument).
        for (final Map.Entry<String, JsonElement> entry : items.getAsJsonObject("bedrockToJava").entrySet()) {
            final JsonObject mapping = entry.getValue().getAsJsonObject();
            final CompoundTag override = new CompoundTag();
            for (final Map.Entry<String, JsonElement> field : mapping.entrySet()) {
                override.putString(field.getKey(), field.getValue().getAsString());
            }
            this.bedrockToJavaItems.put(entry.getKey(), override);
        }
        // Bedrock item tags are listed by tag; the lookup goes by item.
        for (final Map.Entry<String, JsonElement> tag : items.getAsJsonObject("bedrockItemTags").entrySet()) {
            tag.getValue().getAsJsonArray().forEach(item -> this.bedrockItemTags.computeIfAbsent(item.getAsString(), k -> new HashSet<>()).add(tag.getKey()));
        }
        items.getAsJsonObject("enchantments").entrySet().forEach(entry -> this.bedrockToJavaEnchantments.put(Enchant_Type.valueOf(entry.getKey()), entry.getValue().getAsString()));
        items.getAsJsonObject("bannerPatterns").entrySet().forEach(entry -> this.bedrockToJavaBannerPatterns.put(entry.getKey(), entry.getValue().getAsString()));
        // Each registry holds its entries in registry order, each its own compound.
        for (final Map.Entry<String, JsonElement> registry : items.getAsJsonObject("javaRegistries").entrySet()) {
            final CompoundTag entries = new CompoundTag();
            registry.getValue().getAsJsonArray().forEach(key -> entries.put(key.getAsString(), new CompoundTag()));
            this.javaRegistries.put(registry.getKey(), entries);
        }
        // A tag holds the registry ids of its entries.
        for (final Map.Entry<String, JsonElement> registry : items.getAsJsonObject("javaTags").entrySet()) {
            final List<String> keys = new ArrayList<>(this.javaRegistries.getCompoundTag(registry.getKey()).keySet());
            final CompoundTag tags = new CompoundTag();
            for (final Map.Entry<String, JsonElement> tag : registry.getValue().getAsJsonObject().entrySet()) {
                tags.put(tag.getKey(), new IntArrayTag(tag.getValue().getAsJsonArray().asList().stream().mapToInt(key -> keys.indexOf(key.getAsString())).toArray()));
            }
            this.javaTags.put(registry.getKey(), tags);
        }
        // The Java menu types in registry order.
        readJsonArray("java/menus.json").forEach(menu -> this.javaMenus.add(menu.getAsString()));
        // The Java block entity types in registry order: 26.3's as public references list it
        // (1.21.11's order without bed, potent_sulfur appended).
        readJsonArray("java/block_entity_types.json").forEach(type -> this.javaBlockEntityTypes.add(type.getAsString()));
    }

    public Map<EntityTypes26_3, List<String>> getJavaEntityDataFields() {
        return this.javaEntityDataFields;
    }

    /**
     * The Java entity type of a namespaced Bedrock actor identifier, or null.
     */
    public EntityTypes26_3 getJavaEntityType(final String bedrockIdentifier) {
        return this.bedrockToJavaEntities.get(bedrockIdentifier);
    }

    /**
     * The Java particle type (bare name) for a Bedrock particle effect, or null.
     */
    public String getJavaParticle(final String bedrockEffect) {
        return this.bedrockToJavaParticles.get(bedrockEffect);
    }

    /**
     * The network id of a Java particle type (bare name), or -1.
     */
    public int getJavaParticleId(final String javaParticle) {
        return this.javaParticleIds.getOrDefault(javaParticle, -1);
    }

    public Map<BlockState, BlockState> getBedrockToJavaBlockStates() {
        return this.bedrockToJavaBlockStates;
    }

    public Map<BlockState, Integer> getJavaBlockStates() {
        return this.javaBlockStates;
    }

    public BiMap<String, Integer> getJavaItems() {
        return this.javaItems;
    }

    public Map<String, CompoundTag> getBedrockToJavaItems() {
        return this.bedrockToJavaItems;
    }

    public Map<String, Set<String>> getBedrockItemTags() {
        return this.bedrockItemTags;
    }

    public Map<Enchant_Type, String> getBedrockToJavaEnchantments() {
        return this.bedrockToJavaEnchantments;
    }

    public BiMap<String, String> getBedrockToJavaBannerPatterns() {
        return this.bedrockToJavaBannerPatterns;
    }

    public CompoundTag getJavaRegistries() {
        return this.javaRegistries;
    }

    public CompoundTag getJavaTags() {
        return this.javaTags;
    }

    /**
     * The registry id of a Java menu type, or -1 for an unknown one.
     */
    public int getJavaMenuId(final String menu) {
        return this.javaMenus.indexOf(menu);
    }

    /**
     * The registry id of a Java block entity type, or -1 for an unknown one.
     */
    public int getJavaBlockEntityTypeId(final String type) {
        return this.javaBlockEntityTypes.indexOf(type);
    }

    private static JsonArray readJsonArray(final String file) {
        try (Reader reader = new InputStreamReader(BedrockMappingData.class.getResourceAsStream("/assets/viabedrock/data/" + file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject readJson(final String file) {
        return read(file).getAsJsonObject();
    }

    private static JsonElement read(final String file) {
        try (Reader reader = new InputStreamReader(BedrockMappingData.class.getResourceAsStream("/assets/viabedrock/data/" + file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
