/*
 * Turns custom block data from the Bedrock resource pack stack into Java resource pack content:
 * textures, block models and blockstate definitions that send carrier Java states (note blocks,
 * redstone wire, powered doors, huge mushrooms) to custom models. submitTasks takes one of two
 * paths. If the storage already holds custom block visuals, such as the ones visuals builds from
 * START_GAME custom states, convertVisuals writes a model, processed textures and JSON property
 * and culling files for each slot. Otherwise assignedStates maps server terrain textures to free
 * carrier states, and convert writes one cube_all model per texture. Both paths end in
 * writeStateDefinitions. Image lookups go through terrainTexture and findImage.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public class CustomBlockResourceRewriter implements ResourcePackRewriter.Rewriter {

    // Assigns each server terrain texture that can be found in the pack stack a free carrier java blockstate.
    // Deterministic given the same resource pack state, so every call produces the same assignment.
    public static Map<String, Integer> assignedStates(final ResourcePackStorage resourcePackStorage) {
        // With no server terrain textures, nothing is assigned and the carrier list is never
        // computed.
        if (resourcePackStorage.getTextures().serverTerrainTextures().isEmpty()) return Map.of();
        final List<Integer> available = availableStates();
        final List<String> serverTerrainTexturesSorted = new ArrayList<>(resourcePackStorage.getTextures().serverTerrainTextures());
        serverTerrainTexturesSorted.sort(Comparator.naturalOrder()); // Ensure consistent ordering for deterministic assignment

        Map<String, Integer> assignment = new LinkedHashMap<>();
        // nextState indexes into available and only advances on a successful assignment, so a
        // texture without an image does not use up a carrier state.
        int nextState = 0;
        for (String texture : serverTerrainTexturesSorted) {
            // When carriers run out, the rest of the textures in sorted order stay unassigned;
            // with 3 carriers and 5 resolvable textures, only the first 3 names get a state.
            if (nextState == available.size()) break;
            // A name with no terrain path, or whose path has no image in any pack, is skipped.
            if (terrainTexture(resourcePackStorage, texture) == null) continue;
            assignment.put(texture, available.get(nextState++));
        }
        return assignment;
    }

    public static List<Integer> availableStates() {
        // Java states that some Bedrock state already translates to are needed to show real
        // blocks, so they are removed from the carrier candidates.
        Set<BlockState> translatedTo = new HashSet<>(BedrockProtocol.MAPPINGS.getBedrockToJavaBlockStates().values());
        return BedrockProtocol.MAPPINGS.getJavaBlockStates().entrySet().stream()
                .filter(entry -> CustomBlockStateDefinitions.carrier(entry.getKey()))
                .filter(entry -> !translatedTo.contains(entry.getKey())) // Not already forward-translated
                .sorted(Comparator.<Map.Entry<BlockState, Integer>>comparingInt(entry -> switch (entry.getKey().namespacedIdentifier()) { // Note blocks first, then redstone wire, then the rest
                    case "minecraft:note_block" -> 0;
                    case "minecraft:redstone_wire" -> 1;
                    default -> 2;
                }).thenComparingInt(Map.Entry::getValue))
                .map(Map.Entry::getValue).toList();
    }

    // Whether every pixel of the texture is fully opaque
    public static boolean hasOpaquePixels(final Content.LazyImage texture) {
        // A missing texture counts as not opaque, so a block using it can never occlude.
        if (texture == null) return false;
        final BufferedImage image;
        try {
            image = texture.getImage();
        } catch (final RuntimeException exception) { // A damaged texture must not fail the conversion
            return false;
        }
        if (image == null) return false;
        if (!image.getColorModel().hasAlpha()) return true; // Every pixel is opaque
        // The image has alpha, so each pixel is checked; the first pixel whose alpha byte is below
        // 255 gives false.
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) >>> 24 != 255) return false;
            }
        }
        return true;
    }

    public static Content.LazyImage terrainTexture(final ResourcePackStorage resourcePackStorage, final String name) {
        // terrainTextures maps a texture name to a short path; the result is null when either the
        // path or the image is missing.
        final String path = resourcePackStorage.getTextures().terrainTextures().get(name);
        return path == null ? null : findImage(resourcePackStorage, path);
    }

    // Whether any pixel stays visible after applying the render method's alpha handling
    public static boolean hasVisiblePixels(final Content.LazyImage texture, final String renderMethod) {
        // Opaque rendering forces alpha 255 in materialAlpha, so every pixel stays visible; a
        // missing texture is also treated as visible.
        if (texture == null || renderMethod.equals("opaque")) return true;
        final BufferedImage image;
        try {
            image = texture.getImage();
        } catch (final RuntimeException exception) {
            return true; // Be permissive about unreadable textures
        }
        if (image == null) return true;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Uses the same alpha rule as materialTexture, so the answer matches the written
                // image; with alpha_test, a pixel of alpha 100 becomes 0 and does not count.
                if (materialAlpha(image.getRGB(x, y), renderMethod) != 0) return true;
            }
        }
        return false;
    }

    // Maps bedrock terrain texture names to their vanilla java block texture
    public static String vanillaTexture(final String name) {
        final String texture = switch (name) {
            case "mushroom_block_skin_red" -> "red_mushroom_block";
            case "mushroom_block_skin_brown" -> "brown_mushroom_block";
            case "mushroom_block_inside" -> "mushroom_block_inside";
            case "mushroom_block_skin_stem" -> "mushroom_stem";
            case "obsidian", "crying_obsidian" -> name; // Same texture name as in vanilla
            default -> null;
        };
        // Unmapped names give null; for example "obsidian" gives "minecraft:block/obsidian" and
        // "mushroom_block_skin_stem" gives "minecraft:block/mushroom_stem".
        return texture == null ? null : "minecraft:block/" + texture;
    }

    /**
     * A visual for each custom state of START_GAME that got a carrier: its model from the block's
     * components, its boxes, light and random offset. Permutations' components are not applied.
     * A unit cube occludes when every texture is opaque and rendered opaque.
     */
    public static Map<Integer, CustomBlockVisual> visuals(final ResourcePackStorage resourcePackStorage, final BlockStateRewriter blocks) {
        final Map<Integer, CustomBlockVisual> visuals = new LinkedHashMap<>();
        // Results are keyed by Java state id, and the LinkedHashMap keeps the order of
        // customJavaStates.
        blocks.customJavaStates().forEach((state, javaBlockState) -> {
            final int javaState = BlockStateRewriter.javaId(javaBlockState);
            final CompoundTag properties = blocks.customStates().get(state).properties();
            // Without components an empty tag is used, so every lookup below falls back to its
            // default: full-cube boxes, emission 0 and dampening 15.
            final CompoundTag components = properties.getCompoundTag("components") == null ? new CompoundTag() : properties.getCompoundTag("components");
            final String bedrockState = state.toBlockStateString();
            final CustomBlockModel model = CustomBlockModel.build(resourcePackStorage, bedrockState, javaState, components);
            // The emptiness check matters because allMatch on no keys would be true and make a
            // textureless cube occlude.
            final boolean occluding = model.unitCube() && !model.textures().isEmpty() && model.textures().keySet().stream()
                    .allMatch(key -> model.renderMethods().get(key).equals("opaque") && hasOpaquePixels(terrainTexture(resourcePackStorage, model.textures().get(key))));
            // Texture keys are t0, t1, ...; t0 names the block's main texture.
            visuals.put(javaState, new CustomBlockVisual(bedrockState, javaState, model.textures().getOrDefault("t0", ""), model.json(),
                    model.renderMethods().getOrDefault("t0", "opaque"), boxes(components.get("minecraft:collision_box")), boxes(components.get("minecraft:selection_box")),
                    occluding, light(components, "minecraft:light_emission", "emission", 0), light(components, "minecraft:light_dampening", "lightLevel", 15),
                    model.textures(), model.renderMethods(), CustomBlockOffset.fromComponent(components.getCompoundTag("minecraft:random_offset"))));
        });
        return visuals;
    }

    /**
     * A box component: "enabled" false gives no box, else "origin" and "size" in pixels (x and z
     * from the block's centre, as the geometry). Without the component the block is a full cube.
     */
    private static List<CustomBlockVisual.Box> boxes(final Tag component) {
        // An absent component, or one that is not a compound, gives the full unit cube.
        if (!(component instanceof CompoundTag box)) return List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 1, 1));
        if (!box.getBoolean("enabled", true)) return List.of();
        final ListTag<FloatTag> origin = box.getListTag("origin", FloatTag.class);
        final ListTag<FloatTag> size = box.getListTag("size", FloatTag.class);
        // A missing origin or size, or one without exactly three entries, also falls back to the
        // full cube.
        if (origin == null || size == null || origin.size() != 3 || size.size() != 3) return List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 1, 1));
        // Pixels become block units; origin [-4, 0, -4] with size [8, 8, 8] gives a box from
        // (0.25, 0, 0.25) to (0.75, 0.5, 0.75), and origin [-8, 0, -8] with size 16 gives the unit
        // cube.
        final double x = (origin.get(0).asFloat() + 8) / 16, y = origin.get(1).asFloat() / 16, z = (origin.get(2).asFloat() + 8) / 16;
        return List.of(new CustomBlockVisual.Box(x, y, z, x + size.get(0).asFloat() / 16, y + size.get(1).asFloat() / 16, z + size.get(2).asFloat() / 16));
    }

    private static int light(final CompoundTag components, final String component, final String name, final int defaultValue) {
        final CompoundTag light = components.getCompoundTag(component);
        // A missing compound or a non-numeric value yields the default; numbers are clamped, so 20
        // becomes 15 and -3 becomes 0.
        return light != null && light.get(name) instanceof NumberTag level ? Math.clamp(level.asInt(), 0, 15) : defaultValue;
    }

    @Override
    public void submitTasks(final ResourcePackStorage resourcePackStorage, final Consumer<Supplier<Content>> submitter) {
        // The two paths are exclusive, and stored visuals take precedence over texture assignment;
        // each supplier does its work only when the submitter calls it.
        if (!resourcePackStorage.getCustomBlockVisuals().isEmpty()) {
            submitter.accept(() -> convertVisuals(resourcePackStorage));
        } else {
            final Map<String, Integer> assignments = assignedStates(resourcePackStorage);
            // No task is submitted when no texture could be given a carrier state.
            if (!assignments.isEmpty()) submitter.accept(() -> convert(resourcePackStorage, assignments));
        }
    }

    private static Content convertVisuals(final ResourcePackStorage resourcePackStorage) {
        final Content result = new InMemoryContent();
        result.putJson("assets/viabedrock/custom_blocks.json", CustomBlockProperties.encode(resourcePackStorage.getCustomBlockVisuals().values()));
        result.putJson("assets/viabedrock/block_culling.json", CustomBlockCulling.encode(resourcePackStorage.getCustomBlockVisuals()));
        for (final CustomBlockVisual visual : resourcePackStorage.getCustomBlockVisuals().values()) {
            // The file name comes from the Java state id and matches the model name written into
            // the state definitions below.
            result.putString("assets/viabedrock/models/block/custom/slot_" + visual.javaState() + ".json", visual.modelJson());
            for (final Map.Entry<String, String> texture : visual.textures().entrySet()) {
                final Content.LazyImage image = terrainTexture(resourcePackStorage, texture.getValue());
                if (image == null) continue;
                try {
                    // Decoding can throw, so a damaged texture is left out without stopping the
                    // other textures.
                    image.getImage(); // Decoded here once, so a damaged texture is skipped instead of failing the conversion
                } catch (final RuntimeException exception) {
                    continue;
                }
                // Written as slot_<javaState>/<key>.png, for example slot_42/t0.png, and processed
                // with the render method of the same texture key.
                result.putPngImage("assets/viabedrock/textures/block/custom/slot_" + visual.javaState() + "/" + texture.getKey() + ".png", materialTexture(image, visual.textureRenderMethods().get(texture.getKey())));
            }
        }
        final Map<Integer, String> models = new LinkedHashMap<>();
        // Each visual's Java state points at viabedrock:block/custom/slot_<id>, which resolves to
        // the model file written above.
        resourcePackStorage.getCustomBlockVisuals().keySet().forEach(javaState -> models.put(javaState, "viabedrock:block/custom/slot_" + javaState));
        writeStateDefinitions(result, models);
        return result;
    }

    // Applies the render method's alpha handling to a texture:
    // opaque forces full alpha, alpha_test cuts out at half alpha, anything else keeps the alpha.
    public static BufferedImage materialTexture(final Content.LazyImage texture, final String renderMethod) {
        final BufferedImage source = texture.getImage();
        // The output is always ARGB, whatever the source type, so each pixel's alpha byte can be
        // replaced.
        final BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                final int color = source.getRGB(x, y);
                final int alpha = materialAlpha(color, renderMethod);
                // The low 24 RGB bits are kept and the alpha byte is swapped; with alpha_test,
                // 0x7F112233 has alpha 127, below 128, so it becomes 0x00112233.
                image.setRGB(x, y, (color & 0xFFFFFF) | (alpha << 24));
            }
        }
        return image;
    }

    private static int materialAlpha(final int color, final String renderMethod) {
        if (renderMethod.equals("opaque")) return 255;
        // startsWith also sends render method names that extend "alpha_test" to the cut-out rule.
        if (renderMethod.startsWith("alpha_test")) return color >>> 24 >= 128 ? 255 : 0;
        // Any other method, such as blending, keeps the source alpha unchanged.
        return color >>> 24;
    }

    private static Content convert(final ResourcePackStorage resourcePackStorage, final Map<String, Integer> assignments) {
        final Content result = new InMemoryContent();
        for (final Map.Entry<String, Integer> entry : assignments.entrySet()) {
            final int javaState = entry.getValue();
            final Content.LazyImage raw = terrainTexture(resourcePackStorage, entry.getKey());
            if (raw == null) continue;
            try {
                // The raw image is written without alpha processing; decoding errors are caught
                // below.
                result.putPngImage("assets/viabedrock/textures/block/custom/slot_" + javaState + ".png", raw);
            } catch (final RuntimeException exception) { // A damaged texture is left out; its model still shows it as missing
            }

            final JsonObject textures = new JsonObject();
            textures.addProperty("all", "viabedrock:block/custom/slot_" + javaState);
            final JsonObject model = new JsonObject();
            // cube_all puts the single "all" texture on all six faces; here that is the slot's own
            // PNG written above.
            model.addProperty("parent", "minecraft:block/cube_all");
            model.add("textures", textures);
            result.putJson("assets/viabedrock/models/block/custom/slot_" + javaState + ".json", model);
        }

        final Map<Integer, String> models = new LinkedHashMap<>();
        assignments.values().forEach(javaState -> models.put(javaState, "viabedrock:block/custom/slot_" + javaState));
        writeStateDefinitions(result, models);
        return result;
    }

    private static void writeStateDefinitions(final Content result, final Map<Integer, String> models) {
        // create returns file names without a namespace, for example "note_block", and each is
        // written over the vanilla definition at assets/minecraft/blockstates/<name>.json.
        CustomBlockStateDefinitions.create(BedrockProtocol.MAPPINGS.getJavaBlockStates(), models)
                .forEach((name, definition) -> result.putJson("assets/minecraft/blockstates/" + name + ".json", definition));
    }

    private static Content.LazyImage findImage(final ResourcePackStorage resourcePackStorage, final String shortPath) {
        // The topmost pack containing the image wins
        for (final ResourcePack pack : resourcePackStorage.getPackStackTopToBottom()) {
            final Content.LazyImage image = pack.content().getShortnameImage(shortPath);
            if (image != null) return image;
        }
        return null;
    }

}
