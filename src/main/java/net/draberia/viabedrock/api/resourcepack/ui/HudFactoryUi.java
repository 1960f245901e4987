/*
 * Renders one HUD factory from a JSON UI program as a scene. It resolves the hud.root_panel tree
 * with this object as the bindings, keeps only the visible path down to the named factory and that
 * factory's visible children, and wraps the result as a format-1 scene. One fixed value map
 * answers every globals, variables and bindings query whatever the scope, and no collections are
 * offered. Subclasses only choose the factory name, the control key and the controller values.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HudFactoryUi implements UiBindings {
    private final Map<String, JsonElement> values;
    private final String factoryName;
    private final String controlKey;

    /**
     * Fixed HUD visibility and alpha entries replace any controller values with the same keys, and
     * #collection_length becomes a one-entry array holding the control key.
     */
    protected HudFactoryUi(final String factoryName, final String controlKey, final Map<String, JsonElement> controllerValues) {
        this.factoryName = factoryName;
        this.controlKey = controlKey;
        final JsonArray collection = new JsonArray();
        collection.add(controlKey);
        final HashMap<String, JsonElement> values = new HashMap<>(controllerValues);
        values.put("#hud_visible", new JsonPrimitive(true));
        values.put("#hud_alpha", new JsonPrimitive(1));
        values.put("#hud_propagate_alpha", new JsonPrimitive(true));
        values.put("#collection_length", collection);
        this.values = Map.copyOf(values);
    }

    /* Only well-formed, bounded factory branches are rendered. */
    public JsonObject resolve(final JsonUiProgram program) {
        // Any runtime failure during resolution or pruning yields null rather than a partial
        // scene.
        try {
            return this.resolveScene(program);
        } catch (final RuntimeException unsupported) {
            return null;
        }
    }

    private JsonObject resolveScene(final JsonUiProgram program) {
        final JsonUiProgram.Resolution resolution = program.resolveFactory("hud.root_panel", this.factoryName, this);
        final JsonObject root = this.factoryBranches(resolution.root());
        // Null when nothing survives pruning or when any template went unresolved.
        if (root == null || !resolution.missingTemplates().isEmpty()) return null;
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.add("root", root);
        // Scenes larger than 1 MiB (1048576 bytes) of UTF-8 JSON are dropped.
        return scene.toString().getBytes(StandardCharsets.UTF_8).length <= 1024 * 1024 ? scene : null;
    }

    /**
     * Ignored or hidden nodes are dropped. Inside the factory node, visible children are kept
     * whole without further pruning, while elsewhere children are pruned recursively. A node with
     * no surviving child returns null, so branches that do not reach the factory vanish, and the
     * deep copy leaves the source tree unchanged.
     */
    private JsonObject factoryBranches(final JsonObject node) {
        if (node == null || node.has("ignored") && node.get("ignored").getAsBoolean() || node.has("visible") && !node.get("visible").getAsBoolean()) return null;
        final JsonArray children = node.getAsJsonArray("children");
        final boolean factory = this.factoryName.equals(node.has("factory_name") ? node.get("factory_name").getAsString() : "");
        final JsonArray selected = new JsonArray();
        if (children != null) for (final JsonElement child : children) {
            final JsonObject branch = factory ? visibleBranch(child.getAsJsonObject()) : this.factoryBranches(child.getAsJsonObject());
            if (branch != null) selected.add(branch);
        }
        if (selected.isEmpty()) return null;
        final JsonObject result = node.deepCopy();
        result.add("children", selected);
        return result;
    }

    private static JsonObject visibleBranch(final JsonObject node) {
        if (node.has("ignored") && node.get("ignored").getAsBoolean() || node.has("visible") && !node.get("visible").getAsBoolean()) return null;
        return node;
    }

    @Override public Map<String, JsonElement> globals() { return this.values; }
    @Override public String defaultCollection() { return ""; }
    @Override public boolean ownsCollection(final String collection) { return false; }
    @Override public Collection collection(final String collection, final Scope parent) { return new Collection(List.of(), Map.of()); }
    @Override public Map<String, JsonElement> variables(final Scope scope) { return this.values; }
    @Override public Map<String, JsonElement> bindings(final Scope scope) { return this.values; }
    @Override public String factoryKey() { return this.controlKey; }
    @Override public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved, final Scope scope) {}
}
