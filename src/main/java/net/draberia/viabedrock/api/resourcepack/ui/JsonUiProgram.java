/*
 * Reads layered JSON UI files into namespaced control definitions and expands a control reference
 * into a resolved node tree. The constructors load layers bottom to top through loadFiles, and
 * each layer overlays any earlier definition with the same identity; textures and fonts are
 * collected in the same pass. Parent inheritance is flattened into the templates cache on the
 * first template lookup. Each resolve call creates a Session that expands references recursively,
 * substitutes variables, applies bindings from UiBindings, and records the definitions it used and
 * the templates it could not find. export writes the definitions reachable from a set of names,
 * together with translations, colors, globals, texture metadata and font data, in the shape that
 * fromProgram reads back.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class JsonUiProgram {

    /**
     * MAX_NODES caps the definition count, the nodes expanded by one resolution, the size of a
     * modified array, the export closure, the definition path scope and collection row counts.
     * MAX_PAYLOAD_BYTES (1,048,576) caps the serialised size of a program accepted by fromProgram.
     */
    public static final int MAX_NODES = 8192;
    public static final int MAX_PAYLOAD_BYTES = 1 << 20;
    /**
     * Per-file cap on UI JSON files and _ui_defs manifests. Larger files are skipped, not
     * truncated.
     */
    private static final int MAX_FILE_BYTES = 1 << 20;
    /**
     * These paths are read from every pack in addition to the paths declared by the bundled
     * manifest and by the pack's own ui/_ui_defs.json.
     */
    private static final Set<String> HOST_FILES = Set.of(
            "ui/server_form.json",
            "ui/chest_screen.json",
            "ui/redstone_screen.json",
            "ui/inventory_screen.json",
            "ui/npc_interact_screen.json",
            "ui/hud_screen.json",
            "ui/ui_common.json",
            "ui/_global_variables.json"
    );

    /**
     * Keyed by "namespace.name" and holding the merged declaration from all layers.
     * nativeDefinitions receives only layers loaded with server=false, so hudDecorationBranch can
     * compare a merged control with its native form.
     */
    private final Map<String, Definition> definitions = new LinkedHashMap<>();
    private final Map<String, Definition> nativeDefinitions = new LinkedHashMap<>();
    /**
     * Flattened inheritance caches. template() and nativeTemplate() fill them on first use, so all
     * loading has to happen before the first resolution.
     */
    private volatile Map<String, JsonObject> templates;
    private volatile Map<String, JsonObject> nativeTemplates;
    /**
     * Filled from ui/_global_variables.json, where a later layer overwrites keys of the same name.
     * Every Session copies these values as the base of its initial values.
     */
    private final Map<String, JsonElement> globals = new HashMap<>();
    private final Map<String, byte[]> textureFiles = new LinkedHashMap<>();
    private final UiFonts fonts = new UiFonts();
    /**
     * Paths of server-layer UI files that were processed to the end. customizes() reports
     * membership.
     */
    private final Set<String> customizedFiles = new HashSet<>();
    private final UnaryOperator<String> translator;
    private final Map<Character, Integer> formattingColors;

    /**
     * The bundled files load first as native definitions. Packs then load bottom to top, so a
     * higher pack's declaration of the same identity is merged over a lower one. Server packs are
     * flagged so they stay out of nativeDefinitions.
     */
    public JsonUiProgram(final ResourcePackStorage storage) {
        final TextDefinitions texts = storage.getTexts();
        this.translator = texts::translate;
        this.formattingColors = storage.getTextFormatting().colors();
        final Map<String, byte[]> builtin = Builtins.FILES;
        this.loadFiles(builtin, false);
        UiTextures.load(builtin, this.textureFiles);
        this.fonts.load(builtin);
        for (ResourcePack pack : storage.getPackStackBottomToTop()) {
            final Map<String, byte[]> files = new LinkedHashMap<>();
            // Only paths from loadedPaths are read as UI JSON. Other files in the pack never reach
            // loadFiles.
            for (String path : loadedPaths(pack)) {
                final byte[] bytes = pack.content().get(path);
                if (bytes != null && bytes.length <= MAX_FILE_BYTES) {
                    files.put(path, bytes);
                }
            }
            this.loadFiles(files, storage.isServerPack(pack));
            final Map<String, byte[]> textures = new LinkedHashMap<>();
            // Every file under textures/ is a candidate. A file is kept only if it is at most 16
            // MiB, and at most 16384 files are taken per pack.
            for (String path : pack.content().getFilesDeep("textures/", "")) {
                if (!safePath(path)) continue;
                final byte[] bytes = pack.content().get(path);
                if (bytes.length <= 16 * (1 << 20) && textures.size() < 16384) {
                    textures.put(path, bytes);
                }
            }
            UiTextures.load(textures, this.textureFiles);
            final Map<String, byte[]> fontFiles = new LinkedHashMap<>();
            // Font files need a path accepted by safePath, at most 16 MiB, and at most 256 per
            // pack. Anything beyond that is skipped.
            for (String path : pack.content().getFilesDeep("font/", "")) {
                final byte[] bytes = pack.content().get(path);
                if (!safePath(path) || bytes == null || bytes.length > 16 * (1 << 20) || fontFiles.size() >= 256) {
                    continue;
                }
                fontFiles.put(path, bytes);
            }
            this.fonts.load(fontFiles);
        }
    }

    /**
     * Uses an identity translator and no formatting colors. Every layer is loaded as a server
     * layer, so nativeDefinitions stays empty.
     */
    public JsonUiProgram(final List<Map<String, byte[]>> layers) {
        this(layers, UnaryOperator.identity(), Map.of());
    }

    /**
     * Delegating with an empty layer list only sets the translator and colors. nativeFiles then
     * fill both definition maps, and each accepted layer is overlaid as a server layer afterwards.
     */
    public JsonUiProgram(final Map<String, byte[]> nativeFiles, final List<Map<String, byte[]>> acceptedLayers) {
        this(List.of());
        this.loadFiles(nativeFiles, false);
        UiTextures.load(nativeFiles, this.textureFiles);
        this.fonts.load(nativeFiles);
        for (Map<String, byte[]> files : acceptedLayers) {
            this.loadFiles(files, true);
            UiTextures.load(files, this.textureFiles);
            this.fonts.load(files);
        }
    }

    public JsonUiProgram(final List<Map<String, byte[]>> layers, final UnaryOperator<String> translator) {
        this(layers, translator, Map.of());
    }

    /**
     * Shared by the public layer constructors and fromProgram. Every layer passed here is loaded
     * with server=true.
     */
    private JsonUiProgram(
            final List<Map<String, byte[]>> layers,
            final UnaryOperator<String> translator,
            final Map<Character, Integer> formattingColors
    ) {
        this.translator = translator;
        this.formattingColors = formattingColors;
        for (Map<String, byte[]> files : layers) {
            this.loadFiles(files, true);
            UiTextures.load(files, this.textureFiles);
            this.fonts.load(files);
        }
    }

    public Map<String, byte[]> textures() {
        return Collections.unmodifiableMap(this.textureFiles);
    }

    public Map<String, byte[]> fontResources() {
        return this.fonts.resources();
    }

    /**
     * Rebuilds a program from the JSON that export produces. Definitions are inserted directly,
     * without merging or the per-file limits. A missing or non-string "parent" becomes "", which
     * is the no-parent marker. Malformed sections raise IllegalArgumentException or Gson's own
     * exceptions.
     */
    public static JsonUiProgram fromProgram(final JsonObject program) {
        // The size limit applies to the whole re-serialised JSON object, not to the original input
        // text.
        if (program.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES
                || !program.has("definitions") || !program.get("definitions").isJsonObject()) {
            throw new IllegalArgumentException("Invalid UI program");
        }
        final JsonObject translations = program.has("translations") ? program.getAsJsonObject("translations") : new JsonObject();
        final Map<Character, Integer> colors = new HashMap<>();
        if (program.has("formatting_colors")) {
            program.getAsJsonObject("formatting_colors").entrySet().forEach(item -> {
                // Each color key must be exactly one character because formattingColors is keyed
                // by Character. For example, {"a": 16733525} maps 'a' to that integer.
                if (item.getKey().length() != 1) throw new IllegalArgumentException("Invalid UI formatting color");
                colors.put(item.getKey().charAt(0), item.getValue().getAsInt());
            });
        }
        // Keys absent from the exported translations come back unchanged, matching the identity
        // translator.
        final JsonUiProgram ui = new JsonUiProgram(List.of(), key -> translations.has(key) ? translations.get(key).getAsString() : key, Map.copyOf(colors));
        final JsonObject definitions = program.getAsJsonObject("definitions");
        if (definitions.size() > MAX_NODES) throw new IllegalArgumentException("Too many UI definitions");
        for (Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
            final JsonObject definition = entry.getValue().getAsJsonObject();
            ui.definitions.put(entry.getKey(), new Definition(definition.getAsJsonObject("value").deepCopy(), string(definition, "parent")));
        }
        if (program.has("globals")) {
            program.getAsJsonObject("globals").entrySet().forEach(item -> ui.globals.put(item.getKey(), item.getValue().deepCopy()));
        }
        if (program.has("texture_metadata")) {
            program.getAsJsonObject("texture_metadata").entrySet().forEach(item -> {
                // Metadata is stored back as JSON text under its path, so Session.expand can parse
                // it as it would a pack's sidecar file.
                if (!safePath(item.getKey())) throw new IllegalArgumentException("Invalid UI texture metadata");
                ui.textureFiles.put(item.getKey(), item.getValue().toString().getBytes(StandardCharsets.UTF_8));
            });
        }
        if (program.has("font_ids")) ui.fonts.importIds(program.getAsJsonObject("font_ids"));
        if (program.has("font_line_heights")) ui.fonts.importLineHeights(program.getAsJsonObject("font_line_heights"));
        return ui;
    }

    public boolean customizes(final String file) {
        return this.customizedFiles.contains(file);
    }

    String translate(final String key) {
        return this.translator.apply(key);
    }

    /**
     * Expands the reference with no overrides, starting from globals overlaid by the binding
     * globals, with no collection scope and no grid.
     */
    public Resolution resolve(final String reference, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject root = session.expand(reference, new JsonObject(), session.initial, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * First prunes hud.root_panel down to its decoration branch, then expands the pruned control
     * as overrides. An empty nativeOverrides at the root makes the root compare against its native
     * template. A null root means nothing qualified.
     */
    public Resolution resolveHudDecorations(final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject selected = hudDecorationBranch("hud.root_panel", new JsonObject(), new JsonObject(), session.initial, session.requiredDefinitions, new int[1], 0);
        final JsonObject root = selected == null ? null : session.expand("hud.root_panel", selected, session.initial, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Returns a pruned copy of the control holding only panel, stack_panel, image and label
     * branches with no factories, collections, unknown bindings or ignored flags. The
     * single-element count array is shared across the whole recursion, so MAX_NODES limits the
     * total number of visited controls, not the number per level.
     */
    private JsonObject hudDecorationBranch(
            final String reference,
            final JsonObject overrides,
            final JsonObject nativeOverrides,
            final Map<String, JsonElement> inherited,
            final Set<String> required,
            final int[] count,
            final int depth
    ) {
        if (++count[0] > MAX_NODES || depth > 64) throw new IllegalArgumentException("HUD decoration exceeds limits");
        // A reference "name@base" uses base, qualified with the inherited $__namespace when it has
        // no dot. For example, in namespace "hud", "bar@panel_base" resolves "hud.panel_base". A
        // reference without "@" is used whole as the template name.
        final String[] parts = substitute(reference, inherited).split("@", 2);
        final String declared = parts.length == 2 ? parts[1] : parts[0];
        final String base = parts.length == 2 && !declared.contains(".")
                ? UiExpression.text(inherited.get("$__namespace")) + "." + declared : declared;
        final JsonObject template = this.template(base, required);
        // An explicit "@base" with no template drops the branch. A bare name with no template
        // continues as an empty control built from the overrides.
        if (template == null && parts.length == 2) return null;
        final JsonObject control = template == null ? new JsonObject() : template;
        merge(control, overrides);
        applyModifications(control);
        // Factories and collection-bound controls are left out because their content depends on
        // runtime collections, not on the static tree.
        if (control.has("factory") || "factory".equals(string(control, "type")) || control.has("collection_name")
                || control.has("collection_index")) {
            return null;
        }
        final String type = control.has("type") ? string(control, "type") : "panel";
        if (!Set.of("panel", "stack_panel", "image", "label").contains(type)) return null;
        // The values are copied so that this control's declarations reach only its own subtree,
        // not its siblings.
        final Map<String, JsonElement> values = new HashMap<>(inherited);
        if (template != null && base.contains(".")) {
            values.put("$__namespace", new JsonPrimitive(base.substring(0, base.indexOf('.'))));
        }
        declarations(control, values);
        if (!supportedHudBindings(control, values)) return null;
        if (UiExpression.truth(resolveValue(control.get("ignored"), values, 0))) return null;
        // The native form of this control is its native template merged with the matching native
        // child overrides. nativeOverrides is null when the parent's native version has no child
        // under the same key, and then original stays null.
        JsonObject original = nativeOverrides == null ? null : this.nativeTemplate(base);
        if (nativeOverrides != null) {
            if (original == null) original = new JsonObject();
            merge(original, nativeOverrides);
            applyModifications(original);
        }
        final Map<String, JsonObject> originalChildren = new HashMap<>();
        if (original != null && original.has("controls") && original.get("controls").isJsonArray()) {
            for (JsonElement child : original.getAsJsonArray("controls")) {
                child.getAsJsonObject().entrySet().forEach(item -> originalChildren.put(item.getKey(), item.getValue().getAsJsonObject()));
            }
        }
        final JsonElement rawChildren = resolveValue(control.get("controls"), values, 0);
        final JsonArray selected = new JsonArray();
        if (rawChildren.isJsonArray()) {
            for (JsonElement child : rawChildren.getAsJsonArray()) {
                for (Map.Entry<String, JsonElement> entry : child.getAsJsonObject().entrySet()) {
                    // A child that throws is dropped on its own. Its siblings and the parent are
                    // still evaluated.
                    try {
                        final JsonObject branch = hudDecorationBranch(entry.getKey(), entry.getValue().getAsJsonObject(),
                                originalChildren.get(entry.getKey()), values, required, count, depth + 1);
                        if (branch != null) {
                            final JsonObject declaration = new JsonObject();
                            declaration.add(entry.getKey(), branch);
                            selected.add(declaration);
                        }
                    } catch (RuntimeException ignored) {
                        // Children that cannot be resolved are left out of the decorations.
                    }
                }
            }
        }
        // A branch survives if any child survived. Without children, only a label or image
        // survives, and only when it differs from its native form. A control with no native
        // counterpart has original null, so it never compares equal and is kept.
        if (selected.isEmpty() && (!type.equals("label") && !type.equals("image") || control.equals(original))) return null;
        control.add("controls", selected);
        return control;
    }

    /**
     * Every binding must have a non-empty binding_name that is already a key in values. Otherwise
     * the branch cannot be shown statically.
     */
    private static boolean supportedHudBindings(final JsonObject control, final Map<String, JsonElement> values) {
        final JsonArray bindings = control.getAsJsonArray("bindings");
        if (bindings == null) return true;
        for (JsonElement entry : bindings) {
            final JsonObject binding = entry.getAsJsonObject();
            final String name = string(binding, "binding_name");
            if (name.isEmpty() || !values.containsKey(name)) return false;
        }
        return true;
    }

    /**
     * Same lazy flattening as template(), but over native definitions only, and without recording
     * required definitions.
     */
    private JsonObject nativeTemplate(final String name) {
        if (this.nativeTemplates == null) {
            this.nativeTemplates = inheritDefinitions(this.nativeDefinitions);
        }
        return templateCopy(this.nativeTemplates.get(name));
    }

    /**
     * Prunes the tree from reference down to the control hosting the named factory, then expands
     * that pruned path. Unlike the HUD pruning, exceptions from children propagate.
     */
    public Resolution resolveFactory(final String reference, final String factory, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject selected = factoryBranch(reference, new JsonObject(), session.initial, factory, session.requiredDefinitions, new int[1], 0);
        final JsonObject root = selected == null ? null : session.expand(reference, selected, session.initial, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Returns a control when it hosts the factory, either through a "factory" object or by being a
     * factory-type control with that name. Otherwise it returns a copy whose controls keep only
     * the branches leading to one, or null when none does.
     */
    private JsonObject factoryBranch(
            final String reference,
            final JsonObject overrides,
            final Map<String, JsonElement> inherited,
            final String factory,
            final Set<String> required,
            final int[] count,
            final int depth
    ) {
        if (++count[0] > MAX_NODES || depth > 64) throw new IllegalArgumentException("UI factory exceeds limits");
        final String[] parts = substitute(reference, inherited).split("@", 2);
        final String declared = parts.length == 2 ? parts[1] : parts[0];
        final String base = parts.length == 2 && !declared.contains(".")
                ? UiExpression.text(inherited.get("$__namespace")) + "." + declared : declared;
        final JsonObject template = this.template(base, required);
        final JsonObject control = template == null ? new JsonObject() : template;
        merge(control, overrides);
        applyModifications(control);
        final Map<String, JsonElement> values = new HashMap<>(inherited);
        if (template != null && base.contains(".")) {
            values.put("$__namespace", new JsonPrimitive(base.substring(0, base.indexOf('.'))));
        }
        declarations(control, values);
        final JsonObject host = control.getAsJsonObject("factory");
        if (host != null && factory.equals(string(host, "name"))) return control;
        if (factory.equals(string(control, "name")) && "factory".equals(string(control, "type"))) return control;
        final JsonElement raw = resolveValue(control.get("controls"), values, 0);
        final JsonArray selected = new JsonArray();
        if (raw.isJsonArray()) {
            for (JsonElement child : raw.getAsJsonArray()) {
                for (Map.Entry<String, JsonElement> entry : child.getAsJsonObject().entrySet()) {
                    final JsonObject branch = factoryBranch(entry.getKey(), entry.getValue().getAsJsonObject(), values, factory, required, count, depth + 1);
                    if (branch != null) {
                        final JsonObject wrapper = new JsonObject();
                        wrapper.add(entry.getKey(), branch);
                        selected.add(wrapper);
                    }
                }
            }
        }
        if (selected.isEmpty()) return null;
        control.add("controls", selected);
        return control;
    }

    /**
     * The host template's declarations decide $screen_content. An empty result falls back to the
     * given name.
     */
    public Resolution resolveScreen(final String host, final String fallback, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject screen = this.template(host, session.requiredDefinitions);
        final Map<String, JsonElement> values = new HashMap<>(session.initial);
        if (screen != null) declarations(screen, values);
        final String selected = UiExpression.text(resolveValue(new JsonPrimitive("$screen_content"), values, 0));
        final String content = selected.isEmpty() ? fallback : selected;
        // A bare name "x" becomes "x@x", so expand treats it as an explicit template reference. A
        // missing template then throws MissingControlException instead of yielding an empty panel.
        final String reference = content.contains("@") ? content : content + "@" + content;
        final JsonObject root = session.expand(reference, new JsonObject(), values, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Breadth-first closure: the loop runs over a list that grows as new names are found. Each
     * definition contributes its parent, every definition stored under "name/…" child paths, and
     * the references found in its value. Only names present in definitions are followed.
     */
    public JsonObject export(final Set<String> used, final JsonElement controller) {
        final Set<String> closure = new LinkedHashSet<>(used);
        final List<String> pending = new ArrayList<>(used);
        for (int index = 0; index < pending.size(); index++) {
            final String name = pending.get(index);
            final Definition definition = this.definitions.get(name);
            if (definition == null) continue;
            final Set<String> referenced = new LinkedHashSet<>();
            referenced.add(definition.parent);
            this.definitions.keySet().stream().filter(candidate -> candidate.startsWith(name + "/")).forEach(referenced::add);
            // The namespace is the text before the first dot. For example, "hud.root_panel" gives
            // "hud", which qualifies bare references inside that definition.
            this.references(definition.value, name.substring(0, name.indexOf('.')), referenced);
            for (String reference : referenced) {
                if (this.definitions.containsKey(reference) && closure.add(reference)) pending.add(reference);
            }
            if (closure.size() > MAX_NODES) throw new IllegalArgumentException("UI definition closure exceeds limits");
        }
        final JsonObject result = new JsonObject();
        final JsonObject definitions = new JsonObject();
        // Definitions are written in load order rather than closure order, with the parent kept as
        // a separate property so fromProgram can rebuild the Definition.
        for (Map.Entry<String, Definition> entry : this.definitions.entrySet()) {
            if (!closure.contains(entry.getKey())) continue;
            final Definition definition = entry.getValue();
            final JsonObject value = new JsonObject();
            value.add("value", definition.value.deepCopy());
            value.addProperty("parent", definition.parent);
            definitions.add(entry.getKey(), value);
        }
        result.add("definitions", definitions);
        final JsonObject translations = new JsonObject();
        // Only strings whose translation differs from the key are exported. The three form labels
        // are always included, even when they translate to themselves.
        this.translations(definitions, translations);
        this.translations(controller, translations);
        translations.addProperty("gui.submit", this.translator.apply("gui.submit"));
        translations.addProperty("gui.close", this.translator.apply("gui.close"));
        translations.addProperty("options.sliderLabelFormat", this.translator.apply("options.sliderLabelFormat"));
        result.add("translations", translations);
        final JsonObject colors = new JsonObject();
        this.formattingColors.forEach((colorKey, colorValue) -> colors.addProperty(colorKey.toString(), colorValue));
        result.add("formatting_colors", colors);
        final JsonObject globals = new JsonObject();
        this.globals.forEach((globalKey, globalValue) -> globals.add(globalKey, globalValue.deepCopy()));
        result.add("globals", globals);
        final JsonObject metadata = new JsonObject();
        // Only .json sidecar entries are exported, parsed back to JSON. Texture images themselves
        // are not part of the program.
        this.textureFiles.forEach((fileKey, fileBytes) -> {
            if (fileKey.endsWith(".json")) metadata.add(fileKey, JsonParser.parseString(new String(fileBytes, StandardCharsets.UTF_8)));
        });
        result.add("texture_metadata", metadata);
        final JsonObject fonts = new JsonObject();
        this.fonts.ids().forEach(fonts::addProperty);
        result.add("font_ids", fonts);
        final JsonObject lineHeights = new JsonObject();
        this.fonts.lineHeights().forEach(lineHeights::addProperty);
        result.add("font_line_heights", lineHeights);
        return result;
    }

    /**
     * Walks every string in the tree and treats it as a translation key unless it starts with "$",
     * "#", "@" or "(", which mark variables, bound properties, references and expressions.
     */
    private void translations(final JsonElement value, final JsonObject translated) {
        if (value.isJsonObject()) {
            value.getAsJsonObject().entrySet().forEach(entry -> this.translations(entry.getValue(), translated));
        } else if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(entry -> this.translations(entry, translated));
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String key = value.getAsString();
            if (!key.isEmpty() && !"$#@(".contains(key.substring(0, 1))) {
                final String text = this.translator.apply(key);
                if (!text.equals(key)) translated.addProperty(key, text);
            }
        }
    }

    private void references(final JsonElement value, final String namespace, final Set<String> result) {
        if (value.isJsonObject()) {
            value.getAsJsonObject().entrySet().forEach(entry -> {
                final String[] key = entry.getKey().split("@", 2);
                if (key.length == 2) result.add(key[1].contains(".") ? key[1] : namespace + "." + key[1]);
                this.references(entry.getValue(), namespace, result);
            });
        } else if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(entry -> this.references(entry, namespace, result));
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String reference = value.getAsString();
            final String name = reference.substring(reference.lastIndexOf('@') + 1);
            if (this.definitions.containsKey(name)) result.add(name);
            if (!name.contains(".") && this.definitions.containsKey(namespace + "." + name)) {
                result.add(namespace + "." + name);
            }
        }
    }

    /**
     * Skips entries whose path fails safePath, that are oversized or that are not .json. Members
     * of ui/_global_variables.json become globals. Any other file needs a namespace of 1 to 128
     * characters, and each object-valued member becomes a definition. An exception ends that file:
     * definitions already overlaid stay, and the file is not recorded as customised.
     */
    private void loadFiles(final Map<String, byte[]> files, final boolean server) {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (!safePath(file.getKey()) || file.getValue().length > MAX_FILE_BYTES || !file.getKey().endsWith(".json")) continue;
            try {
                final JsonElement parsed = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) continue;
                final JsonObject document = parsed.getAsJsonObject();
                if (file.getKey().equals("ui/_global_variables.json")) {
                    document.entrySet().forEach(item -> this.globals.put(item.getKey(), item.getValue()));
                    continue;
                }
                final String namespace = string(document, "namespace");
                if (namespace.isEmpty() || namespace.length() > 128) continue;
                for (Map.Entry<String, JsonElement> entry : document.entrySet()) {
                    if (!entry.getValue().isJsonObject()) continue;
                    this.loadDefinition(namespace, entry.getKey(), entry.getValue().getAsJsonObject(), server);
                }
                // Recorded only for server layers and only after every member loaded.
                if (server) this.customizedFiles.add(file.getKey());
            } catch (RuntimeException ignored) {
                // Malformed UI files are skipped.
            }
        }
    }

    private void loadDefinition(final String namespace, final String reference, final JsonObject declaration, final boolean server) {
        final String[] name = reference.split("@", 2);
        final String identity = namespace + "." + name[0];
        final String parent = name.length == 2 ? name[1].contains(".") ? name[1] : namespace + "." + name[1] : null;
        overlayDefinition(this.definitions, identity, parent, declaration);
        if (!server) overlayDefinition(this.nativeDefinitions, identity, parent, declaration);
    }

    /**
     * The upper declaration is merged over a deep copy of the lower value one top-level key at a
     * time, so a key redeclared in the upper layer replaces the lower value for that key. An
     * explicit parent wins; otherwise the lower parent is kept, and a new definition without one
     * gets "". The MAX_NODES check applies only to new identities.
     */
    private static void overlayDefinition(
            final Map<String, Definition> definitions,
            final String identity,
            final String parent,
            final JsonObject declaration
    ) {
        final Definition lower = definitions.get(identity);
        if (lower == null && definitions.size() >= MAX_NODES) {
            throw new IllegalArgumentException("Too many UI definitions");
        }
        final JsonObject value = lower == null ? new JsonObject() : lower.value.deepCopy();
        merge(value, declaration);
        definitions.put(
                identity,
                new Definition(value, parent != null ? parent : lower == null ? "" : lower.parent)
        );
    }

    /**
     * Follows parent links from name while each one is defined and not yet visited, then reverses
     * the list so the root ancestor comes first. For example, a→b→c gives [c, b, a]. An undefined
     * name gives an empty list.
     */
    private List<String> definitionPaths(final String name) {
        final List<String> paths = new ArrayList<>();
        final Set<String> visited = new HashSet<>();
        for (String current = name; this.definitions.containsKey(current) && visited.add(current);
             current = this.definitions.get(current).parent) {
            paths.add(current);
        }
        Collections.reverse(paths);
        return paths;
    }

    /**
     * Records the whole inheritance chain as required even when the template lookup returns null
     * for an undefined name. Callers receive a fresh copy with modifications applied.
     */
    private JsonObject template(final String name, final Set<String> required) {
        if (this.templates == null) {
            this.templates = inheritDefinitions(this.definitions);
        }
        if (required != null) required.addAll(this.definitionPaths(name));
        return templateCopy(this.templates.get(name));
    }

    /**
     * For each definition, copies its own value and walks up its parents, adding every ancestor
     * member the child lacks. An ancestor that is already resolved supplies its flattened members
     * and ends the walk. An unresolved ancestor supplies only its own value, and the walk
     * continues to its parent. A JSON null in an ancestor is not inherited, while a null key in
     * the child masks the inherited member. visited stops cycles.
     */
    private static Map<String, JsonObject> inheritDefinitions(
            final Map<String, Definition> definitions
    ) {
        final Map<String, JsonObject> resolved = new LinkedHashMap<>();
        for (Map.Entry<String, Definition> entry : definitions.entrySet()) {
            final JsonObject value = entry.getValue().value.deepCopy();
            final Set<String> visited = new HashSet<>();
            visited.add(entry.getKey());
            String parent = entry.getValue().parent;
            while (definitions.containsKey(parent) && visited.add(parent)) {
                final Definition ancestor = definitions.get(parent);
                final JsonObject inherited = resolved.getOrDefault(parent, ancestor.value);
                for (Map.Entry<String, JsonElement> member : inherited.entrySet()) {
                    if (!member.getValue().isJsonNull() && !value.has(member.getKey())) {
                        value.add(member.getKey(), member.getValue().deepCopy());
                    }
                }
                if (resolved.containsKey(parent)) break;
                parent = ancestor.parent;
            }
            resolved.put(entry.getKey(), value);
        }
        return Map.copyOf(resolved);
    }

    /**
     * Copying matters because callers merge into the result, and the cached templates must stay
     * unchanged across resolutions.
     */
    private static JsonObject templateCopy(final JsonObject definition) {
        if (definition == null) return null;
        final JsonObject result = definition.deepCopy();
        applyModifications(result);
        return result;
    }

    /**
     * Shallow merge: each source key replaces the whole target value for that key, with no
     * recursion into nested objects.
     */
    private static void merge(final JsonObject target, final JsonObject source) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            target.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    /**
     * Supports only insert_back and insert_front; any other operation throws. An array value is
     * inserted element by element, any other value as one element. For example, controls [A] with
     * insert_front [B, C] becomes [B, C, A].
     */
    private static void applyModifications(final JsonObject control) {
        final JsonArray modifications = control.getAsJsonArray("modifications");
        if (modifications == null) return;
        for (JsonElement entry : modifications) {
            final JsonObject modification = entry.getAsJsonObject();
            final String name = string(modification, "array_name");
            final String operation = string(modification, "operation");
            if (!operation.equals("insert_back") && !operation.equals("insert_front")) {
                throw new IllegalArgumentException("Unsupported UI array modification: " + operation);
            }
            final JsonArray inherited = control.has(name) ? control.getAsJsonArray(name) : new JsonArray();
            final JsonElement value = modification.get("value");
            final List<JsonElement> inserted = value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value);
            if (inherited.size() + inserted.size() > MAX_NODES) throw new IllegalArgumentException("UI array modification exceeds limits");
            final JsonArray result = new JsonArray();
            if (operation.equals("insert_front")) {
                inserted.forEach(item -> result.add(item.deepCopy()));
            }
            inherited.forEach(item -> result.add(item.deepCopy()));
            if (operation.equals("insert_back")) {
                inserted.forEach(item -> result.add(item.deepCopy()));
            }
            control.add(name, result);
        }
        // The key is removed so that a second call on the same object does not insert the values
        // again.
        control.remove("modifications");
    }

    /**
     * Copies "$"-prefixed keys into values, then applies each "variables" set whose "requires"
     * expression is true. A set is evaluated against the values as they stand after the earlier
     * sets, so one set can enable another. Later keys overwrite earlier ones.
     */
    private static void declarations(final JsonObject control, final Map<String, JsonElement> values) {
        for (Map.Entry<String, JsonElement> entry : control.entrySet()) {
            if (!entry.getKey().startsWith("$")) continue;
            final String key = entry.getKey();
            // A variable declared as its own name keeps the value it already has.
            if (!entry.getValue().isJsonPrimitive() || !key.equals(entry.getValue().getAsString())) {
                values.put(key, entry.getValue());
            }
        }
        if (!control.has("variables")) return;
        final JsonElement variableSets = control.get("variables");
        final List<JsonElement> sets = variableSets.isJsonArray() ? variableSets.getAsJsonArray().asList() : List.of(variableSets);
        for (JsonElement set : sets) {
            final JsonObject variables = set.getAsJsonObject();
            if (variables.has("requires") && !UiExpression.truth(resolveValue(variables.get("requires"), values, 0))) continue;
            variables.entrySet().stream().filter(item -> item.getKey().startsWith("$"))
                    .forEach(item -> values.put(item.getKey(), item.getValue()));
        }
    }

    /**
     * Resolves variables, bound properties and expressions within 32 nested steps. "$x" and "#x"
     * look up x, or else "x|default". A "#" value is returned as stored, while a "$" value is
     * resolved again, so chains work. Arrays are resolved element by element. Plain strings are
     * returned as the same instance, and other values are deep-copied.
     */
    static JsonElement resolveValue(final JsonElement value, final Map<String, JsonElement> values, final int depth) {
        if (depth > 32) throw new IllegalArgumentException("Recursive UI variable");
        if (value == null || value.isJsonNull()) return JsonNull.INSTANCE;
        if (value.isJsonArray()) {
            final JsonArray result = new JsonArray();
            for (JsonElement entry : value.getAsJsonArray()) result.add(resolveValue(entry, values, depth + 1));
            return result;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String text = value.getAsString();
            if (text.startsWith("$") || text.startsWith("#")) {
                // For example, with {"$a": "$b", "$b": 5}, resolving "$a" finds "$b" and resolves
                // it to 5 at depth 2. A key absent from both forms yields JSON null.
                final JsonElement source = values.containsKey(text) ? values.get(text) : values.get(text + "|default");
                if (source == null) return JsonNull.INSTANCE;
                if (text.startsWith("#")) return source;
                // This identity check catches a variable whose stored element is the very
                // primitive being resolved. Longer cycles end at the depth limit.
                if (source == value) throw new IllegalArgumentException("Recursive UI variable " + text);
                return resolveValue(source, values, depth + 1);
            }
            // "(" marks an expression. Each name it asks for is resolved against the same values
            // one level deeper.
            if (text.startsWith("(")) return UiExpression.evaluate(text, key -> resolveValue(new JsonPrimitive(key), values, depth + 1));
            return value;
        }
        return value.deepCopy();
    }

    /**
     * Binding properties can name a variable that holds the real name. The chain is followed
     * through at most 32 "$" steps.
     */
    static String bindingName(final JsonObject binding, final String key, final Map<String, JsonElement> values) {
        String name = string(binding, key);
        for (int depth = 0; name.startsWith("$"); depth++) {
            if (depth >= 32) throw new IllegalArgumentException("Recursive UI binding name");
            final JsonElement value = values.containsKey(name) ? values.get(name) : values.get(name + "|default");
            name = UiExpression.text(value);
        }
        return name;
    }

    private static String substitute(final String reference, final Map<String, JsonElement> values) {
        String result = reference;
        for (int count = 0, search = 0; count < 32; count++) {
            final int start = result.indexOf('$', search);
            if (start < 0) break;
            int end = start + 1;
            while (end < result.length() && (Character.isLetterOrDigit(result.charAt(end)) || result.charAt(end) == '_')) {
                end++;
            }
            final String replacement = UiExpression.text(resolveValue(new JsonPrimitive(result.substring(start, end)), values, 0));
            if (replacement.isEmpty()) {
                if (result.indexOf('@') < end) {
                    throw new IllegalArgumentException("Missing UI control variable " + result.substring(start, end));
                }
                search = end;
                continue;
            }
            result = result.substring(0, start) + replacement + result.substring(end);
            search = start;
        }
        return result.startsWith("@") ? result.substring(1) : result;
    }

    /**
     * The hex digest changes whenever any bundled file's name or content changes.
     */
    public static String builtinIdentity() {
        return "6:" + Builtins.IDENTITY;
    }

    /**
     * The path's extension is dropped before hashing, so "textures/ui/bar.png" and
     * "textures/ui/bar" get the same identifier. A path that fails safePath throws.
     */
    public static String textureId(final String path) {
        if (!safePath(path)) throw new IllegalArgumentException("Invalid UI texture");
        try {
            return "viabedrock:textures/server_ui/" + HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(textureBasename(path).getBytes(StandardCharsets.UTF_8)))
                    + ".png";
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Only a final lower-case .png, .jpg or .tga is removed.
     */
    private static String textureBasename(final String path) {
        return path.replaceAll("\\.(png|jpg|tga)$", "");
    }

    /**
     * The set keeps first-seen order and drops duplicates: paths declared by the bundled manifest,
     * then HOST_FILES, then the pack's own declared paths.
     */
    private static List<String> loadedPaths(final ResourcePack pack) {
        final Set<String> result = new LinkedHashSet<>(Builtins.PATHS);
        result.addAll(HOST_FILES);
        addDeclaredPaths(result, pack.content().get("ui/_ui_defs.json"));
        return List.copyOf(result);
    }

    /**
     * An absent, oversized or unparsable manifest adds nothing, and so does one listing more than
     * 512 entries. An entry is added only if it is a string under "ui/" that passes safePath.
     */
    private static void addDeclaredPaths(final Set<String> result, final byte[] definitions) {
        if (definitions == null || definitions.length > MAX_FILE_BYTES) return;
        try {
            final JsonArray paths = JsonParser.parseString(new String(definitions, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("ui_defs");
            if (paths == null || paths.size() > 512) return;
            for (JsonElement path : paths) {
                if (path.isJsonPrimitive() && path.getAsJsonPrimitive().isString()
                        && safePath(path.getAsString()) && path.getAsString().startsWith("ui/")) {
                    result.add(path.getAsString());
                }
            }
        } catch (RuntimeException ignored) {
            // Malformed manifests add no paths.
        }
    }

    /**
     * Reads the bundled archive entry by entry. Directories, paths failing safePath and entries
     * beyond 4096 are skipped. Reading one byte past 16 MiB detects an oversized entry, and the
     * running total is capped at 64 MiB. Exceeding a limit or any I/O error clears the map, so the
     * result is all or nothing. A missing resource gives an empty map.
     */
    private static Map<String, byte[]> builtinFiles() {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        try (final InputStream source = JsonUiProgram.class.getResourceAsStream("/assets/viabedrock/builtin_ui.zip")) {
            if (source == null) return files;
            try (final ZipInputStream zip = new ZipInputStream(source)) {
                int total = 0;
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.isDirectory() || !safePath(entry.getName()) || files.size() >= 4096) continue;
                    final byte[] bytes = zip.readNBytes(16 * (1 << 20) + 1);
                    total += bytes.length;
                    if (bytes.length > 16 * (1 << 20) || total > 64 * (1 << 20)) {
                        throw new IOException("Bundled UI exceeds limits");
                    }
                    files.put(entry.getName(), bytes);
                }
            }
        } catch (IOException malformed) {
            files.clear();
        }
        return files;
    }

    /**
     * Accepts 1 to 256 characters from letters, digits, "_", ".", "/", "~" and "-", with no ".."
     * and no leading slash. For example, "ui/hud_screen.json" passes, while "../x" and "ui/a
     * b.json" do not.
     */
    static boolean safePath(final String path) {
        return path.matches("[A-Za-z0-9_./~-]{1,256}") && !path.contains("..") && !path.startsWith("/");
    }

    /**
     * Returns "" for a missing key and for any non-string value, numbers included. Callers
     * therefore treat "" as absent.
     */
    static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    /**
     * root is null when factory or HUD pruning found nothing. The sets are copies taken after
     * expansion.
     */
    public record Resolution(JsonObject root, Set<String> requiredDefinitions, Set<String> missingTemplates) {}

    /**
     * An empty parent means the definition has no parent.
     */
    private record Definition(JsonObject value, String parent) {}

    /**
     * columns is the first grid dimension. It turns a child's grid_position [column, row] into a
     * row index of collection.
     */
    private record ManualGrid(String collection, int columns) {}

    /**
     * The holder is initialised on first use. Its fields initialise in declaration order, so FILES
     * exists before PATHS and IDENTITY read it.
     */
    private static final class Builtins {

        private static final Map<String, byte[]> FILES = Collections.unmodifiableMap(JsonUiProgram.builtinFiles());
        private static final List<String> PATHS = declaredPaths();
        private static final String IDENTITY = identity();

        private static List<String> declaredPaths() {
            final Set<String> paths = new LinkedHashSet<>();
            addDeclaredPaths(paths, FILES.get("ui/_ui_defs.json"));
            return List.copyOf(paths);
        }

        /**
         * Hashes files sorted by path as name, a 0 byte, a 4-byte big-endian length and then the
         * content. The separator and length keep file boundaries unambiguous.
         */
        private static String identity() {
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                FILES.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(entry.getValue().length).array());
                    digest.update(entry.getValue());
                });
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

    }

    /**
     * Carries the missing template name as its message. expandChild and the anims loop catch it
     * and record the name. Other IllegalArgumentExceptions still abort the resolution.
     */
    private static final class MissingControlException extends IllegalArgumentException {

        private MissingControlException(final String control) {
            super(control);
        }

    }

    /**
     * Cache key for controller collection lookups, per collection name and controller-side parent
     * scope.
     */
    private record CollectionKey(String name, UiBindings.Scope parent) {
    }

    /**
     * Holds the state of one resolution. initial is the globals overlaid by the binding globals.
     * controls maps each expanded control name to a snapshot of its values for source_control_name
     * bindings, and a later control with the same name replaces it. generatedCollections compares
     * scopes by identity and maps scopes created for collections the bindings do not own to their
     * synthesized rows.
     */
    private final class Session {

        private final UiBindings bindings;
        private final Set<String> requiredDefinitions = new LinkedHashSet<>();
        private final Set<String> missingTemplates = new LinkedHashSet<>();
        private final Map<String, JsonElement> initial = new HashMap<>(JsonUiProgram.this.globals);
        private final Map<String, Map<String, JsonElement>> controls = new HashMap<>();
        private final Map<CollectionKey, UiBindings.Collection> collections = new HashMap<>();
        private final Map<UiBindings.Scope, UiBindings.Collection> generatedCollections = new IdentityHashMap<>();
        private int nodes;

        private Session(final UiBindings bindings) {
            this.bindings = bindings;
            this.initial.putAll(bindings.globals());
        }

        /**
         * The nearest enclosing generated scope of the same collection wins. Otherwise the lookup
         * goes to the controller with the scope reduced by controllerScope.
         */
        private UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
            for (UiBindings.Scope candidate = parent; candidate != null; candidate = candidate.parent()) {
                if (name.equals(candidate.collection()) && this.generatedCollections.containsKey(candidate)) {
                    return this.generatedCollections.get(candidate);
                }
            }
            return controllerCollection(name, controllerScope(parent));
        }

        private UiBindings.Collection controllerCollection(
                final String name,
                final UiBindings.Scope parent
        ) {
            return this.collections.computeIfAbsent(
                    new CollectionKey(name, parent), key -> this.bindings.collection(key.name, key.parent));
        }

        /**
         * Rebuilds a scope chain as the controller sees it: generated scopes are dropped and their
         * children are re-parented. For example, A[2] → generated G[0] → B[1] becomes A[2] → B[1].
         * A scope whose index is outside the controller's collection becomes null.
         */
        private UiBindings.Scope controllerScope(final UiBindings.Scope scope) {
            if (scope == null) return null;
            final UiBindings.Scope parent = controllerScope(scope.parent());
            if (this.generatedCollections.containsKey(scope)) return parent;
            final UiBindings.Collection entries = controllerCollection(scope.collection(), parent);
            return scope.index() >= 0 && scope.index() < entries.entries().size()
                    ? new UiBindings.Scope(scope.collection(), scope.index(), parent) : null;
        }

        /**
         * An empty name selects the default collection. An owned collection is looked up under the
         * given parent, a generated one under the context scope. An index outside the entries
         * gives null. Only generated scopes are recorded in generatedCollections.
         */
        private UiBindings.Scope scope(
                final String collection,
                final int index,
                final UiBindings.Scope parent,
                final UiBindings.Scope context
        ) {
            final String name = collection.isEmpty() ? this.bindings.defaultCollection() : collection;
            final UiBindings.Collection entries = collection(
                    name, this.bindings.ownsCollection(name) ? parent : context);
            if (index < 0 || index >= entries.entries().size()) return null;
            final UiBindings.Scope selected = new UiBindings.Scope(name, index, parent);
            if (!this.bindings.ownsCollection(name)) this.generatedCollections.put(selected, entries);
            return selected;
        }

        /**
         * Builds the value map a binding reads. With no collection name, it uses the controller
         * bindings for the current scope plus #collection_index for a generated row. With a named
         * collection, it uses the nearest enclosing scope of that collection. collection_details
         * bindings, or a collection with no enclosing scope, read globals plus the collection
         * details.
         */
        private Map<String, JsonElement> engine(
                final UiBindings.Scope scope,
                final String collection,
                final boolean details
        ) {
            if (collection.isEmpty()) {
                final Map<String, JsonElement> values =
                        new HashMap<>(this.bindings.bindings(controllerScope(scope)));
                if (scope != null && this.generatedCollections.containsKey(scope)) {
                    values.put("#collection_index", new JsonPrimitive(scope.index()));
                }
                return values;
            }
            for (UiBindings.Scope candidate = scope; !details && candidate != null; candidate = candidate.parent()) {
                if (!candidate.collection().equals(collection)) continue;
                if (this.generatedCollections.containsKey(candidate)) {
                    final Map<String, JsonElement> values = new HashMap<>(this.bindings.globals());
                    values.putAll(this.generatedCollections.get(candidate).entries().get(candidate.index()));
                    return values;
                }
                return this.bindings.bindings(controllerScope(candidate));
            }
            final UiBindings.Collection entries = collection(collection, scope);
            final Map<String, JsonElement> values = new HashMap<>(this.bindings.globals());
            values.putAll(entries.details());
            return values;
        }

        private JsonObject expand(
                final String reference,
                final JsonObject overrides,
                final Map<String, JsonElement> inherited,
                final UiBindings.Scope scope,
                final ManualGrid parentGrid,
                final int depth
        ) {
            if (++this.nodes > MAX_NODES || depth > 64) {
                throw new IllegalArgumentException("UI scene exceeds limits");
            }
            final String resolvedName = substitute(reference, inherited);
            final String[] parts = resolvedName.split("@", 2);
            final String name = parts[0];
            final String declaredBase = parts.length == 2 ? parts[1] : name;
            final String baseName = parts.length == 2 && !declaredBase.contains(".")
                    ? UiExpression.text(inherited.get("$__namespace")) + "." + declaredBase : declaredBase;
            final JsonObject base = template(baseName, this.requiredDefinitions);
            if (base == null && parts.length == 2) {
                throw new MissingControlException(baseName);
            }
            JsonObject control = base == null ? new JsonObject() : base;
            merge(control, overrides);
            String namespace = base == null || !baseName.contains(".") ? "" : baseName.substring(0, baseName.indexOf('.'));
            List<String> templatePaths = JsonUiProgram.this.definitionPaths(baseName);
            final Set<String> instancePaths = new LinkedHashSet<>();
            // Each path in $__definition_paths plus "/name" is a candidate instance override. For
            // example, parent paths ["hud.root_panel"] and child "hp" give "hud.root_panel/hp". An
            // override without a parent merges onto the control. One with a parent replaces the
            // control with that template, the overrides and its own value, and switches the
            // namespace.
            final JsonElement ancestors = inherited.get("$__definition_paths");
            if (!name.isEmpty() && ancestors != null && ancestors.isJsonArray()) {
                for (JsonElement ancestor : ancestors.getAsJsonArray()) {
                    final String path = ancestor.getAsString() + "/" + name;
                    instancePaths.add(path);
                    final JsonUiProgram.Definition definition =
                            JsonUiProgram.this.definitions.get(path);
                    if (definition == null) continue;
                    this.requiredDefinitions.add(path);
                    if (definition.parent.isEmpty()) {
                        merge(control, definition.value);
                        continue;
                    }
                    control = template(definition.parent, this.requiredDefinitions);
                    merge(control, overrides);
                    merge(control, definition.value);
                    templatePaths = JsonUiProgram.this.definitionPaths(definition.parent);
                    namespace = definition.parent.substring(0, definition.parent.indexOf('.'));
                }
            }
            // Modifications run after all merges, so arrays inherited from any layer get the
            // insertions.
            applyModifications(control);
            final Map<String, JsonElement> values = new HashMap<>(inherited);
            final Set<String> paths = new LinkedHashSet<>(templatePaths);
            paths.addAll(instancePaths);
            if (paths.size() > MAX_NODES) {
                throw new IllegalArgumentException("UI definition path scope exceeds limits");
            }
            // Children use these paths to find their own "path/child" instance overrides.
            final JsonArray pathScope = new JsonArray();
            paths.forEach(pathScope::add);
            values.put("$__definition_paths", pathScope);
            if (!namespace.isEmpty()) values.put("$__namespace", new JsonPrimitive(namespace));
            // Defaults are set before declarations so that "requires" expressions can read
            // #visible and #enabled. They are replaced with the control's own values further down.
            values.put("#visible", new JsonPrimitive(true));
            // The root has no inherited $__effective_visible, so it counts as having a visible
            // parent.
            final boolean parentVisible = !inherited.containsKey("$__effective_visible")
                    || UiExpression.truth(inherited.get("$__effective_visible"));
            values.put("#enabled", new JsonPrimitive(true));
            declarations(control, values);
            final JsonElement collectionIndex = resolveValue(control.get("collection_index"), values, 0);
            final UiBindings.Scope selectedScope;
            // Inside a manual grid the row index is columns * row + column. For example, 3 columns
            // and grid_position [1, 2] give 7. An ignored child is skipped before the index is
            // checked. An index outside the collection throws.
            if (parentGrid != null) {
                if (UiExpression.truth(resolveValue(control.get("ignored"), values, 0))) return null;
                final int[] position = JsonUiProgram.Session.integerPair(
                        resolveValue(control.get("grid_position"), values, 0), "grid position");
                final int index;
                try {
                    index = Math.addExact(
                            Math.multiplyExact(parentGrid.columns, position[1]), position[0]);
                } catch (ArithmeticException overflow) {
                    throw new IllegalArgumentException("UI grid index exceeds its range", overflow);
                }
                // When the current scope already belongs to the grid's collection, the new row
                // takes that scope's parent, so it becomes a sibling row rather than a nested one.
                final UiBindings.Scope parent = scope != null
                        && parentGrid.collection.equals(scope.collection())
                        ? scope.parent() : scope;
                selectedScope = scope(parentGrid.collection, index, parent, scope);
                if (selectedScope == null) {
                    throw new IllegalArgumentException("Manual UI grid index is outside its collection");
                }
            } else if (control.has("collection_index")) {
                // collection_index must be an integral number; 2.5 throws, and 2.0 passes.
                if (!collectionIndex.isJsonPrimitive() || !collectionIndex.getAsJsonPrimitive().isNumber()
                        || collectionIndex.getAsDouble() != collectionIndex.getAsInt()) {
                    throw new IllegalArgumentException("Invalid UI collection index");
                }
                final String collection = control.has("collection_name")
                        ? UiExpression.text(resolveValue(control.get("collection_name"), values, 0))
                        : scope == null ? this.bindings.defaultCollection() : scope.collection();
                final UiBindings.Scope parent = scope != null && collection.equals(scope.collection())
                        ? scope.parent() : scope;
                selectedScope = scope(collection, collectionIndex.getAsInt(), parent, scope);
            } else {
                selectedScope = scope;
            }

            // Variables supplied for the previous scope are removed before those of the selected
            // scope are added, so row values do not leak between rows.
            this.bindings.variables(controllerScope(scope)).keySet().forEach(values::remove);
            values.putAll(this.bindings.variables(controllerScope(selectedScope)));
            if (selectedScope != null && this.generatedCollections.containsKey(selectedScope)) {
                values.put("#collection_index", new JsonPrimitive(selectedScope.index()));
            }
            if (control.has("collection_length")) {
                values.put("#collection_length", resolveValue(control.get("collection_length"), values, 0));
            }
            values.put("#visible", control.has("visible") ? resolveValue(control.get("visible"), values, 0) : new JsonPrimitive(true));
            values.put("#enabled", control.has("enabled") ? resolveValue(control.get("enabled"), values, 0) : new JsonPrimitive(true));
            values.put("#alpha", control.has("alpha") ? resolveValue(control.get("alpha"), values, 0) : new JsonPrimitive(1));
            values.put("#propagateAlpha", control.has("propagate_alpha")
                    ? resolveValue(control.get("propagate_alpha"), values, 0) : new JsonPrimitive(false));
            // Binding runs once the # defaults exist. The snapshot is stored before the ignored
            // check, so an ignored control can still feed source_control_name bindings.
            final Set<String> bound = this.bind(control, values, selectedScope);
            this.controls.put(name, new HashMap<>(values));
            if (UiExpression.truth(resolveValue(control.get("ignored"), values, 0))) return null;
            final boolean visible = parentVisible && UiExpression.truth(values.get("#visible"));
            final boolean stateBranch = UiExpression.truth(inherited.get("$__state_branch"));
            values.put("$__effective_visible", new JsonPrimitive(visible));

            final JsonObject node = new JsonObject();
            node.addProperty("name", name);
            // Every other property is copied resolved, except "$" declarations and structural keys
            // that are handled separately.
            for (Map.Entry<String, JsonElement> entry : control.entrySet()) {
                if (!entry.getKey().startsWith("$") && !Set.of(
                        "bindings", "variables", "controls", "factory", "property_bag", "modifications"
                ).contains(entry.getKey())) {
                    node.add(entry.getKey(), resolveValue(entry.getValue(), values, 0));
                }
            }
            for (String property : List.of(
                    "text", "hover_text", "texture", "texture_file_system", "visible", "enabled", "alpha", "clip_ratio",
                    "collection_length", "maximum_grid_items", "toggle_state", "slider_value", "slider_steps", "slider_text",
                    "text_edit_box_text", "item_id_aux", "touch_progress_bar_visible", "progress_bar_visible",
                    "progress_bar_total_amount", "progress_bar_current_amount", "disabled_filter_visible"
            )) {
                // A "#" value overrides the copied property only if this control bound it, or for
                // a declared collection_length, or always for visible, enabled and alpha. An array
                // collection_length is written as its size.
                if (values.containsKey("#" + property) && (bound.contains("#" + property)
                        || property.equals("collection_length") && control.has(property)
                        || Set.of("visible", "enabled", "alpha").contains(property))) {
                    final JsonElement value = values.get("#" + property);
                    node.add(property, property.equals("collection_length") && value.isJsonArray()
                            ? new JsonPrimitive(value.getAsJsonArray().size()) : value);
                }
            }
            node.add("propagate_alpha", values.get("#propagateAlpha"));
            if (control.has("property_bag")) node.add("property_bag", resolveValue(control.get("property_bag"), values, 0));
            // visible is replaced by effective visibility, which requires every ancestor to be
            // visible. A state branch also keeps its own flag in visible_when_active.
            node.addProperty("visible", visible);
            if (stateBranch) node.addProperty("visible_when_active", UiExpression.truth(values.get("#visible")));
            if (!node.has("type")) node.addProperty("type", "panel");
            if (!Set.of("image", "button", "toggle").contains(JsonUiProgram.string(node, "type"))) {
                node.remove("texture");
                node.remove("texture_file_system");
            }
            // A bound grid dimension must resolve to two non-negative integers. integerPair is
            // called only to validate it.
            if ("grid".equals(JsonUiProgram.string(node, "type")) && control.has("grid_dimension_binding")) {
                final JsonElement dimensions = resolveValue(
                        control.get("grid_dimension_binding"), values, 0);
                if (!dimensions.isJsonArray()) {
                    throw new IllegalArgumentException("Missing UI grid dimension binding");
                }
                JsonUiProgram.Session.integerPair(dimensions, "bound grid dimensions");
                node.add("grid_dimensions", dimensions);
            }
            // A "url" texture must be https with a host, no user info, no fragment and at most
            // 8192 characters. A path that passes safePath is replaced by its hashed id. A sidecar
            // JSON under the path without its extension supplies aseprite data when "meta" is
            // non-null, and nineslice_size and base_size otherwise. Any other non-empty texture
            // throws.
            if (node.has("texture")) {
                final String texture = UiExpression.text(node.get("texture"));
                if (!texture.isEmpty() && "url".equals(JsonUiProgram.string(node, "texture_file_system"))) {
                    final URI source = URI.create(texture);
                    if (texture.length() > 8192 || !"https".equalsIgnoreCase(source.getScheme())
                            || source.getHost() == null || source.getUserInfo() != null || source.getFragment() != null) {
                        throw new IllegalArgumentException("Unsupported UI texture URL");
                    }
                } else if (!texture.isEmpty() && safePath(texture)) {
                    node.addProperty("texture", textureId(texture));
                    final byte[] metadata = JsonUiProgram.this.textureFiles.get(
                            textureBasename(texture) + ".json");
                    if (metadata != null) {
                        final JsonElement parsed = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8));
                        if (parsed.isJsonObject()) {
                            final JsonObject properties = parsed.getAsJsonObject();
                            if (properties.has("meta") && !properties.get("meta").isJsonNull()) {
                                node.add("aseprite", UiAsepriteMetadata.resolve(properties));
                            } else {
                                for (String property : List.of("nineslice_size", "base_size")) {
                                    if (properties.has(property)) node.add(property, properties.get(property));
                                }
                            }
                        }
                    }
                } else if (!texture.isEmpty()) {
                    throw new IllegalArgumentException("Unsupported UI texture path");
                }
            }
            final JsonArray animationRoots = new JsonArray();
            final JsonArray animationTracks = new JsonArray();
            final Map<String, Integer> animationIndices = new LinkedHashMap<>();
            // Any of these properties holding an "@" reference starts an animation chain and is
            // removed from the node. A root already listed is not added twice.
            for (final String property : List.of("alpha", "offset", "size", "color", "uv")) {
                final JsonElement animationReference = node.get(property);
                if (animationReference != null && animationReference.isJsonPrimitive()
                        && animationReference.getAsJsonPrimitive().isString()
                        && animationReference.getAsString().startsWith("@")) {
                    final int root = animation(
                            animationReference.getAsString(), values,
                            animationTracks, animationIndices);
                    if (!animationRoots.asList().contains(new JsonPrimitive(root))) {
                        animationRoots.add(root);
                    }
                    node.remove(property);
                }
            }
            if (node.has("anims") && node.get("anims").isJsonArray()) {
                for (final JsonElement animationReference : node.getAsJsonArray("anims")) {
                    if (!animationReference.isJsonPrimitive()
                            || !animationReference.getAsJsonPrimitive().isString()) {
                        throw new IllegalArgumentException("Unsupported UI animation reference");
                    }
                    // If an anims entry names a missing template, the tracks it appended and the
                    // indices pointing to them are rolled back. The name is recorded and the
                    // remaining entries continue. A missing template referenced from a property
                    // above is not caught here and escapes expand.
                    final int trackCount = animationTracks.size();
                    try {
                        final int root = animation(
                                animationReference.getAsString(), values,
                                animationTracks, animationIndices);
                        if (!animationRoots.asList().contains(new JsonPrimitive(root))) {
                            animationRoots.add(root);
                        }
                    } catch (final JsonUiProgram.MissingControlException missing) {
                        while (animationTracks.size() > trackCount) {
                            animationTracks.remove(animationTracks.size() - 1);
                        }
                        animationIndices.values().removeIf(trackIndex -> trackIndex.intValue() >= trackCount);
                        this.missingTemplates.add(missing.getMessage());
                    }
                }
            }
            if (!animationRoots.isEmpty()) {
                final JsonObject program = new JsonObject();
                program.add("roots", animationRoots);
                program.add("tracks", animationTracks);
                node.add("animation_program", program);
            }
            // A label's text and a hover_text renderer's hover_text are translated unless localize
            // is false. localize is then set false, and the translated string is also stored as a
            // formatted text component.
            final String textProperty = "label".equals(JsonUiProgram.string(node, "type")) ? "text"
                    : "custom".equals(JsonUiProgram.string(node, "type"))
                    && "hover_text_renderer".equals(JsonUiProgram.string(node, "renderer")) ? "hover_text" : "";
            if (!textProperty.isEmpty() && node.has(textProperty) && !node.get(textProperty).isJsonNull()) {
                String text = UiExpression.text(node.get(textProperty));
                if (!node.has("localize") || UiExpression.truth(node.get("localize"))) {
                    text = JsonUiProgram.this.translator.apply(text);
                }
                node.addProperty(textProperty, text);
                node.addProperty("localize", false);
                node.add(textProperty + "_component", TextUtil.textComponentToGson(
                        TextUtil.stringToTextComponent(text, JsonUiProgram.this.formattingColors)));
            }
            final String font = JsonUiProgram.this.fonts.id(JsonUiProgram.string(node, "font_type"));
            if (font != null) {
                node.addProperty("font", font);
                final Double lineHeight = JsonUiProgram.this.fonts.lineHeight(JsonUiProgram.string(node, "font_type"));
                if (lineHeight != null) node.addProperty("font_line_height", lineHeight);
            }
            // decorate runs last, so it sees the finished node and the final values.
            this.bindings.decorate(node, control, values, controllerScope(selectedScope));

            final JsonArray children = new JsonArray();
            // Hidden controls that are not state branches return without expanding children, so
            // hidden subtrees spend no node budget.
            if (!visible && !stateBranch) {
                node.add("children", children);
                return node;
            }
            // controls must resolve to an array or to null. Anything else throws.
            final JsonElement childControls = resolveValue(control.get("controls"), values, 0);
            if (childControls.isJsonArray()) {
                this.children(childControls.getAsJsonArray(), children, values, selectedScope,
                        depth, JsonUiProgram.Session.stateControls(node), JsonUiProgram.Session.manualGrid(node));
            } else if (!childControls.isJsonNull()) {
                throw new IllegalArgumentException("Invalid UI controls collection");
            }
            // Factory children come from a "factory" object on the control or from a factory-type
            // control with control_ids or control_name. Both may apply to the same control.
            if (control.has("factory") && control.get("factory").isJsonObject()) {
                this.factory(control.getAsJsonObject("factory"), node, children, values, selectedScope, depth);
            }
            if ("factory".equals(JsonUiProgram.string(control, "type"))
                    && (control.has("control_ids") || control.has("control_name"))) {
                this.factory(control, node, children, values, selectedScope, depth);
            }
            // A grid with an item template gets one child per row of its collection.
            if ("grid".equals(JsonUiProgram.string(control, "type")) && control.has("grid_item_template")) {
                this.collection(UiExpression.text(resolveValue(control.get("grid_item_template"), values, 0)),
                        children, values, selectedScope, JsonUiProgram.string(node, "collection_name"), depth);
            }
            node.add("children", children);
            return node;
        }

        private int animation(
                final String reference,
                final Map<String, JsonElement> values,
                final JsonArray tracks,
                final Map<String, Integer> indices
        ) {
            String next = JsonUiProgram.Session.animationName(reference,
                    UiExpression.text(values.get("$__namespace")));
            final int root = indices.getOrDefault(next, tracks.size());
            JsonObject previous = null;
            while (!next.isEmpty()) {
                final Integer existing = indices.get(next);
                if (existing == null) {
                    // The 256-track limit applies to all chains of one node together.
                    if (tracks.size() >= 256) {
                        throw new IllegalArgumentException("UI animation graph exceeds track limit");
                    }
                    final JsonObject definition = JsonUiProgram.this.template(next, this.requiredDefinitions);
                    if (definition == null) throw new MissingControlException(next);
                    final Map<String, JsonElement> animated = new HashMap<>(values);
                    declarations(definition, animated);
                    final JsonObject track = new JsonObject();
                    for (final Map.Entry<String, JsonElement> entry : definition.entrySet()) {
                        if (!entry.getKey().startsWith("$")) {
                            track.add(entry.getKey(), resolveValue(entry.getValue(), animated, 0));
                        }
                    }
                    final int index = tracks.size();
                    indices.put(next, Integer.valueOf(index));
                    if (previous != null) previous.addProperty("next_index", Integer.valueOf(index));
                    tracks.add(track);
                    final String successor = JsonUiProgram.string(track, "next");
                    // A successor without a namespace takes the namespace of the track that named
                    // it.
                    next = successor.isEmpty()
                            ? "" : JsonUiProgram.Session.animationName(
                                    successor, next.substring(0, next.indexOf('.')));
                    previous = track;
                    continue;
                }
                if (previous != null) previous.addProperty("next_index", existing.intValue());
                break;
            }
            return root;
        }

        private static String animationName(final String reference, final String namespace) {
            final String name = reference.startsWith("@") ? reference.substring(1) : reference;
            return name.contains(".") ? name : namespace + "." + name;
        }

        /**
         * Only a missing template is absorbed here: the child is dropped and its name recorded.
         * Other exceptions abort the whole resolution.
         */
        private JsonObject expandChild(final String reference,
                                       final JsonObject overrides,
                                       final Map<String, JsonElement> inherited,
                                       final UiBindings.Scope scope,
                                       final ManualGrid parentGrid,
                                       final int depth
        ) {
            try {
                return expand(reference, overrides, inherited, scope, parentGrid, depth);
            } catch (final MissingControlException missing) {
                this.missingTemplates.add(missing.getMessage());
                return null;
            }
        }

        /**
         * Each array element is an object of one or more declarations. Names listed by the parent
         * as slider states get $__state_branch, so they expand even when hidden and report
         * visible_when_active.
         */
        private void children(
                final JsonArray input,
                final JsonArray output,
                final Map<String, JsonElement> values,
                final UiBindings.Scope scope,
                final int depth,
                final Set<String> stateControls,
                final ManualGrid grid
        ) {
            for (JsonElement element : input) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid UI child");
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        throw new IllegalArgumentException("Invalid UI control");
                    }
                    final String name = substitute(entry.getKey(), values).split("@", 2)[0];
                    final Map<String, JsonElement> context;
                    if (stateControls.contains(name)) {
                        context = new HashMap<>(values);
                        context.put("$__state_branch", new JsonPrimitive(true));
                    } else {
                        context = values;
                    }
                    final JsonObject child = this.expandChild(
                            entry.getKey(), entry.getValue().getAsJsonObject(), context, scope, grid, depth + 1);
                    if (child != null) output.add(child);
                }
            }
        }

        /**
         * A grid counts as manual only when it has a collection_name and no item template. Missing
         * dimensions give 0 columns, so every child maps to its column index alone.
         */
        private static ManualGrid manualGrid(final JsonObject node) {
            if (!"grid".equals(JsonUiProgram.string(node, "type"))
                    || !JsonUiProgram.string(node, "grid_item_template").isEmpty()
                    || JsonUiProgram.string(node, "collection_name").isEmpty()) return null;
            return new ManualGrid(
                    JsonUiProgram.string(node, "collection_name"),
                    integerPair(node.get("grid_dimensions"), "grid dimensions")[0]);
        }

        /**
         * Null gives [0, 0]. Otherwise the value needs exactly two non-negative numbers that are
         * exact ints. For example, [2.0, 3] passes, while [2.5, 3] and [-1, 0] throw.
         */
        private static int[] integerPair(final JsonElement value, final String property) {
            if (value == null || value.isJsonNull()) return new int[] {0, 0};
            if (!value.isJsonArray() || value.getAsJsonArray().size() != 2) {
                throw new IllegalArgumentException("Invalid UI " + property);
            }
            final int[] pair = new int[2];
            for (int axis = 0; axis < 2; axis++) {
                final JsonElement number = value.getAsJsonArray().get(axis);
                if (!number.isJsonPrimitive() || !number.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Invalid UI " + property);
                }
                try {
                    pair[axis] = number.getAsBigDecimal().intValueExact();
                } catch (ArithmeticException malformed) {
                    throw new IllegalArgumentException("Invalid UI " + property, malformed);
                }
                if (pair[axis] < 0) throw new IllegalArgumentException("Invalid UI " + property);
            }
            return pair;
        }

        /**
         * Only slider and slider_box expose state controls, named by these properties. An empty
         * property adds nothing.
         */
        private static Set<String> stateControls(final JsonObject node) {
            final List<String> properties = switch (JsonUiProgram.string(node, "type")) {
                case "slider_box" -> List.of("default_control", "hover_control",
                        "locked_control", "indent_control");
                case "slider" -> List.of("default_control", "hover_control");
                default -> List.of();
            };
            final Set<String> names = new HashSet<>();
            for (final String property : properties) {
                final String name = JsonUiProgram.string(node, property);
                if (!name.isEmpty()) names.add(name);
            }
            return names;
        }

        /**
         * Sets factory_name and then adds children. control_name on a factory-type control gives
         * one child; otherwise it repeats the control per row, counted from #collection_length.
         * control_ids on a factory-type control picks the id named by factoryKey(). Otherwise each
         * entry of the length array, or of the variable it names, selects an id and gets its own
         * row scope.
         */
        private void factory(
                final JsonObject factory,
                final JsonObject node,
                final JsonArray children,
                final Map<String, JsonElement> values,
                final UiBindings.Scope scope,
                final int depth
        ) {
            node.addProperty("factory_name", UiExpression.text(resolveValue(factory.get("name"), values, 0)));
            if (factory.has("control_name")) {
                final String reference = UiExpression.text(resolveValue(factory.get("control_name"), values, 0));
                if ("factory".equals(JsonUiProgram.string(node, "type"))) {
                    final JsonObject child = this.expandChild(
                            reference, new JsonObject(), values, scope, null, depth + 1);
                    if (child != null) children.add(child);
                } else {
                    final JsonElement length = node.has("collection_length")
                            ? values.get("#collection_length")
                            : this.bindings.globals().get("#collection_length");
                    this.collection(reference, children, values, scope,
                            JsonUiProgram.string(node, "collection_name"), depth,
                            length == null ? null : collectionCount(length));
                }
            } else if (factory.has("control_ids") && factory.get("control_ids").isJsonObject()) {
                final JsonObject ids = factory.getAsJsonObject("control_ids");
                if ("factory".equals(JsonUiProgram.string(node, "type"))) {
                    final JsonElement selected = ids.get(this.bindings.factoryKey());
                    if (selected != null) {
                        final JsonObject child = this.expandChild(
                                UiExpression.text(resolveValue(selected, values, 0)), new JsonObject(), values,
                                scope, null, depth + 1);
                        if (child != null) children.add(child);
                    }
                    return;
                }
                final JsonElement collection = node.has("collection_length") ? values.get("#collection_length") : this.bindings.globals().get("#collection_length");
                final JsonElement entries = collection != null && collection.isJsonArray() ? collection
                        : values.get(UiExpression.text(collection));
                if (entries == null || !entries.isJsonArray()) return;
                final List<UiBindings.Scope> rows = collectionScopes(
                        JsonUiProgram.string(node, "collection_name"), scope, entries.getAsJsonArray().size());
                int index = 0;
                for (JsonElement entry : entries.getAsJsonArray()) {
                    final int elementIndex = index++;
                    final JsonElement selected = ids.get(UiExpression.text(entry));
                    if (selected != null) {
                        final Map<String, JsonElement> context = new HashMap<>(values);
                        context.put("#collection_index", new JsonPrimitive(elementIndex));
                        final JsonObject child = this.expandChild(
                                UiExpression.text(resolveValue(selected, values, 0)), new JsonObject(),
                                context, rows.get(elementIndex), null, depth + 1);
                        if (child != null) children.add(child);
                    }
                }
            }
        }

        private void collection(
                final String template,
                final JsonArray children,
                final Map<String, JsonElement> values,
                final UiBindings.Scope scope,
                final String collection,
                final int depth
        ) {
            collection(template, children, values, scope, collection, depth, null);
        }

        /**
         * An array counts by its size, and an integer literal by its value clamped at 0. Any other
         * value counts as 0. For example, 3 gives 3, -4 gives 0 and 3.0 gives 0. An integer
         * outside the int range throws.
         */
        private static int collectionCount(final JsonElement value) {
            if (value.isJsonArray()) return value.getAsJsonArray().size();
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || !value.getAsString().matches("-?(0|[1-9][0-9]*)")) {
                return 0;
            }
            try {
                return Math.max(0, value.getAsBigDecimal().intValueExact());
            } catch (ArithmeticException overflow) {
                throw new IllegalArgumentException(
                        "UI collection count exceeds its range", overflow);
            }
        }

        private void collection(
                final String template,
                final JsonArray children,
                final Map<String, JsonElement> values,
                final UiBindings.Scope scope,
                final String collection,
                final int depth,
                final Integer count
        ) {
            // An empty template is rejected. Each row gets its index in #collection_index and its
            // own scope before expansion.
            if (template.isEmpty()) throw new IllegalArgumentException("Empty UI collection template");
            for (final UiBindings.Scope childScope : collectionScopes(
                    collection, scope, count)) {
                final Map<String, JsonElement> context = new HashMap<>(values);
                context.put("#collection_index", new JsonPrimitive(childScope.index()));
                final JsonObject child = this.expandChild(
                        template, new JsonObject(), context, childScope, null, depth + 1);
                if (child != null) children.add(child);
            }
        }

        /**
         * With a count for a collection the bindings do not own, rows are synthesized with only
         * #collection_index and registered as generated. Otherwise the controller's collection
         * supplies the entries. The row count is the given count when present, or else the number
         * of entries, and both are capped by MAX_NODES.
         */
        private List<UiBindings.Scope> collectionScopes(
                final String collection,
                final UiBindings.Scope scope,
                final Integer count
        ) {
            final String name = collection.isEmpty() ? this.bindings.defaultCollection() : collection;
            final boolean generated = count != null && !this.bindings.ownsCollection(name);
            final UiBindings.Collection entries;
            if (generated) {
                if (count > MAX_NODES) throw new IllegalArgumentException("UI collection exceeds limits");
                entries = new UiBindings.Collection(IntStream.range(0, count)
                        .mapToObj(rowIndex -> Map.<String, JsonElement>of(
                                "#collection_index", new JsonPrimitive(rowIndex)))
                        .toList(), Map.of());
            } else {
                entries = collection(name, scope);
            }
            if (entries.entries().size() > MAX_NODES) throw new IllegalArgumentException("UI collection exceeds limits");
            final int size = count == null ? entries.entries().size() : count;
            if (size > MAX_NODES) throw new IllegalArgumentException("UI collection exceeds limits");
            final List<UiBindings.Scope> rows = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                final UiBindings.Scope childScope = new UiBindings.Scope(
                        name, index, scope);
                if (generated) this.generatedCollections.put(childScope, entries);
                rows.add(childScope);
            }
            return rows;
        }

        /**
         * Property bag entries are resolved first and marked bound. Bindings then run in order,
         * and each writes into values, so later bindings see earlier results. A binding reads from
         * the engine when it is not a view binding and names no source control; otherwise it
         * resolves its expression against its source values. Only targets starting with "#" are
         * stored.
         */
        private Set<String> bind(
                final JsonObject control,
                final Map<String, JsonElement> values,
                final UiBindings.Scope scope
        ) {
            final Set<String> bound = new java.util.HashSet<>();
            final JsonElement propertyBag = resolveValue(control.get("property_bag"), values, 0);
            if (propertyBag.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : propertyBag.getAsJsonObject().entrySet()) {
                    values.put(entry.getKey(), resolveValue(entry.getValue(), values, 0));
                    bound.add(entry.getKey());
                }
            }
            final JsonElement bindings = control.has("bindings") && control.get("bindings").isJsonArray()
                    ? control.get("bindings") : resolveValue(control.get("bindings"), values, 0);
            if (!bindings.isJsonArray()) return bound;
            for (JsonElement element : bindings.getAsJsonArray()) {
                final JsonObject binding = element.getAsJsonObject();
                final String bindingType = bindingName(binding, "binding_type", values);
                if (bindingType.equals("none") || UiExpression.truth(resolveValue(binding.get("ignored"), values, 0))) continue;
                final String sourceControl = bindingName(binding, "source_control_name", values);
                // A source control name that was never expanded falls back to this control's own
                // values.
                final Map<String, JsonElement> source = sourceControl.isEmpty()
                        ? values : this.controls.getOrDefault(sourceControl, values);
                final String expression = binding.has("source_property_name")
                        ? bindingName(binding, "source_property_name", values)
                        : bindingName(binding, "binding_name", values);
                if (expression.isEmpty()) continue;
                final String collection = bindingName(binding, "binding_collection_name", values);
                final Map<String, JsonElement> engine = this.engine(
                        scope, collection, "collection_details".equals(bindingType));
                final JsonElement value = !"view".equals(bindingType) && sourceControl.isEmpty()
                        && engine.containsKey(expression)
                        ? engine.get(expression)
                        : resolveValue(new JsonPrimitive(expression), source, 0);
                // The target is target_property_name, then binding_name_override, and otherwise
                // the source expression itself. For example, {"binding_name": "#hp"} stores the
                // engine's #hp under "#hp".
                final String target = binding.has("target_property_name")
                        ? bindingName(binding, "target_property_name", values)
                        : binding.has("binding_name_override")
                        ? bindingName(binding, "binding_name_override", values) : expression;
                if (target.startsWith("#") && value != null) {
                    values.put(target, value);
                    bound.add(target);
                }
            }
            return bound;
        }

    }

}
