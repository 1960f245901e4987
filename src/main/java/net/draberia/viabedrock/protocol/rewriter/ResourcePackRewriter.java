package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.ResourcePackExecutor;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CartographyUiResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.JsonUiResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.NativeEffectsResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.ScoreboardUiResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.VanillaBlockVisualResourceRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Builds the Java resource pack from the Bedrock pack stack: every rewriter's tasks run on the
 * shared executor and their files merge into one pack, in the order of the rewriters.
 */
public final class ResourcePackRewriter {

    /**
     * Chosen: the pack format of the newest Java release whose number a public reference gives.
     */
    private static final int PACK_FORMAT = 75;
    private static final ResourcePackExecutor EXECUTOR = new ResourcePackExecutor(4, 256, "ViaBedrock resource pack rewriter");
    private static final List<Rewriter> REWRITERS = List.of(
            new JsonUiResourceRewriter(),
            new ScoreboardUiResourceRewriter(),
            new CustomBlockResourceRewriter(),
            new VanillaBlockVisualResourceRewriter(),
            new CartographyUiResourceRewriter(),
            new NativeEffectsResourceRewriter()
    );

    private ResourcePackRewriter() {
    }

    /**
     * A task that fails leaves its files out and is logged; the rest of the pack is still built.
     */
    public static Content buildJavaPack(final ResourcePackStorage storage) {
        final List<CompletableFuture<Content>> tasks = new ArrayList<>();
        for (final Rewriter rewriter : REWRITERS) {
            rewriter.submitTasks(storage, work -> tasks.add(EXECUTOR.submit(work)));
        }
        final Content javaPack = new InMemoryContent();
        final JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", PACK_FORMAT);
        pack.addProperty("description", "Bedrock server resource packs");
        final JsonObject mcmeta = new JsonObject();
        mcmeta.add("pack", pack);
        javaPack.putJson("pack.mcmeta", mcmeta);
        for (final CompletableFuture<Content> task : tasks) {
            final Content content;
            try {
                content = task.join();
            } catch (final CompletionException e) {
                ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Failed to convert part of the resource packs", e.getCause());
                continue;
            }
            for (final String path : content.getFilesDeep("", "")) {
                if (content.isStored(path)) {
                    javaPack.putStored(path, content.get(path));
                } else {
                    javaPack.put(path, content.get(path));
                }
            }
        }
        return javaPack;
    }

    /**
     * The pack as a zip, entries sorted by name with a fixed time, so equal packs give equal bytes
     * (and hashes). Stored files are kept uncompressed.
     */
    public static byte[] zip(final Content content) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (final ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (final String path : content.getFilesDeep("", "").stream().sorted().toList()) {
                final byte[] data = content.get(path);
                final ZipEntry entry = new ZipEntry(path);
                entry.setTimeLocal(LocalDateTime.of(1980, 1, 1, 0, 0));
                if (content.isStored(path)) {
                    final CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Converts one part of the Bedrock packs: each supplier given to the submitter builds files of
     * the Java pack.
     */
    public interface Rewriter {

        void submitTasks(ResourcePackStorage storage, Consumer<Supplier<Content>> submitter);

    }

}
