/*
 * Describes a fixed-size array of packed integer values stored in int words, with a versioned
 * layout.
 */
package net.draberia.viabedrock.api.chunk.bitarray;

public interface BitArray {

    void set(int index, int value);

    int get(int index);

    int size();

    int[] getWords();

    BitArrayVersion getVersion();

    BitArray copy();

}
