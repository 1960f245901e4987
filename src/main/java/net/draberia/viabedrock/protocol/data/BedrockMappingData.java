package net.draberia.viabedrock.protocol.data;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The mapping data the protocol translates with, read from the plug-in's bundled files.
 */
public class BedrockMappingData {

    private final Map<EntityTypes26_3, List<String>> javaEntityDataFields = new EnumMap<>(EntityTypes26_3.class);
    private final Map<String, EntityTypes26_3> bedrockToJavaEntities = new HashMap<>();
    private final Map<String, String> bedrockToJavaParticles = new HashMap<>();
    private final Map<String, Integer> javaParticleIds = new HashMap<>();

    public BedrockMappingData() {
        // Each Java entity type lists its entity data fields in index order, inherited ones first.
        for (final Map.Entry<String, JsonElement> entry : readJson("java/entity_data_fields.json").entrySet()) {
            final List<String> fields = new ArrayList<>();
            entry.getValue().getAsJsonArray().forEach(field -> fields.add(field.getAsString()));
            this.javaEntityDataFields.put(EntityTypes26_3.valueOf(entry.getKey()), List.copyOf(fields));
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
