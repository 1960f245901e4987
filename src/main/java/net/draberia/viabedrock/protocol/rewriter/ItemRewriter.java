package net.draberia.viabedrock.protocol.rewriter;

import com.google.common.collect.BiMap;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.util.Key;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import net.draberia.viabedrock.api.chunk.blockstate.BuiltinBlockNames;
import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.NativeItemNames;
import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.model.NativeItemStacking;
import net.draberia.viabedrock.api.model.container.NativeItemStackMatcher;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BaseGameVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.ItemAnimationData;
import net.draberia.viabedrock.protocol.model.ItemArmorData;
import net.draberia.viabedrock.protocol.model.ItemCooldown;
import net.draberia.viabedrock.protocol.model.ItemCookingProperties;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemFoodProperties;
import net.draberia.viabedrock.protocol.model.ItemNameContext;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.ItemStackHeader;
import net.draberia.viabedrock.protocol.model.ItemStackingProperties;
import net.draberia.viabedrock.protocol.model.ItemUseModifiers;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.storage.MapTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.array.ArrayType;

/**
 * The connection's Bedrock items: the server's item list, the item wire types, the stack rules and
 * the conversion of Bedrock items to Java items.
 */
public class ItemRewriter extends StoredObject {

    /**
     * The Java item that a Bedrock item without a Java counterpart becomes (our choice).
     */
    private static final String FALLBACK_JAVA_ITEM = "minecraft:paper";
    /**
     * The stack size of an item the server did not list (our choice: Bedrock's usual maximum).
     */
    private static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final Type<BedrockItem> itemType = new ItemType(true);
    private final Type<BedrockItem> recipeResultType = new ItemType(false);
    private final Type<BedrockItem[]> recipeResultArrayType = new ArrayType<>(this.recipeResultType, BedrockTypes.UNSIGNED_VAR_INT);
    private ItemRegistry itemRegistry;
    private Map<String, ItemStackingProperties> stackingProperties;
    private Map<String, ItemCookingProperties> cookingProperties;
    private Map<String, ItemFoodProperties> foodProperties;
    private CreativeCatalog creativeCatalog = CreativeCatalog.empty();
    /**
     * The server's base game version from START_GAME; until then every version gate is open.
     */
    private BaseGameVersion baseGameVersion = BaseGameVersion.parse("*");

    public ItemRewriter(final UserConnection user) {
        super(user);
        this.setItemRegistry(new ItemRegistry(new ItemEntry[0]));
    }

    public void setItemRegistry(final ItemRegistry itemRegistry) {
        this.itemRegistry = itemRegistry;
        this.stackingProperties = itemRegistry.stackingProperties();
        this.cookingProperties = itemRegistry.cookingProperties(Key::namespaced);
        this.foodProperties = itemRegistry.foodProperties();
    }

    public ItemRegistry getItemRegistry() {
        return this.itemRegistry;
    }

    public BiMap<String, Integer> getItems() {
        return this.itemRegistry.ids();
    }

    public CreativeCatalog getCreativeCatalog() {
        return this.creativeCatalog;
    }

    public void setCreativeCatalog(final CreativeCatalog creativeCatalog) {
        this.creativeCatalog = creativeCatalog;
    }

    public void setBaseGameVersion(final BaseGameVersion baseGameVersion) {
        this.baseGameVersion = baseGameVersion;
    }

    public Type<BedrockItem> itemType() {
        return this.itemType;
    }

    public Type<BedrockItem> recipeResultType() {
        return this.recipeResultType;
    }

    public Type<BedrockItem[]> recipeResultArrayType() {
        return this.recipeResultArrayType;
    }

    /**
     * An unknown item id gives the empty item. The runtime block's own item is the item named as
     * its block; ItemStackHeader keeps the runtime block only when that is the stack's item.
     */
    public BedrockItem createNetworkItem(final int identifier, final short data, final byte amount, final int blockRuntimeId) {
        final BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        final BedrockBlockState state = blocks != null && blockRuntimeId != 0 ? blocks.state(blockRuntimeId) : null;
        final ItemStackHeader.Block block = blockRuntimeId != 0 ? new ItemStackHeader.Block(blockRuntimeId, state != null ? this.getItems().get(state.namespacedIdentifier()) : null) : null;
        return this.itemRegistry.createNetworkItem(identifier, data, amount, block, () -> null);
    }

    public String identifier(final BedrockItem item) {
        return this.getItems().inverse().get(item.identifier());
    }

    public ItemRecipeKey recipeKey(final BedrockItem item) {
        return this.itemRegistry.recipeKey(item, null);
    }

    /**
     * An aux value of 0x7FFF matches any data value.
     */
    public boolean matchesRecipeItem(final String identifier, final int auxValue, final BedrockItem item) {
        final ItemRecipeKey key = this.itemRegistry.namedRecipeKey(identifier, auxValue);
        return key != null && key.matches(this.recipeKey(item), this.blockStates(identifier));
    }

    public boolean matchesRecipeStack(final BedrockItem input, final BedrockItem stack) {
        final ItemRecipeKey key = this.recipeKey(input);
        return key != null && key.matches(this.recipeKey(stack), this.blockStates(this.identifier(input)));
    }

    /**
     * The block state each data value of a block item places, so that data values placing the
     * same state match; null for other items.
     */
    private IntFunction<BedrockBlockState> blockStates(final String identifier) {
        final BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        return data -> blocks != null && identifier != null ? blocks.blockItemState(identifier, (short) data) : null;
    }

    public boolean matchesStackQuery(final BedrockItem query, final BedrockItem candidate) {
        final BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        return NativeItemStackMatcher.matches(query, candidate, runtimeId -> blocks != null ? blocks.state(runtimeId) : null, this::restrictions);
    }

    public int maxStackSize(final BedrockItem item) {
        final ItemStackingProperties properties = this.stacking(item);
        return properties != null ? properties.maximum() : DEFAULT_MAX_STACK_SIZE;
    }

    public boolean canMerge(final BedrockItem source, final BedrockItem destination) {
        return NativeItemStacking.canMerge(source, destination, this.stacking(destination), BedrockItem::data, this::restrictions);
    }

    public ItemCookingProperties cookingProperties(final BedrockItem item) {
        final String identifier = this.identifier(item);
        return identifier != null ? this.cookingProperties.getOrDefault(identifier, ItemCookingProperties.NONE) : ItemCookingProperties.NONE;
    }

    public ItemFoodProperties foodProperties(final BedrockItem item) {
        final String identifier = this.identifier(item);
        return identifier != null ? this.foodProperties.getOrDefault(identifier, ItemFoodProperties.NONE) : ItemFoodProperties.NONE;
    }

    public boolean damageable(final BedrockItem item) {
        final ItemStackingProperties properties = this.stacking(item);
        return properties != null && properties.damageable();
    }

    /**
     * The stack rules of an item, null for an unknown one (the maps refuse a null key).
     */
    private ItemStackingProperties stacking(final BedrockItem item) {
        final String identifier = this.identifier(item);
        return identifier != null ? this.stackingProperties.get(identifier) : null;
    }

    public ItemArmorData armorData(final BedrockItem item) {
        final String identifier = this.identifier(item);
        final CompoundTag components = identifier == null ? null : this.components(identifier);
        return components != null && components.contains("minecraft:wearable") ? ItemArmorData.fromNetworkComponents(components) : ItemArmorData.vanilla(identifier);
    }

    /**
     * A Bedrock item in its NBT form (Name, Count, Damage, Block, tag, CanPlaceOn, CanDestroy). An
     * unknown name gives the empty item.
     */
    public BedrockItem bedrockItemStack(final CompoundTag tag) {
        final Integer identifier = this.getItems().get(Key.namespaced(tag.getString("Name", "")));
        final byte count = tag.get("Count") instanceof NumberTag number ? number.asByte() : 0;
        if (identifier == null || count == 0) return BedrockItem.empty();
        final BedrockItem item = new BedrockItem(identifier, tag.getShort("Damage", (short) 0), count);
        final BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        final CompoundTag block = tag.getCompoundTag("Block");
        if (block != null && blocks != null) item.setBlockRuntimeId(Math.max(0, blocks.bedrockId(block)));
        item.setTag(tag.getCompoundTag("tag"));
        item.setCanPlace(strings(tag.get("CanPlaceOn")));
        item.setCanBreak(strings(tag.get("CanDestroy")));
        return item;
    }

    public Item javaItemStack(final CompoundTag tag) {
        return this.javaItem(this.bedrockItemStack(tag));
    }

    /**
     * The Java item of a Bedrock item: the mapped Java item (or the fallback) with its overrides,
     * the item data ItemDataRewriter converts, its name, the Bedrock components that have a Java
     * counterpart and the Bedrock stack in the custom data. An empty or unknown item gives air.
     */
    public Item javaItem(final BedrockItem bedrockItem) {
        final String identifier = bedrockItem.isEmpty() ? null : this.identifier(bedrockItem);
        if (identifier == null) return new Item(0, 0);
        final CompoundTag mapping = javaMapping(identifier, bedrockItem.data());
        final BiMap<String, Integer> javaItems = BedrockProtocol.MAPPINGS.getJavaItems();
        final Integer javaId = javaItems.get(mapping.getString("id"));
        final Item javaItem = new Item(javaId != null ? javaId : javaItems.get(FALLBACK_JAVA_ITEM), bedrockItem.amount());

        final CompoundTag tag = bedrockItem.tag();
        ItemDataRewriter.applyJavaOverride(mapping, javaItem.dataContainer(), BedrockProtocol.MAPPINGS.getJavaRegistries());
        ItemDataRewriter.handleItem(this.user(), identifier, bedrockItem, tag, javaItem);
        // A filled map shows the Java map that its Bedrock map's data went to.
        if (tag != null && tag.get("map_uuid") instanceof NumberTag mapId) {
            javaItem.dataContainer().set(StructuredDataKey.MAP_ID, this.user().get(MapTracker.class).javaMapId(mapId.asLong()));
        }

        // A custom name stays as it is; otherwise the item is named as Bedrock names it, in the
        // server's language, where the server's packs give its key a text or the item has no Java
        // counterpart (else the Java client names its own item).
        final TextDefinitions texts = this.user().get(ResourcePackStorage.class).getTexts();
        final String customName = this.itemRegistry.customName(identifier, tag);
        if (customName != null) {
            javaItem.dataContainer().set(StructuredDataKey.CUSTOM_NAME, TextUtil.stringToNbt(customName));
        } else {
            final ItemNameContext context = new ItemNameContext((block, data) -> BuiltinBlockNames.get(block), texts::translate, () -> this.baseGameVersion);
            final String key = this.itemRegistry.ordinaryNameKey(identifier, bedrockItem.data(), tag, context);
            if (key != null && !key.isEmpty() && (javaId == null || !key.replace("%", "").equals(texts.translate(key)))) {
                final String name = NativeItemNames.ordinary(tag, () -> texts.translate(key), texts::translate, (text, args) -> texts.translate(text, args.toArray()));
                javaItem.dataContainer().set(StructuredDataKey.ITEM_NAME, TextUtil.stringToNbt(name));
            }
        }

        final CompoundTag components = this.components(identifier);
        ItemAnimationData animation = ItemAnimationData.EMPTY;
        if (components != null) {
            final ItemCooldown cooldown = ItemCooldown.fromNetworkComponents(components);
            if (cooldown != null) javaItem.dataContainer().set(StructuredDataKey.USE_COOLDOWN, cooldown.javaComponent());
            if (components.contains("minecraft:use_modifiers")) {
                javaItem.dataContainer().set(StructuredDataKey.USE_EFFECTS, ItemUseModifiers.fromNetworkComponents(components).javaComponent());
            }
            animation = ItemAnimationData.fromNetworkComponents(components);
        }
        // The exact Bedrock stack goes along in the custom data, for the way back and the mod.
        javaItem.dataContainer().set(StructuredDataKey.CUSTOM_DATA, ItemDataRewriter.withBedrockItemData(
                (CompoundTag) javaItem.dataContainer().get(StructuredDataKey.CUSTOM_DATA), identifier, animation, NativeItemStackData.fromItem(bedrockItem)));
        return javaItem;
    }

    public boolean hasJavaItem(final BedrockItem bedrockItem) {
        final String identifier = this.identifier(bedrockItem);
        return identifier != null && BedrockProtocol.MAPPINGS.getJavaItems().containsKey(javaMapping(identifier, bedrockItem.data()).getString("id"));
    }

    /**
     * The Java item ("id") and component overrides of a Bedrock item: the mapping for its data
     * value, else the one for any data value, else the Java item of the same name.
     */
    private static CompoundTag javaMapping(final String identifier, final short data) {
        final Map<String, CompoundTag> mappings = BedrockProtocol.MAPPINGS.getBedrockToJavaItems();
        CompoundTag mapping = mappings.get(identifier + ":" + (data & 0xFFFF));
        if (mapping == null) mapping = mappings.get(identifier);
        if (mapping == null) {
            mapping = new CompoundTag();
            mapping.putString("id", identifier);
        }
        return mapping;
    }

    /**
     * The "components" compound of the server's definition of the item, or null.
     */
    private CompoundTag components(final String identifier) {
        final ItemEntry entry = this.itemRegistry.definition(identifier);
        final CompoundTag data = entry != null ? entry.componentData() : null;
        return data != null && data.get("components") instanceof CompoundTag components ? components : null;
    }

    /**
     * Place and break restrictions compare as the sets of blocks they name.
     */
    private Set<String> restrictions(final String[] blocks) {
        return this.user().get(BlockStateRewriter.class).restrictionBlocks(blocks);
    }

    private static String[] strings(final Tag tag) {
        if (!(tag instanceof ListTag<?> list)) return new String[0];
        return list.getValue().stream().filter(StringTag.class::isInstance).map(entry -> ((StringTag) entry).getValue()).toArray(String[]::new);
    }

    /**
     * A Bedrock item on the wire: var int id (0 is the empty item), little-endian unsigned short
     * amount, unsigned var int data, the optional stack net id (not in recipe results), var int
     * block runtime id, then the user data as a length-prefixed byte string.
     */
    private final class ItemType extends Type<BedrockItem> {

        private final boolean netId;

        private ItemType(final boolean netId) {
            super(BedrockItem.class);
            this.netId = netId;
        }

        @Override
        public BedrockItem read(final ByteBuf buffer) {
            final int identifier = BedrockTypes.VAR_INT.readPrimitive(buffer);
            if (identifier == 0) return BedrockItem.empty();
            final int amount = buffer.readUnsignedShortLE();
            final int data = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final Integer netId = this.netId && buffer.readBoolean() ? BedrockTypes.VAR_INT.readPrimitive(buffer) : null;
            final int blockRuntimeId = BedrockTypes.VAR_INT.readPrimitive(buffer);
            final ByteBuf userData = buffer.readSlice(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer));
            final BedrockItem item = ItemRewriter.this.createNetworkItem(identifier, (short) data, (byte) amount, blockRuntimeId);
            if (item.isEmpty()) return item;
            item.setNetId(netId);
            readUserData(userData, item, identifier);
            return item;
        }

        @Override
        public void write(final ByteBuf buffer, final BedrockItem value) {
            if (value.isEmpty()) {
                BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
                return;
            }
            BedrockTypes.VAR_INT.writePrimitive(buffer, value.identifier());
            buffer.writeShortLE(value.amount());
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.data() & 0xFFFF);
            if (this.netId) {
                buffer.writeBoolean(value.netId() != null);
                if (value.netId() != null) BedrockTypes.VAR_INT.writePrimitive(buffer, value.netId());
            }
            BedrockTypes.VAR_INT.writePrimitive(buffer, value.blockRuntimeId());
            final ByteBuf userData = Unpooled.buffer();
            try {
                writeUserData(userData, value);
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, userData.readableBytes());
                buffer.writeBytes(userData);
            } finally {
                userData.release();
            }
        }

        /**
         * Little-endian: a short marker (-1: a version byte and the NBT follow; 0: no NBT), the
         * place and break restrictions as int-counted lists of strings, and for a shield the
         * blocking ticks.
         */
        private void readUserData(final ByteBuf buffer, final BedrockItem item, final int identifier) {
            final short marker = buffer.readShortLE();
            if (marker == -1) {
                buffer.readByte(); // version
                item.setTag(BedrockTypes.TAG_LE.read(buffer) instanceof CompoundTag tag ? tag : null);
            } else if (marker != 0) {
                throw new IllegalArgumentException("Unexpected item user data marker " + marker + " in " + ByteBufUtil.hexDump(buffer));
            }
            item.setCanPlace(readStrings(buffer));
            item.setCanBreak(readStrings(buffer));
            if (this.isShield(identifier)) item.setBlockingTicks(buffer.readLongLE());
        }

        private void writeUserData(final ByteBuf buffer, final BedrockItem item) {
            if (item.tag() != null) {
                buffer.writeShortLE(-1);
                buffer.writeByte(1);
                BedrockTypes.TAG_LE.write(buffer, item.tag());
            } else {
                buffer.writeShortLE(0);
            }
            writeStrings(buffer, item.canPlace());
            writeStrings(buffer, item.canBreak());
            if (this.isShield(item.identifier())) buffer.writeLongLE(item.blockingTicks());
        }

        private boolean isShield(final int identifier) {
            final Integer shield = ItemRewriter.this.getItems().get("minecraft:shield");
            return shield != null && shield == identifier;
        }

        private static String[] readStrings(final ByteBuf buffer) {
            final String[] strings = new String[buffer.readIntLE()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = BedrockTypes.UTF8_STRING.read(buffer);
            }
            return strings;
        }

        private static void writeStrings(final ByteBuf buffer, final String[] strings) {
            buffer.writeIntLE(strings.length);
            for (final String string : strings) {
                BedrockTypes.UTF8_STRING.write(buffer, string);
            }
        }

    }

}
