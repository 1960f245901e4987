/*
 * Finds the scoreboard sidebar layout in the server resource packs and collects the image controls
 * that replace the sidebar title when the objective name equals a given string. The constructor
 * first picks the JSON file with effectiveFile and loadedUiPaths. It then takes the row height
 * from the player-row label and walks the control tree with collect, which pairs each bound image
 * with a sibling label bound to the opposite condition for the same title. Each pair becomes a
 * SidebarImage, keyed by title, and carries a nine-slice PanelBackground when its parent is an
 * image. Any failure during the walk discards every image. titleComponent then gives either one
 * glyph in a per-image font or the fallback text formatted with the pack's colors.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.mcstructs.core.Identifier;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class ScoreboardUiDefinitions {
    /**
     * The only character written into an image title; titleComponent pairs it with the matched
     * image's font identifier.
     */
    public static final String IMAGE_CHARACTER = Character.toString('\uE000');

    /**
     * Fully matches a visibility expression such as "(#objective_sidebar_name = 'Red')", with any
     * spacing. It captures the quoted title, which must be 1 to 256 characters with no quote or
     * line break.
     */
    private static final Pattern EQUALITY = Pattern.compile("\\(\\s*#objective_sidebar_name\\s*=\\s*'([^'\\r\\n]{1,256})'\\s*\\)");
    /**
     * Same expression wrapped in not(...), as used by the companion label that is hidden while the
     * image shows.
     */
    private static final Pattern INVERSE = Pattern.compile("\\(\\s*not\\(\\s*#objective_sidebar_name\\s*=\\s*'([^'\\r\\n]{1,256})'\\s*\\)\\s*\\)");

    /**
     * Keyed by the exact raw objective title, kept in discovery order and made read-only in the
     * constructor.
     */
    private final Map<String, SidebarImage> images;
    private final Map<Character, Integer> formattingColors;

    public ScoreboardUiDefinitions(final ResourcePackStorage storage) {
        final Map<String, SidebarImage> found = new LinkedHashMap<>();
        final JsonObject file = effectiveFile(storage);
        // A non-null file always has a scoreboard_sidebar key because effectiveFile returns only
        // such files, so get() here cannot return null.
        final JsonObject panel = file == null || !file.get("scoreboard_sidebar").isJsonObject() ? null : file.getAsJsonObject("scoreboard_sidebar");
        // Only a panel anchored right_middle on both sides is recognised; any other layout leaves
        // the map empty.
        if (panel != null && "panel".equals(string(panel, "type")) && "right_middle".equals(string(panel, "anchor_from")) && "right_middle".equals(string(panel, "anchor_to"))) {
            try {
                // The one-element array is a counter of visited nodes, shared by every recursive
                // call so the limit covers the whole tree.
                collect(panel, storage, found, new int[]{0}, 0, rowHeight(file, panel));
            } catch (RuntimeException ignored) {
                // Bound and ambiguity errors thrown by collect, and malformed JSON values, all
                // land here; clearing means a partly read layout never yields images.
                found.clear();
            }
        }
        this.images = Collections.unmodifiableMap(found);
        // Kept so that fallback titles use colors the packs may override.
        this.formattingColors = storage.getTextFormatting().colors();
    }

    public Collection<SidebarImage> images() {
        return this.images.values();
    }

    /**
     * Exact string lookup; returns null when no image is bound to this title.
     */
    public SidebarImage image(final String rawTitle) {
        return this.images.get(rawTitle);
    }

    /**
     * Without an image, the fallback text is converted with the pack formatting colors. With one,
     * the result is the single glyph styled with the image font, e.g.
     * "viabedrock:scoreboard/<hash>", in white.
     */
    public Tag titleComponent(final String rawTitle, final String fallbackText) {
        final SidebarImage image = this.image(rawTitle);
        if (image == null) return TextUtil.stringToNbt(fallbackText, this.formattingColors);
        final TextComponent component = TextUtil.stringToTextComponent(IMAGE_CHARACTER);
        component.getStyle().setFont(Identifier.of(image.font())).setColor(0xFFFFFF);
        return TextUtil.textComponentToNbt(component);
    }

    /**
     * Scans server packs from top to bottom and, within a pack, the paths in loadedUiPaths order.
     * It skips files that are missing, over 256 KiB, unparsable, not in the "scoreboard" namespace
     * or without scoreboard_sidebar. The first hit wins, so a higher pack overrides a lower one;
     * returns null when nothing qualifies.
     */
    private static JsonObject effectiveFile(final ResourcePackStorage storage) {
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            if (!storage.isServerPack(pack)) continue;
            for (final String path : loadedUiPaths(pack.content())) {
                final byte[] bytes = pack.content().get(path);
                if (bytes == null || bytes.length > 256 * 1024) continue;
                try {
                    final JsonObject file = pack.content().getJson(path);
                    if (!"scoreboard".equals(string(file, "namespace")) || !file.has("scoreboard_sidebar")) continue;
                    return file;
                } catch (final RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Starts from ui/scoreboards.json and appends each string from ui_defs that passes the path
     * check. A repeated path is removed first, so its last mention sets its place. Example:
     * ui_defs ["ui/a.json", "ui/scoreboards.json"] gives [a, scoreboards], reversed to
     * [scoreboards, a].
     */
    private static List<String> loadedUiPaths(final Content content) {
        final List<String> paths = new ArrayList<>();
        paths.add("ui/scoreboards.json");
        if (content.contains("ui/_ui_defs.json") && content.get("ui/_ui_defs.json").length <= 256 * 1024) {
            try {
                final JsonElement definitions = content.getJson("ui/_ui_defs.json").get("ui_defs");
                // The ui_defs file must be at most 256 KiB and its list at most 128 entries. If
                // parsing fails, the paths gathered so far are still returned.
                if (definitions != null && definitions.isJsonArray() && definitions.getAsJsonArray().size() <= 128) {
                    for (final JsonElement value : definitions.getAsJsonArray()) {
                        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                            final String path = value.getAsString();
                            if (path.matches("ui/[A-Za-z0-9_./-]+\\.json") && !path.contains("..")) {
                                paths.remove(path);
                                paths.add(path);
                            }
                        }
                    }
                }
            } catch (final RuntimeException ignored) {
            }
        }
        // Later definitions are checked first
        Collections.reverse(paths);
        return paths;
    }

    /**
     * Depth-first walk that records each image control with a valid title binding and a companion
     * label in the same controls array.
     */
    private static void collect(final JsonObject node, final ResourcePackStorage storage, final Map<String, SidebarImage> found, final int[] count, final int depth, final int rowHeight) {
        // The count grows for every visited node across the whole walk. Going past 512 nodes,
        // depth 16 or 64 images throws, and the constructor turns that into an empty result.
        if (++count[0] > 512 || depth > 16 || found.size() > 64) throw new IllegalArgumentException("Scoreboard UI exceeds supported bounds");
        if (!node.has("controls") || !node.get("controls").isJsonArray()) return;
        final JsonArray controls = node.getAsJsonArray("controls");
        for (final JsonElement wrapper : controls) {
            // Entries must be single-key wrappers of the form {name: control}; anything else is
            // skipped but not an error.
            if (!wrapper.isJsonObject() || wrapper.getAsJsonObject().size() != 1) continue;
            final Map.Entry<String, JsonElement> entry = wrapper.getAsJsonObject().entrySet().iterator().next();
            if (!entry.getValue().isJsonObject()) continue;
            final JsonObject control = entry.getValue().getAsJsonObject();
            final String title = visibility(control, entry.getKey(), false);
            if ("image".equals(string(control, "type")) && title != null && companion(controls, title)) {
                final SidebarImage image = parseImage(storage, node, control, title, rowHeight);
                // putIfAbsent returns the earlier image when the title is already bound, so two
                // images for one title abort the whole scan.
                if (image != null && found.putIfAbsent(title, image) != null) throw new IllegalArgumentException("Ambiguous scoreboard image binding");
            }
            // Recursion visits every child control, including ones just recorded as images.
            collect(control, storage, found, count, depth + 1, rowHeight);
        }
    }

    /**
     * Follows the player-row factory name "scoreboard.<name>" to a top-level definition in the
     * same file. That must be a label showing #player_name_sidebar with size ["default", n].
     * Example: size ["default", 12] gives 12. Any mismatch, or n outside 1 to 64, gives 9.
     */
    private static int rowHeight(final JsonObject file, final JsonObject panel) {
        final String name = playerFactory(panel, 0);
        if (!name.startsWith("scoreboard.") || !file.has(name.substring("scoreboard.".length())) || !file.get(name.substring("scoreboard.".length())).isJsonObject()) return 9;
        final JsonObject label = file.getAsJsonObject(name.substring("scoreboard.".length()));
        if (!"label".equals(string(label, "type")) || !"#player_name_sidebar".equals(string(label, "text")) || !label.has("size") || !label.get("size").isJsonArray()) return 9;
        final JsonArray size = label.getAsJsonArray("size");
        if (size.size() != 2 || !size.get(0).isJsonPrimitive() || !size.get(0).getAsJsonPrimitive().isString() || !"default".equals(size.get(0).getAsString())) return 9;
        // The single height value is doubled into a pair only so that pair() can check it is an
        // integer in range.
        final JsonArray numeric = new JsonArray();
        numeric.add(size.get(1));
        numeric.add(size.get(1));
        final int[] values = pair(numeric, 1, 64);
        return values == null ? 9 : values[0];
    }

    /**
     * Depth-first search for the first node whose collection_name is scoreboard_players and that
     * has an object factory; returns the factory's control_name. Unlike collect, it accepts
     * wrappers with several keys. Past depth 16 it returns "" instead of throwing.
     */
    private static String playerFactory(final JsonObject node, final int depth) {
        if (depth > 16) return "";
        if ("scoreboard_players".equals(string(node, "collection_name")) && node.has("factory") && node.get("factory").isJsonObject()) {
            return string(node.getAsJsonObject("factory"), "control_name");
        }
        if (!node.has("controls") || !node.get("controls").isJsonArray()) return "";
        for (final JsonElement wrapper : node.getAsJsonArray("controls")) {
            if (!wrapper.isJsonObject()) continue;
            for (final JsonElement child : wrapper.getAsJsonObject().asMap().values()) {
                if (!child.isJsonObject()) continue;
                final String name = playerFactory(child.getAsJsonObject(), depth + 1);
                if (!name.isEmpty()) return name;
            }
        }
        return "";
    }

    /**
     * An image's own entry never matches here, since only label controls showing
     * #objective_sidebar_name with the inverse binding for the same title count.
     */
    private static boolean companion(final JsonArray controls, final String title) {
        for (final JsonElement element : controls) {
            if (!element.isJsonObject() || element.getAsJsonObject().size() != 1) continue;
            final Map.Entry<String, JsonElement> entry = element.getAsJsonObject().entrySet().iterator().next();
            if (!entry.getValue().isJsonObject()) continue;
            final JsonObject control = entry.getValue().getAsJsonObject();
            if ("label".equals(string(control, "type")) && "#objective_sidebar_name".equals(string(control, "text")) && title.equals(visibility(control, entry.getKey(), true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a bindings array made only of objects, including a global binding on
     * #objective_sidebar_name. It also needs exactly one view binding that targets #visible, names
     * this control's own key as source, sets resolve_sibling_scope true, and fully matches the
     * chosen pattern. Any other binding rejects the control.
     */
    private static String visibility(final JsonObject control, final String name, final boolean inverse) {
        if (!control.has("bindings") || !control.get("bindings").isJsonArray()) return null;
        boolean global = false;
        String title = null;
        int views = 0;
        for (final JsonElement element : control.getAsJsonArray("bindings")) {
            if (!element.isJsonObject()) return null;
            final JsonObject binding = element.getAsJsonObject();
            if ("global".equals(string(binding, "binding_type")) && "#objective_sidebar_name".equals(string(binding, "binding_name"))) {
                global = true;
                continue;
            }
            if (!"view".equals(string(binding, "binding_type")) || !"#visible".equals(string(binding, "target_property_name"))) return null;
            if (++views > 1 || !name.equals(string(binding, "source_control_name")) || !binding.has("resolve_sibling_scope") || !binding.get("resolve_sibling_scope").getAsBoolean()) return null;
            final Matcher match = (inverse ? INVERSE : EQUALITY).matcher(string(binding, "source_property_name"));
            if (!match.matches()) return null;
            title = match.group(1);
        }
        // A matched expression still yields null when the global binding is absent or there is no
        // view binding.
        return global && views == 1 ? title : null;
    }

    private static SidebarImage parseImage(final ResourcePackStorage storage, final JsonObject parent, final JsonObject control, final String title, final int rowHeight) {
        // Only visible, non-ignored, fully opaque images anchored top_middle on both sides are
        // accepted.
        if (!"top_middle".equals(string(control, "anchor_from")) || !"top_middle".equals(string(control, "anchor_to"))
                || control.has("visible") && !control.get("visible").getAsBoolean()
                || control.has("alpha") && control.get("alpha").getAsDouble() != 1.0
                || control.has("ignored") && control.get("ignored").getAsBoolean()) return null;
        // Size must be integers from 1 to 1024, and offset from -1024 to 1024, defaulting to (0,
        // 0).
        final int[] size = pair(control.get("size"), 1, 1024);
        final int[] offset = control.has("offset") ? pair(control.get("offset"), -1024, 1024) : new int[]{0, 0};
        final String path = string(control, "texture");
        if (size == null || offset == null || !path.matches("textures/[A-Za-z0-9_./-]+") || path.contains("..")) return null;
        // An image nested in another image needs that parent to be a valid nine-slice background,
        // or the image is dropped.
        final PanelBackground background = "image".equals(string(parent, "type")) ? parseBackground(storage, parent) : null;
        if ("image".equals(string(parent, "type")) && background == null) return null;
        // The highest pack holding the texture as png, jpg or tga decides. If that file is over 8
        // MiB, unreadable or larger than 4096 pixels on a side, the image is rejected and lower
        // packs are not tried.
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            final String fullPath = pack.content().getFullPath(path, "png", "jpg", "tga");
            if (fullPath == null) continue;
            if (pack.content().get(fullPath).length > 8 * 1024 * 1024) return null;
            final Content.LazyImage image = pack.content().getImage(fullPath);
            if (image == null || image.getImage().getWidth() > 4096 || image.getImage().getHeight() > 4096) return null;
            // keep_ratio defaults to true when absent.
            final boolean keepRatio = !control.has("keep_ratio") || control.get("keep_ratio").getAsBoolean();
            final int sourceWidth = image.getImage().getWidth();
            final int sourceHeight = image.getImage().getHeight();
            // The hash covers the title, texture path, size, offset, row height, the background
            // record's text and keepRatio. Equal inputs therefore give the same font and texture
            // ids, and a change in any of them gives new ones.
            final String hash = hash(title + '\n' + path + '\n' + Arrays.toString(size) + Arrays.toString(offset) + rowHeight + background + keepRatio);
            return new SidebarImage(title, "viabedrock:scoreboard/" + hash, "viabedrock:textures/scoreboard/" + hash + ".png", size[0], size[1], offset[0], offset[1], rowHeight, fullPath, background, sourceWidth, sourceHeight, keepRatio);
        }
        return null;
    }

    private static PanelBackground parseBackground(final ResourcePackStorage storage, final JsonObject control) {
        // The parent image may use only the listed keys. It must be centered on both anchors,
        // visible, not ignored, and have a two-entry size.
        if (!Set.of("type", "texture", "alpha", "size", "anchor_from", "anchor_to", "controls", "visible", "ignored").containsAll(control.keySet())
                || !"center".equals(string(control, "anchor_from")) || !"center".equals(string(control, "anchor_to"))
                || (control.has("visible") && !control.get("visible").getAsBoolean()) || (control.has("ignored") && control.get("ignored").getAsBoolean())
                || control.get("size") == null || !control.get("size").isJsonArray() || control.get("size").getAsJsonArray().size() != 2) return null;
        // Width must read "100%cm" and height "100%c", each with an optional "+Npx" padding.
        final Integer paddingX = padding(control.get("size").getAsJsonArray().get(0), "100%cm");
        final Integer paddingY = padding(control.get("size").getAsJsonArray().get(1), "100%c");
        // Alpha defaults to 1 and must lie in (0, 1].
        final double alpha = control.has("alpha") ? control.get("alpha").getAsDouble() : 1.0;
        final String path = string(control, "texture");
        if (paddingX == null || paddingY == null || !Double.isFinite(alpha) || alpha <= 0 || alpha > 1 || !path.matches("textures/[A-Za-z0-9_./-]+") || path.contains("..")) return null;
        JsonObject playerList = null;
        for (final JsonElement wrapper : control.getAsJsonArray("controls")) {
            if (!wrapper.isJsonObject()) continue;
            for (final JsonElement child : wrapper.getAsJsonObject().asMap().values()) {
                // Exactly one child subtree may hold the scoreboard_players factory; a second one
                // makes the background invalid.
                if (!child.isJsonObject() || playerFactory(child.getAsJsonObject(), 0).isEmpty()) continue;
                if (playerList != null) return null;
                playerList = child.getAsJsonObject();
            }
        }
        // The player list must be a bottom_left panel with only whitelisted keys and not ignored;
        // its offset becomes the row offset.
        if (playerList == null || !Set.of("type", "anchor_from", "anchor_to", "offset", "size", "inherit_max_sibling_width", "controls").containsAll(playerList.keySet())
                || !"panel".equals(string(playerList, "type")) || !"bottom_left".equals(string(playerList, "anchor_from")) || !"bottom_left".equals(string(playerList, "anchor_to"))
                || playerList.has("bindings") || playerList.has("ignored") && playerList.get("ignored").getAsBoolean()) return null;
        final int[] rowOffset = playerList.has("offset") ? pair(playerList.get("offset"), -1024, 1024) : new int[]{0, 0};
        if (rowOffset == null) return null;
        JsonObject textureMetadata = null;
        // The nine-slice metadata "<texture>.json" comes from the highest pack that has it; a file
        // over 64 KiB rejects the background.
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            if (!pack.content().contains(path + ".json")) continue;
            if (pack.content().get(path + ".json").length > 64 * 1024) return null;
            textureMetadata = pack.content().getJson(path + ".json");
            break;
        }
        if (textureMetadata == null) return null;
        final int[] baseSize = pair(textureMetadata.get("base_size"), 1, 1024);
        // The single nineslice_size number is doubled so pair() can check it. If it is missing,
        // the empty array makes pair() return null.
        final JsonArray slicePair = new JsonArray();
        if (textureMetadata.has("nineslice_size")) {
            slicePair.add(textureMetadata.get("nineslice_size"));
            slicePair.add(textureMetadata.get("nineslice_size"));
        }
        final int[] slice = pair(slicePair, 0, 512);
        // The slice must fit twice into both base dimensions. Example: base [16, 16] with slice 4
        // passes (8 ≤ 16), while slice 9 fails (18 > 16).
        if (baseSize == null || slice == null || slice[0] * 2 > baseSize[0] || slice[0] * 2 > baseSize[1]) return null;
        // Texture lookup and limits are the same as in parseImage.
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            final String fullPath = pack.content().getFullPath(path, "png", "jpg", "tga");
            if (fullPath == null) continue;
            if (pack.content().get(fullPath).length > 8 * 1024 * 1024) return null;
            final Content.LazyImage image = pack.content().getImage(fullPath);
            if (image == null || image.getImage().getWidth() > 4096 || image.getImage().getHeight() > 4096) return null;
            return new PanelBackground(fullPath, (float) alpha, baseSize[0], baseSize[1], slice[0], paddingX, paddingY, rowOffset[0], rowOffset[1]);
        }
        return null;
    }

    /**
     * Example: "100%cm+6px" gives 6, "100%cm" gives 0, and "100%cm+2000px" gives null because it
     * exceeds 1024.
     */
    private static Integer padding(final JsonElement value, final String size) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return null;
        final Matcher match = Pattern.compile(Pattern.quote(size) + "(?:\\+([0-9]{1,4})px)?").matcher(value.getAsString());
        if (!match.matches()) return null;
        final int padding = match.group(1) == null ? 0 : Integer.parseInt(match.group(1));
        return padding <= 1024 ? padding : null;
    }

    /**
     * Accepts only a two-element array of finite, whole numbers within [min, max], so 12.0 passes
     * and 12.5 fails. A null or malformed value returns null.
     */
    public static int[] pair(final JsonElement value, final int min, final int max) {
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 2) return null;
        final int[] result = new int[2];
        for (int i = 0; i < 2; i++) {
            final JsonElement number = value.getAsJsonArray().get(i);
            if (!number.isJsonPrimitive() || !number.getAsJsonPrimitive().isNumber()) return null;
            final double n = number.getAsDouble();
            if (!Double.isFinite(n) || n != Math.rint(n) || n < min || n > max) return null;
            result[i] = (int) n;
        }
        return result;
    }

    /**
     * Returns "" for a missing or non-string value, so callers can compare with equals or call
     * matches without null checks.
     */
    private static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    /**
     * Lowercase hex of SHA-256, 64 characters. Every Java platform must support this algorithm, so
     * the catch is not expected to run.
     */
    private static String hash(final String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * match is the bound title; width and height come from the control size, while sourceWidth and
     * sourceHeight are the real pixel size of the image.
     */
    public record SidebarImage(
            String match,
            String font,
            String texture,
            int width,
            int height,
            int offsetX,
            int offsetY,
            int rowHeight,
            String sourcePath,
            PanelBackground background,
            int sourceWidth,
            int sourceHeight,
            boolean keepRatio
    ) {
    }

    /**
     * slice is the nine-slice inset from the metadata, paddings are the "+Npx" values, and the row
     * offset comes from the player list panel.
     */
    public record PanelBackground(
            String sourcePath,
            float alpha,
            int baseWidth,
            int baseHeight,
            int slice,
            int paddingX,
            int paddingY,
            int rowOffsetX,
            int rowOffsetY
    ) {
    }
}
