package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * One server form shown as a native scene: the form, the current value of each element and the
 * open dropdowns. The scene is resolved through FormBindings from the server_form screen; a
 * simple form's buttons and a modal form's two buttons become button elements.
 */
public final class FormUi {
    private static final String HOST = "server_form.main_screen_form";
    private static final String CONTENT = "server_form.main_screen_content";

    private final JsonUiProgram program;
    private final JsonObject form;
    private final boolean custom;
    private final boolean modal;
    private final JsonArray state = new JsonArray();
    private final Set<Integer> expanded = new HashSet<>();
    private Set<Integer> actions = Set.of();

    public FormUi(final JsonUiProgram program, final JsonObject form) {
        this.program = program;
        final String type = JsonUiProgram.string(form, "type");
        this.custom = "custom_form".equals(type);
        this.modal = "modal".equals(type);
        if (!this.custom && !this.modal && !"form".equals(type)) throw new IllegalArgumentException("Unknown form type " + type);
        this.form = form.deepCopy();
        if (this.modal) {
            final JsonArray elements = new JsonArray();
            elements.add(button(form.get("button1")));
            elements.add(button(form.get("button2")));
            this.form.add("elements", elements);
        } else if (!this.custom && !form.has("elements")) {
            final JsonArray elements = new JsonArray();
            if (form.has("buttons")) for (final JsonElement entry : form.getAsJsonArray("buttons")) {
                final JsonObject element = entry.getAsJsonObject().deepCopy();
                element.addProperty("type", "button");
                elements.add(element);
            }
            this.form.add("elements", elements);
        }
        for (final JsonElement element : this.form.getAsJsonArray(this.custom ? "content" : "elements")) {
            this.state.add(this.custom ? initial(element.getAsJsonObject()) : JsonNull.INSTANCE);
        }
    }

    public boolean custom() {
        return this.custom;
    }

    /**
     * The scene: the resolved screen, one input descriptor per element and the templates it
     * lacks. The buttons a click may answer with are those the scene shows.
     */
    public JsonObject resolve() {
        final FormBindings bindings = new FormBindings(this.form, this.state, this.expanded, this.program::translate);
        final JsonUiProgram.Resolution resolution = this.program.resolveScreen(HOST, CONTENT, bindings);
        if (resolution.root() == null) throw new IllegalArgumentException("Server form has no content");
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.add("root", resolution.root());
        scene.add("inputs", bindings.inputs());
        final JsonArray missing = new JsonArray();
        resolution.missingTemplates().forEach(missing::add);
        scene.add("missing_templates", missing);
        if (scene.toString().getBytes(StandardCharsets.UTF_8).length > JsonUiProgram.MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Server form exceeds the payload limit");
        this.actions = Set.copyOf(bindings.actions);
        return scene;
    }

    /**
     * The answer to a pressed button: its index, or for a modal form true for the first button
     * and false for the second. Null for a button the scene does not show.
     */
    public JsonElement press(final int action) {
        if (this.custom || !this.actions.contains(action)) return null;
        return this.modal ? new JsonPrimitive(action == 0) : new JsonPrimitive(action);
    }

    /**
     * Sets a custom form element's value; false when the value does not fit the element.
     */
    public boolean set(final int index, final JsonElement value) {
        if (!this.custom || index < 0 || index >= this.state.size() || !value.isJsonPrimitive()) return false;
        final JsonObject element = this.form.getAsJsonArray("content").get(index).getAsJsonObject();
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        final boolean fits = switch (JsonUiProgram.string(element, "type")) {
            case "toggle" -> primitive.isBoolean();
            case "input" -> primitive.isString();
            case "slider" -> primitive.isNumber() && primitive.getAsFloat() >= element.get("min").getAsFloat() && primitive.getAsFloat() <= element.get("max").getAsFloat();
            case "dropdown", "step_slider" -> primitive.isNumber() && primitive.getAsInt() >= 0 && primitive.getAsInt() < options(element).size();
            default -> false;
        };
        if (fits) this.state.set(index, primitive);
        return fits;
    }

    /**
     * Opens or closes a dropdown's option list.
     */
    public boolean toggle(final int index) {
        if (!this.custom || index < 0 || index >= this.state.size()) return false;
        if (!this.expanded.remove(index)) this.expanded.add(index);
        return true;
    }

    /**
     * A custom form's answer: the value of every element, null for labels.
     */
    public JsonArray values() {
        return this.state.deepCopy();
    }

    private static JsonObject button(final JsonElement text) {
        final JsonObject button = new JsonObject();
        button.addProperty("type", "button");
        button.add("text", text == null ? new JsonPrimitive("") : text);
        return button;
    }

    /**
     * The element's default, or the first value it can take; null for a label.
     */
    private static JsonElement initial(final JsonObject element) {
        final JsonElement fallback = switch (JsonUiProgram.string(element, "type")) {
            case "toggle" -> new JsonPrimitive(false);
            case "input" -> new JsonPrimitive("");
            case "slider" -> element.get("min");
            case "dropdown", "step_slider" -> new JsonPrimitive(0);
            default -> JsonNull.INSTANCE;
        };
        return fallback.isJsonNull() ? fallback : element.has("default") ? element.get("default") : fallback;
    }

    private static JsonArray options(final JsonObject element) {
        final JsonElement options = element.get("step_slider".equals(JsonUiProgram.string(element, "type")) ? "steps" : "options");
        return options != null && options.isJsonArray() ? options.getAsJsonArray() : new JsonArray();
    }
}
