/*
 * Packs the PNG textures and font resources held by the storage's JSON UI program into a new
 * in-memory content set. submitTasks only hands the submitter a deferred call to convert, so the
 * work runs whenever the supplier is invoked, and convert keeps no state between calls.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class JsonUiResourceRewriter implements ResourcePackRewriter.Rewriter {

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> convert(storage));
    }

    public static Content convert(final ResourcePackStorage storage) {
        final Content result = new InMemoryContent();
        for (final Map.Entry<String, byte[]> entry : storage.getJsonUiProgram().textures().entrySet()) {
            // Keys without the .png suffix are skipped, so only PNG textures are copied; the font
            // resources below are copied without any filtering.
            if (entry.getKey().endsWith(".png")) {
                final String identifier = JsonUiProgram.textureId(entry.getKey());
                // Drops as many leading characters as "viabedrock:" has, so the id from textureId
                // is expected to carry that prefix; the rest becomes the path under
                // assets/viabedrock/.
                result.put("assets/viabedrock/" + identifier.substring("viabedrock:".length()), entry.getValue());
            }
        }
        storage.getJsonUiProgram().fontResources().forEach(result::put);
        return result;
    }

}
