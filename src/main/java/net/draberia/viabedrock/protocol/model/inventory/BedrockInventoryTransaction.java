/*
 * Groups one inventory transaction: a legacy request id with its slot lists, the item actions, a
 * complex transaction type and data specific to that type.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;

public record BedrockInventoryTransaction(
        int legacyRequestId,
        List<LegacySetItemSlotData> legacySlots,
        List<InventoryActionData> actions,
        ComplexInventoryTransaction_Type transactionType,
        InventoryTransactionData transactionData
) {
}
