/*
 * Names Java player action kinds; the constants carry no fields, only a name and a
 * declaration-order ordinal.
 */
package net.draberia.viabedrock.protocol.data.enums.java.generated;

public enum PlayerActionAction {
    START_DESTROY_BLOCK,
    CHANGE_DESTROY_DIRECTION,
    ABORT_DESTROY_BLOCK,
    STOP_DESTROY_BLOCK,
    DROP_ALL_ITEMS,
    DROP_ITEM,
    RELEASE_USE_ITEM,
    SWAP_ITEM_WITH_OFFHAND,
    STAB,
}
