// Stand-in for the translation host's API: see stubs/README.md.
package com.viaversion.viaversion.protocols.v26_2to26_3.packet;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

/** Java 26.3 play packets sent to the client; ids are the stand-in's own numbering. */
public enum ClientboundPackets26_3 implements ClientboundPacketType {
    ADD_ENTITY,
    CLEAR_DIALOG,
    CONTAINER_SET_CONTENT,
    CONTAINER_SET_DATA,
    CUSTOM_PAYLOAD,
    ENTITY_POSITION_SYNC,
    LOGIN,
    MERCHANT_OFFERS,
    MOUNT_SCREEN_OPEN,
    OPEN_SCREEN,
    RECIPE_BOOK_SETTINGS,
    REMOVE_ENTITIES,
    SET_ENTITY_DATA,
    SHOW_DIALOG,
    TRACKED_WAYPOINT,
    PLAYER_POSITION,
    PLAYER_ABILITIES,
    PLAYER_INFO_UPDATE,
    PLAYER_INFO_REMOVE,
    CHANGE_DIFFICULTY,
    GAME_EVENT,
    GAME_RULE_VALUES,
    SET_TIME,
    SET_TITLE_TEXT,
    SET_SUBTITLE_TEXT,
    SET_ACTION_BAR_TEXT,
    SET_TITLES_ANIMATION,
    CLEAR_TITLES,
    SET_OBJECTIVE,
    SET_DISPLAY_OBJECTIVE,
    SET_SCORE,
    RESET_SCORE,
    BLOCK_CHANGED_ACK,
    BLOCK_UPDATE,
    FORGET_LEVEL_CHUNK,
    LEVEL_CHUNK_WITH_LIGHT,
    SET_CHUNK_CACHE_CENTER,
    SET_CHUNK_CACHE_RADIUS,
    MAP_ITEM_DATA,
    SOUND,
    ANIMATE,
    LEVEL_PARTICLES,
    SET_PASSENGERS,
    STOP_SOUND,
    LEVEL_EVENT,
    SET_EQUIPMENT,
    CONTAINER_CLOSE,
    RESPAWN,
    COOLDOWN,
    RESOURCE_PACK_PUSH,
    SET_HELD_SLOT,
    BLOCK_ENTITY_DATA,
    ROTATE_HEAD,
    SET_ENTITY_MOTION,
    RECIPE_BOOK_ADD;

    @Override
    public int getId() {
        return this.ordinal();
    }

    @Override
    public String getName() {
        return this.name();
    }
}
