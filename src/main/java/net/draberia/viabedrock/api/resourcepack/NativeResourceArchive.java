/*
 * Selects files from resource packs under path and size limits, writes them as one zip, and reads
 * such a zip back into one path-to-bytes map per pack. select does the shared work. write turns
 * its result into a header entry plus one entry per file, named by pack index and path. decode
 * checks the header, maps each entry back to its pack, and rejects any entry that the same path
 * rules or limits would refuse. The file-count and byte limits apply to all packs together, not to
 * each pack separately.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.ResourcePackZipWriter;

import org.apache.commons.io.output.UnsynchronizedByteArrayOutputStream;

final class NativeResourceArchive {
    private static final int MAX_PACKS = 4096;
    /**
     * Per-file size is capped at 32 MiB and the combined size of all files at 256 MiB, and the
     * file count is summed over every pack in one call.
     */
    private static final int MAX_FILES = 32768;
    private static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    private static final int MAX_TOTAL_BYTES = 256 * 1024 * 1024;

    /**
     * Runs write into an in-memory buffer and returns its bytes.
     */
    static byte[] encode(final List<Content> packs, final Predicate<String> permitted, final List<String> paths, final List<String> extensions) throws IOException {
        final UnsynchronizedByteArrayOutputStream bytes = UnsynchronizedByteArrayOutputStream.builder().get();
        write(packs, permitted, paths, extensions, bytes);
        return bytes.toByteArray();
    }

    static void write(final List<Content> packs, final Predicate<String> permitted, final List<String> paths, final List<String> extensions, final OutputStream output) throws IOException {
        final List<Map<String, byte[]>> selected = select(packs, permitted, paths, extensions);
        final List<ResourcePackZipWriter.Entry> entries = new ArrayList<>();
        // The header entry holds 12 bytes: the fixed int pair and the pack count. Packs with no
        // files produce no entries, so decode relies on this count to keep their empty slots.
        entries.add(new ResourcePackZipWriter.Entry("header", ByteBuffer.allocate(12).putInt(1).putInt(2193).putInt(selected.size()).array()));
        // Files are stored as "<pack index>/<path>"
        for (int index = 0; index < selected.size(); index++) for (final Map.Entry<String, byte[]> file : selected.get(index).entrySet()) entries.add(new ResourcePackZipWriter.Entry(index + "/" + file.getKey(), file.getValue()));
        ResourcePackZipWriter.write(entries, output);
    }

    static List<Map<String, byte[]>> select(final List<Content> packs, final Predicate<String> permitted, final List<String> paths, final List<String> extensions) throws IOException {
        if (packs.size() > MAX_PACKS) throw new IOException("Too many native resource packs");
        final List<Map<String, byte[]>> selected = new ArrayList<>();
        long total = 0;
        int count = 0;
        for (final Content pack : packs) {
            // TreeSet drops paths found both as a root path and by extension and sorts the rest,
            // so each pack's files come out in a fixed order however getFilesDeep lists them.
            final TreeSet<String> ordered = new TreeSet<>();
            // Root paths skip the predicate here but still go through validatePath below, so a
            // root path that the predicate rejects fails the whole call.
            for (final String path : paths) if (pack.contains(path)) ordered.add(path);
            for (final String extension : extensions) for (final String path : pack.getFilesDeep("", extension)) if (permitted.test(path)) ordered.add(path);
            final Map<String, byte[]> files = new LinkedHashMap<>();
            for (final String path : ordered) {
                validatePath(path, permitted);
                final byte[] bytes = pack.get(path);
                total += bytes.length;
                // count and total are not reset per pack. For example, nine packs with one 30 MiB
                // file each all pass the per-file limit, but the ninth file brings total to 270
                // MiB and fails.
                if (++count > MAX_FILES || bytes.length > MAX_FILE_BYTES || total > MAX_TOTAL_BYTES) throw new IOException("Native resources exceed limits");
                files.put(path, bytes);
            }
            selected.add(Collections.unmodifiableMap(files));
        }
        return List.copyOf(selected);
    }

    static List<Map<String, byte[]>> decode(final InputStream input, final Predicate<String> permitted) throws IOException {
        final List<Map<String, byte[]>> packs = new ArrayList<>();
        long total = 0;
        int count = 0;
        try (final ZipInputStream zip = new ZipInputStream(input)) {
            final ZipEntry header = zip.getNextEntry();
            // The header must be the first entry in the zip.
            if (header == null || !header.getName().equals("header")) throw new IOException("Missing native resource library header");
            final DataInputStream fields = new DataInputStream(zip);
            if (fields.readInt() != 1 || fields.readInt() != 2193) throw new IOException("Unsupported native resource library");
            final int packCount = fields.readInt();
            // zip.read() returning -1 shows that the header entry holds exactly the 12 bytes just
            // read.
            if (packCount < 0 || packCount > MAX_PACKS || zip.read() != -1) throw new IOException("Invalid native resource library header");
            // Slots are created up front, so packs without entries still appear and the result
            // length always equals packCount.
            for (int index = 0; index < packCount; index++) packs.add(new LinkedHashMap<>());
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                final String name = entry.getName();
                final int separator = name.indexOf('/');
                final int index;
                try {
                    // A name without '/' gives separator -1, so substring throws and is reported
                    // as an invalid index, just as a non-numeric prefix is.
                    index = Integer.parseInt(name.substring(0, separator));
                } catch (final RuntimeException invalid) {
                    throw new IOException("Invalid native resource pack index", invalid);
                }
                final String path = name.substring(separator + 1);
                // The path is checked before the index range, so a bad path fails even when its
                // index is valid.
                validatePath(path, permitted);
                if (entry.isDirectory() || index < 0 || index >= packCount || ++count > MAX_FILES) throw new IOException("Invalid native resource entry");
                // Read one byte past the remaining allowance so oversized entries are detected
                final byte[] file = zip.readNBytes((int) Math.min((long) MAX_FILE_BYTES, MAX_TOTAL_BYTES - total) + 1);
                total += file.length;
                // MAX_TOTAL_BYTES - total + file.length is the allowance left before this entry.
                // Example: with 250 MiB already read, the allowance is 6 MiB, so an entry of 6 MiB
                // + 1 bytes throws and a 6 MiB entry passes. putIfAbsent also rejects a second
                // entry with the same path in the same pack.
                if (file.length > Math.min(MAX_FILE_BYTES, MAX_TOTAL_BYTES - total + file.length) || packs.get(index).putIfAbsent(path, file) != null)
                    throw new IOException("Duplicate or oversized native resource entry");
            }
        }
        // Each pack's map is copied into an unmodifiable map.
        return packs.stream().map(Map::copyOf).toList();
    }

    /**
     * Used on both write and read. Splitting with limit -1 keeps trailing empty parts, so "a/",
     * "/a", "a//b", "./a" and "a/../b" all fail, as does any path over 512 characters or one
     * containing a backslash or NUL.
     */
    private static void validatePath(final String path, final Predicate<String> permitted) throws IOException {
        if (!permitted.test(path) || path.length() > 512 || path.indexOf('\\') >= 0 || path.indexOf('\0') >= 0) throw new IOException("Invalid native resource path");
        for (final String part : path.split("/", -1)) if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Invalid native resource path");
    }

    private NativeResourceArchive() {
    }
}
