/*
 * Finds a resource pack's client entity description and evaluates its render controllers for one
 * actor. findDefinition walks the packs from top to bottom and takes the first description whose
 * identifier matches. From it, it collects the geometry, texture and material name maps, the
 * controller conditions and the initialize and pre_animation scripts. It then pulls the named
 * controllers from all packs, letting upper packs override lower ones. evaluateModels builds a new
 * MoLang scope on each call from the actor's properties, variants and those name maps, runs the
 * scripts, and turns every controller whose condition holds into an EvaluatedModel.
 */
package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.util.MoLangEngine;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.redlance.mocha.MochaEngine;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.ArrayValue;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.Value;

/**
 * A Bedrock actor that a resource pack describes (minecraft:client_entity): its render
 * controllers pick geometry, texture and materials through MoLang, which the client mod renders.
 */
public class CustomEntity extends Entity {

    private final Definition definition;

    public CustomEntity(final long uniqueId, final long runtimeId, final String type, final int javaId, final UUID javaUuid, final Position3f position, final Definition definition) {
        // No Java entity type is passed here, so javaType stays null for these actors.
        super(uniqueId, runtimeId, type, javaId, javaUuid, null, position);
        this.definition = definition;
    }

    public Definition definition() {
        return this.definition;
    }

    /**
     * Evaluates every render controller whose condition holds, in the description's order.
     * Queries: the actor's properties (has_property, property), variant and mark_variant; the
     * description's initialize and pre_animation scripts run first.
     */
    public List<EvaluatedModel> evaluateModels(final Map<String, Object> properties, final int variant, final int markVariant) throws IOException {
        // A new standard engine and scope on each call means values the scripts assign are not
        // carried from one evaluation to the next.
        final Scope scope = MochaEngine.createStandard().scope();
        final MutableObjectBinding query = new MutableObjectBinding();
        MoLangEngine.bindPropertyQueries(query, properties);
        query.set("variant", Value.of(variant));
        query.set("mark_variant", Value.of(markVariant));
        scope.set("query", query);
        // Query and its short alias q are bound to the same object, so expressions can use either
        // spelling.
        scope.set("q", query);
        // After this binding, an expression such as Geometry.default resolves to the description's
        // value string for that name.
        bindNames(scope, "geometry", this.definition.geometry());
        bindNames(scope, "texture", this.definition.textures());
        bindNames(scope, "material", this.definition.materials());
        // The scripts run after every binding, so they can read queries and names, and before any
        // controller, so the variables they set are visible to conditions and arrays.
        MoLangEngine.runPreAnimation(scope, this.definition.scripts());

        final List<EvaluatedModel> models = new ArrayList<>();
        // Iteration follows the description's order because renderControllers is
        // insertion-ordered. A name that no pack defined is skipped, and so is a controller whose
        // condition evaluates false.
        for (final Map.Entry<String, String> entry : this.definition.renderControllers().entrySet()) {
            final JsonObject controller = this.definition.controllers().get(entry.getKey());
            if (controller == null || !MoLangEngine.eval(scope, entry.getValue()).getAsBoolean()) continue;
            // Arrays are set on this copy rather than on the shared scope, which the next
            // controller starts from.
            final Scope controllerScope = scope.copy();
            // Arrays ("Array.skins") hold names of the description's geometries, textures or
            // materials.
            final MutableObjectBinding arrays = new MutableObjectBinding();
            // The kind level, such as textures or geometries, is only walked through. Each array
            // element is evaluated as an expression, so an element like Texture.default becomes
            // that texture's value string.
            if (controller.get("arrays") instanceof final JsonObject kinds) {
                for (final Map.Entry<String, JsonElement> kind : kinds.entrySet()) {
                    for (final Map.Entry<String, JsonElement> array : kind.getValue().getAsJsonObject().entrySet()) {
                        final List<Value> values = new ArrayList<>();
                        for (final JsonElement element : array.getValue().getAsJsonArray()) values.add(MoLangEngine.eval(controllerScope, element.getAsString()));
                        // Array.Skins is bound as skins under array, so expressions read it as
                        // array.skins.
                        arrays.set(name(array.getKey()), ArrayValue.of(values.toArray(Value[]::new)));
                    }
                }
            }
            controllerScope.set("array", arrays);
            // A controller without geometry gives an empty string rather than null.
            final String geometry = controller.has("geometry") ? MoLangEngine.eval(controllerScope, controller.get("geometry").getAsString()).getAsString() : "";
            final JsonArray textures = controller.getAsJsonArray("textures");
            // Only the first texture entry is evaluated; a missing or empty list gives an empty
            // string.
            final String texture = textures != null && !textures.isEmpty() ? MoLangEngine.eval(controllerScope, textures.get(0).getAsString()).getAsString() : "";
            // Each entry maps a bone pattern to a material expression; later entries win.
            final Map<String, String> materials = new LinkedHashMap<>();
            if (controller.get("materials") instanceof final JsonArray list) {
                for (final JsonElement element : list) {
                    for (final Map.Entry<String, JsonElement> material : element.getAsJsonObject().entrySet()) {
                        // Keys stay raw bone patterns. When a pattern repeats, it keeps its first
                        // position in the map but takes the later value.
                        materials.put(material.getKey(), MoLangEngine.eval(controllerScope, material.getValue().getAsString()).getAsString());
                    }
                }
            }
            // The multiplier defaults to 1 when absent; otherwise the expression's numeric result
            // is narrowed to float.
            final float lightMultiplier = controller.has("light_color_multiplier") ? (float) MoLangEngine.eval(controllerScope, controller.get("light_color_multiplier").getAsString()).getAsNumber() : 1F;
            // UV animation expressions stay unevaluated: they change every frame on the client.
            final BedrockRenderController.UvAnimation uvAnimation = controller.get("uv_anim") instanceof final JsonObject uv
                ? new BedrockRenderController.UvAnimation(uv.getAsJsonArray("offset").get(0).getAsString(), uv.getAsJsonArray("offset").get(1).getAsString(),
                uv.getAsJsonArray("scale").get(0).getAsString(), uv.getAsJsonArray("scale").get(1).getAsString())
                : null;
            // Lighting is ignored only when ignore_lighting is present and true.
            models.add(new EvaluatedModel(entry.getKey(), geometry, texture, materials, controller.has("ignore_lighting") && controller.get("ignore_lighting").getAsBoolean(), lightMultiplier, uvAnimation));
        }
        // The returned list is unmodifiable and is empty when no controller passes.
        return List.copyOf(models);
    }

    /**
     * "Geometry.default" names the description's geometry "default": its value as a string.
     */
    private static void bindNames(final Scope scope, final String kind, final Map<String, String> values) {
        final MutableObjectBinding binding = new MutableObjectBinding();
        // Values are bound as plain strings, not evaluated. Keys go through name, so a geometry
        // called Default binds as default.
        values.forEach((name, value) -> binding.set(name(name), Value.of(value)));
        scope.set(kind, binding);
    }

    /**
     * MoLang names are case-insensitive; "Array.skins" binds as "skins" under "array".
     */
    private static String name(final String name) {
        final String lower = name.toLowerCase(Locale.ROOT);
        // Without a dot, indexOf gives -1 and the whole lower-cased name is kept: Skins becomes
        // skins, and Array.Skins also becomes skins. Only the text up to the first dot is cut.
        return lower.substring(lower.indexOf('.') + 1);
    }

    /**
     * The topmost pack's client entity description for the identifier with the render controllers
     * it uses, or null when no pack describes it.
     */
    public static Definition findDefinition(final List<ResourcePack> topToBottom, final String identifier) {
        for (final ResourcePack pack : topToBottom) {
            // Every JSON file under entity/ is scanned. The first match in the topmost pack that
            // has one returns at once, so lower packs are never consulted for the description.
            for (final String path : pack.content().getFilesDeep("entity/", ".json")) {
                final JsonObject root = json(pack.content().get(path));
                // Files that do not parse, or that lack a client_entity object with a description
                // object, are skipped.
                if (!(root != null && root.get("minecraft:client_entity") instanceof final JsonObject entity && entity.get("description") instanceof final JsonObject description)) continue;
                // A description without an identifier compares against null and never matches.
                if (!identifier.equals(description.has("identifier") ? description.get("identifier").getAsString() : null)) continue;
                final Map<String, String> renderControllers = new LinkedHashMap<>();
                if (description.get("render_controllers") instanceof final JsonArray list) {
                    for (final JsonElement element : list) {
                        // A bare string names an unconditional controller, so it gets the
                        // condition 1. An object entry maps each controller name to its condition
                        // expression.
                        if (element.isJsonPrimitive()) renderControllers.put(element.getAsString(), "1");
                        else element.getAsJsonObject().entrySet().forEach(condition -> renderControllers.put(condition.getKey(), condition.getValue().getAsString()));
                    }
                }
                final List<String> scripts = new ArrayList<>();
                if (description.get("scripts") instanceof final JsonObject script) {
                    // Initialize lines are placed before pre_animation lines, and the scripts run
                    // in that order.
                    for (final String stage : List.of("initialize", "pre_animation")) {
                        if (script.get(stage) instanceof final JsonArray lines) lines.forEach(line -> scripts.add(line.getAsString()));
                    }
                }
                return new Definition(identifier, strings(description, "geometry"), strings(description, "textures"), strings(description, "materials"), renderControllers, scripts,
                    controllers(topToBottom, renderControllers.keySet().stream().toList()));
            }
        }
        return null;
    }

    /**
     * The named render controllers; an upper pack's definition wins.
     */
    private static Map<String, JsonObject> controllers(final List<ResourcePack> topToBottom, final List<String> names) {
        final Map<String, JsonObject> controllers = new HashMap<>();
        // Packs are walked bottom to top, so a put from an upper pack overwrites a lower one.
        // Within one pack, a later file overwrites an earlier one.
        for (final ResourcePack pack : topToBottom.reversed()) {
            for (final String path : pack.content().getFilesDeep("render_controllers/", ".json")) {
                final JsonObject root = json(pack.content().get(path));
                if (root == null || !(root.get("render_controllers") instanceof final JsonObject all)) continue;
                for (final String name : names) {
                    // A name that no pack defines stays absent from the map, and evaluateModels
                    // then skips it.
                    if (all.get(name) instanceof final JsonObject controller) controllers.put(name, controller);
                }
            }
        }
        return controllers;
    }

    private static Map<String, String> strings(final JsonObject description, final String key) {
        final Map<String, String> values = new LinkedHashMap<>();
        // A missing or non-object value gives an empty map; each entry's value is read as a
        // string.
        if (description.get(key) instanceof final JsonObject object) object.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue().getAsString()));
        return values;
    }

    /**
     * A file that is not a JSON object gives null.
     */
    private static JsonObject json(final byte[] bytes) {
        try {
            // Null bytes, or JSON whose top level is an array or primitive, give null.
            return bytes != null && JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)) instanceof final JsonObject object ? object : null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * A client entity description: name to value maps of geometries, textures and materials, the
     * render controllers with their conditions, the scripts and the controllers' definitions.
     */
    public record Definition(String identifier, Map<String, String> geometry, Map<String, String> textures, Map<String, String> materials, Map<String, String> renderControllers,
                             List<String> scripts, Map<String, JsonObject> controllers) {
    }

    /**
     * One render controller's result: the geometry, texture and material values (bone pattern to
     * material), lighting and the unevaluated UV animation.
     */
    public record EvaluatedModel(String key, String geometryValue, String textureValue, Map<String, String> materials, boolean ignoreLighting, float lightColorMultiplier,
                                 BedrockRenderController.UvAnimation uvAnimation) {
    }

}
