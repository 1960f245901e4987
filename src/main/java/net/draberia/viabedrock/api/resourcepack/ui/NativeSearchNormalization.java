/*
 * Normalizes UTF-8 text for search: it decodes and validates the bytes, splits each code point
 * recursively (case folds win over decompositions), sorts combining marks by class, then
 * recomposes pairs and encodes back to UTF-8. The per-code-point table and the composition table
 * are loaded once from a gzip resource in the static initializer. Every later step reads these two
 * shared arrays. Hangul syllables are split and joined by arithmetic instead of the tables.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.fastutil.ints.IntArrayList;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

public final class NativeSearchNormalization {
    /**
     * Indexed directly by code point across the whole 0x110000 range. A null slot behaves as
     * combining class 0 with no decomposition, no fold and no part in any composition.
     */
    private static final Property[] PROPERTIES = new Property[0x110000];
    /**
     * Flat pair table read with the index left.first + right.second. A negative entry means the
     * pair does not compose.
     */
    private static final int[] COMPOSITIONS;

    static {
        // Stream layout: an entry count, then for each entry the code point, combining class,
        // first offset, second offset, an excluded flag (any non-zero int) and two length-prefixed
        // sequences, decomposition then fold, followed by the composition table.
        try (final DataInputStream data = new DataInputStream(new GZIPInputStream(Objects.requireNonNull(NativeSearchNormalization.class.getResourceAsStream("/assets/viabedrock/data/search_unicode_5_0.bin.gz"))))) {
            final int entries = data.readInt();
            for (int index = 0; index < entries; index++) {
                final int codePoint = data.readInt();
                PROPERTIES[codePoint] = new Property(data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, readSequence(data), readSequence(data));
            }
            COMPOSITIONS = readSequence(data);
            // Bytes after the composition table count as a format error, so a table with the wrong
            // layout fails class initialization instead of being half read.
            if (data.read() != -1) throw new IOException("Unexpected search normalization data");
        } catch (final IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private NativeSearchNormalization() {
    }

    // Decodes UTF-8, decomposes (preferring case folds), orders combining marks and recomposes.
    // Malformed input is returned unchanged.
    public static byte[] normalize(final byte[] bytes) {
        final IntArrayList points = new IntArrayList(bytes.length);
        for (int index = 0; index < bytes.length; ) {
            final int lead = Byte.toUnsignedInt(bytes[index]);
            // Bytes 0x80–0xBF (a stray continuation byte) and 0xF8 and above get width 0, which
            // returns the input unchanged.
            final int width = lead < 0x80 ? 1 : lead >= 0xC0 && lead < 0xE0 ? 2 : lead >= 0xE0 && lead < 0xF0 ? 3 : lead >= 0xF0 && lead < 0xF8 ? 4 : 0;
            if (width == 0 || width > bytes.length - index) return bytes.clone();
            // The mask keeps the payload bits of the lead byte: 0x1f for width 2, 0x0f for width
            // 3, 0x07 for width 4. For C3 A9 this gives (0x03 << 6) | 0x29 = 0xE9.
            int codePoint = lead & (width == 1 ? 0x7f : 0x7f >> width);
            for (int next = 1; next < width; next++) {
                final int continuation = Byte.toUnsignedInt(bytes[index + next]);
                if ((continuation & 0xC0) != 0x80) return bytes.clone();
                codePoint = (codePoint << 6) | (continuation & 0x3f);
            }
            // Rejects overlong forms, values past U+10FFFF, surrogates and noncharacters. This
            // also keeps every later PROPERTIES index in range.
            if (width > 1 && codePoint < (width == 2 ? 0x80 : width == 3 ? 0x800 : 0x10000)
                || codePoint >= 0x110000 || codePoint >= 0xD800 && codePoint < 0xE000
                || codePoint >= 0xFDD0 && codePoint < 0xFDF0 || (codePoint & 0xFFFF) >= 0xFFFE) {
                return bytes.clone();
            }
            decompose(codePoint, points);
            index += width;
        }

        // Stable insertion sort by combining class. A mark moves left only past marks of strictly
        // higher class, so class-0 starters act as barriers and equal classes keep their order.
        for (int index = 1; index < points.size(); index++) {
            final int rank = combining(points.getInt(index));
            if (rank == 0) continue;
            int previous = index;
            while (previous > 0 && combining(points.getInt(previous - 1)) > rank) {
                final int value = points.getInt(previous - 1);
                points.set(previous - 1, points.getInt(previous));
                points.set(previous, value);
                previous--;
            }
        }

        // Composition compacts the list in place. size is the write position, starter is the
        // compacted index of the last starter, and starterRank is the highest class kept since
        // that starter; a mark is blocked unless its class is above that value.
        int size = 0;
        int starter = -1;
        int starterRank = -1;
        for (int index = 0; index < points.size(); index++) {
            final int codePoint = points.getInt(index);
            final int rank = combining(codePoint);
            final int composed;
            // starterRank stays -1 right after a starter, so an adjacent class-0 code point can
            // still join it, as Hangul jamo do. An absorbed code point is dropped by skipping the
            // write.
            if (starter >= 0 && rank > starterRank && (composed = compose(points.getInt(starter), codePoint)) >= 0) {
                points.set(starter, composed);
                continue;
            }
            if (rank > 0) starterRank = Math.max(starterRank, rank); else {
                starter = size;
                starterRank = -1;
            }
            points.set(size++, codePoint);
        }

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int index = 0; index < size; index++) {
            final int codePoint = points.getInt(index);
            // A U+0000 ends the output, which drops it and everything after it.
            if (codePoint == 0) break;
            if (codePoint < 0x80) output.write(codePoint);
            else if (codePoint < 0x800) {
                output.write(0xC0 | (codePoint >> 6));
                output.write(0x80 | (codePoint & 0x3f));
            } else if (codePoint < 0x10000) {
                output.write(0xE0 | (codePoint >> 12));
                output.write(0x80 | ((codePoint >> 6) & 0x3f));
                output.write(0x80 | (codePoint & 0x3f));
            } else {
                output.write(0xF0 | (codePoint >> 18));
                output.write(0x80 | ((codePoint >> 12) & 0x3f));
                output.write(0x80 | ((codePoint >> 6) & 0x3f));
                output.write(0x80 | (codePoint & 0x3f));
            }
        }
        return output.toByteArray();
    }

    private static void decompose(final int codePoint, final IntArrayList output) {
        // Hangul syllables decompose algorithmically into leading, vowel and optional trailing jamo
        final int hangul = codePoint - 0xAC00;
        // 588 = 21 vowels × 28 trailing slots. For example, U+AC01 gives offset 1, which yields
        // 0x1100, 0x1161 and 0x11A8.
        if (hangul >= 0 && hangul < 11172) {
            output.add(0x1100 + hangul / 588);
            output.add(0x1161 + hangul % 588 / 28);
            final int trailing = hangul % 28;
            if (trailing != 0) output.add(0x11A7 + trailing);
            return;
        }
        final Property property = PROPERTIES[codePoint];
        // A non-empty fold takes precedence over the canonical decomposition. Each resulting code
        // point is decomposed again, so nested mappings fully expand.
        final int[] sequence = property != null ? property.fold.length != 0 ? property.fold : property.decomposition : null;
        if (sequence == null || sequence.length == 0) {
            output.add(codePoint);
            return;
        }
        for (final int value : sequence) decompose(value, output);
    }

    private static int combining(final int codePoint) {
        final Property property = PROPERTIES[codePoint];
        return property == null ? 0 : property.combining;
    }

    private static int compose(final int first, final int second) {
        // Leading plus vowel jamo form an LV syllable: 0x1100 + 0x1161 gives 0xAC00.
        if (first >= 0x1100 && first < 0x1100 + 19 && second >= 0x1161 && second < 0x1161 + 21) return 0xAC00 + (first - 0x1100) * 588 + (second - 0x1161) * 28;
        // A trailing jamo (0x11A8–0x11C2) only joins an LV syllable that has no trailing part yet,
        // that is, an offset divisible by 28.
        if (first >= 0xAC00 && first < 0xAC00 + 11172 && (first - 0xAC00) % 28 == 0 && second > 0x11A7 && second < 0x11A7 + 28) return first + second - 0x11A7;

        final Property left = PROPERTIES[first];
        final Property right = PROPERTIES[second];
        // A negative first or second offset marks a code point that cannot take that side of a
        // pair.
        if (left == null || right == null || left.first < 0 || right.second < 0) return -1;
        final int composed = COMPOSITIONS[left.first + right.second];
        // A table hit is still refused when the result is flagged excluded, so such characters
        // stay decomposed.
        return composed >= 0 && (PROPERTIES[composed] == null || !PROPERTIES[composed].excluded) ? composed : -1;
    }

    private static int[] readSequence(final DataInputStream input) throws IOException {
        final int[] sequence = new int[input.readInt()];
        for (int index = 0; index < sequence.length; index++) sequence[index] = input.readInt();
        return sequence;
    }

    private record Property(int combining, int first, int second, boolean excluded, int[] decomposition, int[] fold) {
    }
}
