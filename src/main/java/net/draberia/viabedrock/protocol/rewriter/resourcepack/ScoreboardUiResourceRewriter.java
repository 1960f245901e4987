/*
 * Builds Java assets for each sidebar image in the storage's scoreboard UI definitions: the raw
 * texture, a resized copy, a one-glyph bitmap font that shows that copy, and an entry in a shared
 * scoreboard_ui.json descriptor. Each image is taken from the highest pack in the stack that
 * contains its source path, and images found in no pack produce nothing. The descriptor is written
 * only when at least one image was found, and everything goes into one new in-memory content per
 * call.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.ScoreboardUiDefinitions;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class ScoreboardUiResourceRewriter implements ResourcePackRewriter.Rewriter {

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> convert(storage));
    }

    public static Content convert(final ResourcePackStorage storage) {
        final Content output = new InMemoryContent();
        final JsonArray images = new JsonArray();
        for (final ScoreboardUiDefinitions.SidebarImage image : storage.getScoreboardUi().images()) {
            // Packs are scanned top to bottom, and the break at the end of the body stops after
            // the first pack that holds the source, so higher packs override lower ones.
            for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
                if (!pack.content().contains(image.sourcePath())) continue;
                final String texturePath = "assets/viabedrock/" + image.texture().substring("viabedrock:".length());
                final BufferedImage original = pack.content().getImage(image.sourcePath()).getImage();
                output.putPngImage(texturePath, original);
                // The canvas is exactly width by height; with keepRatio the picture is scaled to
                // fit inside it and centred, which leaves transparent borders.
                final BufferedImage stretched = new BufferedImage(image.width(), image.height(), BufferedImage.TYPE_INT_ARGB);
                final Graphics2D graphics = stretched.createGraphics();
                try {
                    // The smaller of the two ratios is used so that both sides fit. Example: a 128
                    // by 128 source on a 64 by 32 canvas gives min(0.5, 0.25) = 0.25, so with
                    // keepRatio it is drawn 32 by 32 at x = (64 - 32) / 2 = 16, y = 0; without
                    // keepRatio it fills the whole 64 by 32.
                    final float scale = Math.min((float) image.width() / image.sourceWidth(), (float) image.height() / image.sourceHeight());
                    final int width = image.keepRatio() ? Math.round(image.sourceWidth() * scale) : image.width();
                    final int height = image.keepRatio() ? Math.round(image.sourceHeight() * scale) : image.height();
                    graphics.drawImage(original, (image.width() - width) / 2, (image.height() - height) / 2, width, height, null);
                } finally {
                    // Disposing in finally releases the graphics context even if drawing throws.
                    graphics.dispose();
                }
                final String fallback = image.texture().replace(".png", "_font.png");
                output.putPngImage("assets/viabedrock/" + fallback.substring("viabedrock:".length()), stretched);

                final JsonObject provider = new JsonObject();
                provider.addProperty("type", "bitmap");
                // Bitmap font providers resolve their file under the textures directory, so that
                // segment is removed from the id.
                provider.addProperty("file", fallback.replace("viabedrock:textures/", "viabedrock:"));
                provider.addProperty("height", 9);
                provider.addProperty("ascent", 8);
                final JsonArray characters = new JsonArray();
                // The font maps only the single IMAGE_CHARACTER to the stretched texture, so
                // drawing that character in this font shows the image.
                characters.add(ScoreboardUiDefinitions.IMAGE_CHARACTER);
                provider.add("chars", characters);
                final JsonArray providers = new JsonArray();
                providers.add(provider);
                final JsonObject font = new JsonObject();
                font.add("providers", providers);
                output.putJson("assets/viabedrock/font/" + image.font().substring("viabedrock:".length()) + ".json", font);

                final JsonObject entry = new JsonObject();
                entry.addProperty("font", image.font());
                entry.addProperty("texture", image.texture());
                entry.addProperty("width", image.width());
                entry.addProperty("height", image.height());
                entry.addProperty("source_width", image.sourceWidth());
                entry.addProperty("source_height", image.sourceHeight());
                entry.addProperty("keep_ratio", image.keepRatio());
                entry.addProperty("row_height", image.rowHeight());
                entry.addProperty("offset_x", image.offsetX());
                entry.addProperty("offset_y", image.offsetY());
                if (image.background() != null) {
                    final ScoreboardUiDefinitions.PanelBackground background = image.background();
                    // The background path is derived from the image texture and is written to the
                    // descriptor even when no pack contains the background source; in that case no
                    // background PNG is emitted.
                    final String backgroundTexture = image.texture().replace(".png", "_background.png");
                    for (final ResourcePack backgroundPack : storage.getPackStackTopToBottom()) {
                        if (backgroundPack.content().contains(background.sourcePath())) {
                            output.putPngImage("assets/viabedrock/" + backgroundTexture.substring("viabedrock:".length()), backgroundPack.content().getImage(background.sourcePath()).getImage());
                            break;
                        }
                    }
                    final JsonObject panel = new JsonObject();
                    panel.addProperty("texture", backgroundTexture);
                    panel.addProperty("alpha", background.alpha());
                    panel.addProperty("base_width", background.baseWidth());
                    panel.addProperty("base_height", background.baseHeight());
                    panel.addProperty("slice", background.slice());
                    panel.addProperty("padding_x", background.paddingX());
                    panel.addProperty("padding_y", background.paddingY());
                    panel.addProperty("row_offset_x", background.rowOffsetX());
                    panel.addProperty("row_offset_y", background.rowOffsetY());
                    entry.add("background", panel);
                }
                images.add(entry);
                break;
            }
        }
        // An empty array means no image source was found in any pack, so no descriptor file is
        // written.
        if (!images.isEmpty()) {
            final JsonObject metadata = new JsonObject();
            metadata.addProperty("format", 1);
            metadata.addProperty("bedrock_protocol", 2193);
            metadata.add("images", images);
            output.putJson("assets/viabedrock/scoreboard_ui.json", metadata);
        }
        return output;
    }

}
