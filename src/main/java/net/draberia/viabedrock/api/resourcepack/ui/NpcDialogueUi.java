/*
 * Turns a JSON UI program into NPC screen scenes. Each scene resolves the same two screen names
 * against a bindings object and wraps the result in a JSON envelope with a 1 MiB UTF-8 size limit.
 * Conversation scenes (format 1) use the nested Controller, built from a dialogue session and an
 * appearance object. Editor scenes (format 2) use NpcEditorBindings and can also carry the
 * exported program definitions together with the editor source. The program resolves the screen
 * and calls back into the bindings for globals, collections, scope variables and per-node
 * decoration.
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
import java.util.stream.IntStream;

import net.draberia.viabedrock.protocol.storage.NpcDialogueStorage;

public final class NpcDialogueUi {
    private static final String NPC_SCREEN = "npc_interact.npc_screen";
    private static final String NPC_SCREEN_CONTENTS = "npc_interact.npc_screen_contents";

    private final JsonUiProgram program;

    public NpcDialogueUi(final JsonUiProgram program) {
        this.program = program;
    }

    /**
     * Builds a format-1 conversation scene. It fails if the screen resolves to no root, or if the
     * serialized scene exceeds the payload limit.
     */
    public JsonObject resolve(final NpcDialogueStorage.Session session, final String title, final String content, final int appearanceNumber, final JsonObject appearance) {
        final Controller controller = new Controller(session, title, content, appearanceNumber, appearance);
        final JsonUiProgram.Resolution resolution = this.program.resolveScreen(NPC_SCREEN, NPC_SCREEN_CONTENTS, controller);
        if (resolution.root() == null) throw new IllegalArgumentException("NPC screen has no content");
        final JsonObject result = new JsonObject();
        result.addProperty("format", 1);
        result.addProperty("response_id", session.responseIdentifier());
        result.add("root", resolution.root());
        final JsonObject conversation = new JsonObject();
        conversation.addProperty("title", title);
        conversation.addProperty("content", content);
        result.add("conversation", conversation);
        final JsonArray missing = new JsonArray();
        resolution.missingTemplates().forEach(missing::add);
        result.add("missing_templates", missing);
        // The limit is measured on the UTF-8 bytes of the complete serialized JSON, so long
        // dialogue text or large appearance data can push a scene over it.
        if (result.toString().getBytes(StandardCharsets.UTF_8).length > 1024 * 1024) throw new IllegalArgumentException("NPC scene exceeds the payload limit");
        return result;
    }

    public static NpcDialogueUi fromProgram(final JsonObject program) {
        return new NpcDialogueUi(JsonUiProgram.fromProgram(program));
    }

    /**
     * The full variant also embeds the program export and the editor data. resolveLocal below
     * omits that block.
     */
    public JsonObject resolve(final NpcEditorState state) {
        return resolve(state, true);
    }

    public String placeholder(final NpcEditorState state, final int index) {
        return this.program.translate(state.placeholderKey(index));
    }

    public JsonObject resolveLocal(final NpcEditorState state) {
        return resolve(state, false);
    }

    private JsonObject resolve(final NpcEditorState state, final boolean fullProgram) {
        final JsonUiProgram.Resolution resolution = this.program.resolveScreen(NPC_SCREEN, NPC_SCREEN_CONTENTS, new NpcEditorBindings(state, this.program::translate));
        if (resolution.root() == null) throw new IllegalArgumentException("NPC editor has no content");
        final JsonObject result = new JsonObject();
        result.addProperty("format", 2);
        // response_id is copied from the editor source as it is, including its JSON type.
        result.add("response_id", state.source().get("response_id"));
        result.add("root", resolution.root());
        final JsonObject conversation = new JsonObject();
        conversation.addProperty("title", state.name());
        result.add("conversation", conversation);
        final JsonArray missing = new JsonArray();
        resolution.missingTemplates().forEach(missing::add);
        result.add("missing_templates", missing);
        if (fullProgram) {
            // translation_keys is added to the object returned by state.source(). The same object
            // is handed to export and then stored under program.editor.
            final JsonObject editor = state.source();
            final JsonArray keys = new JsonArray();
            keys.add("npcscreen.basictitle");
            keys.add("npcscreen.advancedtitle");
            keys.add("npcscreen.addtext");
            keys.add("npcscreen.action.command.placeholder");
            editor.add("translation_keys", keys);
            final JsonObject program = this.program.export(resolution.requiredDefinitions(), editor);
            program.add("editor", editor);
            result.add("program", program);
        }
        if (result.toString().getBytes(StandardCharsets.UTF_8).length > 1024 * 1024) throw new IllegalArgumentException("NPC editor exceeds the payload limit");
        return result;
    }

    /**
     * Bindings for a conversation scene: fixed globals, a button collection with one entry per
     * session button, and a skin collection with one entry per appearance. Button presses are
     * turned into an action index, a url or -1 during decoration.
     */
    private static final class Controller implements UiBindings {
        private static final String BUTTONS = "student_buttons_collection";
        private static final String SKINS = "skins_collection";

        private final NpcDialogueStorage.Session session;
        private final JsonObject portrait;
        private final List<Map<String, JsonElement>> buttons;
        private final List<Map<String, JsonElement>> skins;
        private final Map<String, JsonElement> globals = new HashMap<>();

        private Controller(final NpcDialogueStorage.Session session, final String title, final String content, final int appearanceNumber, final JsonObject appearance) {
            this.session = session;
            this.portrait = new JsonObject();
            this.portrait.addProperty("unique_id", session.uniqueId());
            this.portrait.addProperty("variant", appearanceNumber);
            this.portrait.add("actor_data", appearance.deepCopy());
            // A missing skin_list yields no skins. More than 256 entries are rejected before any
            // entry is parsed.
            final JsonArray appearances = appearance.has("skin_list") ? appearance.getAsJsonArray("skin_list") : new JsonArray();
            if (appearances.size() > 256) {
                throw new IllegalArgumentException("NPC appearance list exceeds its limit");
            }
            int selectedAppearance = 0;
            for (int index = 0; index < appearances.size(); index++) {
                // Each variant must be an exact integer, otherwise intValueExact throws. The first
                // match wins, and with no match the selection stays at index 0.
                final int variant = appearances.get(index).getAsJsonObject().get("variant").getAsBigDecimal().intValueExact();
                if (variant == appearanceNumber) {
                    selectedAppearance = index;
                    break;
                }
            }
            this.skins = IntStream.range(0, appearances.size())
                .mapToObj(index -> Map.<String, JsonElement>of(
                    "#skin_index", new JsonPrimitive(index),
                    "#skin_visible", new JsonPrimitive(true)
                ))
                .toList();
            this.buttons = session.buttons().stream()
                .map(button -> Map.<String, JsonElement>of(
                    "#student_button_text", new JsonPrimitive(button.name()),
                    "#student_button_visible", new JsonPrimitive(true),
                    "#is_url_button", new JsonPrimitive(button.url() != null),
                    "#is_command_button", new JsonPrimitive(button.url() == null)
                ))
                .toList();
            this.globals.put("#title_text", new JsonPrimitive(title));
            this.globals.put("#name_text", new JsonPrimitive(title));
            this.globals.put("#dialogtext", new JsonPrimitive(content));
            this.globals.put("#placeholder_dialog_text", new JsonPrimitive(""));
            this.globals.put("#skin_index", new JsonPrimitive(selectedAppearance));
            // Three columns for buttons, and rows are the rounded-up quotient: 5 buttons give (5 +
            // 2) / 3 = 2 rows, and 0 buttons give 0 rows. Skins use four columns the same way.
            this.globals.put("#student_button_grid_dimensions", pair(3, (this.buttons.size() + 2) / 3));
            this.globals.put("#skins_grid_dimensions", pair(4, (this.skins.size() + 3) / 4));
            for (final String key : List.of("#student_view_visible", "#student_model_update")) {
                this.globals.put(key, new JsonPrimitive(true));
            }
            for (final String key : List.of(
                "#teacher_view_visible", "#basic_visible", "#advanced_visible", "#maximized_edit_visible",
                "#im_reader_button_visible", "#tts_enabled", "#is_using_gamepad", "$is_worldbuilder",
                "$education_edition", "$is_console"
            )) {
                this.globals.put(key, new JsonPrimitive(false));
            }
        }

        private static JsonArray pair(final int x, final int y) {
            final JsonArray result = new JsonArray();
            result.add(x);
            result.add(y);
            return result;
        }

        @Override
        public Map<String, JsonElement> globals() {
            // Returns an immutable snapshot, so callers cannot change the globals that later
            // bindings calls start from.
            return Map.copyOf(this.globals);
        }

        @Override
        public String defaultCollection() {
            return BUTTONS;
        }

        @Override
        public boolean ownsCollection(final String name) {
            return BUTTONS.equals(name) || SKINS.equals(name);
        }

        @Override
        public Collection collection(final String name, final Scope parent) {
            // Only the two owned collection names are accepted. Any other name throws instead of
            // returning an empty collection.
            final List<Map<String, JsonElement>> entries = switch (name) {
                case BUTTONS -> this.buttons;
                case SKINS -> this.skins;
                default -> throw new IllegalArgumentException("Unsupported NPC conversation collection " + name);
            };
            return new Collection(entries, Map.of("#collection_length", new JsonPrimitive(entries.size())));
        }

        @Override
        public Map<String, JsonElement> variables(final Scope scope) {
            // The entry is looked up by the scope's index in its own collection. The parent scope
            // has no effect on which entries are returned.
            return scope == null ? Map.of() : collection(scope.collection(), scope.parent()).entries().get(scope.index());
        }

        @Override
        public Map<String, JsonElement> bindings(final Scope scope) {
            // Entry variables are laid over the globals, so inside a skin entry #skin_index is
            // that entry's index rather than the selected appearance.
            final Map<String, JsonElement> result = new HashMap<>(this.globals);
            result.putAll(variables(scope));
            return result;
        }

        @Override
        public String factoryKey() {
            return "";
        }

        @Override
        public void decorate(final JsonObject rawNode, final JsonObject data, final Map<String, JsonElement> values, final Scope scope) {
            // Portrait renderers get a copy of the portrait with the skin index resolved for this
            // node. Inside the skin collection that is the entry index, elsewhere it is the
            // selected appearance.
            if ("actor_portrait_renderer".equals(JsonUiProgram.string(rawNode, "renderer"))) {
                final JsonObject actorPortrait = this.portrait.deepCopy();
                actorPortrait.add("skin_index", values.get("#skin_index"));
                rawNode.add("actor_portrait", actorPortrait);
            }
            if (!"button".equals(JsonUiProgram.string(rawNode, "type"))) return;
            // The action starts as the resolved $pressed_button_name. The first mapping whose
            // target is one of the three recognized ids replaces it.
            String action = UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive("$pressed_button_name"), values, 0));
            if (rawNode.has("button_mappings")) {
                for (final JsonElement mapping : rawNode.getAsJsonArray("button_mappings")) {
                    final String candidate = UiExpression.text(JsonUiProgram.resolveValue(mapping.getAsJsonObject().get("to_button_id"), values, 0));
                    if (candidate.equals("button.student_button") || candidate.equals("button.exit_student") || candidate.equals("button.menu_exit")) {
                        action = candidate;
                        break;
                    }
                }
            }
            if (action.equals("button.exit_student") || action.equals("button.menu_exit")) {
                // Exit buttons get action -1 instead of a button index.
                rawNode.addProperty("action", -1);
                return;
            }
            if (!action.equals("button.student_button")) return;
            // The pressed button belongs to the nearest enclosing button collection entry
            for (Scope current = scope; current != null; current = current.parent()) {
                if (current.collection().equals(BUTTONS)) {
                    // The scope index selects the session button because the button entries were
                    // built from session.buttons() in the same order. If no enclosing scope is a
                    // button entry, the node is left without an action.
                    final NpcDialogueStorage.Button button = this.session.buttons().get(current.index());
                    if (button.url() == null) {
                        rawNode.addProperty("action", button.index());
                    } else {
                        rawNode.addProperty("url", button.url());
                    }
                    return;
                }
            }
        }
    }
}
