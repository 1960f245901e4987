/*
 * Packages an ordered list of resource packs, bottom to top, into one binary library of the files
 * that resource accepts, and reads it back as layers. encode writes a fixed int pair, the pack
 * count and one provenance byte per pack, then lets NativeResourceArchive append its archive of
 * the same packs to the same stream. decode reads those fields in the same order and hands the
 * rest of the stream to NativeResourceArchive.decode. resources builds the same layers without
 * writing any bytes, and effects narrows existing layers to a smaller file set.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;

import org.apache.commons.io.output.UnsynchronizedByteArrayOutputStream;

public final class NativeActorLibrary {
    public static final String PATH = "assets/viabedrock/actor_library.bin";
    /**
     * Checked here before any provenance byte is written and again in decode; it equals the
     * archive's own pack limit, so both counts are held to the same bound.
     */
    private static final int MAX_PACKS = 4096;
    /**
     * Root files are kept whenever a pack contains them but must still pass resource during
     * validation, while an extension match is kept only if resource accepts the path.
     */
    private static final List<String> ROOT_PATHS = List.of("manifest.json", "pack_manifest.json", "sounds.json");
    private static final List<String> EXTENSIONS = List.of(".json", ".material", ".png", ".tga", ".jpg", ".ogg", ".fsb", ".wav", ".lang");

    public static byte[] encode(final Collection<ResourcePack> bottomToTop, final Predicate<ResourcePack> server) throws IOException {
        // Copied once so the provenance bytes and the archive walk the packs in the same order,
        // and index i in one matches index i in the other.
        final List<ResourcePack> packs = List.copyOf(bottomToTop);
        if (packs.size() > MAX_PACKS) throw new IOException("Too many native actor packs");
        final UnsynchronizedByteArrayOutputStream bytes = UnsynchronizedByteArrayOutputStream.builder().get();
        try (final DataOutputStream fields = new DataOutputStream(bytes)) {
            // decode checks for exactly this int pair, and the archive header repeats it.
            fields.writeInt(1);
            fields.writeInt(2193);
            fields.writeInt(packs.size());
            // One provenance byte per pack: 1 for server packs, 0 otherwise
            for (final ResourcePack pack : packs) fields.writeByte(server.test(pack) ? 1 : 0);
            // The archive is written through fields, so the zip follows directly after the
            // provenance bytes in the same buffer.
            NativeResourceArchive.write(packs.stream().map(ResourcePack::content).toList(), NativeActorLibrary::resource, ROOT_PATHS, EXTENSIONS, fields);
        }
        // Taken after the try block, so the DataOutputStream has been flushed and closed first.
        return bytes.toByteArray();
    }

    public static List<Layer> resources(final Collection<ResourcePack> bottomToTop, final Predicate<ResourcePack> server) throws IOException {
        final List<ResourcePack> packs = List.copyOf(bottomToTop);
        // Uses the same selection rules as encode, without writing any bytes.
        final List<Map<String, byte[]>> selected = NativeResourceArchive.select(packs.stream().map(ResourcePack::content).toList(), NativeActorLibrary::resource, ROOT_PATHS, EXTENSIONS);
        final List<Layer> layers = new ArrayList<>(packs.size());
        for (int index = 0; index < packs.size(); index++) layers.add(new Layer(server.test(packs.get(index)), selected.get(index)));
        return List.copyOf(layers);
    }

    /**
     * Each layer's files are wrapped in an InMemoryContent so the archive selector can reselect
     * them with effectResource. The result keeps one map per layer in layer order, and select
     * rejects more than 4096 layers.
     */
    public static List<Map<String, byte[]>> effects(final List<Layer> layers) throws IOException {
        final List<Content> packs = new ArrayList<>(layers.size());
        for (final Layer layer : layers) {
            final InMemoryContent content = new InMemoryContent();
            layer.resources().forEach(content::put);
            packs.add(content);
        }
        // .jpg and .material files are dropped here even though resource accepts them.
        return NativeResourceArchive.select(packs, NativeActorLibrary::effectResource, List.of("sounds.json"), List.of(".json", ".png", ".tga", ".ogg", ".fsb", ".wav", ".lang"));
    }

    /**
     * Because && binds tighter than ||, this has five alternatives: root sounds.json; .json or
     * audio under sounds/; .lang under texts/; .json under particles/ or render_controllers/; and
     * any .png or .tga. For example, models/x.json fails while textures/a/b.png passes.
     */
    private static boolean effectResource(final String path) {
        return path.equals("sounds.json") || path.startsWith("sounds/") && (path.endsWith(".json") || path.endsWith(".ogg") || path.endsWith(".fsb") || path.endsWith(".wav"))
            || path.startsWith("texts/") && path.endsWith(".lang")
            || path.endsWith(".json") && (path.startsWith("particles/") || path.startsWith("render_controllers/"))
            || path.endsWith(".png") || path.endsWith(".tga");
    }

    public static List<Layer> decode(final InputStream input) throws IOException {
        final DataInputStream fields = new DataInputStream(input);
        // || short-circuits, so a wrong first int stops reading before the second int.
        if (fields.readInt() != 1 || fields.readInt() != 2193) throw new IOException("Unsupported native actor library");
        final int count = fields.readInt();
        // A negative count would otherwise make new ArrayList throw an unchecked exception instead
        // of an IOException.
        if (count < 0 || count > MAX_PACKS) throw new IOException("Invalid native actor pack count");
        final List<Boolean> servers = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            final int role = fields.readUnsignedByte();
            // encode only writes 0 or 1, so any other byte is rejected rather than read as false.
            if (role > 1) throw new IOException("Invalid native actor pack provenance");
            servers.add(role == 1);
        }
        final List<Map<String, byte[]>> packs = NativeResourceArchive.decode(fields, NativeActorLibrary::resource);
        // The archive header carries its own pack count, which must agree with the count read
        // above.
        if (packs.size() != count) throw new IOException("Mismatched native actor pack indexes");
        final List<Layer> layers = new ArrayList<>(count);
        for (int index = 0; index < count; index++) layers.add(new Layer(servers.get(index), packs.get(index)));
        return List.copyOf(layers);
    }

    private static boolean resource(final String path) {
        if (path.equals("manifest.json") || path.equals("pack_manifest.json") || path.equals("sounds.json")) return true;
        if (path.endsWith(".png") || path.endsWith(".tga") || path.endsWith(".jpg")) return true;
        if (path.startsWith("sounds/") && (path.endsWith(".ogg") || path.endsWith(".fsb") || path.endsWith(".wav"))) return true;
        if (path.startsWith("texts/") && path.endsWith(".lang") || path.startsWith("materials/") && path.endsWith(".material")) return true;
        // Only these top-level directories admit .json files; entity/cow.json passes, while a
        // root-level other.json does not.
        return path.endsWith(".json") && List.of("entity/", "attachables/", "models/", "animations/", "animation_controllers/", "render_controllers/", "particles/", "sounds/", "textures/", "items/")
            .stream().anyMatch(path::startsWith);
    }

    private NativeActorLibrary() {
    }

    public record Layer(boolean server, Map<String, byte[]> resources) {
        public Layer {
            // Map.copyOf makes the map unmodifiable and throws on null keys or values.
            resources = Map.copyOf(resources);
        }
    }
}
