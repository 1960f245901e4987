/*
 * Replaces Java models and item definitions for redstone torches, beds and glass panes with
 * versions that use textures from the Bedrock pack stack. Torches get a block model built on a
 * Java template, and the standing lit torch also gets an item model. Beds and panes each get a
 * flat item sprite, a model and an items/ definition. Each texture comes from the highest pack
 * that resolves it, and images wider or taller than 1024 pixels are skipped. convert runs the
 * three groups in order into one new content set.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.ItemDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextureDefinitions;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class VanillaBlockVisualResourceRewriter implements ResourcePackRewriter.Rewriter {

    /**
     * Each entry gives the Java model to override, the Bedrock block texture shortname, the Java
     * parent template, and whether an item model is also written; only the lit standing torch has
     * that flag set.
     */
    private static final List<Visual> VISUALS = List.of(
        new Visual("redstone_torch", "redstone_torch_on", "template_torch", true),
        new Visual("redstone_torch_off", "redstone_torch_off", "template_torch", false),
        new Visual("redstone_wall_torch", "redstone_torch_on", "template_torch_wall", false),
        new Visual("redstone_wall_torch_off", "redstone_torch_off", "template_torch_wall", false)
    );
    /**
     * Order matters: each colour's position is also the texture index used for beds and for
     * stained glass panes.
     */
    private static final List<String> BED_COLORS = List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> convert(storage));
    }

    static Content convert(final ResourcePackStorage storage) {
        final Content output = new InMemoryContent();
        for (final Visual visual : VISUALS) {
            // The scan runs top to bottom, and the first pack that resolves the shortname wins.
            for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
                final Content.LazyImage source = pack.content().getShortnameImage("textures/blocks/" + visual.nativeTexture);
                if (source == null) continue;
                final BufferedImage image = source.getImage();
                // This breaks instead of continuing, so an oversized image in a higher pack leaves
                // the visual unconverted rather than falling back to a lower pack.
                if (image.getWidth() > 1024 || image.getHeight() > 1024) break;
                final String texture = "viabedrock:block/native/" + visual.nativeTexture;
                output.putPngImage("assets/viabedrock/textures/block/native/" + visual.nativeTexture + ".png", image);
                final JsonObject textures = new JsonObject();
                // Both templates read a texture variable named torch, so this one key retextures
                // both the floor and the wall models.
                textures.addProperty("torch", texture);
                final JsonObject model = new JsonObject();
                model.addProperty("parent", "minecraft:block/" + visual.javaTemplate);
                model.add("textures", textures);
                output.putJson("assets/minecraft/models/block/" + visual.javaModel + ".json", model);
                if (visual.item) {
                    final JsonObject item = new JsonObject();
                    item.addProperty("parent", "minecraft:item/generated");
                    final JsonObject layers = new JsonObject();
                    layers.addProperty("layer0", texture);
                    item.add("textures", layers);
                    output.putJson("assets/minecraft/models/item/" + visual.javaModel + ".json", item);
                }
                break;
            }
        }
        convertBeds(storage, output);
        convertGlassPanes(storage, output);
        return output;
    }

    private static void convertBeds(final ResourcePackStorage storage, final Content output) {
        final ItemDefinitions.ItemDefinition definition = storage.getItems().get("minecraft:bed");
        // Falls back to the icon name "bed" when there is no bed item definition or no icon
        // component.
        final String icon = definition != null && definition.iconComponent() != null ? definition.iconComponent() : "bed";
        final List<TextureDefinitions.ItemTextureDefinition> textures = storage.getTextures().itemTextures().get(icon);
        if (textures == null || textures.isEmpty()) return;
        for (int i = 0; i < BED_COLORS.size(); i++) {
            // A single texture is shared by all sixteen colours; otherwise colour i uses texture
            // i. Example: with three textures, white, orange and magenta get 0, 1 and 2, and the
            // bound check skips the other thirteen colours.
            final int textureIndex = textures.size() == 1 ? 0 : i;
            if (textureIndex < textures.size()) {
                final String name = BED_COLORS.get(i) + "_bed";
                convertItemSprite(storage, output, name, textures.get(textureIndex).texturePath(), false);
            }
        }
    }

    private static void convertGlassPanes(final ResourcePackStorage storage, final Content output) {
        // The plain pane uses terrain index 0; each stained pane passes its colour's position in
        // BED_COLORS as the index.
        convertGlassPane(storage, output, "glass_pane", "minecraft:glass_pane", "glass", 0);
        for (int i = 0; i < BED_COLORS.size(); i++) {
            convertGlassPane(storage, output, BED_COLORS.get(i) + "_stained_glass_pane", "minecraft:stained_glass_pane", "stained_glass", i);
        }
    }

    private static void convertGlassPane(final ResourcePackStorage storage, final Content output, final String name, final String identifier, final String terrainTexture, final int index) {
        ItemDefinitions.ItemDefinition definition = storage.getItems().get("minecraft:" + name);
        // shared is true when no colour-specific item exists, so the generic identifier's
        // definition is used, and its icon list may hold one icon per colour.
        final boolean shared = definition == null;
        if (definition == null) definition = storage.getItems().get(identifier);
        if (definition != null && definition.iconComponent() != null) {
            final List<TextureDefinitions.ItemTextureDefinition> icons = storage.getTextures().itemTextures().get(definition.iconComponent());
            if (icons != null && !icons.isEmpty()) {
                // The colour's icon is picked only for a shared definition with enough entries,
                // otherwise the first icon. Example: lime is index 5, so a shared definition with
                // 16 icons gives icons[5], while a lime-specific definition gives icons[0].
                convertItemSprite(storage, output, name, icons.get(shared && index < icons.size() ? index : 0).texturePath(), false);
            }
            // Once an icon component exists, the method returns even if that component resolves to
            // no textures, so the terrain path below is reached only when there is no definition
            // or no icon.
            return;
        }
        // Terrain textures are flagged as panes so their item model gets a GUI display transform.
        convertItemSprite(storage, output, name, storage.getTextures().terrainTexture(terrainTexture, index), true);
    }

    private static void convertItemSprite(final ResourcePackStorage storage, final Content output, final String name, final String texturePath, final boolean pane) {
        // A null path writes nothing.
        if (texturePath == null) return;
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            final Content.LazyImage source = pack.content().getShortnameImage(texturePath);
            if (source == null) continue;
            final BufferedImage image = source.getImage();
            // As with torches, an oversized image ends the search without trying lower packs.
            if (image.getWidth() > 1024 || image.getHeight() > 1024) break;
            final String texture = "viabedrock:item/native/" + name;
            output.putPngImage("assets/viabedrock/textures/item/native/" + name + ".png", image);
            final JsonObject model = new JsonObject();
            model.addProperty("parent", "minecraft:item/generated");
            final JsonObject layers = new JsonObject();
            layers.addProperty("layer0", texture);
            model.add("textures", layers);
            // Pane sprites taken from terrain are shown in the GUI rotated by 30, 225 and 0 and
            // scaled to 0.75.
            if (pane) {
                final JsonObject gui = new JsonObject();
                gui.add("rotation", vector(30F, 225F, 0F));
                gui.add("scale", vector(0.75F, 0.75F, 0.75F));
                final JsonObject display = new JsonObject();
                display.add("gui", gui);
                model.add("display", display);
            }
            output.putJson("assets/viabedrock/models/item/native/" + name + ".json", model);
            final JsonObject rendering = new JsonObject();
            rendering.addProperty("type", "minecraft:model");
            rendering.addProperty("model", "viabedrock:item/native/" + name);
            final JsonObject item = new JsonObject();
            item.add("model", rendering);
            // The items/ definition maps the vanilla item id to the new model in the viabedrock
            // namespace.
            output.putJson("assets/minecraft/items/" + name + ".json", item);
            break;
        }
    }

    /**
     * Packs the given floats into a JSON array, used here for the display rotation and scale
     * triples.
     */
    private static JsonArray vector(final float... values) {
        final JsonArray vector = new JsonArray();
        for (final float value : values) vector.add(value);
        return vector;
    }

    private record Visual(String javaModel, String nativeTexture, String javaTemplate, boolean item) {
    }

}
