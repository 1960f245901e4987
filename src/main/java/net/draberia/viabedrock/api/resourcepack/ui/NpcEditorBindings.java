/*
 * Turns one NpcEditorState into the values a JSON UI tree reads: a global map, one variable map
 * per action, and one map per skin on the current picker page. The constructor computes all of
 * these up front, so later state changes do not show up in an existing instance. bindings() lays
 * the variables of a scope over the globals, and collection() exposes the lists. decorate() runs
 * per node and adds a portrait description, an edit-box input number, or a command name with a
 * selection. Those values are what NpcEditorState.setText and NpcEditorState.activate take back.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

final class NpcEditorBindings implements UiBindings {
    /**
     * Each name here has a matching case in NpcEditorState.activate, so a node tagged with one of
     * these commands never reaches that method's default throw.
     */
    private static final Set<String> COMMANDS = Set.of(
        "button.dialog_button", "button.advanced_settings", "button.exit_student_edit", "button.exit_advanced",
        "button.exit_maximized", "button.exit_basic", "button.menu_continue", "button.menu_exit",
        "button.cycle_pack_left", "button.cycle_pack_right", "button.view_skin", "button.add_command",
        "button.add_url", "button.delete_action", "button.expand_action_edit", "button_mode_toggle",
        "on_enter_toggle", "on_exit_toggle"
    );

    private final NpcEditorState state;
    /**
     * Maps each global binding name to its JSON value, filled once in the constructor.
     */
    private final Map<String, JsonElement> globals = new HashMap<>();
    /**
     * Holds one variable map per action, in the state's list order, so a position in
     * actions_collection is also the action's position in NpcEditorState.
     */
    private final List<Map<String, JsonElement>> actions = new ArrayList<>();
    /**
     * Holds only the skins on the current page of five, not the whole skin list.
     */
    private final List<Map<String, JsonElement>> skins = new ArrayList<>();

    NpcEditorBindings(NpcEditorState state, UnaryOperator<String> translate) {
        this.state = state;
        NpcEditorState.View view = state.view();
        // The basic and advanced views show translated titles, while the dialogue and maximized
        // views show the NPC's name.
        this.put("#title_text", view == NpcEditorState.View.BASIC ? translate.apply("npcscreen.basictitle") : view == NpcEditorState.View.ADVANCED ? translate.apply("npcscreen.advancedtitle") : state.name());
        this.put("#name_text", state.name());
        this.put("#dialogtext", state.dialogue());
        this.put("#placeholder_dialog_text", translate.apply("npcscreen.addtext"));
        this.put("#skin_index", state.skin());
        this.put("#basic_visible", view == NpcEditorState.View.BASIC);
        this.put("#advanced_visible", view == NpcEditorState.View.ADVANCED);
        this.put("#teacher_view_visible", view != NpcEditorState.View.DIALOGUE);
        this.put("#student_view_visible", view == NpcEditorState.View.DIALOGUE);
        this.put("#maximized_edit_visible", view == NpcEditorState.View.MAXIMIZED);
        // The maximized values are read only in the MAXIMIZED view, because maximizedInput() with
        // no expanded action would call get(-1) and throw.
        this.put("#maximized_action_text", view == NpcEditorState.View.MAXIMIZED ? state.maximizedText() : "");
        this.put("#maximized_placeholder_text", translate.apply(view == NpcEditorState.View.MAXIMIZED ? state.placeholderKey(state.maximizedInput()) : ""));
        this.put("#commands_enabled", state.commandsEnabled());
        // The 256 here matches the action cap that NpcEditorState enforces.
        this.put("#add_buttons_enabled", state.count() < 256);
        this.put("#action_count", state.count());
        this.put("#help_visible", state.count() == 0);
        // More than five skins means more than one page of five, so the cycle buttons are needed.
        this.put("#cycle_pack_left_button_visible", state.appearance().getAsJsonArray("skin_list").size() > 5);
        this.put("#cycle_pack_right_button_visible", state.appearance().getAsJsonArray("skin_list").size() > 5);
        this.put("#student_model_update", true);
        this.put("$is_worldbuilder", true);
        this.put("$education_edition", state.education());
        for (String binding : List.of("#im_reader_button_visible", "#tts_enabled", "#is_using_gamepad", "$is_console")) {
            this.put(binding, false);
        }
        var dimensions = new JsonArray();
        // The 5-by-1 grid matches the five skins shown per page.
        dimensions.add(5);
        dimensions.add(1);
        this.globals.put("#skins_grid_dimensions", dimensions);
        var buttons = new JsonArray();
        buttons.add(3);
        buttons.add(0);
        this.globals.put("#student_button_grid_dimensions", buttons);
        for (int index = 0; index < state.count(); index++) {
            var action = state.action(index);
            var values = new HashMap<String, JsonElement>();
            // getAsInt is enough here because NpcEditorState has already limited type to 0–1 and
            // mode to 0–2.
            int type = action.get("type").getAsInt();
            int mode = action.get("mode").getAsInt();
            values.put("#action_text", new JsonPrimitive(JsonUiProgram.string(action, "text")));
            values.put("#button_name_text", new JsonPrimitive(JsonUiProgram.string(action, "button_name")));
            // The button name can be edited for URL actions (type 0) and for actions in button
            // mode (mode 0).
            values.put("#button_name_edit_visible", new JsonPrimitive(type == 0 || mode == 0));
            values.put("#is_url_action", new JsonPrimitive(type == 0));
            values.put("#is_command_action", new JsonPrimitive(type == 1));
            values.put("#button_mode_enabled", new JsonPrimitive(mode == 0));
            values.put("#on_enter_enabled", new JsonPrimitive(mode == 2));
            values.put("#on_exit_enabled", new JsonPrimitive(mode == 1));
            // Only URL actions are checked, and command actions always report an empty status.
            values.put("#action_error_status", new JsonPrimitive(type == 0 ? urlStatus(JsonUiProgram.string(action, "text")) : ""));
            // The prefix comes from the action's text input number, which depends on its identity
            // and not its position. For example, identity 3 gives "npc_action_8", so the
            // identifiers stay stable when earlier actions are deleted.
            String identity = "npc_action_" + state.actionInput(index, false);
            for (String field : List.of("#command_identifier", "#button_name_identifier", "#button_mode_identifier")) {
                values.put(field, new JsonPrimitive(identity + field));
            }
            for (String field : List.of("#add_command_focus_override_up", "#command_focus_override_down", "#button_name_focus_override_up", "#button_mode_focus_override_up")) {
                values.put(field, new JsonPrimitive(""));
            }
            this.actions.add(Map.copyOf(values));
        }
        int count = state.appearance().getAsJsonArray("skin_list").size();
        // This covers the indices on the current page, cut off at the list end. For example, page
        // 1 with 7 skins adds the entries for 5 and 6.
        for (int index = state.page() * 5; index < Math.min(count, state.page() * 5 + 5); index++) {
            this.skins.add(Map.of("#skin_index", new JsonPrimitive(index), "#skin_visible", new JsonPrimitive(index == state.skin())));
        }
    }

    private void put(String key, String value) {
        this.globals.put(key, new JsonPrimitive(value));
    }

    private void put(String key, boolean value) {
        this.globals.put(key, new JsonPrimitive(value));
    }

    private void put(String key, int value) {
        this.globals.put(key, new JsonPrimitive(value));
    }

    /**
     * Returns "EmptyUri" for blank text, "InvalidUri" when the text does not parse or lacks a host
     * or an http/https scheme, and "" otherwise.
     */
    private static String urlStatus(String value) {
        if (value.isBlank()) {
            return "EmptyUri";
        }
        try {
            var uri = URI.create(value.trim());
            // A relative URI such as "example.com" has no host, so the || stops before calling
            // getScheme(), which could return null for it.
            return uri.getHost() == null || !Set.of("http", "https").contains(uri.getScheme().toLowerCase(Locale.ROOT)) ? "InvalidUri" : "";
        } catch (RuntimeException invalid) {
            return "InvalidUri";
        }
    }

    @Override
    public Map<String, JsonElement> globals() {
        // Returns a copy so that callers cannot change the shared globals.
        return Map.copyOf(this.globals);
    }

    @Override
    public String defaultCollection() {
        return "actions_collection";
    }

    @Override
    public String factoryKey() {
        return "";
    }

    @Override
    public boolean ownsCollection(String name) {
        return Set.of("actions_collection", "skins_collection", "student_buttons_collection").contains(name);
    }

    @Override
    public Collection collection(String name, Scope parent) {
        // The student buttons collection is always empty, and any name not listed here throws.
        var entries = switch (name) {
            case "actions_collection" -> this.actions;
            case "skins_collection" -> this.skins;
            case "student_buttons_collection" -> List.<Map<String, JsonElement>>of();
            default -> throw new IllegalArgumentException("Unsupported NPC editor collection " + name);
        };
        return new Collection(entries, Map.of("#collection_length", new JsonPrimitive(entries.size())));
    }

    @Override
    public Map<String, JsonElement> variables(Scope scope) {
        // A null scope means top level, which has no variables. Otherwise the entry at the scope's
        // index is returned, and that lookup throws if the index is out of range.
        return scope == null ? Map.of() : this.collection(scope.collection(), scope.parent()).entries().get(scope.index());
    }

    @Override
    public Map<String, JsonElement> bindings(Scope scope) {
        // Scope variables override globals with the same key. For example, inside skins_collection
        // an entry's #skin_index shadows the NPC's current skin.
        var result = new HashMap<>(this.globals);
        result.putAll(this.variables(scope));
        return result;
    }

    /**
     * Walks up from the given scope to the nearest scope in the named collection and returns its
     * index, or -1 when there is none.
     */
    private static int index(Scope scope, String name) {
        for (var selected = scope; selected != null; selected = selected.parent()) {
            if (selected.collection().equals(name)) {
                return selected.index();
            }
        }
        return -1;
    }

    @Override
    public void decorate(JsonObject node, JsonObject control, Map<String, JsonElement> values, Scope scope) {
        if ("actor_portrait_renderer".equals(JsonUiProgram.string(node, "renderer"))) {
            var portrait = new JsonObject();
            portrait.add("unique_id", this.state.source().get("unique_id"));
            portrait.add("actor_data", this.state.appearance());
            portrait.addProperty("offsets", index(scope, "skins_collection") >= 0 ? "picker_offsets" : "portrait_offsets");
            // Inside a skin entry this is that entry's absolute index, and elsewhere it is the
            // global current skin. The value must be present and integral.
            int skinIndex = values.get("#skin_index").getAsBigDecimal().intValueExact();
            portrait.addProperty("skin_index", skinIndex);
            portrait.add("variant", this.state.appearance().getAsJsonArray("skin_list").get(skinIndex).getAsJsonObject().get("variant"));
            node.add("actor_portrait", portrait);
        }
        // This is -1 when the node is not inside an action entry.
        int action = index(scope, "actions_collection");
        String type = JsonUiProgram.string(node, "type");
        if (type.equals("edit_box")) {
            // Input 0 is the name, 1 the dialogue, the rest belong to actions
            int input = switch (UiExpression.text(values.get("$text_edit_box_content_binding_name"))) {
                case "#name_text" -> 0;
                case "#dialogtext" -> 1;
                case "#action_text" -> action < 0 ? -1 : this.state.actionInput(action, false);
                case "#button_name_text" -> action < 0 ? -1 : this.state.actionInput(action, true);
                case "#maximized_action_text" -> this.state.view() == NpcEditorState.View.MAXIMIZED ? this.state.maximizedInput() : -1;
                default -> -1;
            };
            if (input >= 0) {
                var descriptor = new JsonObject();
                descriptor.addProperty("index", input);
                descriptor.addProperty("type", "input");
                node.add("input", descriptor);
            }
        }
        // Only buttons and toggles go on to be routed to editor commands.
        if (!Set.of("button", "toggle").contains(type)) {
            return;
        }
        String target = UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive(type.equals("toggle") ? "$toggle_name" : "$pressed_button_name"), values, 0));
        // If the node's own name is not a command, it uses the first button_mappings target that
        // is one.
        if (!COMMANDS.contains(target) && node.has("button_mappings")) {
            for (var entry : node.getAsJsonArray("button_mappings")) {
                String mapped = UiExpression.text(JsonUiProgram.resolveValue(entry.getAsJsonObject().get("to_button_id"), values, 0));
                if (COMMANDS.contains(mapped)) {
                    target = mapped;
                    break;
                }
            }
        }
        if (COMMANDS.contains(target)) {
            node.addProperty("command", target);
            // Skin picks send the absolute skin index from the entry. For example, the second
            // entry on page 1 sends 6. This requires the node to sit inside skins_collection.
            if (target.equals("button.view_skin")) {
                node.add("selection", this.skins.get(index(scope, "skins_collection")).get("#skin_index"));
            } else if (action >= 0) {
                node.addProperty("selection", action);
            }
        }
    }
}
