/*
 * Holds one inventory action: its source, slot, and before and after items, each replaced by its
 * copy() result at construction.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public record InventoryActionData(
        InventorySource source,
        int slot,
        BedrockItem fromItem,
        BedrockItem toItem
) {
    public InventoryActionData {
        // A null item throws NullPointerException here, because copy() is called on it.
        fromItem = fromItem.copy();
        toItem = toItem.copy();
    }
}
