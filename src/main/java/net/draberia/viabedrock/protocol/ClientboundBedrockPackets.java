package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

/**
 * Bedrock packets sent by the server, with their packet ids.
 */
public enum ClientboundBedrockPackets implements ClientboundPacketType {

    PLAY_STATUS(2),
    START_GAME(11),
    ADD_PLAYER(12),
    ADD_ACTOR(13),
    REMOVE_ACTOR(14),
    ADD_ITEM_ACTOR(15),
    MOVE_ACTOR_ABSOLUTE(18),
    MOVE_PLAYER(19),
    UPDATE_BLOCK(21),
    LEVEL_EVENT(25),
    ACTOR_EVENT(27),
    UPDATE_ATTRIBUTES(29),
    MOB_EQUIPMENT(31),
    MOB_ARMOR_EQUIPMENT(32),
    SET_ACTOR_DATA(39),
    SET_ACTOR_MOTION(40),
    SET_ACTOR_LINK(41),
    ANIMATE(44),
    BLOCK_ENTITY_DATA(56),
    LEVEL_CHUNK(58),
    SET_PLAYER_GAME_TYPE(62),
    PLAYER_LIST(63),
    CHUNK_RADIUS_UPDATED(70),
    GAME_RULES_CHANGED(72),
    UPDATE_TRADE(80),
    PLAY_SOUND(86),
    STOP_SOUND(87),
    SET_TITLE(88),
    PLAYER_SKIN(93),
    MODAL_FORM_REQUEST(100),
    SET_DEFAULT_GAME_TYPE(105),
    REMOVE_OBJECTIVE(106),
    SET_DISPLAY_OBJECTIVE(107),
    SET_SCORE(108),
    MOVE_ACTOR_DELTA(111),
    SPAWN_PARTICLE_EFFECT(118),
    NETWORK_CHUNK_PUBLISHER_UPDATE(121),
    LEVEL_SOUND_EVENT(123),
    EMOTE(138),
    CREATIVE_CONTENT(145),
    EMOTE_LIST(152),
    ANIMATE_ENTITY(158),
    CAMERA_SHAKE(159),
    CORRECT_PLAYER_MOVE_PREDICTION(161),
    ITEM_REGISTRY(162),
    SYNC_ACTOR_PROPERTY(165),
    NPC_DIALOGUE(169),
    UPDATE_SUB_CHUNK_BLOCKS(172),
    SUB_CHUNK(174),
    UPDATE_ABILITIES(187),
    UPDATE_ADVENTURE_SETTINGS(188),
    UPDATE_CLIENT_INPUT_LOCKS(196),
    CAMERA_PRESETS(198),
    CAMERA_INSTRUCTION(300),
    SET_HUD(308),
    CAMERA_AIM_ASSIST(316),
    MOVEMENT_EFFECT(318),
    CAMERA_AIM_ASSIST_PRESETS(320),
    CONTROL_SCHEME_SET(327),
    VOXEL_SHAPES(337),
    CAMERA_SPLINE(338),
    CAMERA_AIM_ASSIST_ACTOR_PRIORITY(339),
    LOCATOR_BAR(341),
    CLIENTBOUND_UPDATE_SOUND_DATA(348);

    private final int id;

    ClientboundBedrockPackets(final int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name();
    }

}
