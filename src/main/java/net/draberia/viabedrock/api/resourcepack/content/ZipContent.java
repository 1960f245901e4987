/*
 * Loads every file of an in-memory ZIP archive into the inherited content, reading entries in
 * their physical order and skipping directories. Before an entry is kept, its bytes are checked
 * against the size and CRC-32 recorded in the central directory. Any mismatch aborts the whole
 * load with a ZipException.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

public class ZipContent extends InMemoryContent {

    public ZipContent(final byte[] bytes) throws IOException {
        try (final SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(bytes);
             final ZipFile zipFile = ZipFile.builder().setSeekableByteChannel(channel).get()) {
            final Enumeration<ZipArchiveEntry> entries = zipFile.getEntriesInPhysicalOrder();
            while (entries.hasMoreElements()) {
                final ZipArchiveEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;

                // Normalizes separators so an entry named "a\b//c.png" is stored as "a/b/c.png".
                final String name = entry.getName().replace('\\', '/').replaceAll("/{2,}", "/");
                try (final CheckedInputStream inputStream = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32())) {
                    final byte[] entryBytes = inputStream.readAllBytes();
                    if (entryBytes.length != entry.getSize() || inputStream.getChecksum().getValue() != entry.getCrc()) {
                        throw new ZipException("ZIP entry size or checksum does not match its central directory");
                    }
                    this.content.put(name, entryBytes);
                }
            }
        }
    }

}
