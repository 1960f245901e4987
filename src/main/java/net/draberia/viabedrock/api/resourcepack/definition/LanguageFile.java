/*
 * Parses a line-based key=value translation file, given as raw bytes, into a map from key to
 * value. A single byte-by-byte loop drives a four-state machine: KEY_START, KEY, VALUE and
 * COMMENT. Two buffers collect the current line's key and value, and they are flushed into the map
 * and reset at every line end. Keys are lowercased for ASCII A-Z and can be filtered and prefixed.
 * The result also reports whether any value held '~' and which lines had a key but no '='.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.io.NbtUtf8;

public final class LanguageFile {

    private LanguageFile() {
    }

    public static Result parse(final byte[] bytes) {
        return parse(bytes, Set.of(), Set.of(), new byte[0]);
    }

    /**
     * @param excludedKeys translation keys to ignore, empty for none
     * @param includedKeys when non-empty only these keys are kept, compared against the lowercased key
     * @param keyPrefix    bytes prepended to every key before storing
     */
    public static Result parse(final byte[] bytes, final Set<String> excludedKeys, final Set<String> includedKeys, final byte[] keyPrefix) {
        final HashMap<String, String> translations = new HashMap<>();
        final ArrayList<MissingSeparator> missingSeparators = new ArrayList<>();
        final ByteArrayOutputStream key = new ByteArrayOutputStream();
        final ByteArrayOutputStream value = new ByteArrayOutputStream();
        State state = State.KEY_START;
        int line = 1;
        boolean special = false;

        // Starts past the UTF-8 byte order mark when the input begins with one.
        int i = bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF ? 3 : 0;
        // Runs one step past the end, where a synthetic 0 byte acts as a final line end, so the
        // last line is flushed even without a trailing newline.
        while (i <= bytes.length) {
            final int c = i == bytes.length ? 0 : Byte.toUnsignedInt(bytes[i]);
            i++;
            // Carriage returns are ignored anywhere, so CRLF files parse the same as LF files.
            if (c == '\r') {
                continue;
            }
            // A real 0 byte in the input also ends the line, but it does not advance the line
            // counter.
            if (c == '\n' || c == 0) {
                // A line still in KEY never saw '='. The newline flag is false when the line was
                // ended by end of input or by a 0 byte.
                if (state == State.KEY) {
                    missingSeparators.add(new MissingSeparator(line, c == '\n'));
                }
                // Lines with an empty value, such as "a=", are dropped. A later duplicate key
                // overwrites an earlier one.
                if (key.size() != 0 && value.size() != 0) {
                    final byte[] rawKey = key.toByteArray();
                    final String name = NbtUtf8.decode(rawKey);
                    // The filters see the lowercased key before the prefix is added, and
                    // Math.addExact throws instead of wrapping the combined length.
                    if (!excludedKeys.contains(name) && (includedKeys.isEmpty() || includedKeys.contains(name))) {
                        final byte[] prefixed = new byte[Math.addExact(keyPrefix.length, rawKey.length)];
                        System.arraycopy(keyPrefix, 0, prefixed, 0, keyPrefix.length);
                        System.arraycopy(rawKey, 0, prefixed, keyPrefix.length, rawKey.length);
                        translations.put(NbtUtf8.decode(prefixed), NbtUtf8.decode(value.toByteArray()));
                    }
                }
                key.reset();
                value.reset();
                state = State.KEY_START;
                if (c == '\n') {
                    line++;
                }
                continue;
            }
            switch (state) {
                case KEY_START -> {
                    if (c == '\t' || c == ' ') {
                        continue;
                    }
                    // Only "##" opens a comment, and the second '#' is consumed here. A single '#'
                    // starts a key.
                    if (c == '#' && i < bytes.length && bytes[i] == '#') {
                        state = State.COMMENT;
                        i++;
                    } else {
                        key.write(lowercase(c));
                        state = State.KEY;
                    }
                }
                case KEY -> {
                    if (c == '=') {
                        state = State.VALUE;
                    } else {
                        key.write(lowercase(c));
                    }
                }
                case VALUE -> {
                    // A tab or "##" ends the value and the rest of the line is ignored. For
                    // example, Foo.Bar=Hi\nthere followed by a tab and a note stores key foo.bar
                    // with value Hi, a newline, then there.
                    if (c == '\t' || (c == '#' && i < bytes.length && bytes[i] == '#')) {
                        state = State.COMMENT;
                    } else if (c == '\\' && i < bytes.length) {
                        final int next = Byte.toUnsignedInt(bytes[i]);
                        if (next == 'n' || next == '\\') {
                            value.write(next == 'n' ? '\n' : '\\');
                            i++;
                        } else {
                            value.write(c);
                        }
                    } else {
                        // Set for every value byte read, including bytes on lines that the filters
                        // later drop.
                        special |= c == '~';
                        value.write(c);
                    }
                }
                // COMMENT swallows everything until the line end resets the state.
                default -> {
                }
            }
        }
        return new Result(Map.copyOf(translations), special, List.copyOf(missingSeparators));
    }

    /**
     * Only ASCII A-Z are folded. Bytes of multi-byte UTF-8 sequences are all 0x80 or above, so
     * they pass through unchanged.
     */
    private static int lowercase(final int c) {
        return c >= 'A' && c <= 'Z' ? c + 'a' - 'A' : c;
    }

    private enum State {
        KEY_START, KEY, VALUE, COMMENT
    }

    public record MissingSeparator(int line, boolean newline) {
    }

    public record Result(Map<String, String> translations, boolean special, List<MissingSeparator> missingSeparators) {
    }

}
