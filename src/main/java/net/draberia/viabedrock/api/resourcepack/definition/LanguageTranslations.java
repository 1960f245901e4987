/*
 * Builds translated text from a key and parameters using one or more lookup functions. translate
 * tries each language through tryTranslate. tryTranslate either expands %references inside the key
 * or looks the whole key up, then resolves parameters that start with '%'. It hands the text and
 * parameters to substitute, which fills printf-like placeholders. All the work is done on byte
 * arrays, and the helpers return new arrays rather than editing in place.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public final class LanguageTranslations {

    private LanguageTranslations() {
    }

    public static byte[] translate(final byte[] key, final List<byte[]> params, final Function<byte[], byte[]> lookup) {
        return translate(key, params, List.of(lookup));
    }

    /**
     * @param languages tried in order, the first one with a translation wins.
     *                  Return the original bytes if nothing matches.
     */
    public static byte[] translate(final byte[] key, final List<byte[]> params, final List<Function<byte[], byte[]>> languages) {
        // tryTranslate never returns null for a key containing '%', so only the first language is
        // consulted for such a key.
        for (final Function<byte[], byte[]> lookup : languages) {
            final byte[] result = tryTranslate(key, params, lookup);
            if (result != null) {
                return result;
            }
        }
        return key.clone();
    }

    static byte[] tryTranslate(final byte[] key, final List<byte[]> params, final Function<byte[], byte[]> lookup) {
        final byte[] text;
        // A key containing '%' is a template. Each %reference, a run of letters, digits, '-', '.'
        // or '_', is replaced by its lookup, so "%gui.ok!" becomes the translation of gui.ok
        // followed by '!'. An unresolved reference is written without its '%', a lone '%'
        // disappears, and 0 bytes are dropped.
        if (indexOf(key, (byte) '%', 0) >= 0) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream(key.length);
            int referenceStart = -1;
            // The extra step with c = 0 flushes a reference that runs to the end of the key.
            for (int i = 0; i <= key.length; i++) {
                final int c = i == key.length ? 0 : Byte.toUnsignedInt(key[i]);
                if (referenceStart >= 0) {
                    if (!isKeyCharacter(c)) {
                        final byte[] reference = Arrays.copyOfRange(key, referenceStart, i);
                        final byte[] replacement = resolve(reference, lookup);
                        out.writeBytes(replacement != null ? replacement : reference);
                        referenceStart = -1;
                        if (c != 0) {
                            out.write(c);
                        }
                    }
                } else if (c == '%') {
                    referenceStart = i + 1;
                } else if (c != 0) {
                    out.write(c);
                }
            }
            text = out.toByteArray();
        } else {
            final byte[] replacement = resolve(key, lookup);
            // A null result tells translate to try the next language.
            if (replacement == null) {
                return null;
            }
            text = replacement.clone();
        }

        if (params.isEmpty()) {
            return text;
        }
        final ArrayList<byte[]> parameters = new ArrayList<>(params.size());
        for (final byte[] parameter : params) {
            // A parameter starting with '%' is looked up without that byte. If the lookup fails,
            // the parameter is kept as is, '%' included.
            final byte[] resolved = parameter.length != 0 && parameter[0] == '%' ? resolve(Arrays.copyOfRange(parameter, 1, parameter.length), lookup) : null;
            parameters.add(resolved != null ? resolved : parameter);
        }
        return substitute(text, parameters);
    }

    private static byte[] resolve(final byte[] key, final Function<byte[], byte[]> lookup) {
        return key.length == 0 ? null : lookup.apply(key);
    }

    private static boolean isKeyCharacter(final int c) {
        return (c >= '0' && c <= '9')
            || (c >= 'A' && c <= 'Z')
            || (c >= 'a' && c <= 'z')
            || c == '-' || c == '.' || c == '_';
    }

    private static byte[] substitute(byte[] text, final List<byte[]> arguments) {
        // Strip $s/$d markers, fill %s/%d in order, then resolve %1..%9 relative to the consumed count.
        for (int at; (at = firstMarker(text, (byte) '$')) >= 0; text = replace(text, at, 2, new byte[0])) {
        }
        int consumed = 0;
        for (int at; (at = firstMarker(text, (byte) '%')) >= 0; consumed++) {
            // Missing arguments are filled with nothing. consumed counts every %s or %d, even past
            // the end of the argument list.
            final byte[] argument = consumed < arguments.size() ? arguments.get(consumed) : new byte[0];
            text = replace(text, at, 2, argument);
        }
        int from = 0;
        int at;
        // Needs a byte after '%', so a trailing '%' is left alone.
        while ((at = indexOf(text, (byte) '%', from)) >= 0 && at + 1 < text.length) {
            final int digit = Byte.toUnsignedInt(text[at + 1]);
            // Positional indexes are offset by the count consumed above. With arguments A, B, C,
            // "%s %1" becomes "A B", because %1 maps to index 1 + 1 - 1 = 1. %0 refers back to the
            // last consumed argument, and with nothing consumed it is skipped.
            final long index = (long) consumed + digit - '1';
            if (digit < '0' || digit > '9' || index < 0 || index >= arguments.size()) {
                from = at + 1;
                continue;
            }
            final byte[] argument = arguments.get((int) index);
            text = replace(text, at, 2, argument);
            // Skipping past the inserted argument keeps any '%' inside it from being expanded.
            from = at + argument.length;
        }
        return text;
    }

    /**
     * Needs a following byte, so a prefix at the last position never matches.
     */
    private static int firstMarker(final byte[] bytes, final byte prefix) {
        for (int i = 0; i + 1 < bytes.length; i++) {
            if (bytes[i] == prefix && (bytes[i + 1] == 's' || bytes[i + 1] == 'd')) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(final byte[] bytes, final byte value, final int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] replace(final byte[] bytes, final int offset, final int length, final byte[] replacement) {
        // The caller must keep offset and offset + length within bytes. addExact throws
        // ArithmeticException rather than allocating a wrapped size.
        final byte[] copy = new byte[Math.addExact(bytes.length - length, replacement.length)];
        System.arraycopy(bytes, 0, copy, 0, offset);
        System.arraycopy(replacement, 0, copy, offset, replacement.length);
        System.arraycopy(bytes, offset + length, copy, offset + replacement.length, bytes.length - offset - length);
        return copy;
    }

}
