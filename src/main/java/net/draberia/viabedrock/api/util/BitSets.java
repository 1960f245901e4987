package net.draberia.viabedrock.api.util;

import java.util.BitSet;

public final class BitSets {

    /**
     * Creates a new BitSet with the given length and sets the given flags.
     *
     * @param length The length of the BitSet
     * @param flags  The flags to set
     * @return The new BitSet
     */
    public static BitSet create(final int length, final Enum<?>... flags) {
        // The length is only an initial size. A flag with a higher ordinal still gets set because
        // BitSet grows. Bits follow enum ordinals, so reordering an enum changes which bits are
        // set.
        final BitSet bitSet = new BitSet(length);
        for (Enum<?> flag : flags) bitSet.set(flag.ordinal());
        return bitSet;
    }

    /**
     * Creates a new BitSet with the given length and sets the given flags.
     *
     * @param length The length of the BitSet
     * @param flags  The flags to set
     * @return The new BitSet
     */
    public static BitSet create(final int length, final int... flags) {
        final BitSet bitSet = new BitSet(length);
        // A negative flag makes BitSet.set throw IndexOutOfBoundsException.
        for (int flag : flags) bitSet.set(flag);
        return bitSet;
    }

    private BitSets() {
    }

}
