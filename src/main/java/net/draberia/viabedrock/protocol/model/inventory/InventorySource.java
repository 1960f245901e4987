/*
 * Identifies where the items in an inventory action come from: a source type, a container id and
 * source flags.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceType;

public record InventorySource(
        InventorySourceType type,
        int containerId,
        InventorySourceFlags flags
) {
}
