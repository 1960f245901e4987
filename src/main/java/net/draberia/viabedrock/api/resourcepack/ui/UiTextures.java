/*
 * Copies the textures/ entries of one resource-pack layer into a shared result map. JSON files
 * pass through as they are. Images are grouped by path without extension, and each path is stored
 * once as PNG. The first format found, in the order png, jpg, tga, has its dimensions checked and
 * is converted through Content.LazyImage. A failure drops that path without trying the other
 * formats.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.draberia.viabedrock.api.resourcepack.content.Content;

final class UiTextures {
    /**
     * Cap on result entries; a key already present can still be replaced once it is reached.
     */
    static final int MAX_FILES = 16 * 1024;

    private UiTextures() {
    }

    static void load(final Map<String, byte[]> files, final Map<String, byte[]> result) {
        var images = new LinkedHashSet<String>();
        for (var entry : files.entrySet()) {
            var path = entry.getKey();
            if (!path.startsWith("textures/") || !JsonUiProgram.safePath(path) || entry.getValue().length > 16 * 1024 * 1024 ) continue;
            if (path.endsWith(".json")) {
                if (result.size() >= MAX_FILES && !result.containsKey(path)) continue;
                result.put(path, entry.getValue());
            } else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".tga")) {
                // Cutting four characters fits all three accepted extensions.
                images.add(path.substring(0, path.length() - 4));
            }
        }
        for (var path : images) {
            // Checked on the .png key because every image is stored under that name.
            if (result.size() >= MAX_FILES && !result.containsKey(path + ".png")) continue;
            for (var format : List.of("png", "jpg", "tga")) {
                var bytes = files.get(path + "." + format);
                if (bytes == null || bytes.length > 16 * 1024 * 1024) continue;
                try {
                    validateDimensions(bytes, format);
                    var png = new Content.LazyImage(bytes, format).getPngBytes();
                    // A converted PNG larger than 16 MiB is dropped.
                    if (png.length <= 16 * 1024 * 1024) {
                        result.put(path + ".png", png);
                    }
                    break;
                } catch (final IOException | RuntimeException ignored) {
                    break;
                }
            }
        }
    }

    private static void validateDimensions(final byte[] bytes, final String format) throws IOException {
        if (format.equals("tga")) {
            if (bytes.length < 18) throw new IOException("Truncated UI texture");
            // Width and height are little-endian 16-bit values in header bytes 12 to 15 of the
            // 18-byte header.
            validateDimensions(Byte.toUnsignedInt(bytes[12]) | Byte.toUnsignedInt(bytes[13]) << 8, Byte.toUnsignedInt(bytes[14]) | Byte.toUnsignedInt(bytes[15]) << 8);
            return;
        }
        // Other formats are measured by an ImageIO reader, which is released in the finally block.
        try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Unsupported UI texture");
            var reader = readers.next();
            try {
                reader.setInput(input, true, true);
                validateDimensions(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        }
    }

    private static void validateDimensions(final int width, final int height) throws IOException {
        // Each side must be 1 to 4096 pixels.
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096) throw new IOException("UI texture exceeds dimension limits");
    }

}
