/*
 * Pairs a block's legacy numeric ID, which must be an unsigned short, with an auxiliary value, and
 * maps that ID to a numeric item ID.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

public record BlockItemDescriptor(int legacyId, short auxiliary) {

    public BlockItemDescriptor {
        if (legacyId < 0 || legacyId > 0xFFFF) throw new IllegalArgumentException("Block legacy ID must fit an unsigned short");
    }

    public int numericItemId() {
        return numericItemId(legacyId);
    }

    public static int numericItemId(final int legacyId) {
        if (legacyId < 0 || legacyId > 0xFFFF) throw new IllegalArgumentException("Block legacy ID must fit an unsigned short");
        // IDs up to 255 map to themselves, and higher IDs map to 255 - id wrapped to 16 bits: 256
        // gives 65535 and 300 gives 65491.
        return legacyId <= 255 ? legacyId : (255 - legacyId) & 0xFFFF;
    }

}
