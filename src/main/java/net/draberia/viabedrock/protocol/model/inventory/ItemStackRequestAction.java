/*
 * Models the single steps of an item stack request as a closed set of records. Each record carries
 * only the fields its step needs and reports its kind through getType. Code can therefore switch
 * either on the sealed record types or on the ItemStackRequestActionType that getType returns.
 * CraftLoomAction is the only record here that checks its arguments when built; the others accept
 * any values, including zero or negative counts.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackRequestActionType;
import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * Sealed with exactly thirteen permitted records, so a pattern switch over them can be exhaustive
 * without a default branch.
 */
public sealed interface ItemStackRequestAction permits
        ItemStackRequestAction.TakeAction,
        ItemStackRequestAction.PlaceAction,
        ItemStackRequestAction.SwapAction,
        ItemStackRequestAction.DropAction,
        ItemStackRequestAction.DestroyAction,
        ItemStackRequestAction.ConsumeAction,
        ItemStackRequestAction.BeaconPaymentAction,
        ItemStackRequestAction.MineBlockAction,
        ItemStackRequestAction.CraftRecipeAction,
        ItemStackRequestAction.CraftCreativeAction,
        ItemStackRequestAction.CraftRecipeOptionalAction,
        ItemStackRequestAction.CraftResultsDeprecatedAction,
        ItemStackRequestAction.CraftLoomAction {

    /**
     * Each record returns one fixed constant, and no two records return the same one. Some names
     * differ from the record name: BeaconPaymentAction maps to ScreenBeaconPayment,
     * MineBlockAction to ScreenHUDMineBlock and CraftResultsDeprecatedAction to CraftResults.
     */
    public ItemStackRequestActionType getType();

    /**
     * Has exactly the same components as PlaceAction, so only the record class and getType tell
     * the two apart; equals is false between them even when every field matches.
     */
    record TakeAction(int count, ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Take;
        }

    }

    record PlaceAction(int count, ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Place;
        }

    }

    /**
     * Has no count, unlike TakeAction and PlaceAction; only the two slots are given.
     */
    record SwapAction(ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Swap;
        }

    }

    /**
     * Names its single slot item rather than source; DestroyAction and ConsumeAction share this
     * count-plus-slot shape but have no randomly flag.
     */
    record DropAction(int count, ItemStackRequestSlotInfo item, boolean randomly) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Drop;
        }

    }

    record DestroyAction(int count, ItemStackRequestSlotInfo item) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Destroy;
        }

    }

    record ConsumeAction(int count, ItemStackRequestSlotInfo item) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Consume;
        }

    }

    /**
     * Holds two plain ints with no range checks, and no slot info at all.
     */
    record BeaconPaymentAction(int primaryEvent, int secondaryEvent) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.ScreenBeaconPayment;
        }

    }

    /**
     * Refers to the hotbar by a plain slot number instead of an ItemStackRequestSlotInfo, and
     * carries a stack network id directly.
     */
    record MineBlockAction(int hotbarSlot, int predictedDurability, int stackNetworkId) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.ScreenHUDMineBlock;
        }

    }

    /**
     * numberOfRequestedCrafts is not checked here, so zero or negative values pass through.
     */
    record CraftRecipeAction(int recipeNetworkId, int numberOfRequestedCrafts) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftRecipe;
        }

    }

    /**
     * Has the same shape as CraftRecipeAction, but its id refers to a creative item rather than a
     * recipe.
     */
    record CraftCreativeAction(int creativeItemNetworkId, int numberOfRequestedCrafts) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftCreative;
        }

    }

    /**
     * filteredStringIndex is kept as a raw int; nothing in this record bounds it.
     */
    record CraftRecipeOptionalAction(int recipeNetworkId, int filteredStringIndex) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftRecipeOptional;
        }

    }

    record CraftLoomAction(String pattern, int timesCrafted) implements ItemStackRequestAction {
        public CraftLoomAction {
            // Rejects a null or empty pattern and any timesCrafted outside 1..255. For example, 0
            // and 256 throw IllegalArgumentException, while 1 and 255 are accepted.
            if (pattern == null || pattern.isEmpty() || timesCrafted < 1 || timesCrafted > 0xFF) {
                throw new IllegalArgumentException("Invalid loom craft action");
            }
        }

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftLoom;
        }
    }

    /**
     * Stores resultItems exactly as passed, without List.copyOf or per-item copy() as other
     * records in this package use.
     */
    record CraftResultsDeprecatedAction(List<BedrockItem> resultItems, int timesCrafted) implements ItemStackRequestAction {

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftResults;
        }

    }

}
