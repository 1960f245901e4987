package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * The live values a JSON-UI program resolves against: globals, the controller's collections with
 * their rows, and per-node variables, bindings and decorations.
 */
public interface UiBindings {

    Map<String, JsonElement> globals();

    String defaultCollection();

    boolean ownsCollection(String name);

    Collection collection(String name, Scope parent);

    Map<String, JsonElement> variables(Scope scope);

    Map<String, JsonElement> bindings(Scope scope);

    String factoryKey();

    void decorate(JsonObject node, JsonObject control, Map<String, JsonElement> values, Scope scope);

    /**
     * One row of a collection, nested in the row of its parent collection. Compared by value.
     */
    record Scope(String collection, int index, Scope parent) {
    }

    /**
     * A collection's rows and its collection-wide values.
     */
    record Collection(List<Map<String, JsonElement>> entries, Map<String, JsonElement> details) {
    }

}
