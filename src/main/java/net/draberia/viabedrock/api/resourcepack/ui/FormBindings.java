/*
 * Adapts a Bedrock form's JSON, either a button form or a custom_form of inputs, into the values a
 * JSON UI program reads while it expands the form screen. The constructor sorts elements by type
 * and computes the global values. collection() builds one row per element, plus one row per option
 * under dropdown or multiselect rows, and engine() derives each row's values from its element and
 * that element's entry in the shared state array. decorate() then marks rendered nodes with button
 * actions, input descriptors and submit, cancel or expand commands. inputs() separately exports
 * every element with its current value.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import net.lenni0451.mcstructs_bedrock.text.utils.BedrockTranslator;
import net.lenni0451.mcstructs_bedrock.text.utils.TranslatorOptions;

final class FormBindings implements UiBindings {
    private final JsonArray elements;
    /**
     * Current value of each element by position; engine() and inputs() read it by element index,
     * so it must have at least as many entries as there are elements.
     */
    final JsonArray state;
    private final boolean custom;
    /**
     * Positions of elements whose dropdown is open; the copy keeps later changes to the caller's
     * set from showing here.
     */
    private final Set<Integer> expanded;
    /**
     * Maps element position to button response index: types [label, button, button] give [-1, 0,
     * 1].
     */
    private final int[] buttonIndices;
    private final UnaryOperator<String> translator;
    /**
     * Values shared by every scope; engine() starts each row from a copy of them.
     */
    private final Map<String, JsonElement> initial = new HashMap<>();
    /**
     * Response indices of visible buttons found by decorate(); nothing here clears it, so it grows
     * across calls.
     */
    final Set<Integer> actions = new HashSet<>();

    FormBindings(final JsonObject form, final JsonArray state, final Set<Integer> expanded, final UnaryOperator<String> translator) {
        this.translator = translator;
        // A custom_form lists its inputs under "content", while a button form keeps them under
        // "elements" and uses "content" as body text.
        this.custom = "custom_form".equals(string(form, "type"));
        this.elements = form.getAsJsonArray(this.custom ? "content" : "elements");
        this.state = state;
        this.expanded = Set.copyOf(expanded);
        this.buttonIndices = new int[this.elements.size()];
        final JsonArray types = new JsonArray();
        // Each element gets its position among the buttons, or -1 if it is no button
        for (int i = 0, buttons = 0; i < this.elements.size(); i++) {
            final String type = string(this.elements.get(i).getAsJsonObject(), "type");
            types.add(type);
            this.buttonIndices[i] = type.equals("button") ? buttons++ : -1;
        }
        // A button form exposes the element type list as button contents, and a custom form
        // exposes it as custom_form_length; the unused key gets an empty array so bindings resolve
        // in both kinds.
        this.initial.put("#form_button_contents", this.custom ? new JsonArray() : types);
        this.initial.put("#title_text", form.has("title") ? form.get("title") : new JsonPrimitive(""));
        this.initial.put("#form_text", form.has("content") ? form.get("content") : new JsonPrimitive(""));
        this.initial.put("#form_content_text", this.initial.get("#form_text"));
        this.initial.put("#form_button_length", new JsonPrimitive(this.custom ? 0 : this.elements.size()));
        this.initial.put("#custom_form_length", this.custom ? types : new JsonArray());
        if (this.custom) {
            // The submit label is looked up through the translator, and only for custom forms.
            this.initial.put("#submit_text", new JsonPrimitive(this.translator.apply("gui.submit")));
            this.initial.put("#submit_button_visible", new JsonPrimitive(true));
        }
        this.initial.put("#is_using_gamepad", new JsonPrimitive(false));
        this.initial.put("$is_console", new JsonPrimitive(false));
        this.initial.put("#is_using_touch", new JsonPrimitive(false));
    }

    /**
     * Exports each element with its index and a deep copy of its state value, so editing the
     * result leaves the form and the state untouched.
     */
    JsonArray inputs() {
        final JsonArray inputs = new JsonArray();
        for (int i = 0; i < this.elements.size(); i++) {
            final JsonObject element = this.elements.get(i).getAsJsonObject();
            final JsonObject input = element.deepCopy();
            input.addProperty("index", i);
            input.add("value", this.state.get(i).deepCopy());
            // Text inputs get a fixed limit of 100 characters.
            if ("input".equals(string(element, "type"))) input.addProperty("max_length", 100);
            // Step sliders carry their "steps" list under the common key "options".
            if (Set.of("step_slider", "dropdown").contains(string(element, "type"))) input.add("options", options(element).deepCopy());
            if ("slider".equals(string(element, "type"))) {
                // A missing step defaults to 1, and max is raised to min when it is given lower:
                // min 5 and max 2 give max 5.
                input.addProperty("step", element.has("step") ? element.get("step").getAsFloat() : 1.0F);
                input.addProperty("max", Math.max(element.get("min").getAsFloat(), element.get("max").getAsFloat()));
            }
            inputs.add(input);
        }
        return inputs;
    }

    @Override
    public Map<String, JsonElement> globals() {
        return this.initial;
    }

    @Override
    public String defaultCollection() {
        return this.custom ? "custom_form" : "form_buttons";
    }

    @Override
    public boolean ownsCollection(final String name) {
        return Set.of("form_buttons", "custom_form", "custom_dropdown", "custom_multiselect").contains(name);
    }

    @Override
    public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
        // The other form kind's collection exists but is empty, so templates written for either
        // kind still expand.
        if (name.equals(this.custom ? "form_buttons" : "custom_form")) return new UiBindings.Collection(List.of(), Map.of());
        if (Set.of("custom_dropdown", "custom_multiselect").contains(name)) {
            // Option rows need an enclosing element row; outside a custom form or an element row
            // this throws.
            final int index = this.elementIndex(parent);
            if (!this.custom || index < 0) throw new IllegalArgumentException("No parent form input for " + name);
            final List<Map<String, JsonElement>> rows = new ArrayList<>();
            // One row per option, each binding only that option's label.
            for (final JsonElement option : options(this.elements.get(index).getAsJsonObject())) rows.add(Map.of("#custom_radio_text", option));
            return new UiBindings.Collection(rows, Map.of());
        }
        if (!name.equals(this.defaultCollection())) throw new IllegalArgumentException("Unsupported form collection " + name);
        // One row per element, each scoped as row i under parent and carrying the full engine()
        // values.
        return new UiBindings.Collection(IntStream.range(0, this.elements.size()).mapToObj(i -> this.engine(new UiBindings.Scope(name, i, parent))).toList(), Map.of());
    }

    /**
     * The nearest scope, starting with scope itself, that lies in the default collection decides
     * the element; an out-of-range index or no such scope gives -1.
     */
    private int elementIndex(final UiBindings.Scope scope) {
        for (UiBindings.Scope current = scope; current != null; current = current.parent()) {
            if (current.collection().equals(this.defaultCollection())) {
                return current.index() >= 0 && current.index() < this.elements.size() ? current.index() : -1;
            }
        }
        return -1;
    }

    @Override
    public Map<String, JsonElement> variables(final UiBindings.Scope scope) {
        final Map<String, JsonElement> result = new HashMap<>();
        this.engine(scope).forEach((key, value) -> {
            if (Set.of("#form_button_text", "#form_button_index", "#form_button_texture", "#form_button_texture_file_system").contains(key)
                || this.custom && (key.startsWith("#custom_") || key.equals("#dropdown_option_text"))) result.put(key, value);
        });
        if (scope != null && Set.of("custom_dropdown", "custom_multiselect").contains(scope.collection())) result.put("$__option_index", new JsonPrimitive(scope.index()));
        return result;
    }

    @Override
    public Map<String, JsonElement> bindings(final UiBindings.Scope scope) {
        return this.engine(scope);
    }

    @Override
    public String factoryKey() {
        return this.custom ? "custom_form" : "long_form";
    }

    @Override
    public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> values, final UiBindings.Scope scope) {
        final int selectedElement = this.elementIndex(scope);
        if (Set.of("button", "toggle").contains(JsonUiProgram.string(node, "type"))) {
            // The pressed-button variable wins; only when it resolves empty are button_mappings
            // scanned, taking the first mapping to a form click or a menu exit.
            String action = UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive("$pressed_button_name"), values, 0));
            if (action.isEmpty() && node.has("button_mappings") && node.get("button_mappings").isJsonArray()) {
                for (final JsonElement mapping : node.getAsJsonArray("button_mappings")) {
                    if (!mapping.isJsonObject()) continue;
                    final String target = JsonUiProgram.string(mapping.getAsJsonObject(), "to_button_id");
                    if (target.equals("button.form_button_click") || target.equals("button.menu_exit")) {
                        action = target;
                        break;
                    }
                }
            }
            // An exit maps to action -1; a form click maps to the button's response index only
            // when the node lies in a button element's row, and it is recorded in actions only if
            // the node's "visible" flag is true.
            if (action.equals("button.menu_exit")) node.addProperty("action", -1);
            else if (action.equals("button.form_button_click") && selectedElement >= 0 && this.buttonIndices[selectedElement] >= 0) {
                final int responseIndex = this.buttonIndices[selectedElement];
                node.addProperty("action", responseIndex);
                if (node.get("visible").getAsBoolean()) this.actions.add(responseIndex);
            }
        }
        if (this.custom && selectedElement >= 0) {
            final String widget = JsonUiProgram.string(node, "type"), elementType = JsonUiProgram.string(this.elements.get(selectedElement).getAsJsonObject(), "type");
            // These widgets carry the element's index and type, plus the option number inside
            // option rows, so input can be routed back to the matching state entry.
            if (Set.of("toggle", "slider", "slider_box", "edit_box").contains(widget)) {
                final JsonObject input = new JsonObject();
                input.addProperty("index", selectedElement);
                input.addProperty("type", elementType);
                if (values.containsKey("$__option_index")) input.add("option", values.get("$__option_index"));
                node.add("input", input);
            }
            // A dropdown's own toggle, outside its option rows, opens the list.
            if ("dropdown".equals(elementType) && "toggle".equals(widget) && !values.containsKey("$__option_index")) node.addProperty("command", "expand");
        }
        if (this.custom && ("button".equals(JsonUiProgram.string(node, "type")) || "toggle".equals(JsonUiProgram.string(node, "type")))) {
            final String pressed = UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive("$pressed_button_name"), values, 0));
            // Submit comes only from the pressed-button name; cancel also follows from an action
            // of -1 set above, which covers an exit found through button_mappings.
            if (pressed.equals("button.submit_custom_form")) node.addProperty("command", "submit");
            else if (pressed.equals("button.menu_exit") || node.has("action") && node.get("action").getAsInt() == -1) node.addProperty("command", "cancel");
        }
    }

    /**
     * Builds every value for one scope: the globals, then button defaults (index -1, empty
     * texture, type "path") for when no element applies, then values from the scope's element.
     */
    private Map<String, JsonElement> engine(final UiBindings.Scope scope) {
        final int index = this.elementIndex(scope);
        final Map<String, JsonElement> result = new HashMap<>(this.initial);
        result.put("#form_button_text", new JsonPrimitive(""));
        result.put("#form_button_index", new JsonPrimitive(-1));
        result.put("#form_button_texture", new JsonPrimitive(""));
        result.put("#form_button_texture_file_system", new JsonPrimitive("path"));
        if (index >= 0) {
            final JsonObject element = this.elements.get(index).getAsJsonObject();
            if (this.custom) {
                // Custom rows expose the same state value under the toggle, input and slider keys
                // whatever the element type, and each widget reads the key it needs.
                final JsonElement value = this.state.get(index);
                result.put("#custom_text", element.has("text") ? element.get("text") : new JsonPrimitive(""));
                result.put("#custom_tooltip_text", element.has("tooltip") ? element.get("tooltip") : new JsonPrimitive(""));
                result.put("#custom_toggle_state", value);
                result.put("#custom_toggle_enabled", new JsonPrimitive(true));
                result.put("#custom_input_text", value);
                result.put("#custom_placeholder_text", element.has("placeholder") ? element.get("placeholder") : new JsonPrimitive(""));
                result.put("#custom_input_enabled", new JsonPrimitive(true));
                result.put("#custom_slider_enabled", new JsonPrimitive(true));
                result.put("#custom_slider_timeout", new JsonPrimitive(0));
                if ("slider".equals(string(element, "type"))) {
                    // The slider value is scaled to 0..1: min 0, max 10 and value 5 give 0.5; a
                    // max below min is raised to min, and a zero or non-finite range throws.
                    final float minimum = element.get("min").getAsFloat(), maximum = Math.max(minimum, element.get("max").getAsFloat());
                    if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || maximum == minimum) throw new IllegalArgumentException("Custom slider has no finite range");
                    result.put("#custom_slider_value", new JsonPrimitive((value.getAsFloat() - minimum) / (maximum - minimum)));
                } else result.put("#custom_slider_value", value);
                if ("slider".equals(string(element, "type"))) {
                    final float step = element.has("step") ? element.get("step").getAsFloat() : 1.0F;
                    // A whole-number step shows the floored value as an integer, so 3.7 becomes
                    // "3"; a fractional step uses %f, so 0.25 shows "0.250000".
                    final String number = step == Math.floor(step) ? Integer.toString((int) Math.floor(value.getAsFloat())) : String.format(Locale.ROOT, "%f", value.getAsFloat());
                    result.put("#custom_slider_text", new JsonPrimitive(this.sliderCaption(element, number)));
                }
                result.put("#custom_slider_text_value", value);
                result.put("#custom_slider_step_value", value);
                result.put("#custom_slider_steps", new JsonPrimitive(options(element).size()));
                // The caption is the option at the numeric state value, truncated to int, or empty
                // when the value is not a number or is out of range: state 1 with options [a, b,
                // c] gives b.
                final JsonElement caption = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() && value.getAsInt() >= 0 && value.getAsInt() < options(element).size() ? options(element).get(value.getAsInt()) : new JsonPrimitive("");
                result.put("#custom_slider_step_text", new JsonPrimitive(this.sliderCaption(element, UiExpression.text(caption))));
                result.put("#custom_slider_step_text_value", caption);
                result.put("#dropdown_option_text", caption);
                result.put("#custom_dropdown_length", new JsonPrimitive(options(element).size()));
                // True when this element's dropdown is open.
                result.put("#custom_dropdown", new JsonPrimitive(this.expanded.contains(index)));
            }
            // Button keys are set for custom elements too; a non-button element gets button index
            // -1 from buttonIndices.
            result.put("#form_button_text", element.has("text") ? element.get("text") : new JsonPrimitive(""));
            result.put("#form_button_index", new JsonPrimitive(this.buttonIndices[index]));
            result.put("#collection_index", new JsonPrimitive(index));
            // The texture comes from image.data, and image.type defaults to "path" when it is
            // missing or when image is not an object.
            final JsonObject image = element.has("image") && element.get("image").isJsonObject() ? element.getAsJsonObject("image") : new JsonObject();
            result.put("#form_button_texture", image.has("data") ? image.get("data") : new JsonPrimitive(""));
            result.put("#form_button_texture_file_system", image.has("type") ? image.get("type") : new JsonPrimitive("path"));
        }
        // In an option row, the scope index is the option position: the radio text is that option,
        // and it is toggled when the element's state equals that position.
        if (this.custom && index >= 0 && scope != null && scope.parent() != null && Set.of("custom_dropdown", "custom_multiselect").contains(scope.collection())) {
            result.put("#custom_radio_text", options(this.elements.get(index).getAsJsonObject()).get(scope.index()));
            result.put("#custom_radio_toggled", new JsonPrimitive(this.state.get(index).getAsInt() == scope.index()));
        }
        return result;
    }
    /**
     * Formats the element text and the value through options.sliderLabelFormat, resolving keys
     * with this form's translator.
     */
    private String sliderCaption(final JsonObject element, final String value) {
        final String text = element.has("text") ? UiExpression.text(element.get("text")) : "";
        return BedrockTranslator.translate("options.sliderLabelFormat", translator::apply, new Object[]{text, value}, new TranslatorOptions[0]);
    }
    /**
     * A step_slider keeps its options under "steps" and every other type under "options"; a
     * missing or non-array entry yields a new empty array, so callers always get an array to size
     * or iterate.
     */
    private static JsonArray options(final JsonObject element) {
        final String name = "step_slider".equals(string(element, "type")) ? "steps" : "options";
        return element.has(name) && element.get(name).isJsonArray() ? element.getAsJsonArray(name) : new JsonArray();
    }
    private static String string(final JsonObject object, final String key) { return JsonUiProgram.string(object, key); }
}
