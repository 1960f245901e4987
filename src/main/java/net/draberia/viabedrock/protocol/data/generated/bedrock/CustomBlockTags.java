/*
 * Gathers Bedrock block tag names as string constants. Each value is the lowercase snake_case
 * spelling of its constant's name, with no namespace prefix. The class keeps no state and has no
 * methods, so any of its fields can stand in for the matching literal wherever a tag is needed.
 */
package net.draberia.viabedrock.protocol.data.generated.bedrock;

/**
 * Every field is a static final String set from a literal, which makes each one a compile-time
 * constant that javac copies into the classes that use it. After a value changes, those classes
 * must be recompiled or they keep the old text.
 */
public class CustomBlockTags {

    /**
     * Values are bare strings without a "minecraft:" prefix, so a plain equality check against a
     * namespaced name such as "minecraft:anvil" will not match.
     */
    public static final String ANVIL = "anvil";
    public static final String BANNER = "banner";
    public static final String BARREL = "barrel";
    public static final String BEACON = "beacon";
    public static final String BED = "bed";
    public static final String BEEHIVE = "beehive";
    public static final String BELL = "bell";
    public static final String BLAST_FURNACE = "blast_furnace";
    public static final String BREWING_STAND = "brewing_stand";
    public static final String BRUSHABLE_BLOCK = "brushable_block";
    public static final String CALIBRATED_SCULK_SENSOR = "calibrated_sculk_sensor";
    public static final String CAMPFIRE = "campfire";
    public static final String CAULDRON = "cauldron";
    public static final String CHEST = "chest";
    public static final String CHISELED_BOOKSHELF = "chiseled_bookshelf";
    public static final String COMMAND_BLOCK = "command_block";
    public static final String COMPARATOR = "comparator";
    public static final String CONDUIT = "conduit";
    /**
     * Field order carries no meaning: the constants are independent, so inserting or reordering
     * entries changes no value.
     */
    public static final String COPPER_GOLEM_STATUE = "copper_golem_statue";
    public static final String CARTOGRAPHY_TABLE = "cartography_table";
    public static final String CRAFTER = "crafter";
    public static final String CREAKING_HEART = "creaking_heart";
    public static final String DAYLIGHT_DETECTOR = "daylight_detector";
    public static final String DECORATED_POT = "decorated_pot";
    public static final String DISPENSER = "dispenser";
    public static final String DROPPER = "dropper";
    public static final String ENCHANTING_TABLE = "enchanting_table";
    public static final String END_GATEWAY = "end_gateway";
    public static final String END_PORTAL = "end_portal";
    public static final String ENDER_CHEST = "ender_chest";
    public static final String FLOWER_POT = "flower_pot";
    public static final String FURNACE = "furnace";
    public static final String GRINDSTONE = "grindstone";
    public static final String HANGING_SIGN = "hanging_sign";
    public static final String HOPPER = "hopper";
    public static final String ITEM_FRAME = "item_frame";
    public static final String JIGSAW = "jigsaw";
    public static final String JUKEBOX = "jukebox";
    public static final String LECTERN = "lectern";
    public static final String LODESTONE = "lodestone";
    public static final String LOOM = "loom";
    public static final String MOB_SPAWNER = "mob_spawner";
    public static final String MOVING_BLOCK = "moving_block";
    public static final String NETHER_REACTOR = "nether_reactor";
    public static final String NOTE_BLOCK = "note_block";
    public static final String PISTON = "piston";
    public static final String SCULK_CATALYST = "sculk_catalyst";
    public static final String SCULK_SENSOR = "sculk_sensor";
    public static final String SCULK_SHRIEKER = "sculk_shrieker";
    /**
     * "shelf" and "chiseled_bookshelf" are separate tags, so an exact-string check for one never
     * matches the other.
     */
    public static final String SHELF = "shelf";
    public static final String SHULKER_BOX = "shulker_box";
    public static final String SIGN = "sign";
    public static final String SKULL = "skull";
    public static final String SMITHING_TABLE = "smithing_table";
    public static final String SMOKER = "smoker";
    public static final String SPORE_BLOSSOM = "spore_blossom";
    public static final String STRUCTURE_BLOCK = "structure_block";
    public static final String TRAPPED_CHEST = "trapped_chest";
    public static final String TRIAL_SPAWNER = "trial_spawner";
    public static final String VAULT = "vault";
    public static final String WATER = "water";
    public static final String WORKBENCH = "workbench";

}
