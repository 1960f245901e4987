/*
 * Stores the block states of one 16×16×16 section, 4096 cells, as a palette of state ids plus cell
 * indices bit-packed into longs. An index may span two adjacent longs. create builds a section
 * from a function of cell index, and with returns a new section with one cell changed. Instances
 * are never changed after construction, and arrays are cloned on the way in and out.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.fastutil.ints.Int2IntOpenHashMap;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

public final class NativeBlockSection {

    /**
     * 4096 cells, always a multiple of 64, so each data length comes out to a whole number of
     * longs.
     */
    public static final int CELLS = 16 * 16 * 16;

    private final int[] palette;
    private final long[] data;
    /**
     * bits is 0 for a one-entry palette, and data must then be empty.
     */
    private final int bits;

    public NativeBlockSection(final int[] palette, final long[] data) {
        if (palette.length == 0 || palette.length > CELLS) throw new IllegalArgumentException("Invalid native block palette size");
        this.palette = palette.clone();
        this.bits = bits(palette.length);
        // The data length must be exact; a 5-entry palette needs 3 bits, so 4096 × 3 / 64 = 192
        // longs.
        if (data.length != CELLS * bits / Long.SIZE) throw new IllegalArgumentException("Invalid native block data length");
        this.data = data.clone();
        // Every packed index must be below the palette size; with 0 bits each cell reads as index
        // 0.
        for (int index = 0; this.bits != 0 && index < CELLS; index++) {
            if (this.paletteIndex(index) >= palette.length) throw new IllegalArgumentException("Native block palette index out of bounds");
        }
    }

    public static NativeBlockSection create(final IntUnaryOperator identifiers) {
        final int[] palette = new int[CELLS];
        final Int2IntOpenHashMap indexes = new Int2IntOpenHashMap();
        // -1 marks a state not seen yet.
        indexes.defaultReturnValue(-1);
        final int[] cells = new int[CELLS];
        for (int index = 0; index < CELLS; index++) {
            final int value = identifiers.applyAsInt(index);
            int paletteIndex = indexes.get(value);
            if (paletteIndex == -1) {
                // New indices count upward, so the palette keeps first-seen order.
                paletteIndex = indexes.size();
                indexes.put(value, paletteIndex);
                palette[paletteIndex] = value;
            }
            cells[index] = paletteIndex;
        }
        // The palette is trimmed to the number of distinct states before packing.
        return packed(Arrays.copyOf(palette, indexes.size()), cell -> cells[cell]);
    }

    public NativeBlockSection with(final int index, final int state) {
        checkIndex(index);
        // An unchanged cell returns the same instance.
        if (this.state(index) == state) return this;
        // An existing entry is reused without a repack; the palette never shrinks, so replaced
        // states may stay as unused entries.
        for (int existing = 0; existing < this.palette.length; existing++) {
            if (this.palette[existing] == state) {
                final long[] changed = this.data.clone();
                put(changed, this.bits, index, existing);
                return new NativeBlockSection(this.palette, changed);
            }
        }
        // A palette with 4096 entries cannot grow, so the section is rebuilt with create, which
        // keeps only the states still in use.
        if (this.palette.length == CELLS) {
            return create(cell -> cell == index ? state : this.state(cell));
        }
        // The new state is appended at the end. A repack is needed because bits may grow: going
        // from 4 to 5 entries raises bits from 2 to 3.
        final int[] expanded = Arrays.copyOf(this.palette, this.palette.length + 1);
        final int added = expanded.length - 1;
        expanded[added] = state;
        return packed(expanded, cell -> cell == index ? added : this.paletteIndex(cell));
    }

    public int state(final int index) {
        checkIndex(index);
        return this.palette[this.paletteIndex(index)];
    }

    public int[] palette() {
        return this.palette.clone();
    }

    public long[] data() {
        return this.data.clone();
    }

    public static int index(final int x, final int y, final int z) {
        // Layout is y, then z, then x, each masked to 4 bits; (1,2,3) gives 3·256 + 2·16 + 1 =
        // 801, and values past 15 wrap.
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    private static NativeBlockSection packed(final int[] palette, final IntUnaryOperator indexes) {
        final int bits = bits(palette.length);
        final long[] data = new long[CELLS * bits / Long.SIZE];
        for (int index = 0; index < CELLS; index++) put(data, bits, index, indexes.applyAsInt(index));
        return new NativeBlockSection(palette, data);
    }

    private int paletteIndex(final int index) {
        if (this.bits == 0) return 0;
        // offset / 64 picks the long and offset % 64 the bit inside it; with 3 bits, index 21
        // starts at bit 63 of word 0.
        final int offset = index * this.bits;
        final int word = offset >>> 6;
        final int shift = offset & 63;
        long value = this.data[word] >>> shift;
        // When the bits run past this long, the high part comes from the next one; index 21 takes
        // 1 bit from word 0 and 2 bits from word 1.
        if (shift + this.bits > Long.SIZE) value |= this.data[word + 1] << (Long.SIZE - shift);
        return (int) (value & ((1L << this.bits) - 1L));
    }

    private static void put(final long[] data, final int bits, final int index, final int value) {
        if (bits == 0) return;
        final int offset = index * bits;
        final int word = offset >>> 6;
        final int shift = offset & 63;
        final long mask = (1L << bits) - 1L;
        // The old bits are cleared, then the new value is ORed in; value is not masked and must
        // fit in bits.
        data[word] = data[word] & ~(mask << shift) | ((long) value << shift);
        if (shift + bits > Long.SIZE) {
            final int remainder = shift + bits - Long.SIZE;
            // remainder is the count of bits in the next long, which are cleared and set the same
            // way.
            data[word + 1] = data[word + 1] & ~((1L << remainder) - 1L) | ((long) value >>> (Long.SIZE - shift));
        }
    }

    private static int bits(final int count) {
        // Gives the bits needed for indices 0 to count-1: 1 entry gives 0, 2 gives 1, 5 gives 3
        // and 4096 gives 12.
        return count == 1 ? 0 : Integer.SIZE - Integer.numberOfLeadingZeros(count - 1);
    }

    private static void checkIndex(final int index) {
        if (index < 0 || index >= CELLS) throw new IndexOutOfBoundsException(index);
    }

}
