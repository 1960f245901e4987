/*
 * Parses a RIFF WAVE byte array by walking its chunks, building a Format from the format chunk and
 * converting the sample chunk into interleaved little-endian signed 16-bit PCM. format validates
 * and normalizes the header, including extensible headers whose sub-format decides the codec. read
 * then derives and bounds the frame count before allocating the output, and ima fills that buffer
 * from ADPCM blocks. No state is kept between calls.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/// Decodes little-endian PCM8/int/float WAVE and IMA ADPCM into mono/stereo
/// signed PCM16. Unsupported or corrupt formats are rejected with an
/// IOException.
public final class WaveSound {

    /**
     * pcm holds frames times channels interleaved little-endian 16-bit samples, and frames counts
     * samples per channel.
     */
    public record Audio(byte[] pcm, int sampleRate, int channels, int frames) {
    }

    /**
     * This input cap keeps every chunk size and offset in int range for the casts in read.
     */
    private static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    private static final int MAX_PCM_BYTES = 64 * 1024 * 1024;
    /**
     * Indexed by the per-channel step index, which ima clamps to 0..88 to match these 89 entries.
     */
    private static final int[] IMA_STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107,
            118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
            494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
            1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
            6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
            20350, 22385, 24623, 27086, 29794, 32767};

    public static Audio read(final byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 12 || bytes.length > MAX_FILE_BYTES) {
            throw new IOException("Missing or oversized WAVE file");
        }
        final ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The size at offset 4 counts the bytes after the first 8, so riffEnd is an absolute end.
        // Bytes beyond it are ignored.
        final long riffEnd = 8L + Integer.toUnsignedLong(data.getInt(4));
        if (data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157 || riffEnd < 12L || riffEnd > bytes.length) {
            throw new IOException("Invalid RIFF/WAVE header");
        }
        Format f = null;
        int dataStart = -1;
        int dataSize = 0;
        long factFrames = -1L;
        // Each chunk is an id, an unsigned 32-bit size and a body padded to even length. Ids not
        // handled here are skipped.
        for (int o = 12; o < riffEnd;) {
            if (o + 8L > riffEnd) throw new IOException("Truncated WAVE chunk header");
            final int id = data.getInt(o);
            final long size = Integer.toUnsignedLong(data.getInt(o + 4));
            // Example: a 5-byte body at offset 12 puts the next chunk at 12 + 8 + 5 + 1 = 26.
            final long next = o + 8L + size + (size & 1L);
            if (next > riffEnd) throw new IOException("Truncated WAVE chunk");
            final int start = o + 8;
            if (id == 0x20746d66) {
                if (f != null) throw new IOException("Duplicate WAVE format");
                f = format(data, start, (int) size);
            } else if (id == 0x61746164) {
                if (dataStart != -1) throw new IOException("Duplicate WAVE sample data");
                dataStart = start;
                dataSize = (int) size;
            } else if (id == 0x74636166 && factFrames == -1L && size >= 4L) {
                factFrames = Integer.toUnsignedLong(data.getInt(start));
            } else if (id == 0x74636166) {
                throw new IOException("Invalid WAVE sample count");
            }
            o = (int) next;
        }
        if (f == null || dataStart == -1 || dataSize == 0) throw new IOException("Missing WAVE format or samples");
        final int frames;
        if (f.codec == 0x0011) {
            // A trailing partial block must still hold every channel header plus whole 4-byte
            // groups per channel.
            final int partial = dataSize % f.block;
            if (partial != 0 && (partial < 4 * f.channels || ((partial - 4 * f.channels) % (4 * f.channels)) != 0)) {
                throw new IOException("Truncated WAVE IMA block");
            }
            // Example: with mono 256-byte blocks of 505 frames and 600 data bytes, two full blocks
            // give 1010 and the 88-byte rest gives 1 + 84 * 2 = 169, so max is 1179.
            final long max = (long) (dataSize / f.block) * f.blockFrames
                    + (partial == 0 ? 0 : 1 + (partial - 4 * f.channels) * 2 / f.channels);
            final long lastBlock = partial == 0 ? f.blockFrames : 1 + (partial - 4 * f.channels) * 2 / f.channels;
            // A declared count must end inside the last block. Here 1011..1179 passes, while 0,
            // 1010 and 1180 fail.
            if (factFrames == 0L || factFrames > max || (factFrames != -1L && factFrames <= max - lastBlock)) {
                throw new IOException("Invalid WAVE IMA frame count");
            }
            frames = boundedFrames(factFrames == -1L ? max : factFrames, f.channels);
        } else {
            // format makes block equal channels times sample width, so this requires whole frames.
            if (dataSize % f.block != 0) throw new IOException("Incomplete WAVE PCM frame");
            frames = boundedFrames(dataSize / f.block, f.channels);
        }
        final ByteBuffer pcm = ByteBuffer.allocate(frames * f.channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        if (f.codec == 0x0011) {
            ima(data, dataStart, dataSize, f, frames, pcm);
        } else {
            final int width = f.bits / 8;
            for (int o = dataStart; o < dataStart + dataSize; o += width) {
                final int value;
                if (f.codec == 0x0003) {
                    final double sample = width == 4 ? data.getFloat(o) : data.getDouble(o);
                    if (!Double.isFinite(sample)) throw new IOException("Non-finite WAVE sample");
                    // Scaling by 32768 with clamping maps 1.0 to 32767 and -1.0 to -32768.
                    value = (int) Math.max(-32768L, Math.min(32767L, Math.round(sample * 32768D)));
                } else if (f.bits == 8) {
                    // PCM WAVE 8 uses unsigned offset-binary samples.
                    value = (Byte.toUnsignedInt(data.get(o)) - 128)
                            >> (8 - f.validBits) << (16 - f.validBits);
                } else {
                    int raw = 0;
                    for (int i = 0; i < width; i++) raw |= Byte.toUnsignedInt(data.get(o + i)) << (8 * i);
                    // The left shift puts the container's top bit at bit 31, and the arithmetic
                    // right shift keeps the top validBits bits, sign-extended.
                    raw = raw << (32 - f.bits) >> (32 - f.validBits);
                    // Example: 24-bit bytes 00 00 80 give raw -8388608, and shifting right by 8
                    // gives -32768.
                    value = f.validBits >= 16 ? raw >> (f.validBits - 16) : raw << (16 - f.validBits);
                }
                pcm.putShort((short) value);
            }
        }
        return new Audio(pcm.array(), f.rate, f.channels, frames);
    }

    private record Format(int codec, int channels, int rate, int block, int bits, int validBits, int blockFrames) {
    }

    private static Format format(final ByteBuffer data, final int offset, final int size) throws IOException {
        // A 16-byte format has no extension size. At 18 bytes or more, the extension size at
        // offset 16 must fit in the remaining bytes, and 17 is rejected.
        if (size < 16 || size == 17 || (size >= 18 && unsignedShort(data, offset + 16) > size - 18)) {
            throw new IOException("Invalid WAVE format length");
        }
        final int codec = unsignedShort(data, offset);
        final int channels = unsignedShort(data, offset + 2);
        final int rate = data.getInt(offset + 4);
        final int block = unsignedShort(data, offset + 12);
        final int bits = unsignedShort(data, offset + 14);
        int validBits = bits;
        int effectiveCodec = codec;
        // For this codec the valid bits and the real codec come from the extension, and the rest
        // of the sub-format identifier must equal fixed values.
        if (codec == 0xfffe) {
            if (size < 40 || unsignedShort(data, offset + 16) < 22 || data.getInt(offset + 28) != 0x00100000
                    || data.getLong(offset + 32) != 0x719b3800aa000080L) {
                throw new IOException("Invalid extensible WAVE format");
            }
            validBits = unsignedShort(data, offset + 18);
            // A zero valid-bits field means all container bits are valid.
            if (validBits == 0) {
                validBits = bits;
            }
            effectiveCodec = data.getInt(offset + 24);
        }
        // A zero block is rejected because read divides by it. rate is read signed, so negative
        // values fail too.
        if (channels < 1 || channels > 2 || rate < 1_000 || rate > 192_000 || block == 0) {
            throw new IOException("Unsupported WAVE dimensions");
        }
        int blockFrames = 0;
        if (effectiveCodec == 0x0011) {
            // An IMA block is a 4-byte header per channel followed by 4-byte groups per channel,
            // each holding 8 nibble samples.
            if (bits != 4 || size < 20 || unsignedShort(data, offset + 16) < 2
                    || block < 4 * channels || ((block - 4 * channels) % (4 * channels)) != 0) {
                throw new IOException("Invalid WAVE IMA format");
            }
            // Example: a mono 256-byte block gives 1 + 252 * 2 = 505 frames, and a stereo 512-byte
            // block gives 1 + 504 * 2 / 2 = 505. The field at offset 18 must agree.
            blockFrames = 1 + (block - 4 * channels) * 2 / channels;
            if (unsignedShort(data, offset + 18) != blockFrames) {
                throw new IOException("Inconsistent WAVE IMA block size");
            }
        } else if (!((effectiveCodec == 0x0001 && (bits == 8 || bits == 16 || bits == 24 || bits == 32))
                || (effectiveCodec == 0x0003 && (bits == 32 || bits == 64)))
                || block != channels * (bits / 8) || validBits < 1 || validBits > bits
                || (effectiveCodec == 0x0003 && validBits != bits)) {
            // Integer PCM accepts 8, 16, 24 or 32 bits, codec 0x0003 accepts 32 or 64 bits read as
            // float or double, and float data must have every bit valid.
            throw new IOException("Unsupported WAVE encoding");
        }
        return new Format(effectiveCodec, channels, rate, block, bits, validBits, blockFrames);
    }

    private static void ima(final ByteBuffer data, final int start, final int size, final Format f,
                            final int frames, final ByteBuffer pcm) throws IOException {
        int frame = 0;
        final int[] previous = new int[f.channels];
        final int[] index = new int[f.channels];
        // Each block restarts predictor and step index from its header, so blocks decode
        // independently; end trims the partial last block.
        for (int block = start; block < start + size; block += f.block) {
            final int end = Math.min(start + size, block + f.block);
            for (int c = 0; c < f.channels; c++) {
                previous[c] = data.getShort(block + 4 * c);
                index[c] = Byte.toUnsignedInt(data.get(block + 4 * c + 2));
                if (index[c] > 88 || data.get(block + 4 * c + 3) != 0) {
                    throw new IOException("Invalid WAVE IMA predictor");
                }
                // Writes use absolute positions and skip any frame at or past frames, which drops
                // nibbles beyond a declared count.
                if (frame < frames) pcm.putShort((frame * f.channels + c) * 2, (short) previous[c]);
            }
            frame++;
            for (int o = block + 4 * f.channels; o < end; o += 4 * f.channels) {
                for (int c = 0; c < f.channels; c++) {
                    for (int nibble = 0; nibble < 8; nibble++) {
                        // Within each channel's 4 bytes the low nibble comes first, covering 8
                        // consecutive frames before frame advances by 8.
                        final int code = (Byte.toUnsignedInt(data.get(o + 4 * c + nibble / 2)) >> ((nibble & 1) * 4)) & 0xf;
                        final int magnitude = code & 7;
                        final int step = IMA_STEPS[index[c]];
                        // Example: step index 0 (step 7) with code 5 gives delta 0 + 7 + 1 = 8, so
                        // the sample rises by 8 and the index moves up (5 - 3) * 2 = 4.
                        final int delta = (step >> 3) + ((magnitude & 4) != 0 ? step : 0)
                                + ((magnitude & 2) != 0 ? step >> 1 : 0) + ((magnitude & 1) != 0 ? step >> 2 : 0);
                        previous[c] = Math.max(-32768, Math.min(32767,
                                previous[c] + ((code & 8) != 0 ? -delta : delta)));
                        index[c] = Math.max(0, Math.min(88, index[c] + (magnitude < 4 ? -1 : (magnitude - 3) * 2)));
                        if (frame + nibble < frames) {
                            pcm.putShort(((frame + nibble) * f.channels + c) * 2, (short) previous[c]);
                        }
                    }
                }
                frame += 8;
            }
        }
    }

    private static int boundedFrames(final long value, final int channels) throws IOException {
        // This caps output at 64 MiB, for example at most 16,777,216 stereo frames, which also
        // keeps frames * channels * 2 in int range.
        if (value <= 0L || value > MAX_PCM_BYTES / (channels * 2)) {
            throw new IOException("Oversized WAVE sample data");
        }
        return (int) value;
    }

    private static int unsignedShort(final ByteBuffer data, final int offset) {
        return Short.toUnsignedInt(data.getShort(offset));
    }

    private WaveSound() {
    }

}
