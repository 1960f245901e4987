/*
 * Holds the editable state of the NPC editor: name, dialogue, chosen skin, picker page, the action
 * list, the current view, and a queue of Update requests. The constructor checks and deep-copies
 * the source, and JSON getters return copies. Text inputs are numbered with 0 for the name, 1 for
 * the dialogue, then an even/odd pair per action taken from its identity. setText and activate
 * change the state and queue updates, and drainUpdates hands them off. Once cancel closes the
 * editor from the basic view, setText throws and activate and cancel do nothing.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.NpcRequestPacketPayload_RequestType;

public final class NpcEditorState {
    /**
     * Kept as a private copy. The appearance and flags are read from it, but edits to name,
     * dialogue and skin are never written back into it.
     */
    private final JsonObject source;
    private final List<Action> actions = new ArrayList<>();
    private final List<Update> updates = new ArrayList<>();
    private String name;
    private String dialogue;
    private int skin;
    private int page;
    /**
     * Increases with each action created and is never reused, so the inputs of a deleted action no
     * longer resolve.
     */
    private int nextIdentity;
    /**
     * Holds the list position of the expanded action, or -1 when none is expanded.
     */
    private int maximized = -1;
    private View view = View.BASIC;
    private boolean closed;

    public NpcEditorState(JsonObject source) {
        this.source = source.deepCopy();
        this.name = source.get("name").getAsString();
        this.dialogue = source.get("dialogue").getAsString();
        // intValueExact throws on fractional values or values outside the int range.
        this.skin = source.get("skin_index").getAsBigDecimal().intValueExact();
        var skins = this.appearance().getAsJsonArray("skin_list");
        if (skins == null || skins.size() > 256 || this.skin < 0 || this.skin >= skins.size()) {
            throw new IllegalArgumentException("Invalid NPC editor appearance");
        }
        // Starts on the page holding the current skin. For example, skin 7 gives page 1.
        this.page = this.skin / 5;
        var values = source.getAsJsonArray("actions");
        if (values.size() > 256) {
            throw new IllegalArgumentException("Too many NPC actions");
        }
        for (var entry : values) {
            var action = entry.getAsJsonObject().deepCopy();
            int type = action.get("type").getAsBigDecimal().intValueExact();
            int mode = action.get("mode").getAsBigDecimal().intValueExact();
            if (type < 0 || type > 1 || mode < 0 || mode > 2) {
                throw new IllegalArgumentException("Unsupported NPC editor action");
            }
            this.actions.add(new Action(this.nextIdentity++, action));
        }
    }

    public JsonObject source() {
        // Returns copies so that callers cannot change the stored JSON.
        return this.source.deepCopy();
    }

    public JsonObject appearance() {
        return this.source.getAsJsonObject("actor_data").deepCopy();
    }

    public View view() {
        return this.view;
    }

    public String name() {
        return this.name;
    }

    public String dialogue() {
        return this.dialogue;
    }

    public int skin() {
        return this.skin;
    }

    public int page() {
        return this.page;
    }

    public boolean closed() {
        return this.closed;
    }

    public boolean commandsEnabled() {
        return this.source.get("commands_enabled").getAsBoolean();
    }

    public boolean education() {
        return this.source.get("education").getAsBoolean();
    }

    public int count() {
        return this.actions.size();
    }

    public JsonObject action(int index) {
        return this.actions.get(index).value().deepCopy();
    }

    // Inputs 0 and 1 are name and dialogue; each action owns an even text input and an odd button name input
    public int actionInput(int index, boolean buttonName) {
        // The argument is a list position, but the number comes from the identity. For example,
        // identity 3 gives input 8 for text and 9 for the button name.
        return 2 + this.actions.get(index).identity() * 2 + (buttonName ? 1 : 0);
    }

    public int maximizedInput() {
        // This is only valid while an action is expanded, because with maximized at -1 the get(-1)
        // call throws.
        return this.actionInput(this.maximized, false);
    }

    public String maximizedText() {
        return this.text(this.maximizedInput());
    }

    public String placeholderKey(int input) {
        // The name and the action button names have no placeholder. Dialogue uses a fixed key, and
        // action text picks a key by the action's type.
        if (input == 0 || input > 1 && (input & 1) != 0) {
            return "";
        }
        if (input == 1) {
            return "npcscreen.addtext";
        }
        return this.inputAction(input).value().get("type").getAsInt() == 0 ? "npcscreen.action.url.placeholder" : "npcscreen.action.command.placeholder";
    }

    public int maxLength(int input) {
        if (input == 0) {
            return 128;
        }
        if (input == 1) {
            return 1000;
        }
        // Even action inputs hold text up to 1024 characters, and odd ones hold button names up to
        // 128.
        return (input & 1) == 0 ? 1024 : 128;
    }

    public String text(int input) {
        if (input == 0) {
            return this.name;
        }
        if (input == 1) {
            return this.dialogue;
        }
        var action = this.inputAction(input).value();
        return JsonUiProgram.string(action, (input & 1) == 0 ? "text" : "button_name");
    }

    public boolean setText(int input, String value) {
        if (this.closed || value.length() > this.maxLength(input)) {
            throw new IllegalArgumentException("Invalid NPC editor text");
        }
        // An unchanged value returns false and queues nothing.
        if (this.text(input).equals(value)) {
            return false;
        }
        if (input == 0) {
            this.name = value;
            this.updates.add(new Update(NpcRequestPacketPayload_RequestType.SetName, value, 0));
        } else if (input == 1) {
            this.dialogue = value;
            this.updates.add(new Update(NpcRequestPacketPayload_RequestType.SetInteractText, value, 0));
        } else {
            // Action edits queue no update of their own, because they go out together as one
            // SetActions when the actions are flushed.
            var action = this.inputAction(input).value();
            if ((input & 1) != 0) {
                action.addProperty("button_name", value);
            } else {
                boolean command = action.get("type").getAsInt() == 1;
                action.addProperty("text", value);
                var data = new JsonArray();
                if (command) {
                    // The -1 limit keeps trailing empty lines, but blank lines are skipped. For
                    // example, "say a\n\nsay b\n" yields two entries.
                    for (var line : value.split("\n", -1)) {
                        if (!line.isBlank()) {
                            var entry = new JsonObject();
                            entry.addProperty("cmd_line", line);
                            entry.addProperty("cmd_ver", 52);
                            data.add(entry);
                        }
                    }
                }
                action.add("data", data);
            }
        }
        return true;
    }

    private Action inputAction(int input) {
        if (input < 2) {
            throw new IllegalArgumentException("Invalid NPC action input");
        }
        // Reverses actionInput. For example, input 9 gives (9 - 2) / 2 = 3.
        int identity = (input - 2) / 2;
        return this.actions.stream().filter(action -> action.identity() == identity).findFirst().orElseThrow(() -> new IllegalArgumentException("Retired NPC action input"));
    }

    public List<Update> drainUpdates() {
        // Copies the queue before clearing it, so each update is handed out only once.
        var result = List.copyOf(this.updates);
        this.updates.clear();
        return result;
    }

    public void activate(String command, int selected) {
        if (this.closed) {
            return;
        }
        switch (command) {
            case "button.dialog_button" -> this.view = View.DIALOGUE;
            case "button.advanced_settings" -> this.view = View.ADVANCED;
            case "button.exit_student_edit" -> this.view = View.BASIC;
            case "button.exit_advanced" -> {
                // Leaving the advanced view sends the edited action list.
                this.flushActions();
                this.view = View.BASIC;
            }
            case "button.exit_maximized" -> {
                this.maximized = -1;
                this.view = View.ADVANCED;
            }
            // The result depends on the view, because cancel steps back one level or closes the
            // editor from basic.
            case "button.exit_basic", "button.menu_continue", "button.menu_exit" -> this.cancel();
            case "button.cycle_pack_left" -> this.page = Math.max(0, this.page - 1);
            // The last page is (size - 1) / 5. For example, 11 skins give page 2.
            case "button.cycle_pack_right" -> this.page = Math.min((this.appearance().getAsJsonArray("skin_list").size() - 1) / 5, this.page + 1);
            case "button.view_skin" -> {
                // The selection must be on the current page and within the list.
                if (selected < this.page * 5 || selected >= Math.min(this.page * 5 + 5, this.appearance().getAsJsonArray("skin_list").size())) {
                    throw new IllegalArgumentException("Invalid NPC picker selection");
                }
                this.skin = selected;
                this.updates.add(new Update(NpcRequestPacketPayload_RequestType.SetSkin, "", selected));
            }
            case "button.add_command", "button.add_url" -> {
                // Adding is silently ignored when commands are off, the list already holds 256
                // actions, or a URL is requested outside education.
                if (!this.commandsEnabled() || this.actions.size() >= 256 || command.equals("button.add_url") && !this.education()) {
                    return;
                }
                var action = new JsonObject();
                action.addProperty("type", command.equals("button.add_url") ? 0 : 1);
                action.addProperty("mode", command.equals("button.add_url") ? 0 : 1);
                action.addProperty("button_name", "");
                action.addProperty("text", "");
                action.add("data", new JsonArray());
                this.actions.add(new Action(this.nextIdentity++, action));
            }
            // Removes by position, so the removed identity's inputs stop resolving. The change is
            // not sent until the next flush.
            case "button.delete_action" -> this.actions.remove(selected);
            case "button.expand_action_edit" -> {
                // This get call checks bounds and throws before any state changes.
                this.actions.get(selected);
                this.maximized = selected;
                this.view = View.MAXIMIZED;
            }
            case "button_mode_toggle", "on_enter_toggle", "on_exit_toggle" -> {
                var action = this.actions.get(selected).value();
                if (action.get("type").getAsInt() != 1 || !this.commandsEnabled()) {
                    return;
                }
                int mode = command.equals("button_mode_toggle") ? 0 : command.equals("on_enter_toggle") ? 2 : 1;
                // Pressing the toggle for the current mode falls back to mode 1, and otherwise
                // switches to it. For example, mode 0 with button_mode_toggle becomes 1, and mode
                // 1 with on_enter_toggle becomes 2.
                action.addProperty("mode", action.get("mode").getAsInt() == mode ? 1 : mode);
            }
            default -> throw new IllegalArgumentException("Unsupported NPC editor command " + command);
        }
    }

    public void cancel() {
        if (this.closed) {
            return;
        }
        switch (this.view) {
            case BASIC -> {
                this.flushActions();
                this.closed = true;
            }
            case DIALOGUE -> this.view = View.BASIC;
            case ADVANCED -> {
                this.flushActions();
                this.view = View.BASIC;
            }
            case MAXIMIZED -> {
                this.maximized = -1;
                this.view = View.ADVANCED;
            }
        }
    }

    private void flushActions() {
        var values = new JsonArray();
        this.actions.forEach(action -> {
            var value = action.value().deepCopy();
            var text = JsonUiProgram.string(value, "text");
            // The trailing newline is added only to the copy that is sent, and the stored text is
            // left as it is.
            if (value.get("type").getAsInt() == 1 && !text.isEmpty() && !text.endsWith("\n")) {
                value.addProperty("text", text + "\n");
            }
            values.add(value);
        });
        // The whole list goes out as one JSON string.
        this.updates.add(new Update(NpcRequestPacketPayload_RequestType.SetActions, values.toString(), 0));
    }

    public enum View { BASIC, DIALOGUE, ADVANCED, MAXIMIZED }
    /**
     * actionIndex carries the chosen skin for SetSkin and is 0 for every other request.
     */
    public record Update(NpcRequestPacketPayload_RequestType type, String data, int actionIndex) {}
    /**
     * identity is fixed when the action is created and decides its input numbers.
     */
    private record Action(int identity, JsonObject value) {}
}
