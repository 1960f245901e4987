/*
 * Converts between byte arrays and Strings as UTF-8 so that bytes which are not valid UTF-8
 * survive a round trip. decode maps each malformed byte to the char 0xDC00 | byte. encode turns
 * each char in U+DC80..U+DCFF back into that single byte, and passes valid surrogate pairs and
 * other text to the standard UTF-8 encoder.
 */
package net.draberia.viabedrock.api.io;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

public final class NbtUtf8 {

    private NbtUtf8() {
    }

    public static String decode(final byte[] bytes) {
        final ByteBuffer input = ByteBuffer.wrap(bytes);
        // A valid sequence of 1 to 4 bytes decodes to 1 or 2 chars, and a malformed byte becomes
        // one char, so a buffer of bytes.length chars cannot overflow.
        final CharBuffer output = CharBuffer.allocate(bytes.length);
        final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        while (true) {
            // With endOfInput set to true, an incomplete sequence at the end of the array is
            // reported as malformed rather than as underflow.
            final CoderResult result = decoder.decode(input, output, true);
            if (result.isUnderflow()) {
                decoder.flush(output);
                output.flip();
                return output.toString();
            }
            if (!result.isMalformed()) {
                throw new IllegalStateException("Unexpected UTF-8 decoder result: " + result);
            }

            // Malformed bytes are kept as lone surrogates U+DC80..U+DCFF so encode() can restore them
            for (int index = 0; index < result.length(); index++) {
                // result.length() is the number of malformed bytes at the current position; each
                // is consumed and stored, so byte 0xC3 becomes U+DCC3, and decoding then resumes
                // after them.
                output.put((char) (0xDC00 | (input.get() & 0xFF)));
            }
        }
    }

    public static byte[] encode(final String value) {
        // output stays null until the first escaped char appears, so text without one is encoded
        // by a single getBytes call.
        ByteArrayOutputStream output = null;
        int start = 0;
        for (int index = 0; index < value.length(); ) {
            final char character = value.charAt(index);
            // A valid high-low pair is skipped as a unit because its low half can fall in
            // U+DC80..U+DCFF and must not be taken for an escaped byte.
            if (Character.isHighSurrogate(character) && index + 1 < value.length() && Character.isLowSurrogate(value.charAt(index + 1))) {
                index += 2;
                continue;
            }
            if (character >= 0xDC80 && character <= 0xDCFF) {
                if (output == null) {
                    output = new ByteArrayOutputStream(value.length());
                }
                output.writeBytes(value.substring(start, index).getBytes(StandardCharsets.UTF_8));
                output.write(character & 0xFF);
                start = index + 1;
            }
            index++;
        }
        if (output == null) {
            return value.getBytes(StandardCharsets.UTF_8);
        }

        output.writeBytes(value.substring(start).getBytes(StandardCharsets.UTF_8));
        return output.toByteArray();
    }

}
