/*
 * Matches recipes against a search query that is normalized once at construction. Names are
 * fetched through suppliers only when needed. An empty query matches without calling either
 * supplier, and the secondary label is read, stripped of formatting codes and normalized only if
 * the primary name misses.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

public final class CookingRecipeSearch {

    private final byte[] query;

    public CookingRecipeSearch(final String query) {
        this(query.getBytes(StandardCharsets.UTF_8));
    }

    public CookingRecipeSearch(final byte[] query) {
        this.query = NativeSearchNormalization.normalize(Objects.requireNonNull(query));
    }

    public boolean matches(final Supplier<byte[]> primaryName, final Supplier<byte[]> secondaryLabel) {
        return query.length == 0
            || contains(NativeSearchNormalization.normalize(primaryName.get()))
            || contains(NativeSearchNormalization.normalize(stripFormatting(secondaryLabel.get())));
    }

    // Removes UTF-8 encoded section sign formatting codes (0-9, a-w) from the input
    public static byte[] stripFormatting(final byte[] input) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream(input.length);
        // State 0 copies bytes, state 1 follows a 0xc2 byte, and state 2 follows the full two-byte
        // sign.
        int state = 0;
        for (final byte value : input) {
            final int next = Byte.toUnsignedInt(value);
            if (state == 0) {
                if (next == 0xc2) {
                    state = 1;
                } else {
                    output.write(next);
                }
            } else if (state == 1) {
                if (next == 0xa7) {
                    state = 2;
                } else {
                    output.write(0xc2);
                    output.write(next);
                    state = 0;
                }
            } else {
                // A code character drops the whole three-byte sequence. Any other byte after the
                // sign is written back together with the sign bytes, so 0xc2 0xa7 'Z' stays
                // unchanged.
                if ((next < '0' || next > '9') && (next < 'a' || next > 'w')) {
                    output.write(0xc2);
                    output.write(0xa7);
                    output.write(next);
                }
                state = 0;
            }
        }
        return output.toByteArray();
    }

    private boolean contains(final byte[] text) {
        // Tries every start offset with a direct byte comparison; text shorter than the query runs
        // no iteration and fails.
        for (int offset = 0; offset <= text.length - query.length; offset++) {
            if (Arrays.equals(query, 0, query.length, text, offset, offset + query.length)) {
                return true;
            }
        }
        return false;
    }
}
