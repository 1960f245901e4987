/*
 * For each fixed cartography UI image name, scans the resource pack stack from top to bottom and
 * copies the first matching image found under textures/ui into a fresh in-memory content as a PNG
 * under assets/viabedrock/textures/cartography. submitTasks only hands the submitter a supplier,
 * so no pack is read until that supplier is invoked.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class CartographyUiResourceRewriter implements ResourcePackRewriter.Rewriter {

    /**
     * Each name serves both as the lookup suffix after textures/ui/ and as the output PNG file
     * name.
     */
    public static final List<String> IMAGES = List.of(
            "cartography_table_empty",
            "cartography_table_copy",
            "cartography_table_map",
            "cartography_table_zoom",
            "cartography_table_glass",
            "anvil-plus",
            "arrow"
    );

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> this.convert(storage));
    }

    public static Content convert(final ResourcePackStorage storage) {
        final Content output = new InMemoryContent();
        // An image that no pack provides is simply absent from the output content.
        for (final String image : IMAGES) {
            for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
                final Content.LazyImage lazyImage = pack.content().getShortnameImage("textures/ui/" + image);
                // A null result means this pack lacks the image, so the search moves on to the
                // next lower pack.
                if (lazyImage == null) continue;
                final BufferedImage bufferedImage = lazyImage.getImage();
                // The topmost pack providing the image wins; oversized images are skipped without falling back
                if (bufferedImage.getWidth() > 1024 || bufferedImage.getHeight() > 1024) break;
                output.putPngImage("assets/viabedrock/textures/cartography/" + image + ".png", bufferedImage);
                break;
            }
        }
        return output;
    }

}
