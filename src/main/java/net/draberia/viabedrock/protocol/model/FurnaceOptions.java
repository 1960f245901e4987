/*
 * Immutable furnace screen settings.
 */
package net.draberia.viabedrock.protocol.model;

public record FurnaceOptions(int furnaceType, int leftTab, boolean filtering, int layout) {

    public FurnaceOptions(int furnaceType, int leftTab, boolean filtering, int layout) {
        // furnaceType is written as one unsigned byte, so only 0 to 255 is accepted. The other
        // fields are not checked.
        if (furnaceType < 0 || furnaceType > 0xFF) {
            throw new IllegalArgumentException("Furnace type exceeds its wire range");
        }
        this.furnaceType = furnaceType;
        this.leftTab = leftTab;
        this.filtering = filtering;
        this.layout = layout;
    }

}
