/*
 * Decodes true-color TGA bytes, raw or run-length encoded, into an ARGB image. read validates the
 * 18-byte header, then walks the pixel packets through a Cursor that fails on truncated data. It
 * converts each stored pixel with pixel and places it according to the descriptor's origin bits.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.awt.image.BufferedImage;

final class TgaImage {

    private static final int HEADER_SIZE = 18;
    /**
     * Caps width times height so that large header values cannot force a huge image allocation.
     */
    private static final int MAX_PIXELS = 16 * 1024 * 1024;

    private TgaImage() {
    }

    static BufferedImage read(final byte[] bytes) {
        if (bytes.length < HEADER_SIZE) {
            throw new IllegalArgumentException("Truncated TGA header");
        }

        final int imageType = unsigned(bytes[2]);
        final boolean rle = imageType == 10;
        // Only types 2 (raw) and 10 (RLE) are accepted, and only when byte 1 says there is no
        // color map.
        if (imageType != 2 && !rle || unsigned(bytes[1]) != 0) {
            throw new IllegalArgumentException("Unsupported TGA image type or color map");
        }

        // Width and height are little-endian 16-bit values, so each is at most 65535.
        final int width = word(bytes, 12);
        final int height = word(bytes, 14);
        final int bitsPerPixel = unsigned(bytes[16]);
        if (width == 0 || height == 0 || (long) width * height > MAX_PIXELS || bitsPerPixel != 24 && bitsPerPixel != 32) {
            throw new IllegalArgumentException("Unsupported TGA dimensions or pixel depth");
        }

        final int descriptor = unsigned(bytes[17]);
        if ((descriptor & 0xC0) != 0) {
            throw new IllegalArgumentException("Unsupported TGA interleaving");
        }
        // Without these bits, rows are stored bottom-up and each row left to right.
        final boolean rightToLeft = (descriptor & 0x10) != 0;
        final boolean topToBottom = (descriptor & 0x20) != 0;
        final int bytesPerPixel = bitsPerPixel / Byte.SIZE;
        final int pixelCount = width * height;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // Pixel data starts after the header and the image ID field
        final Cursor cursor = new Cursor(bytes, HEADER_SIZE + unsigned(bytes[0]));
        int pixelIndex = 0;
        while (pixelIndex < pixelCount) {
            final int packet = rle ? cursor.read() : 0;
            // An RLE header holds the count minus one in its low seven bits. For example, 0x83
            // repeats one pixel four times, while 0x03 means four literal pixels follow.
            final int count = rle ? (packet & 0x7F) + 1 : 1;
            if (count > pixelCount - pixelIndex) {
                throw new IllegalArgumentException("TGA packet exceeds image bounds");
            }

            final boolean repeated = rle && (packet & 0x80) != 0;
            final int repeatedPixel = repeated ? pixel(cursor, bytesPerPixel) : 0;
            for (int i = 0; i < count; i++, pixelIndex++) {
                final int color = repeated ? repeatedPixel : pixel(cursor, bytesPerPixel);
                // For width 4 and pixelIndex 5 stored bottom-up, x is 1 and y is height minus 2.
                final int x = rightToLeft ? width - 1 - pixelIndex % width : pixelIndex % width;
                final int y = topToBottom ? pixelIndex / width : height - 1 - pixelIndex / width;
                image.setRGB(x, y, color);
            }
        }
        return image;
    }

    private static int pixel(final Cursor cursor, final int bytesPerPixel) {
        final int blue = cursor.read();
        final int green = cursor.read();
        final int red = cursor.read();
        // Pixels are stored blue, green, red, then alpha; 24-bit pixels get full opacity 0xFF.
        final int alpha = bytesPerPixel == 4 ? cursor.read() : 0xFF;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int word(final byte[] bytes, final int offset) {
        return unsigned(bytes[offset]) | unsigned(bytes[offset + 1]) << 8;
    }

    private static int unsigned(final byte value) {
        return Byte.toUnsignedInt(value);
    }

    private static final class Cursor {
        private final byte[] bytes;
        private int offset;

        private Cursor(final byte[] bytes, final int offset) {
            this.bytes = bytes;
            this.offset = offset;
        }

        private int read() {
            if (this.offset >= this.bytes.length) {
                throw new IllegalArgumentException("Truncated TGA pixel data");
            }
            return unsigned(this.bytes[this.offset++]);
        }
    }
}
