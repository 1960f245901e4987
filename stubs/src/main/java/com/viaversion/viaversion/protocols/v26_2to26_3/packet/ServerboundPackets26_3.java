// Stand-in for the translation host's API: see stubs/README.md.
package com.viaversion.viaversion.protocols.v26_2to26_3.packet;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;

/** Java 26.3 play packets sent by the client; ids are the stand-in's own numbering. */
public enum ServerboundPackets26_3 implements ServerboundPacketType {
    CUSTOM_PAYLOAD,
    SELECT_TRADE,
    SET_JIGSAW_BLOCK,
    MOVE_PLAYER_POS,
    MOVE_PLAYER_POS_ROT,
    MOVE_PLAYER_ROT,
    MOVE_PLAYER_STATUS_ONLY,
    PLAYER_INPUT,
    CLIENT_INFORMATION,
    SET_GAME_RULE,
    CUSTOM_CLICK_ACTION,
    USE_ITEM_ON,
    PLAYER_ACTION,
    INTERACT,
    CONTAINER_CLICK,
    CONTAINER_BUTTON_CLICK,
    CONTAINER_CLOSE,
    SET_CARRIED_ITEM,
    SET_CREATIVE_MODE_SLOT,
    SELECT_BUNDLE_ITEM,
    PLACE_RECIPE,
    RECIPE_BOOK_CHANGE_SETTINGS,
    PLAYER_LOADED,
    RESOURCE_PACK,
    USE_ITEM,
    PLAYER_COMMAND,
    ACCEPT_TELEPORTATION;

    @Override
    public int getId() {
        return this.ordinal();
    }

    @Override
    public String getName() {
        return this.name();
    }
}
