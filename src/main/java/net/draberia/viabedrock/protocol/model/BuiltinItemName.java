/*
 * Builds Bedrock translation keys for built-in item names from an item identifier, optional
 * auxiliary data and NBT, and each permitted record produces one shape of key. Descriptor switches
 * on its kind and indexes fixed tables of colors, medicines, exploration maps and buckets. Block
 * asks the context's blockNames function for a name. Potion and Arrow look up BuiltinPotionNames
 * with the context's base game version, and Compound indexes a list of compound names. In several
 * kinds, missing auxiliary data is replaced by a value such as Short.MAX_VALUE or 255 that falls
 * outside the tables, so the default branch is taken.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.StringTag;

/// Built-in item name key shapes.
sealed interface BuiltinItemName permits BuiltinItemName.Fixed, BuiltinItemName.Descriptor, BuiltinItemName.Block, BuiltinItemName.Potion, BuiltinItemName.Arrow, BuiltinItemName.Compound { String key(String identifier, Short auxiliaryData, CompoundTag data, ItemNameContext context); record Fixed(String value) implements BuiltinItemName { public String key(String identifier, Short data, CompoundTag nbt, ItemNameContext context) { return value; } }
    /**
     * Selects the branch of Descriptor.key that builds the key, and each branch reads description
     * and variant in its own way.
     */
    enum Kind { DYE, BUCKET, WRITTEN_BOOK, EMPTY_MAP, FILLED_MAP, BED, BALLOON, BANNER, SHIELD, MEDICINE, GLOW_STICK, SPARKLER, BOARD }

    /**
     * description is the key prefix for the bed, banner, shield, medicine, map and book branches,
     * while variant is a COLORS index for DYE, a bucket variant for BUCKET and a filter flag for
     * WRITTEN_BOOK.
     */
    record Descriptor(Kind kind, String description, int variant) implements BuiltinItemName {
        /**
         * Indexed by color numbers 0 to 15, where index 5 is the fallback used by colored and by
         * glow sticks and sparklers.
         */
        private static final java.util.List<String> COLORS = java.util.List.of("black", "red", "green", "brown", "blue", "purple", "cyan", "silver", "gray", "pink", "lime", "yellow", "lightBlue", "magenta", "orange", "white");
        /**
         * Holds the same sixteen names in reverse order, so bed data 0 gives "white" while COLORS
         * index 0 is "black".
         */
        private static final java.util.List<String> BED_COLORS = java.util.List.of("white", "orange", "magenta", "lightBlue", "yellow", "lime", "pink", "gray", "silver", "cyan", "purple", "blue", "brown", "green", "red", "black");
        /**
         * Maps a color value to a COLORS index: 0 to 15 map to themselves and 16 to 19 fold back
         * to 0, 3, 4 and 15, so colored accepts values up to 19.
         */
        private static final java.util.List<Integer> EXTENDED_COLORS = java.util.List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 3, 4, 15);
        private static final java.util.List<String> MEDICINES = java.util.List.of("blindness", "nausea", "poison", "weakness");
        /**
         * These dye identifiers get the "_new.name" suffix, and only when auxiliary data is
         * present.
         */
        private static final java.util.Set<String> MODERN_DYES = java.util.Set.of("minecraft:black_dye", "minecraft:brown_dye", "minecraft:blue_dye", "minecraft:white_dye");
        /**
         * Keyed by filled-map auxiliary data; a value with no entry, including Short.MAX_VALUE for
         * missing data, falls through to the normal map name.
         */
        private static final java.util.Map<Integer, String> EXPLORATION_MAPS = java.util.Map.ofEntries(
                java.util.Map.entry(3, "monument"), java.util.Map.entry(4, "mansion"), java.util.Map.entry(5, "buried_treasure"),
                java.util.Map.entry(7, "village_snowy"), java.util.Map.entry(8, "village_taiga"), java.util.Map.entry(9, "village_plains"),
                java.util.Map.entry(10, "village_savanna"), java.util.Map.entry(11, "village_desert"), java.util.Map.entry(12, "jungle_temple"),
                java.util.Map.entry(13, "swamp_hut"), java.util.Map.entry(14, "trial_chambers"), java.util.Map.entry(15, "abandoned_camp_bamboo_jungle"),
                java.util.Map.entry(16, "abandoned_camp_birch_forest"), java.util.Map.entry(17, "abandoned_camp_cherry_grove"), java.util.Map.entry(18, "abandoned_camp_dappled_forest"),
                java.util.Map.entry(19, "abandoned_camp_extreme_hills_plus_trees"), java.util.Map.entry(20, "abandoned_camp_flower_forest"), java.util.Map.entry(21, "abandoned_camp_pale_garden"),
                java.util.Map.entry(22, "abandoned_camp_swampland"), java.util.Map.entry(23, "buried_ancient_city"), java.util.Map.entry(24, "buried_mineshaft"),
                java.util.Map.entry(25, "desert_pyramid"), java.util.Map.entry(26, "warm_ocean_ruins"));

        public String key(String identifier, Short data, CompoundTag nbt, ItemNameContext context) {
            return switch (kind) {
                // variant must be 0 to 15 or List.get throws; for example, variant 4 with
                // identifier "minecraft:blue_dye" and data 0 gives "item.dye.blue_new.name", and
                // the same with null data gives "item.dye.blue.name".
                case DYE -> "item.dye." + COLORS.get(variant) + (data != null && MODERN_DYES.contains(identifier) ? "_new.name" : ".name");
                case BUCKET -> bucket(variant, nbt);
                case WRITTEN_BOOK -> writtenBook(nbt);
                // Only auxiliary value 2 selects the locator variant, and null or any other value
                // gives the plain empty map.
                case EMPTY_MAP -> data != null && data == 2 ? "item.emptyLocatorMap.name" : "item.emptyMap.name";
                case FILLED_MAP -> filledMap(data, nbt);
                case BED -> {
                    // Missing data becomes 16, and any value of 16 or more, including negative
                    // shorts read as unsigned, uses BED_COLORS index 10; data 14 gives description
                    // + ".red.name".
                    int color = data == null ? 16 : Short.toUnsignedInt(data);
                    yield description + "." + BED_COLORS.get(color < 16 ? color : 10) + ".name";
                }
                // Balloon data is inverted, so data 0 gives color 15 ("white") and data 15 gives 0
                // ("black"); data 16 gives -1 and takes the fallback in colored.
                case BALLOON -> colored(data == null ? -1 : 15 - data);
                case BANNER -> {
                    Integer type = integer(nbt, "Type");
                    // A missing or zero Type names the banner by its color, Type 1 gives the
                    // illager captain key, and any other Type yields an empty string.
                    yield type == null || type == 0 ? colored(data == null ? -1 : Short.toUnsignedInt(data)) : type == 1 ? description + ".illager_captain.name" : "";
                }
                case SHIELD -> {
                    Integer base = integer(nbt, "Base");
                    // Without a Base key the plain name is used; a Base that is not an IntTag
                    // counts as color 0 and so gives "black".
                    yield nbt == null || !nbt.contains("Base") ? description + ".name" : colored(base == null ? 0 : base);
                }
                case MEDICINE -> {
                    // Only the low byte counts, so data 0x0102 reads as 2 ("poison"); missing data
                    // or a byte of 4 or more leaves an empty segment, as in description +
                    // "..name".
                    int value = data == null ? 255 : data & 0xFF;
                    yield description + "." + (value < MEDICINES.size() ? MEDICINES.get(value) : "") + ".name";
                }
                case GLOW_STICK, SPARKLER -> {
                    // The low five bits pick the color, and missing data becomes Short.MAX_VALUE,
                    // whose low bits are 31, so it falls back to index 5 just as values 16 to 31
                    // do.
                    int color = (data == null ? Short.MAX_VALUE : data) & 31;
                    yield (kind == Kind.SPARKLER ? "item.sparkler." : "item.glow_stick.") + COLORS.get(color < 16 ? color : 5) + ".name";
                }
                case BOARD -> {
                    // Low byte 1 or 2 selects a larger size; anything else, including missing
                    // data, gives oneByOne.
                    String size = switch (data == null ? 0 : data & 0xFF) { case 1 -> "twoByOne"; case 2 -> "threeByTwo"; default -> "oneByOne"; };
                    yield "tile.chalkboard." + size + ".name";
                }
            };
        }

        /**
         * Translates a color value through EXTENDED_COLORS into COLORS, and a negative value or a
         * value of 20 or more uses index 5.
         */
        private String colored(int color) {
            return description + "." + COLORS.get(color >= 0 && color < EXTENDED_COLORS.size() ? EXTENDED_COLORS.get(color) : 5) + ".name";
        }

        private String writtenBook(CompoundTag nbt) {
            // The filtered title is preferred only when the low byte of variant is 1 and the tag
            // has that key; an empty or non-string title falls back to the generic name below.
            String title = (variant & 0xFF) == 1 && nbt != null && nbt.contains("filteredTitle") ? string(nbt, "filteredTitle") : string(nbt, "title");
            return title.isEmpty() ? description + ".name" : title;
        }

        private String filledMap(Short data, CompoundTag nbt) {
            // Missing data becomes Short.MAX_VALUE so the lookup misses and the normal map path
            // runs.
            String exploration = EXPLORATION_MAPS.get(data == null ? Short.MAX_VALUE : data.intValue());
            if (exploration != null) return "item.map.exploration." + exploration + ".name";
            Integer name = integer(nbt, "map_name_index");
            // Without NBT the plain key is returned; with NBT it is a %-prefixed key followed by
            // the map name index, or by 0 when that is absent or not an IntTag, for example
            // "%<description>.name 3".
            return nbt == null ? description + ".name" : "%" + description + ".name " + (name == null ? 0 : name);
        }

        private static String bucket(int itemVariant, CompoundTag nbt) {
            // Only the low 16 bits of variant are matched below.
            int variant = itemVariant & 0xFFFF;
            String kind;
            // A custom name on any bucket, a BodyID on variant 4 or 12, or a GroupName on variant
            // 4 forces the custom fish key ahead of the variant table.
            if (!string(nbt, "CustomName").isEmpty() || (variant == 4 || variant == 12) && !string(nbt, "BodyID").isEmpty() || variant == 4 && !string(nbt, "GroupName").isEmpty()) kind = "bucketCustomFish";
            else kind = switch (variant) { case 1 -> "milk"; case 2 -> "bucketFish"; case 3 -> "bucketSalmon"; case 4 -> "bucketTropical"; case 5 -> "bucketPuffer"; case 8 -> "bucketWater"; case 10 -> "bucketLava"; case 11 -> "bucketPowderSnow"; case 12 -> "bucketAxolotl"; case 13 -> "bucketTadpole"; case 14 -> "bucketSulfurCube"; default -> "bucket"; };
            return "item." + kind + ".name";
        }

        private static String string(CompoundTag nbt, String name) {
            // Returns an empty string rather than null for missing NBT, a missing key or a
            // non-string tag, so callers can test with isEmpty.
            return nbt != null && nbt.get(name) instanceof StringTag value ? value.getValue() : "";
        }

        private static Integer integer(CompoundTag nbt, String name) {
            // Returns null for missing NBT, a missing key or a tag that is not an IntTag, so
            // callers can choose their own default.
            return nbt != null && nbt.get(name) instanceof IntTag value ? value.asInt() : null;
        }
    }

    enum BlockKind { BLOCK, LEAVES, WOOL, SAPLING }
    /**
     * block is passed to the context's blockNames function with the data or with null, and
     * description and fallback supply the key when no usable name comes back.
     */
    record Block(BlockKind kind, String block, String description, String fallback) implements BuiltinItemName {
        public String key(String identifier, Short data, CompoundTag nbt, ItemNameContext context) {
            var names = context.blockNames();
            if (kind == BlockKind.WOOL) {
                // Wool asks for the name without data, and only when data is present and not
                // Short.MAX_VALUE; otherwise, or on a null answer, it returns fallback.
                String color = data == null || data == Short.MAX_VALUE || block == null ? null : names.apply(block, null);
                return color == null ? fallback : color;
            }
            // Saplings without data skip this lookup, and other kinds pass Short.MAX_VALUE for
            // missing data.
            String name = block == null || kind == BlockKind.SAPLING && data == null ? null : names.apply(block, data == null ? Short.MAX_VALUE : data);
            // A sapling with no name asks for the generic sapling name, and an empty name uses the
            // description key.
            if (kind == BlockKind.SAPLING) return name == null ? names.apply("minecraft:sapling", null) : name.isEmpty() ? description + ".name" : name;
            // Retries without data when the data-specific lookup returned null.
            if (name == null && block != null) name = names.apply(block, null);
            if (name == null) name = "";
            // Only leaves replace an empty name with the description key, so other kinds can
            // return an empty string.
            return kind == BlockKind.LEAVES && name.isEmpty() ? description + ".name" : name;
        }
    }

    /**
     * mode 0 is a plain potion, 1 adds the grenade prefix and 2 the linger prefix; the constructor
     * rejects any other value.
     */
    record Potion(int mode) implements BuiltinItemName {
        public Potion { if (mode < 0 || mode > 2) throw new IllegalArgumentException("Invalid native potion item mode"); }
        public String key(String identifier, Short data, CompoundTag nbt, ItemNameContext context) {
            var definition = BuiltinPotionNames.get(data, context.baseGameVersion().get());
            String description = definition.description(), effect = definition.effect();
            // For example, description "strong" with effect "x" gives "%potion.prefix.strong
            // %potion.x.postfix", and no description with no effect gives
            // "%item.emptyPotion.name".
            String raw = (description.isEmpty() ? effect == null ? "%item.emptyPotion.name" : "%potion." + effect + ".postfix" : "%potion.prefix." + description + (effect == null ? " %item.potion.name" : " %potion." + effect + ".postfix"));
            raw = (mode == 1 ? "%potion.prefix.grenade " : mode == 2 ? "%potion.prefix.linger " : "") + raw;
            // The composite is kept when translating it gives something other than the same text
            // with % signs removed; otherwise a single-key name is built instead.
            if (!raw.replace("%", "").equals(context.translate().apply(raw))) return raw;
            String fallback = description.isEmpty() ? effect == null ? "emptyPotion" : effect : description;
            // The fallback prefers description, then effect, then "emptyPotion", and adds a suffix
            // for the mode, so mode 1 with description "strong" gives
            // "%potion.strong.splash.name".
            return "%potion." + fallback + (mode == 1 ? ".splash.name" : mode == 2 ? ".linger.name" : ".name");
        }
    }

    record Arrow(String description) implements BuiltinItemName {
        public String key(String identifier, Short data, CompoundTag nbt, ItemNameContext context) {
            // Data 0 is the plain arrow, and other data is shifted down by one, so data 1 reads
            // potion entry 0.
            if (data != null && data == 0) return description + ".name";
            // Missing data becomes Short.MAX_VALUE - 1, and the cast wraps Short.MIN_VALUE - 1
            // back to Short.MAX_VALUE.
            short potion = (short) ((data == null ? Short.MAX_VALUE : data) - 1);
            var definition = BuiltinPotionNames.get(potion, context.baseGameVersion().get());
            // The description wins over the effect, and a definition with neither gives "empty".
            String effect = !definition.description().isEmpty() ? definition.description() : definition.effect() == null ? "empty" : definition.effect();
            return "tipped_arrow.effect." + effect;
        }
    }

    record Compound() implements BuiltinItemName {
        private static final java.util.List<String> COMPOUNDS = java.util.List.of("salt", "sodiumoxide", "sodiumhydroxide", "magnesiumnitrate", "ironsulfide", "lithiumhydride", "sodiumhydride", "calciumbromide", "magnesiumoxide", "sodiumacetate", "luminol", "charcoal", "sugar", "aluminumoxide", "borontrioxide", "soap", "polyethylene", "garbage", "magnesiumsalts", "sulfate", "bariumsulfate", "potassiumchloride", "mercuricchloride", "ceriumchloride", "tungstenchloride", "calciumchloride", "water", "glue", "hypochlorite", "crudeoil", "latex", "potassiumiodide", "sodiumfluoride", "benzene", "ink", "hydrogenperoxide", "ammonia", "sodiumhypochlorite");
        public String key(String identifier, Short data, CompoundTag nbt, ItemNameContext context) {
            // Missing data or a low byte past the end of the list leaves an empty segment, giving
            // "item.compound..name".
            int value = data == null ? 255 : data & 0xFF; return "item.compound." + (value < COMPOUNDS.size() ? COMPOUNDS.get(value) : "") + ".name";
        }
    }
}
