/*
 * Produces a content set with one entry, the encoded actor library at
 * assets/viabedrock/actor_library.bin. The encoding uses the pack stack ordered bottom to top
 * together with the storage's server-pack test, and it runs only when the submitted supplier is
 * called.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class NativeEffectsResourceRewriter implements ResourcePackRewriter.Rewriter {

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> archive("assets/viabedrock/actor_library.bin", () -> NativeActorLibrary.encode(storage.getPackStackBottomToTop(), storage::isServerPack)));
    }

    /**
     * Turns a checked IOException from the encoder into an UncheckedIOException, because
     * Supplier.get cannot throw checked exceptions; if encoding fails, no content is returned.
     */
    private static Content archive(final String path, final Encoder encoder) {
        final Content result = new InMemoryContent();
        try {
            result.putStored(path, encoder.encode());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    @FunctionalInterface
    private interface Encoder {
        byte[] encode() throws IOException;
    }

}
