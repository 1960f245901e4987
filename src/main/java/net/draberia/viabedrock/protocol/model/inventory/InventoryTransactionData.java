/*
 * Defines the payloads that can go with an inventory transaction, one record per kind of
 * transaction. A BedrockInventoryTransaction holds one of these, and consumers test for the
 * concrete record to learn which fields exist. The interface is not sealed, so implementations
 * outside the five records here are possible.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.HandSlot;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemReleaseActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseClientCooldownState;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseOnActorActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUsePredictedResult;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseTriggerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.Position3f;

public interface InventoryTransactionData {

    /**
     * An empty marker record; any two instances are equal, because records derive equals from
     * their components and there are none.
     */
    record NormalTransactionData() implements InventoryTransactionData {
    }

    /**
     * Also an empty marker, told apart from NormalTransactionData only by its type.
     */
    record MismatchTransactionData() implements InventoryTransactionData {
    }

    /**
     * Unlike InventoryActionData, this record has no compact constructor, so itemInHand is stored
     * exactly as passed, and so are the positions.
     */
    record UseItemTransactionData(
            ItemUseActionType actionType,
            ItemUseTriggerType triggerType,
            BlockPosition blockPosition,
            int face,
            int hotbarSlot,
            HandSlot handSlot,
            BedrockItem itemInHand,
            Position3f playerPosition,
            Position3f clickPosition,
            int blockRuntimeId,
            ItemUsePredictedResult predictedResult,
            ItemUseClientCooldownState clientCooldownState
    ) implements InventoryTransactionData {
    }

    /**
     * Names its target by a 64-bit entity runtime id rather than a block position, and stores
     * itemInHand as passed.
     */
    record UseItemOnEntityTransactionData(
            long entityRuntimeId,
            ItemUseOnActorActionType actionType,
            int hotbarSlot,
            BedrockItem itemInHand,
            Position3f playerPosition,
            Position3f clickPosition
    ) implements InventoryTransactionData {
    }

    /**
     * Carries a head position in place of the player and click positions that the other use
     * records hold.
     */
    record ReleaseItemTransactionData(
            ItemReleaseActionType actionType,
            int hotbarSlot,
            BedrockItem itemInHand,
            Position3f headPosition
    ) implements InventoryTransactionData {
    }

}
