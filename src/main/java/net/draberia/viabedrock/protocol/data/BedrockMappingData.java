package net.draberia.viabedrock.protocol.data;

import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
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
import java.util.Map;

import net.draberia.viabedrock.api.model.BlockState;

/**
 * The mapping data the protocol translates with, read from the plug-in's bundled files.
 */
public class BedrockMappingData {

    private final Map<EntityTypes26_3, List<String>> javaEntityDataFields = new EnumMap<>(EntityTypes26_3.class);
    private final Map<BlockState, BlockState> bedrockToJavaBlockStates = new HashMap<>();
    private final Map<BlockState, Integer> javaBlockStates = new HashMap<>();

    public BedrockMappingData() {
        // Each Java entity type lists its entity data fields in index order, inherited ones first.
        for (final Map.Entry<String, JsonElement> entry : readJson("java/entity_data_fields.json").entrySet()) {
            final List<String> fields = new ArrayList<>();
            entry.getValue().getAsJsonArray().forEach(field -> fields.add(field.getAsString()));
            this.javaEntityDataFields.put(EntityTypes26_3.valueOf(entry.getKey()), List.copyOf(fields));
        }
        // Block states as text: each Bedrock state to the Java state it becomes, and each Java
        // state to its network id.
        readJson("bedrock/block_states_to_java.json").entrySet().forEach(entry -> this.bedrockToJavaBlockStates.put(BlockState.fromString(entry.getKey()), BlockState.fromString(entry.getValue().getAsString())));
        readJson("java/block_states.json").entrySet().forEach(entry -> this.javaBlockStates.put(BlockState.fromString(entry.getKey()), entry.getValue().getAsInt()));
    }

    public Map<EntityTypes26_3, List<String>> getJavaEntityDataFields() {
        return this.javaEntityDataFields;
    }

    public Map<BlockState, BlockState> getBedrockToJavaBlockStates() {
        return this.bedrockToJavaBlockStates;
    }

    public Map<BlockState, Integer> getJavaBlockStates() {
        return this.javaBlockStates;
    }

    private static JsonObject readJson(final String file) {
        try (Reader reader = new InputStreamReader(BedrockMappingData.class.getResourceAsStream("/assets/viabedrock/data/" + file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
