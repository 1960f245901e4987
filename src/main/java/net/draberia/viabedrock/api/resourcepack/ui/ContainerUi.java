/*
 * Wraps a parsed JSON UI program and binds it to a Java container menu. It either exports the
 * program with a title for a container kind, or resolves it against a live MenuView. Resolution
 * builds a Controller that exposes the menu slots as named collections plus fixed and brewing
 * globals. The program calls the Controller back to annotate each node with slot, count and action
 * data. The resolved scene can then be walked by actionScope to find which container slots carry
 * native count-one actions.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContainerUi {
    private final JsonUiProgram program;
    /**
     * This is null when built through the public constructor, or when the program globals lack
     * either title variable. Resolution then falls back to the menu's own title, unlocalized.
     */
    private final Title title;
    private final boolean nativeActions;

    public ContainerUi(final JsonUiProgram program) {
        this(program, null, false);
    }

    private ContainerUi(final JsonUiProgram program, final Title title, final boolean nativeActions) {
        this.program = program;
        this.title = title;
        this.nativeActions = nativeActions;
    }

    public static ContainerUi fromProgram(final JsonObject ui) {
        final JsonObject globals = ui.getAsJsonObject("globals");
        Title title = null;
        // A Title is read only when both globals are present. If either one has the wrong JSON
        // type, the call throws instead of ignoring it.
        if (globals != null && globals.has("$container_title") && globals.has("$localize_title")) {
            final JsonElement rawTitle = globals.get("$container_title");
            final JsonElement localize = globals.get("$localize_title");
            if (!rawTitle.isJsonPrimitive() || !rawTitle.getAsJsonPrimitive().isString()
                || !localize.isJsonPrimitive() || !localize.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Invalid container title variables");
            }
            title = new Title(rawTitle.getAsString(), localize.getAsBoolean());
        }
        return new ContainerUi(JsonUiProgram.fromProgram(ui), title, ui.has("native_actions") && ui.get("native_actions").getAsBoolean());
    }

    public JsonObject exportProgram(final Kind kind, final Title title) {
        return exportProgram(kind, title, false);
    }

    /**
     * Returns null for a null kind or title, when the export lacks the host or panel definition,
     * or when export throws IllegalArgumentException or IllegalStateException.
     */
    public JsonObject exportProgram(final Kind kind, final Title title, final boolean nativeActions) {
        if (kind == null || title == null) {
            return null;
        }
        try {
            final String host = kind.host;
            final String panel = kind.panel;
            // The export is limited to the host and panel definition names, with the title passed
            // as the title value.
            final JsonObject ui = this.program.export(Set.of(host, panel), new JsonPrimitive(title.raw));
            final JsonObject definitions = ui.getAsJsonObject("definitions");
            if (!definitions.has(host) || !definitions.has(panel)) {
                return null;
            }
            ui.addProperty("condition_title", title.raw);
            if (nativeActions) {
                ui.addProperty("native_actions", true);
            }
            // Writing both title globals lets fromProgram rebuild the same Title from the exported
            // object.
            ui.getAsJsonObject("globals").addProperty("$container_title", title.raw);
            ui.getAsJsonObject("globals").addProperty("$localize_title", title.localize);
            return ui;
        } catch (final IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Converts IllegalArgumentException and IllegalStateException from resolution, including the
     * payload size limit, into a null result.
     */
    public JsonObject resolve(final MenuView menu) {
        try {
            return resolveScene(menu);
        } catch (final IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    JsonObject resolveScene(final MenuView menu) {
        final Controller controller = new Controller(
            menu,
            this.title == null ? new Title(menu.title, false) : this.title,
            this.nativeActions
        );
        final String host = menu.kind.host;
        final String panel = menu.kind.panel;
        final JsonUiProgram.Resolution resolved = this.program.resolveScreen(host, panel, controller);
        // A null root yields null before any scene is built or measured.
        if (resolved.root() == null) {
            return null;
        }

        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.addProperty("menu_id", menu.menuId);
        scene.add("root", resolved.root());
        final JsonArray missing = new JsonArray();
        resolved.missingTemplates().forEach(missing::add);
        scene.add("missing_templates", missing);
        // The limit is measured on the serialized UTF-8 bytes, with 1,048,576 bytes being 1 MiB.
        if (scene.toString().getBytes(StandardCharsets.UTF_8).length > 1_048_576) {
            throw new IllegalArgumentException("Container UI exceeds the payload limit");
        }
        return scene;
    }

    /**
     * The scene must come from resolveScene with no missing templates. The walk starts visible and
     * enabled at the root. subset is true only when some visible node was manual and at least one
     * count-one slot was collected. The one-element array serves as a mutable flag shared across
     * the recursion.
     */
    public static ActionScope actionScope(final JsonObject scene, final int containerSize) {
        if (scene == null || !scene.getAsJsonArray("missing_templates").isEmpty()) {
            throw new IllegalArgumentException("Incomplete native inventory program");
        }
        final Set<Integer> slots = new HashSet<>();
        final Set<Integer> referenced = new HashSet<>();
        final boolean[] hasManualInventory = new boolean[1];
        collectActions(scene.getAsJsonObject("root"), true, true, false, containerSize, slots, referenced, hasManualInventory);
        return new ActionScope(hasManualInventory[0] && !slots.isEmpty(), Set.copyOf(slots), Set.copyOf(referenced));
    }

    private static void collectActions(
        final JsonObject node,
        final boolean visible,
        final boolean enabled,
        final boolean manualInherited,
        final int containerSlots,
        final Set<Integer> slots,
        final Set<Integer> referenced,
        final boolean[] hasManualInventory
    ) {
        final boolean visibleHere = visible && stateFlag(node, "visible", true);
        final boolean enabledHere = enabled && stateFlag(node, "enabled", true);
        // Visibility and enabled state are ANDed down the tree, while the manual flag, once set,
        // holds for the whole subtree.
        final boolean manualHere = manualInherited || stateFlag(node, "inventory_manual", false);
        // Referenced slots are checked before the visibility test, so a manual slot on an
        // invisible node is still recorded, as long as the node itself is reached.
        if (manualHere && "container_items".equals(JsonUiProgram.string(node, "collection")) && node.has("inventory_slot")) {
            // intValueExact throws ArithmeticException for a fractional or out-of-int-range
            // number.
            final int slot = node.get("inventory_slot").getAsBigDecimal().intValueExact();
            if (slot < 0 || slot >= containerSlots) {
                throw new IllegalArgumentException("Invalid native manual item slot");
            }
            referenced.add(slot);
        }
        // An invisible node's actions and children are skipped entirely, so nothing below it is
        // collected.
        if (visibleHere) {
            hasManualInventory[0] |= manualHere;
            // A disabled node's actions are not checked, but its children are still visited with
            // enabled false, so their actions are skipped too.
            if (node.has("inventory_actions") && enabledHere) {
                for (final JsonElement actionElement : node.getAsJsonArray("inventory_actions")) {
                    final JsonObject action = actionElement.getAsJsonObject();
                    final String target = action.get("to_button_id").getAsString();
                    if ("button.container_auto_place_one".equals(target)) {
                        // A count-one action is accepted only on a manual container_items node
                        // that has a slot and a pressed mapping.
                        if (!manualHere || !"container_items".equals(JsonUiProgram.string(node, "collection"))
                            || !node.has("inventory_slot") || !"pressed".equals(JsonUiProgram.string(action, "mapping_type"))) {
                            throw new IllegalArgumentException("Unbound native count-one action scope");
                        }
                        final int slot = node.get("inventory_slot").getAsBigDecimal().intValueExact();
                        if (slot < 0 || slot >= containerSlots) {
                            throw new IllegalArgumentException("Invalid native action slot");
                        }
                        slots.add(slot);
                    } else if (manualHere && !"button.container_slot_hovered".equals(target)) {
                        throw new IllegalArgumentException("Unsupported native manual inventory action");
                    }
                }
            }
            if (node.has("children")) {
                for (final JsonElement child : node.getAsJsonArray("children")) {
                    collectActions(child.getAsJsonObject(), visibleHere, enabledHere, manualHere, containerSlots, slots, referenced, hasManualInventory);
                }
            }
        }
    }

    /**
     * A missing key returns the default, and any non-boolean value throws.
     */
    private static boolean stateFlag(final JsonObject node, final String name, final boolean defaultValue) {
        if (!node.has(name)) {
            return defaultValue;
        }
        final JsonElement value = node.get(name);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        throw new IllegalArgumentException("Unknown native inventory state " + name);
    }

    /**
     * Each kind pairs a wire id and a container slot count with the host and panel definition
     * names used by export and resolution. Hopper, dispenser and dropper share one panel.
     */
    public enum Kind {
        CHEST_3_ROWS(0, 27, "chest.small_chest_screen", "chest.small_chest_panel"),
        CHEST_6_ROWS(1, 54, "chest.large_chest_screen", "chest.large_chest_panel"),
        ENDER_CHEST(2, 27, "chest.ender_chest_screen", "chest.ender_chest_panel"),
        SHULKER_BOX(3, 27, "chest.shulker_box_screen", "chest.shulker_box_panel"),
        BARREL(4, 27, "chest.barrel_screen", "chest.barrel_panel"),
        HOPPER(5, 5, "redstone.hopper_screen", "redstone.panel"),
        DISPENSER(6, 9, "redstone.dispenser_screen", "redstone.panel"),
        DROPPER(7, 9, "redstone.dropper_screen", "redstone.panel"),
        BREWING_STAND(8, 5, "brewing_stand.brewing_stand_screen", "brewing_stand.brewing_stand_panel");

        private final int wireId;
        private final int containerSlots;
        private final String host;
        private final String panel;

        Kind(final int wireId, final int containerSlots, final String host, final String panel) {
            this.wireId = wireId;
            this.containerSlots = containerSlots;
            this.host = host;
            this.panel = panel;
        }

        public int wireId() {
            return this.wireId;
        }

        public int containerSlots() {
            return this.containerSlots;
        }

        public boolean legacy() {
            return this == CHEST_3_ROWS || this == CHEST_6_ROWS;
        }

        /**
         * Gives 4 for the brewing stand, 1 for the two chest sizes and 3 for every other kind.
         */
        public int minimumFormat() {
            return this == BREWING_STAND ? 4 : this.legacy() ? 1 : 3;
        }

        /**
         * The brewing stand carries three counters, read by BrewingStandUi as ticks, fuel and
         * total fuel. Every other kind carries none.
         */
        public List<Integer> initialData() {
            return this == BREWING_STAND ? List.of(0, 0, 0) : List.of();
        }

        /**
         * Only the size is checked here. Value ranges are left to whoever reads the data.
         */
        public void validateData(final List<Integer> data) {
            if (data == null || data.size() != this.initialData().size()) {
                throw new IllegalArgumentException("Invalid native container data shape");
            }
        }

        /**
         * A linear search over all kinds that throws for an unknown id.
         */
        public static Kind fromWireId(final int wireId) {
            for (final Kind kind : values()) {
                if (kind.wireId == wireId) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("Unsupported native container family");
        }
    }

    public record Title(String raw, boolean localize) {
        public Title {
            // Titles longer than 8192 characters are rejected, the same bound MenuView puts on
            // menu titles.
            if (raw == null || raw.length() > 8192) {
                throw new IllegalArgumentException("Invalid container title");
            }
        }
    }

    /**
     * slots holds the container slots with count-one actions, and referencedSlots holds every
     * manual container slot node met.
     */
    public record ActionScope(boolean subset, Set<Integer> slots, Set<Integer> referencedSlots) {
    }

    public record Slot(int javaSlot, Map<String, JsonElement> presentation) {
        public Slot {
            if (javaSlot < 0 || javaSlot > 32767) {
                throw new IllegalArgumentException("Invalid Java menu slot");
            }
            // The presentation map is deep-copied into an immutable map, so later edits to the
            // caller's JSON do not leak in.
            presentation = copy(presentation);
        }
    }

    public record MenuView(
        int menuId,
        Kind kind,
        String title,
        List<Slot> slots,
        Map<String, JsonElement> cursor,
        List<Integer> data
    ) {
        /**
         * Java slots must be exactly 0 through containerSlots+35 with no duplicates. For example,
         * a 27-slot chest needs 63 slots, 0 to 62. Because the size matches and duplicates are
         * rejected, checking each index below the size proves the range is complete.
         */
        public MenuView {
            if (menuId < 0 || kind == null || title == null || title.length() > 8192) {
                throw new IllegalArgumentException("Invalid Java menu identity");
            }
            // List.copyOf rejects a null list or null elements with a NullPointerException.
            slots = List.copyOf(slots);
            cursor = copy(cursor);
            data = List.copyOf(data);
            kind.validateData(data);
            final Set<Integer> javaSlots = new HashSet<>();
            for (final Slot slot : slots) {
                if (!javaSlots.add(slot.javaSlot)) {
                    throw new IllegalArgumentException("Duplicate Java menu slot");
                }
            }
            if (javaSlots.size() != kind.containerSlots + 36) {
                throw new IllegalArgumentException("Incomplete Java container menu");
            }
            for (int javaSlot = 0; javaSlot < javaSlots.size(); javaSlot++) {
                if (!javaSlots.contains(javaSlot)) {
                    throw new IllegalArgumentException("Missing Java container slot " + javaSlot);
                }
            }
        }
    }

    /**
     * Each value is deep-copied, and Map.copyOf then rejects null keys or values.
     */
    static Map<String, JsonElement> copy(final Map<String, JsonElement> values) {
        final Map<String, JsonElement> copy = new HashMap<>();
        values.forEach((key, value) -> copy.put(key, value.deepCopy()));
        return Map.copyOf(copy);
    }

    /**
     * Supplies the UiBindings view of one menu: named collections of slot entries, globals and
     * per-scope bindings. It also annotates resolved nodes in decorate so that actionScope and the
     * client can map nodes back to Java slots and actions.
     */
    static class Controller implements UiBindings {
        /**
         * These targets are copied onto slot nodes regardless of nativeActions. The count-one
         * target is added separately, and only when nativeActions is set.
         */
        private static final Set<String> ACTIONS = Set.of(
            "button.container_take_all_place_all",
            "button.container_take_half_place_one",
            "button.container_auto_place",
            "button.drop_one",
            "button.drop_all",
            "button.coalesce_stack",
            "button.shape_drawing",
            "button.container_slot_hovered"
        );
        private final boolean nativeActions;
        protected final Map<String, Collection> collections = new HashMap<>();
        protected final Map<String, JsonElement> globals = new HashMap<>();
        /**
         * These are collections whose details also hold their single slot entry, so decorate can
         * bind unscoped nodes to them.
         */
        private final Set<String> singletonCollections = new HashSet<>();

        private final Map<Integer, Slot> slots = new HashMap<>();

        private Controller(final MenuView menu, final Title title, final boolean nativeActions) {
            // The delegated constructor fills the slot map first, and the brewing collections
            // below read from it.
            this(menu.kind.containerSlots, menu.slots, menu.cursor, title, nativeActions);
            if (menu.kind == Kind.BREWING_STAND) {
                // Brewing slots 0 to 2 are the results, 3 is the input and 4 is the fuel. Only the
                // fuel singleton gets an empty mask from its stack count.
                collections.put("brewing_result_items", collection(slots, 0, 3));
                registerSingleton("brewing_input_item", 3, "");
                registerSingleton("brewing_fuel_item", 4, "#empty_fuel_image_visible");
                globals.putAll(BrewingStandUi.bindings(menu.data));
            }
        }

        /**
         * Container slots come first, followed by the 27 main inventory slots and then 9 hotbar
         * slots. For example, with 27 container slots the inventory is 27 to 53 and the hotbar is
         * 54 to 62. Every index in these ranges must be in sourceSlots.
         */
        Controller(final int containerSlots, final List<Slot> sourceSlots, final Map<String, JsonElement> cursor, final Title title, final boolean nativeActions) {
            this.nativeActions = nativeActions;
            sourceSlots.forEach(slot -> this.slots.put(slot.javaSlot, slot));
            collections.put("container_items", collection(slots, 0, containerSlots));
            collections.put("inventory_items", collection(slots, containerSlots, 27));
            collections.put("hotbar_items", collection(slots, containerSlots + 27, 9));
            globals.put("$container_title", new JsonPrimitive(title.raw));
            globals.put("$localize_title", new JsonPrimitive(title.localize));
            globals.put("$thistext", new JsonPrimitive(title.raw));
            globals.put("$desktop_screen", new JsonPrimitive(true));
            globals.put("$pocket_screen", new JsonPrimitive(false));
            globals.put("#is_using_gamepad", new JsonPrimitive(false));
            globals.put("#is_using_touch", new JsonPrimitive(false));
            // Cursor entries are merged after the fixed globals, so they override any matching
            // key. #inventory_selected_item is then set last and always wins.
            globals.putAll(cursor);
            final JsonObject cursorItemData = new JsonObject();
            cursorItemData.addProperty("cursor", true);
            globals.put("#inventory_selected_item", cursorItemData);
        }

        protected final void registerSingleton(final String collection, final int javaSlot, final String emptyMask) {
            this.collections.put(collection, singleton(this.slots, javaSlot, emptyMask));
            this.singletonCollections.add(collection);
        }

        /**
         * Each entry is a copy of the slot presentation, plus the slot's Java index under
         * #item_renderer_data and its position within the collection. Both keys overwrite any
         * presentation entry of the same name. Details hold only the item total.
         */
        static Collection collection(final Map<Integer, Slot> slots, final int firstSlot, final int size) {
            final List<Map<String, JsonElement>> entries = new ArrayList<>();
            for (int index = 0; index < size; index++) {
                final Slot slot = slots.get(firstSlot + index);
                final Map<String, JsonElement> entry = new HashMap<>(slot.presentation);
                final JsonObject itemData = new JsonObject();
                itemData.addProperty("java_slot", slot.javaSlot);
                entry.put("#item_renderer_data", itemData);
                entry.put("#collection_index", new JsonPrimitive(index));
                entries.add(entry);
            }
            return new Collection(entries, Map.of("#collection_total_items", new JsonPrimitive(size)));
        }

        /**
         * Details merge the total with the sole entry. A non-empty mask requires a numeric
         * #inventory_stack_count and is true only when that count is 0.
         */
        private static Collection singleton(final Map<Integer, Slot> slots, final int javaSlot, final String emptyMask) {
            final Collection collection = collection(slots, javaSlot, 1);
            final HashMap<String, JsonElement> details = new HashMap<>(collection.details());
            details.putAll(collection.entries().getFirst());
            if (!emptyMask.isEmpty()) {
                final JsonElement count = details.get("#inventory_stack_count");
                if (count == null || !count.isJsonPrimitive() || !count.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Brewing slot count is unavailable");
                }
                details.put(emptyMask, new JsonPrimitive(count.getAsInt() == 0));
            }
            return new Collection(collection.entries(), details);
        }

        @Override public Map<String, JsonElement> globals() {
            return this.globals;
        }

        @Override public String defaultCollection() {
            return "container_items";
        }

        @Override public boolean ownsCollection(final String name) {
            // form_buttons and custom_form are claimed here even without an entry, and they
            // resolve to empty collections.
            return this.collections.containsKey(name) || Set.of("form_buttons", "custom_form").contains(name);
        }

        @Override public Collection collection(final String name, final Scope parent) {
            if (Set.of("form_buttons", "custom_form").contains(name)) {
                return new Collection(List.of(), Map.of());
            }
            final Collection collection = this.collections.get(name);
            if (collection == null) {
                throw new IllegalArgumentException("Unsupported inventory collection " + name);
            }
            return collection;
        }

        @Override public Map<String, JsonElement> variables(final Scope scope) {
            // Returns the entry at the scope's index in the scope's collection. A null scope means
            // no item variables.
            return scope == null ? Map.of() : this.collection(scope.collection(), scope.parent()).entries().get(scope.index());
        }

        /**
         * Globals come first and entry variables override them. Result and fuel entries get their
         * empty-image flag from their own count. For example, an empty bottle slot with count 0
         * sets #empty_bottle_image_visible true.
         */
        @Override public Map<String, JsonElement> bindings(final Scope scope) {
            final Map<String, JsonElement> scoped = new HashMap<>(this.globals);
            scoped.putAll(this.variables(scope));
            if (scope != null && Set.of("brewing_result_items", "brewing_fuel_item").contains(scope.collection())) {
                final JsonElement count = scoped.get("#inventory_stack_count");
                if (count == null || !count.isJsonPrimitive() || !count.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Brewing slot count is unavailable");
                }
                final String mask = scope.collection().equals("brewing_result_items")
                    ? "#empty_bottle_image_visible"
                    : "#empty_fuel_image_visible";
                scoped.put(mask, new JsonPrimitive(count.getAsInt() == 0));
            }
            return scoped;
        }

        @Override public String factoryKey() {
            return "";
        }

        @Override public void decorate(
            final JsonObject node,
            final JsonObject control,
            final Map<String, JsonElement> variables,
            final Scope scope
        ) {
            // This marker is the flag that collectActions reads as the start of a manual inventory
            // subtree.
            if (this.nativeActions && "grid".equals(JsonUiProgram.string(node, "type")) && node.has("collection_name")
                && !node.has("grid_item_template")) {
                node.addProperty("inventory_manual", true);
            }
            // Scoped nodes take their collection, index and Java slot from the entry's
            // #item_renderer_data.
            if (scope != null) {
                node.addProperty("collection", scope.collection());
                node.addProperty("collection_index", scope.index());
                if (this.variables(scope).get("#item_renderer_data") instanceof final JsonObject itemData && itemData.has("java_slot")) {
                    node.addProperty("inventory_slot", itemData.get("java_slot").getAsInt());
                }
            } else {
                // Unscoped nodes are bound through $item_collection_name when it names a
                // singleton. Otherwise, an item renderer whose #item_id_aux is an object with a
                // cursor key is marked as the cursor item.
                final String collection = UiExpression.text(variables.get("$item_collection_name"));
                if (singletonCollections.contains(collection)) {
                    final JsonObject itemData = this.collections.get(collection).details().get("#item_renderer_data").getAsJsonObject();
                    node.addProperty("inventory_slot", itemData.get("java_slot").getAsInt());
                    node.addProperty("collection", collection);
                    node.addProperty("collection_index", 0);
                } else if ("inventory_item_renderer".equals(JsonUiProgram.string(node, "renderer"))) {
                    final JsonElement aux = variables.get("#item_id_aux");
                    if (aux instanceof final JsonObject object && object.has("cursor")) {
                        node.addProperty("inventory_cursor", true);
                    }
                }
            }
            // A label counting #inventory_stack_count is a slot count only on a node with a slot.
            // The selected-item count always marks the cursor.
            if ("label".equals(JsonUiProgram.string(node, "type"))) {
                final String countBinding = countSource(control, variables);
                if (node.has("inventory_slot") && "#inventory_stack_count".equals(countBinding)) {
                    node.addProperty("inventory_count", "slot");
                } else if ("#inventory_selected_item_stack_count".equals(countBinding)) {
                    node.addProperty("inventory_count", "cursor");
                }
            }
            if (!node.has("button_mappings") || !node.get("button_mappings").isJsonArray()) {
                return;
            }
            final JsonArray actions = new JsonArray();
            for (final JsonElement element : node.getAsJsonArray("button_mappings")) {
                final JsonObject mapping = element.getAsJsonObject();
                // The id and type fields are rewritten as resolved text in place, and ignored is
                // written back only when the mapping has it.
                for (final String key : List.of("from_button_id", "to_button_id", "mapping_type")) {
                    if (mapping.has(key)) {
                        mapping.addProperty(key, UiExpression.text(JsonUiProgram.resolveValue(mapping.get(key), variables, 0)));
                    }
                }
                final boolean ignored = UiExpression.truth(JsonUiProgram.resolveValue(mapping.get("ignored"), variables, 0));
                if (mapping.has("ignored")) {
                    mapping.addProperty("ignored", ignored);
                }
                if (ignored) {
                    continue;
                }
                final String action = JsonUiProgram.string(mapping, "to_button_id");
                // Listed actions are copied to inventory_actions only on nodes with a slot. Exit
                // buttons instead mark the node with a close command.
                if (node.has("inventory_slot")
                    && (ACTIONS.contains(action)
                    || this.nativeActions && "button.container_auto_place_one".equals(action))) {
                    final JsonObject copy = mapping.deepCopy();
                    copy.addProperty("to_button_id", action);
                    actions.add(copy);
                } else if (Set.of("button.menu_exit", "button.try_menu_exit").contains(action)) {
                    node.addProperty("inventory_command", "close");
                }
            }
            if (!actions.isEmpty()) {
                node.add("inventory_actions", actions);
            }
        }

        /**
         * Starts from the control's text binding name. Then each non-none, non-ignored binding
         * targeting #text replaces it, so the last such binding wins. The target name falls back
         * from target_property_name to binding_name_override to the source property.
         */
        private static String countSource(final JsonObject control, final Map<String, JsonElement> variables) {
            String source = JsonUiProgram.bindingName(control, "text", variables);
            // A bindings value that is not already an array is resolved through the variables
            // first. Anything that still is not an array leaves the text binding as the answer.
            final JsonElement rawBindings = control.has("bindings") && control.get("bindings").isJsonArray()
                ? control.get("bindings")
                : JsonUiProgram.resolveValue(control.get("bindings"), variables, 0);
            if (!rawBindings.isJsonArray()) {
                return source;
            }
            for (final JsonElement entry : rawBindings.getAsJsonArray()) {
                final JsonObject binding = entry.getAsJsonObject();
                if ("none".equals(JsonUiProgram.bindingName(binding, "binding_type", variables))
                    || UiExpression.truth(JsonUiProgram.resolveValue(binding.get("ignored"), variables, 0))) {
                    continue;
                }
                final String sourceProperty = JsonUiProgram.bindingName(binding, binding.has("source_property_name") ? "source_property_name" : "binding_name", variables);
                final String targetProperty = binding.has("target_property_name")
                    ? JsonUiProgram.bindingName(binding, "target_property_name", variables)
                    : binding.has("binding_name_override")
                    ? JsonUiProgram.bindingName(binding, "binding_name_override", variables)
                    : sourceProperty;
                if ("#text".equals(targetProperty)) {
                    // Text bound from another control has no known count source
                    source = JsonUiProgram.bindingName(binding, "source_control_name", variables).isEmpty() ? sourceProperty : "";
                }
            }
            return source;
        }
    }
}
