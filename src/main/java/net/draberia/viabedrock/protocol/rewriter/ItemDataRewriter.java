/*
 * Converts the NBT and auxiliary value of a Bedrock item into structured data components on the
 * matching Java item. handleItem is the entry point: it branches on the Bedrock identifier and
 * tag, calls the static helpers for lore, books, banners, fireworks and crossbow projectiles, and
 * writes each result into the Java item's data container. Most helpers return null or an empty
 * array when nothing usable is found, so the caller can skip the component. registryIndex and
 * enumIndex turn identifiers into numeric ids by their position in a registry compound or an enum
 * key array. withBedrockItemData records the Bedrock identifier, native stack and animation data
 * in a copy of the Java custom data tag.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.minecraft.data.StructuredData;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.data.BannerPatternLayer;
import com.viaversion.viaversion.api.minecraft.item.data.BlockStateProperties;
import com.viaversion.viaversion.api.minecraft.item.data.DyedColor;
import com.viaversion.viaversion.api.minecraft.item.data.Enchantments;
import com.viaversion.viaversion.api.minecraft.item.data.EnumTypes;
import com.viaversion.viaversion.api.minecraft.item.data.FilterableComponent;
import com.viaversion.viaversion.api.minecraft.item.data.FilterableString;
import com.viaversion.viaversion.api.minecraft.item.data.PotionContents;
import com.viaversion.viaversion.api.minecraft.item.data.PotionEffect;
import com.viaversion.viaversion.api.minecraft.item.data.PotionEffectData;
import com.viaversion.viaversion.api.minecraft.item.data.WritableBook;
import com.viaversion.viaversion.api.minecraft.item.data.WrittenBook;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.libs.mcstructs.text.utils.TextUtils;
import com.viaversion.viaversion.util.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.util.RegistryUtil;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.DyeColor;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Enchant_Type;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FireworkData;
import net.draberia.viabedrock.protocol.model.ItemAnimationData;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Stateless holder of static conversion helpers; the private constructor at the end keeps it from
 * being instantiated.
 */
public final class ItemDataRewriter {

    /**
     * Keys under which withBedrockItemData stores Bedrock-only data in the Java custom data
     * compound, so it can be read back from the Java item later.
     */
    public static final String BEDROCK_STACK_TAG = "viabedrock:item_stack";
    public static final String BEDROCK_IDENTIFIER_TAG = "viabedrock:item_identifier";
    public static final String BEDROCK_ANIMATION_TAG = "viabedrock:item_animation";
    public static final String BEDROCK_USE_DURATION_TAG = "viabedrock:item_use_duration";

    /**
     * Only these identifiers have a Bedrock customColor turned into a Java dyed colour component.
     */
    private static final Set<String> DYED_LEATHER_ARMOR_ITEMS = Set.of("minecraft:leather_helmet", "minecraft:leather_chestplate", "minecraft:leather_leggings", "minecraft:leather_boots");

    /**
     * Reads potion data, a BlockStateTag compound and an instrument name from an override
     * compound, setting each component only when it resolves. The instrument id is the name's
     * position in the registries' "minecraft:instrument" compound; a missing registry or unknown
     * name yields -1 and nothing is set.
     */
    static void applyJavaOverride(CompoundTag override, StructuredDataContainer data, CompoundTag registries) {
        PotionContents potionContents = potionContents(override);
        if (potionContents != null) data.set(StructuredDataKey.POTION_CONTENTS1_21_2, potionContents);
        BlockStateProperties blockState = blockStateProperties(override.getCompoundTag("BlockStateTag"));
        if (blockState != null) data.set(StructuredDataKey.BLOCK_STATE, blockState);
        if (override.get("instrument") instanceof StringTag instrument) {
            CompoundTag instrumentRegistry = registries.getCompoundTag("minecraft:instrument");
            int instrumentId = registryIndex(instrumentRegistry, instrument.getValue());
            if (instrumentId >= 0) data.set(StructuredDataKey.INSTRUMENT26_1, Holder.of(instrumentId));
        }
    }

    /**
     * Lore with no translation step: raw text goes to resolveRawText with the identity function.
     */
    static Tag[] itemLore(CompoundTag display) {
        return itemLore(display, Function.identity());
    }

    /**
     * Returns null when display has no Lore list, which handleItem uses to leave LORE unset. Each
     * entry gets the legacy purple italic prefix and is then split on newlines, so two entries
     * where one holds a single newline produce three lore tags. Entries that are not strings
     * become empty lines rather than being dropped, keeping the line count.
     */
    static Tag[] itemLore(CompoundTag display, Function<String, String> translator) {
        if (!(display.get("Lore") instanceof ListTag<?> lore)) return null;
        List<Tag> lines = new ArrayList<>();
        for (Tag entry : lore) {
            String text = entry instanceof StringTag stringTag ? TextUtil.resolveRawText(stringTag.getValue(), translator) : "";
            for (TextComponent line : TextUtils.split(TextUtil.stringToTextComponent("\u00A75\u00A7o" + text), "\n", false)) {
                lines.add(TextUtil.textComponentToNbt(line));
            }
        }
        return lines.toArray(Tag[]::new);
    }

    /**
     * Builds potion contents from the Potion name, CustomPotionColor and custom_potion_effects. An
     * unknown Potion name leaves the potion id null instead of failing; null is returned only when
     * potion, colour and effects are all absent.
     */
    static PotionContents potionContents(CompoundTag override) {
        Integer potion = null;
        if (override.get("Potion") instanceof StringTag potionTag) {
            int id = enumIndex(EnumTypes.POTION.keys(), potionTag.getValue());
            if (id >= 0) potion = id;
        }
        Integer customColor = override.get("CustomPotionColor") instanceof NumberTag color ? color.asInt() : null;
        List<PotionEffect> effects = new ArrayList<>();
        if (override.get("custom_potion_effects") instanceof ListTag<?> customEffects) {
            for (Tag effectTag : customEffects) {
                if (effectTag instanceof CompoundTag effect && effect.get("id") instanceof StringTag idTag) {
                    int effectId = enumIndex(EnumTypes.MOB_EFFECT.keys(), idTag.getValue());
                    // Effects whose id is not in the Java mob effect keys are skipped, so one bad
                    // entry does not drop the others.
                    if (effectId < 0) continue;
                    int amplifier = effect.get("amplifier") instanceof NumberTag amplifierTag ? amplifierTag.asInt() : 0;
                    int duration = effect.get("duration") instanceof NumberTag durationTag ? durationTag.asInt() : 0;
                    // Ambient defaults to false when absent, while particles and icon default to
                    // true and are turned off only by a present zero byte.
                    boolean ambient = effect.get("ambient") instanceof NumberTag bedrockAmbient && bedrockAmbient.asByte() != 0;
                    boolean showParticles = !(effect.get("show_particles") instanceof NumberTag bedrockParticles) || bedrockParticles.asByte() != 0;
                    boolean showIcon = !(effect.get("show_icon") instanceof NumberTag bedrockIcon) || bedrockIcon.asByte() != 0;
                    effects.add(new PotionEffect(effectId, new PotionEffectData(amplifier, duration, ambient, showParticles, showIcon, null)));
                }
            }
        }
        return potion == null && customColor == null && effects.isEmpty() ? null : new PotionContents(potion, customColor, effects.toArray(PotionEffect[]::new));
    }

    /**
     * Flattens a block state compound to string properties; numeric tags are written as integers,
     * so an IntTag 3 becomes "3", and other tag types are ignored. Null is returned for a null,
     * empty or entirely unusable compound.
     */
    static BlockStateProperties blockStateProperties(CompoundTag blockState) {
        if (blockState == null || blockState.isEmpty()) return null;
        Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, Tag> entry : blockState.entrySet()) {
            if (entry.getValue() instanceof StringTag string) {
                properties.put(entry.getKey(), string.getValue());
            } else if (entry.getValue() instanceof NumberTag number) {
                properties.put(entry.getKey(), Integer.toString(number.asInt()));
            }
        }
        return properties.isEmpty() ? null : new BlockStateProperties(properties);
    }

    /**
     * The id is the zero-based position of the matching key in the compound's key iteration order,
     * so it depends on the registry keeping entries in registry order. Keys are compared as Key
     * values, not raw strings. Returns -1 for a null registry or no match.
     */
    static int registryIndex(CompoundTag registry, String identifier) {
        if (registry == null) return -1;
        int index = 0;
        for (String key : registry.keySet()) {
            if (Key.of(key).equals(Key.of(identifier))) return index;
            index++;
        }
        return -1;
    }

    /**
     * Same linear position search as registryIndex, over a fixed array of enum keys.
     */
    private static int enumIndex(Key[] keys, String identifier) {
        Key key = Key.of(identifier);
        for (int index = 0; index < keys.length; index++) {
            if (keys[index].equals(key)) return index;
        }
        return -1;
    }

    /**
     * Copies at most 100 pages, so a 150-page Bedrock book keeps its first 100. A page that is not
     * a compound or lacks text becomes an empty string, keeping page positions. Returns null when
     * there is no pages list.
     */
    static WritableBook writableBook(CompoundTag bedrockTag) {
        if (!(bedrockTag.get("pages") instanceof ListTag<?> pages)) return null;
        FilterableString[] javaPages = new FilterableString[Math.min(pages.size(), 100)];
        for (int index = 0; index < javaPages.length; index++) {
            Tag page = pages.get(index);
            String text = page instanceof CompoundTag content ? content.getString("text", "") : "";
            javaPages[index] = new FilterableString(text, null);
        }
        return new WritableBook(javaPages);
    }

    static WrittenBook writtenBook(CompoundTag bedrockTag) {
        if (!(bedrockTag.get("pages") instanceof ListTag<?> pages)) return null;
        FilterableComponent[] javaPages = new FilterableComponent[Math.min(pages.size(), 100)];
        for (int index = 0; index < javaPages.length; index++) {
            Tag page = pages.get(index);
            String text = page instanceof CompoundTag content ? content.getString("text", "") : "";
            // Written books carry text components, so each page string is converted to NBT text
            // rather than kept as a plain string.
            javaPages[index] = new FilterableComponent(TextUtil.stringToNbt(text), null);
        }
        FilterableString title = new FilterableString(bedrockTag.getString("title", ""), null);
        // Generation is clamped to 0..3: a stored 7 becomes 3, -2 becomes 0, and a missing tag
        // gives 0.
        int generation = bedrockTag.get("generation") instanceof NumberTag generationTag ? Math.max(0, Math.min(generationTag.asInt(), 3)) : 0;
        return new WrittenBook(title, bedrockTag.getString("author", ""), generation, javaPages, true);
    }

    /**
     * Never returns null: no chargedItem, a Count of 0, an identifier other than arrow or firework
     * rocket, or an empty converted stack all give an empty array. At most one projectile is
     * returned.
     */
    static Item[] chargedProjectiles(CompoundTag bedrockTag, Function<CompoundTag, Item> convert) {
        CompoundTag charged = bedrockTag == null ? null : bedrockTag.getCompoundTag("chargedItem");
        if (charged == null || charged.getByte("Count") == 0) return new Item[0];
        String identifier = charged.getString("Name", "");
        if (!identifier.equals("minecraft:arrow") && !identifier.equals("minecraft:firework_rocket")) return new Item[0];
        Item projectile = convert.apply(charged);
        return projectile == null || projectile.isEmpty() ? new Item[0] : new Item[]{projectile};
    }

    /**
     * Tells whether an auxiliary value lies in the inclusive range handled for that item; for
     * suspicious stew 12 is true and 13 false. Any other identifier is false.
     */
    static boolean hasNativeAuxiliaryValue(String identifier, int value) {
        return switch (identifier) {
            case "minecraft:ominous_bottle" -> value >= 0 && value <= 4;
            case "minecraft:suspicious_stew" -> value >= 0 && value <= 12;
            case "minecraft:firework_star" -> value >= 0 && value <= 15;
            default -> false;
        };
    }

    /**
     * Each Bedrock pattern code goes through mappings to a Java pattern name, then to its index in
     * the banner pattern registry. A missing Color uses black's Bedrock id. Layers with an
     * unmapped pattern or unknown colour are dropped individually, and surviving layers keep their
     * order.
     */
    public static BannerPatternLayer[] bannerPatterns(CompoundTag tag, CompoundTag registry, Map<String, String> mappings) {
        ListTag<CompoundTag> patterns = tag.getListTag("Patterns", CompoundTag.class);
        if (patterns == null) return new BannerPatternLayer[0];
        List<BannerPatternLayer> result = new ArrayList<>();
        for (CompoundTag layer : patterns) {
            String name = mappings.get(layer.getString("Pattern", ""));
            DyeColor color = DyeColor.getByBedrockId(layer.getInt("Color", DyeColor.BLACK.bedrockId()));
            int id = name == null ? -1 : registryIndex(registry, name);
            if (id >= 0 && color != null) result.add(new BannerPatternLayer(Holder.of(id), color.javaId()));
        }
        return result.toArray(BannerPatternLayer[]::new);
    }

    /**
     * bedrockTag may be null; only the ominous bottle, firework rocket and crossbow branches run
     * without it, everything else sits inside the null check below.
     */
    public static void handleItem(final UserConnection user, final String identifier, final BedrockItem bedrockItem, final CompoundTag bedrockTag, final Item javaItem) {
        // The mask reads the auxiliary value as unsigned 16 bits, so data 3 gives amplifier 3
        // while -1 becomes 65535, fails the range check and sets nothing.
        if (identifier.equals("minecraft:ominous_bottle") && hasNativeAuxiliaryValue(identifier, bedrockItem.data() & 0xFFFF)) {
            javaItem.dataContainer().set(StructuredDataKey.OMINOUS_BOTTLE_AMPLIFIER, bedrockItem.data() & 0xFFFF);
        }

        if (identifier.equals("minecraft:firework_rocket")) {
            // A rocket always gets the FIREWORKS component; with no tag or no Fireworks compound,
            // null is what FireworkData.fireworks receives.
            javaItem.dataContainer().set(StructuredDataKey.FIREWORKS, FireworkData.fireworks(bedrockTag == null ? null : bedrockTag.getCompoundTag("Fireworks")));
        } else if (identifier.equals("minecraft:firework_star") && bedrockTag != null && bedrockTag.get("FireworksItem") instanceof CompoundTag explosion) {
            javaItem.dataContainer().set(StructuredDataKey.FIREWORK_EXPLOSION, FireworkData.explosion(explosion));
        }
        if (identifier.equals("minecraft:crossbow")) {
            // Conversion of the charged item is done by the connection's ItemRewriter; a crossbow
            // always receives this component, empty when nothing is loaded.
            javaItem.dataContainer().set(VersionedTypes.V26_3.structuredDataKeys().chargedProjectiles, chargedProjectiles(bedrockTag, user.get(ItemRewriter.class)::javaItemStack));
        }

        if (bedrockTag != null) {
            if (bedrockTag.get("display") instanceof CompoundTag display) {
                // Lore text passes through the resource pack's text lookup before formatting.
                Tag[] lore = itemLore(display, user.get(ResourcePackStorage.class).getTexts().lookup());
                if (lore != null) javaItem.dataContainer().set(StructuredDataKey.LORE, lore);
            }
            if (identifier.equals("minecraft:banner")) {
                javaItem.dataContainer().set(StructuredDataKey.BANNER_PATTERNS,
                    bannerPatterns(bedrockTag, BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag("minecraft:banner_pattern"), BedrockProtocol.MAPPINGS.getBedrockToJavaBannerPatterns()));
            }
            if (DYED_LEATHER_ARMOR_ITEMS.contains(identifier) && bedrockTag.get("customColor") instanceof IntTag colorTag) {
                // Masking keeps the low 24 RGB bits and drops any alpha byte, so 0xFF3366CC
                // becomes 0x3366CC.
                javaItem.dataContainer().set(StructuredDataKey.DYED_COLOR1_21_5, new DyedColor(colorTag.asInt() & 0xFFFFFF));
            }
            if (identifier.equals("minecraft:writable_book")) {
                WritableBook content = writableBook(bedrockTag);
                if (content != null) javaItem.dataContainer().set(StructuredDataKey.WRITABLE_BOOK_CONTENT, content);
            } else if (identifier.equals("minecraft:written_book")) {
                WrittenBook content = writtenBook(bedrockTag);
                if (content != null) javaItem.dataContainer().set(StructuredDataKey.WRITTEN_BOOK_CONTENT, content);
            }

            // Bedrock durability damage is copied unchanged as the Java damage value.
            if (bedrockTag.get("Damage") instanceof NumberTag durability) {
                javaItem.dataContainer().set(StructuredDataKey.DAMAGE, durability.asInt());
            }

            if (bedrockTag.get("ench") instanceof ListTag<?> enchantments) {
                // Enchantments already on the item are kept and extended. A fresh set is created
                // only when the component is absent or empty.
                // An enchanted book stores its enchantments.
                final StructuredDataKey<Enchantments> enchantmentsKey = identifier.equals("minecraft:enchanted_book") ? StructuredDataKey.STORED_ENCHANTMENTS1_21_5 : StructuredDataKey.ENCHANTMENTS1_21_5;
                final StructuredData<Enchantments> enchantmentsData = javaItem.dataContainer().getData(enchantmentsKey);
                final Enchantments javaEnchantments;
                // Reusing an existing non-empty component means enchantments set earlier on this
                // item are extended rather than replaced.
                if (enchantmentsData == null || enchantmentsData.isEmpty()) {
                    javaEnchantments = new Enchantments(true);
                } else {
                    javaEnchantments = enchantmentsData.value();
                }

                // An empty ench list still marks the item as enchanted, so the glint is forced on
                // even though no entries will be added.
                if (enchantments.isEmpty()) {
                    javaItem.dataContainer().set(StructuredDataKey.ENCHANTMENT_GLINT_OVERRIDE, true);
                }

                for (Tag enchantment : enchantments) {
                    if (enchantment instanceof CompoundTag compoundTag) {
                        // Entries are used only when both id and lvl are short tags; anything else
                        // is skipped without a warning.
                        if (compoundTag.get("id") instanceof ShortTag idTag && compoundTag.get("lvl") instanceof ShortTag levelTag) {
                            // Only the low byte of the id is used, so a stored id of 261 looks up
                            // enchantment type 5.
                            final Enchant_Type bedrockId = Enchant_Type.getByValue(idTag.asInt() & 0xFF);
                            if (bedrockId == null) {
                                ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Unknown enchantment with id " + idTag.asInt() + " and level " + levelTag.asInt());
                                continue;
                            }

                            // The level applied comes from the Bedrock item model for this
                            // enchantment type.
                            final int level = bedrockItem.enchantmentLevel(bedrockId);
                            final String javaEnchantmentId = BedrockProtocol.MAPPINGS.getBedrockToJavaEnchantments().get(bedrockId);
                            if (javaEnchantmentId != null) {
                                // The Java id is looked up by name in the mapped enchantment
                                // registry; a name with no entry is logged and skipped.
                                final CompoundTag enchantmentsRegistry = (CompoundTag) BedrockProtocol.MAPPINGS.getJavaRegistries().get("minecraft:enchantment");
                                final CompoundTag enchantmentEntry = (CompoundTag) enchantmentsRegistry.get(javaEnchantmentId);
                                if (enchantmentEntry == null) {
                                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Enchantment entry is null for enchantment " + javaEnchantmentId);
                                    continue;
                                }

                                // The numeric Java id is the entry's index within the enchantment
                                // registry.
                                final int javaId = RegistryUtil.getRegistryIndex(enchantmentsRegistry, enchantmentEntry);
                                javaEnchantments.add(javaId, level);
                            } else {
                                ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Unknown enchantment with id " + bedrockId + " and level " + level);
                            }
                        }
                    }
                }

                // The component is written back even when no entry was added, so any ench list
                // leaves the key present on the item.
                javaItem.dataContainer().set(enchantmentsKey, javaEnchantments);
            }
        }
    }

    /**
     * Works on a copy so the caller's tag is left unchanged, and starts from a new compound when
     * javaData is null. Optional keys are removed when their value is absent, so reapplying to
     * previously tagged data leaves no stale use duration or animation data.
     */
    static CompoundTag withBedrockItemData(CompoundTag javaData, String identifier, ItemAnimationData animation, NativeItemStackData nativeStack) {
        CompoundTag data = javaData == null ? new CompoundTag() : javaData.copy();
        data.putString(BEDROCK_IDENTIFIER_TAG, identifier);
        data.put(BEDROCK_STACK_TAG, nativeStack.toTag());
        if (animation.useDurationTicks() != null) {
            data.putInt(BEDROCK_USE_DURATION_TAG, animation.useDurationTicks());
        } else {
            data.remove(BEDROCK_USE_DURATION_TAG);
        }
        CompoundTag renderData = animation.renderTag();
        if (!renderData.isEmpty()) data.put(BEDROCK_ANIMATION_TAG, renderData);
        else data.remove(BEDROCK_ANIMATION_TAG);
        return data;
    }

    private ItemDataRewriter() {
    }

}
