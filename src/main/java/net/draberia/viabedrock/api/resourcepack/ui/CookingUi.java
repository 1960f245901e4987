/*
 * Builds, reloads and checks the JSON UI program for furnace, blast furnace and smoker menus.
 * exportProgram writes the family's host definition with the shared furnace panel, tags it with
 * the family name and title, and fromProgram reads those tags back when the program is loaded
 * again. resolve runs the program against a MenuView through the private Controller, which binds
 * inventory slots, the recipe book collection, tab flags and progress ratios, and returns a scene.
 * actionScope then walks that scene to collect the button actions that each visible recipe control
 * offers, checking each control against its place in the recipe collection. Both exported programs
 * and scenes are limited to 1 MiB of UTF-8 JSON.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CookingUi {
    private final JsonUiProgram program;
    /**
     * Null for programs built by the public constructor; fromProgram sets it, and resolve then
     * refuses menus of any other family.
     */
    private final Family family;
    /**
     * When non-null, this title replaces the menu's own title in resolve.
     */
    private final ContainerUi.Title title;

    public CookingUi(final JsonUiProgram program) {
        this(program, null, null);
    }

    private CookingUi(final JsonUiProgram program, final Family family, final ContainerUi.Title title) {
        this.program = Objects.requireNonNull(program);
        this.family = family;
        this.title = title;
    }

    /**
     * Exports only the family host and "furnace.furnace_panel" definitions, giving the title and
     * tab label as controller values for the export.
     */
    public JsonObject exportProgram(final MenuView menu) {
        final Family family = menu.family;
        final ContainerUi.Title title = menu.title;
        final JsonObject controller = new JsonObject();
        controller.addProperty("$container_title", title.raw());
        controller.addProperty("#tab_label_text", menu.book.tabLabel);
        final JsonObject exported = this.program.export(Set.of(family.host, "furnace.furnace_panel"), controller);
        if (!exported.getAsJsonObject("definitions").has(family.host)) {
            throw new IllegalArgumentException("Missing native cooking host");
        }
        // These three fields are exactly what fromProgram requires: a string family name, a string
        // title and a boolean localize flag under globals.
        exported.addProperty("cooking_family", family.name());
        exported.getAsJsonObject("globals").addProperty("$container_title", title.raw());
        exported.getAsJsonObject("globals").addProperty("$localize_title", title.localize());
        requirePayloadLimit(exported);
        return exported;
    }

    public static CookingUi fromProgram(final JsonObject program) {
        final JsonElement family = program.get("cooking_family");
        final JsonObject globals = program.getAsJsonObject("globals");
        final JsonElement title = globals == null ? null : globals.get("$container_title");
        final JsonElement localize = globals == null ? null : globals.get("$localize_title");
        if (!isString(family) || !isString(title) || localize == null || !localize.isJsonPrimitive() || !localize.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Invalid native cooking program identity");
        }
        // Enum valueOf throws IllegalArgumentException for a name that is not FURNACE,
        // BLAST_FURNACE or SMOKER.
        final Family selected = Family.valueOf(family.getAsString());
        final JsonUiProgram ui = JsonUiProgram.fromProgram(program);
        if (!program.getAsJsonObject("definitions").has(selected.host)) {
            throw new IllegalArgumentException("Missing native cooking host");
        }
        return new CookingUi(ui, selected, new ContainerUi.Title(title.getAsString(), localize.getAsBoolean()));
    }

    private static boolean isString(final JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    /**
     * The scene is valid only if the root is a "screen" node, the host definition was used and no
     * template is missing.
     */
    public JsonObject resolve(final MenuView menu) {
        if (this.family != null && menu.family != this.family) {
            throw new IllegalArgumentException("Cooking program belongs to another family");
        }
        final JsonUiProgram.Resolution resolved = this.program.resolve(menu.family.host, new Controller(menu, this.title == null ? menu.title : this.title));
        if (resolved.root() == null || !"screen".equals(UiExpression.text(resolved.root().get("type")))
                || !resolved.requiredDefinitions().contains(menu.family.host) || !resolved.missingTemplates().isEmpty()) {
            throw new IllegalArgumentException("Incomplete native cooking program");
        }
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.addProperty("menu_id", menu.menuId);
        scene.add("root", resolved.root());
        // Always an empty array, because resolve rejects any missing templates; actionScope
        // requires this array to be present and empty.
        scene.add("missing_templates", new JsonArray());
        requirePayloadLimit(scene);
        return scene;
    }

    private static void requirePayloadLimit(final JsonObject value) {
        // Measures the serialized JSON text as UTF-8 bytes, so multi-byte characters count more
        // than once; 1048576 bytes is 1 MiB.
        if (value.toString().getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new IllegalArgumentException("Cooking UI exceeds the payload limit");
        }
    }

    /**
     * Returns, for each recipe id, the set of recipe buttons reachable through visible, enabled
     * controls in the scene.
     */
    public static RecipeActionScope actionScope(final JsonObject scene, final Book book) {
        if (scene == null || !scene.has("root") || !scene.get("root").isJsonObject() || !scene.has("missing_templates")
                || !scene.get("missing_templates").isJsonArray() || !scene.getAsJsonArray("missing_templates").isEmpty()) {
            throw new IllegalArgumentException("Incomplete native cooking scene");
        }
        // Uses the same order and visibility filter as the Controller's recipe_book collection, so
        // position i here is #collection_index i there. For example, recipes() giving ids [7, 3,
        // 9] with visible ids {3, 9} gives [3, 9], and a control at collection_index 1 must carry
        // recipe_id 9.
        final List<Integer> available = new ArrayList<>();
        for (final Recipe recipe : book.recipes()) {
            if (book.visibleRecipes.contains(recipe.id)) {
                available.add(recipe.id);
            }
        }
        final Map<Integer, Set<String>> actions = new HashMap<>();
        // An identity set is needed because JsonObject equality compares content, so two identical
        // sibling nodes would otherwise count as one.
        final Set<JsonObject> owners = Collections.newSetFromMap(new IdentityHashMap<>());
        // First pass marks the ancestors of recipe controls across the whole tree; the second pass
        // then skips subtrees with no recipe controls.
        recipePaths(scene.getAsJsonObject("root"), owners);
        collectActions(scene.getAsJsonObject("root"), true, true, available, actions, owners);
        return new RecipeActionScope(actions);
    }

    // Marks every node that has recipe actions or a descendant with recipe actions
    private static boolean recipePaths(final JsonObject node, final Set<JsonObject> owners) {
        // Visits children even after a match so that every recipe control below this node is
        // marked too.
        boolean relevant = node.has("recipe_actions");
        if (node.has("children")) {
            for (final JsonElement child : node.getAsJsonArray("children")) {
                relevant |= recipePaths(child.getAsJsonObject(), owners);
            }
        }
        if (relevant) {
            owners.add(node);
        }
        return relevant;
    }

    /**
     * Visibility and enablement are inherited, so a hidden or disabled ancestor removes all recipe
     * controls beneath it from the scope.
     */
    private static void collectActions(final JsonObject node, final boolean parentVisible, final boolean parentEnabled, final List<Integer> available,
                                       final Map<Integer, Set<String>> actions, final Set<JsonObject> owners) {
        if (!owners.contains(node)) {
            return;
        }
        final boolean visible = parentVisible && stateFlag(node, "visible", true);
        if (!visible) {
            return;
        }
        final boolean enabled = parentEnabled && stateFlag(node, "enabled", true);
        if (!enabled) {
            return;
        }
        if (node.has("recipe_actions")) {
            // A recipe control must be bound to the recipe_book collection with a recipe id, must
            // not also act as an inventory slot, and must hold an array of actions.
            if (!"recipe_book".equals(JsonUiProgram.string(node, "collection")) || !node.has("recipe_id") || node.has("inventory_slot")
                    || node.has("inventory_actions") || !node.get("recipe_actions").isJsonArray()) {
                throw new IllegalArgumentException("Unbound native cooking recipe control");
            }
            final int id = recipeInteger(node.get("recipe_id"));
            // A missing collection_index is null here, and recipeInteger rejects it.
            final int index = recipeInteger(node.get("collection_index"));
            if (index < 0 || index >= available.size() || available.get(index) != id) {
                throw new IllegalArgumentException("Native cooking control does not match its collection cell");
            }
            for (final JsonElement value : node.getAsJsonArray("recipe_actions")) {
                final JsonObject mapping = value.getAsJsonObject();
                // An ignored entry that is not a JSON boolean makes stateFlag throw rather than
                // being skipped.
                if (stateFlag(mapping, "ignored", false)) {
                    continue;
                }
                final String target = JsonUiProgram.string(mapping, "to_button_id");
                if (!Controller.RECIPE_ACTIONS.contains(target) || !"pressed".equals(JsonUiProgram.string(mapping, "mapping_type"))) {
                    throw new IllegalArgumentException("Unsupported native cooking recipe action");
                }
                // The per-recipe set merges the same button found on several controls of one
                // recipe.
                actions.computeIfAbsent(id, ignored -> new HashSet<>()).add(target);
            }
        }
        if (node.has("children")) {
            for (final JsonElement child : node.getAsJsonArray("children")) {
                collectActions(child.getAsJsonObject(), visible, enabled, available, actions, owners);
            }
        }
    }

    /**
     * Accepts only JSON numbers written without a decimal point or exponent, so 5.0 and 1e2 are
     * refused even though they are whole.
     */
    private static int recipeInteger(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Invalid native cooking control integer");
        }
        final String encoded = value.getAsString();
        if (encoded.indexOf('.') >= 0 || encoded.indexOf('e') >= 0 || encoded.indexOf('E') >= 0) {
            throw new IllegalArgumentException("Invalid native cooking control integer");
        }
        try {
            // intValueExact throws for values outside int, e.g. 3000000000, which is reported as
            // out of range.
            return value.getAsBigDecimal().intValueExact();
        } catch (final ArithmeticException invalid) {
            throw new IllegalArgumentException("Native cooking control integer is out of range", invalid);
        }
    }

    /**
     * Returns the fallback only when the key is absent; a string such as "true" is rejected rather
     * than treated as true.
     */
    private static boolean stateFlag(final JsonObject node, final String key, final boolean fallback) {
        if (!node.has(key)) {
            return fallback;
        }
        final JsonElement value = node.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Unknown native cooking control state");
        }
        return value.getAsBoolean();
    }

    public enum Family {
        /**
         * Each family pairs its host definition name with the full cooking duration that the
         * progress arrow is divided by.
         */
        FURNACE("furnace.furnace_screen", 200), BLAST_FURNACE("blast_furnace.blast_furnace_screen", 100),
        SMOKER("smoker.smoker_screen", 100);
        private final String host;
        private final int cookingDuration;

        Family(final String host, final int cookingDuration) {
            this.host = host;
            this.cookingDuration = cookingDuration;
        }
    }

    public record Progress(int cooking, int burning, int burnDuration, int storedExperience) {
        /**
         * Property keys 0 to 3 fill cooking, burning, burnDuration and storedExperience in that
         * order, and a missing key counts as 0.
         */
        public static Progress fromProperties(final Map<Integer, Integer> properties) {
            return new Progress(
                    properties.getOrDefault(0, 0), properties.getOrDefault(1, 0), properties.getOrDefault(2, 0), properties.getOrDefault(3, 0));
        }

        public float arrowRatio(final Family family) {
            // Integer division runs before the float step. For a furnace with cooking 100:
            // 100*22/200 = 11, so (22-11)/22 = 0.5; cooking 0 gives 1.0.
            return (22 - this.cooking * 22 / family.cookingDuration) / 22.0F;
        }

        public float flameRatio(final Family family) {
            // A burn duration of 0 falls back to the family duration, so the division below never
            // divides by zero.
            final int duration = this.burnDuration == 0 ? family.cookingDuration : this.burnDuration;
            final int numerator = this.burning * 13;
            // Integer.MIN_VALUE / -1 is the only int quotient that overflows, so that case is
            // thrown instead of being computed.
            if (numerator == Integer.MIN_VALUE && duration == -1) {
                throw new ArithmeticException("Native cooking progress division overflows");
            }
            // Example: burning 800 with burnDuration 1600 gives 10400/1600 = 6 and (13-6)/13 ≈
            // 0.54; the min caps the quotient at 13, so the ratio never falls below 0.
            return (13 - Math.min(13, numerator / duration)) / 13.0F;
        }
    }

    public record Book(int layout, boolean forcedRecipeBookLayout, int tab, boolean filtering, int foodCount, int itemCount, int blockCount,
                       String tabLabel, String searchText, Selection selection, List<Recipe> catalog, Set<Integer> visibleRecipes) {
        public Book {
            if (foodCount < 0 || itemCount < 0 || blockCount < 0 || tabLabel == null || searchText == null || selection == null) {
                throw new IllegalArgumentException("Invalid native cooking book state");
            }
            // The catalog is reordered by CookingRecipeOrder.registryOrder keyed by uniqueId
            // before ids are checked.
            catalog = CookingRecipeOrder.registryOrder(catalog, Recipe::uniqueId);
            visibleRecipes = Set.copyOf(visibleRecipes);
            final Set<Integer> ids = new HashSet<>();
            for (final Recipe recipe : catalog) {
                if (!ids.add(recipe.id)) {
                    throw new IllegalArgumentException("Duplicate native cooking recipe identity");
                }
            }
            // Every visible id must belong to a catalog recipe, so lookups of visible recipes
            // always find a catalog entry.
            if (!ids.containsAll(visibleRecipes)) {
                throw new IllegalArgumentException("Unknown visible native cooking recipe");
            }
        }

        public int effectiveLayout() {
            // A forced recipe book layout, layout 0 or any layout of 3 or more gives 2; layouts 1
            // and 2 are kept as they are.
            return this.forcedRecipeBookLayout || this.layout == 0 || this.layout >= 3 ? 2 : this.layout;
        }

        public List<Recipe> recipes() {
            // Orders the catalog by uniqueId, unlock state, output name and priority, then passes
            // it through visibleOrder with each recipe's evaluation and the filtering flag.
            final List<Recipe> ordered = CookingRecipeOrder.bookOrder(
                    this.catalog, Recipe::uniqueId, Recipe::unlocked, Recipe::outputName, Recipe::priority);
            return CookingRecipeOrder.visibleOrder(ordered, Recipe::evaluation, this.filtering);
        }
    }

    /**
     * Names the collection and index of the selected cell, which Controller.variables compares
     * against each scope.
     */
    public record Selection(String collection, int index) {
        public Selection {
            Objects.requireNonNull(collection);
        }
    }

    public record Recipe(int id, String uniqueId, int priority, boolean unlocked, String outputName, int evaluation,
                         Map<String, JsonElement> presentation) {
        public Recipe {
            // ids must be non-negative, output names non-empty, and evaluation between 0 and 3
            // inclusive.
            if (id < 0 || uniqueId == null || outputName == null || outputName.isEmpty() || evaluation < 0 || evaluation > 3) {
                throw new IllegalArgumentException("Invalid native cooking recipe identity");
            }
            presentation = ContainerUi.copy(presentation);
        }
    }

    public record RecipeActionScope(Map<Integer, Set<String>> actions) {
        public RecipeActionScope {
            // Copies both levels into immutable collections, so later changes to the caller's map
            // or sets do not reach the scope.
            final Map<Integer, Set<String>> copied = new HashMap<>();
            actions.forEach((id, targets) -> copied.put(id, Set.copyOf(targets)));
            actions = Map.copyOf(copied);
        }
    }

    public record MenuView(int menuId, Family family, ContainerUi.Title title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor,
                           Progress progress, Book book) {
        public MenuView {
            // menuId must fit in 0 to 255.
            if (menuId < 0 || menuId > 255 || family == null || title == null || progress == null || book == null) {
                throw new IllegalArgumentException("Invalid native cooking menu");
            }
            slots = List.copyOf(slots);
            cursor = ContainerUi.copy(cursor);
            final Set<Integer> ids = new HashSet<>();
            for (final ContainerUi.Slot slot : slots) {
                // Together with the size check below, this needs exactly 39 distinct javaSlot
                // values, each below 39.
                if (slot.javaSlot() >= 39 || !ids.add(slot.javaSlot())) {
                    throw new IllegalArgumentException("Invalid native cooking slot identity");
                }
            }
            if (ids.size() != 39) {
                throw new IllegalArgumentException("Incomplete native cooking inventory");
            }
        }
    }

    private static final class Controller extends ContainerUi.Controller {
        private static final Set<String> RECIPE_ACTIONS = Set.of("button.recipe_select", "button.recipe_secondary", "button.recipe_tertiary");
        private final Selection selection;

        private Controller(final MenuView menu, final ContainerUi.Title title) {
            // Passes the menu's slots and cursor to the base controller, along with the title that
            // resolve chose.
            super(3, menu.slots, menu.cursor, title, true);
            this.selection = menu.book.selection;
            // The tab index constants 1 to 5 match book.tab, which the #is_left_tab_ loop below
            // compares as index + 1.
            this.globals.put("$food_index", new JsonPrimitive(1));
            this.globals.put("$items_index", new JsonPrimitive(2));
            this.globals.put("$blocks_index", new JsonPrimitive(3));
            this.globals.put("$search_index", new JsonPrimitive(4));
            this.globals.put("$inventory_index", new JsonPrimitive(5));
            // The layout constants 1 and 2 match the values effectiveLayout returns.
            this.globals.put("$survival_layout_index", new JsonPrimitive(1));
            this.globals.put("$recipe_book_layout_index", new JsonPrimitive(2));
            // Container slots 0, 1 and 2 become single-item collections for ingredient, fuel and
            // output.
            registerSingleton("furnace_ingredient_items", 0, "");
            registerSingleton("furnace_fuel_items", 1, "");
            registerSingleton("furnace_output_items", 2, "");
            // Any container_items collection is removed, so the three cooking slots are exposed
            // only through the singleton collections above.
            this.collections.remove("container_items");
            // Uses the same order and visibility filter as actionScope, so each entry's
            // #collection_index equals its position in that method's available list.
            final List<Map<String, JsonElement>> recipes = new ArrayList<>();
            for (final Recipe recipe : menu.book.recipes()) {
                if (!menu.book.visibleRecipes.contains(recipe.id)) {
                    continue;
                }
                final Map<String, JsonElement> values = new HashMap<>(recipe.presentation);
                final JsonObject reference = new JsonObject();
                reference.addProperty("recipe_id", recipe.id);
                // decorate reads the recipe id back from this object to stamp recipe_id on the
                // control.
                values.put("#item_renderer_data", reference);
                values.put("#collection_index", new JsonPrimitive(recipes.size()));
                recipes.add(values);
            }
            this.collections.put("recipe_book", new UiBindings.Collection(recipes, Map.of("#collection_total_items", new JsonPrimitive(recipes.size()))));
            this.globals.put("#recipe_book_total_items", new JsonPrimitive(recipes.size()));
            this.globals.put("#tab_label_text", new JsonPrimitive(menu.book.tabLabel));
            this.globals.put("#text_box_item_name", new JsonPrimitive(menu.book.searchText));
            this.globals.put("#filtering_enabled", new JsonPrimitive(menu.book.filtering));
            this.globals.put("#is_survival_layout", new JsonPrimitive(menu.book.effectiveLayout() == 1 && !menu.book.forcedRecipeBookLayout));
            this.globals.put("#is_recipe_book_layout", new JsonPrimitive(menu.book.effectiveLayout() == 2 || menu.book.forcedRecipeBookLayout));
            final List<String> tabs = List.of("food", "items", "blocks", "search", "inventory");
            for (int index = 0; index < tabs.size(); index++) {
                this.globals.put("#is_left_tab_" + tabs.get(index), new JsonPrimitive(menu.book.tab == index + 1));
            }
            // Only the furnace shows category tabs; blast furnaces and smokers get all tab
            // visibility flags false.
            final boolean categories = menu.family == Family.FURNACE;
            final boolean food = menu.book.foodCount > 0;
            final boolean items = menu.book.itemCount > 0;
            final boolean blocks = menu.book.blockCount > 0;
            this.globals.put("#food_tab_visible", new JsonPrimitive(categories && food));
            // Items becomes leftmost only when there are no food recipes; blocks is leftmost only
            // when there are neither food nor item recipes.
            this.globals.put("#items_tab_is_leftmost", new JsonPrimitive(categories && items && !food));
            this.globals.put("#items_tab_visible_not_leftmost", new JsonPrimitive(categories && items && food));
            this.globals.put("#blocks_tab_is_leftmost", new JsonPrimitive(categories && blocks && !food && !items));
            this.globals.put("#blocks_tab_visible_not_leftmost", new JsonPrimitive(categories && blocks && (food || items)));
            final boolean verticalTabs = menu.book.forcedRecipeBookLayout;
            // Vertical tabs use a 29-unit spacing, horizontal tabs a 25-unit spacing.
            final int tabSpacing = verticalTabs ? 29 : 25;
            this.globals.put("#food_tab_offset", offset(0, verticalTabs));
            this.globals.put("#items_tab_offset", offset(food ? 0 : -tabSpacing, verticalTabs));
            // Horizontal trace: with no food but items, items is -25 and blocks is (-2+1)*25 =
            // -25; with both food and items, both are 0; with neither, blocks is -50.
            this.globals.put("#blocks_tab_offset", offset(((food ? -1 : -2) + (items ? 1 : 0)) * tabSpacing, verticalTabs));
            this.globals.put("#furnace_arrow_ratio", new JsonPrimitive(menu.progress.arrowRatio(menu.family)));
            this.globals.put("#furnace_flame_ratio", new JsonPrimitive(menu.progress.flameRatio(menu.family)));
        }

        /**
         * Returns an [x, y] pair that holds the distance on the y axis for vertical tabs and on
         * the x axis otherwise.
         */
        private static JsonArray offset(final int distance, final boolean vertical) {
            final JsonArray result = new JsonArray();
            result.add(vertical ? 0 : distance);
            result.add(vertical ? distance : 0);
            return result;
        }

        @Override
        public String defaultCollection() {
            return "inventory_items";
        }

        @Override
        public Map<String, JsonElement> variables(final UiBindings.Scope scope) {
            // A null scope gets an empty map rather than the base controller's variables.
            if (scope == null) {
                return Map.of();
            }
            final Map<String, JsonElement> values = new HashMap<>(super.variables(scope));
            if ("hotbar_items".equals(scope.collection()) || "inventory_items".equals(scope.collection())) {
                values.put("#container_item_background", new JsonPrimitive(0));
            }
            // True only when both the selected collection and the selected index match this scope.
            values.put("#is_recipe_selected_slot", new JsonPrimitive(this.selection.collection.equals(scope.collection()) && this.selection.index == scope.index()));
            return values;
        }

        @Override
        public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved, final UiBindings.Scope scope) {
            super.decorate(node, control, resolved, scope);
            if (scope == null || !"recipe_book".equals(scope.collection())) {
                return;
            }
            // Reads the id from the #item_renderer_data object that the constructor stored for
            // each recipe entry.
            node.addProperty("recipe_id", variables(scope).get("#item_renderer_data").getAsJsonObject().get("recipe_id").getAsInt());
            if (!node.has("button_mappings")) {
                return;
            }
            final JsonArray actions = new JsonArray();
            for (final JsonElement element : node.getAsJsonArray("button_mappings")) {
                final JsonObject mapping = element.getAsJsonObject();
                // Keeps only non-ignored mappings aimed at the three recipe buttons; actionScope
                // later checks that each kept mapping is a "pressed" mapping.
                if (!UiExpression.truth(mapping.get("ignored")) && RECIPE_ACTIONS.contains(JsonUiProgram.string(mapping, "to_button_id"))) {
                    // Copies are taken so that the stored recipe actions do not share objects with
                    // the node's button_mappings.
                    actions.add(mapping.deepCopy());
                }
            }
            // Nodes with no qualifying mapping get no recipe_actions key, so recipePaths does not
            // mark them.
            if (!actions.isEmpty()) {
                node.add("recipe_actions", actions);
            }
        }
    }
}
