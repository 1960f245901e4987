package net.draberia.viabedrock.protocol.model;

/**
 * Plain holder of tab, filter and layout settings; no field is validated.
 */
public record InventoryOptions(int leftTab, int rightTab, boolean filtering, int inventoryLayout, int craftingLayout) {
}
