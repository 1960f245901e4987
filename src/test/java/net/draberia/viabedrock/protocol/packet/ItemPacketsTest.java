/*
 * Tests the Bedrock-to-Java item translation by running an ExampleHost through START_GAME and
 * ITEM_REGISTRY, then feeding hand-built Bedrock bytes and BedrockItem objects to the connection's
 * ItemRewriter. The static builders itemRegistry, networkItem and named make the inputs. Every
 * test starts from joined, because item ids only resolve after the registry packet has been
 * handled. The checks cover network item round trips, mapping of names, lore, damage,
 * enchantments, colours, fireworks, potions, books and banners, cooldown groups, stacking and
 * recipe matching, and reverse lookup in the creative catalog. Java ids are mostly looked up
 * through BedrockProtocol.MAPPINGS rather than written as literals.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.data.BannerPatternLayer;
import com.viaversion.viaversion.api.minecraft.item.data.DyedColor;
import com.viaversion.viaversion.api.minecraft.item.data.Enchantments;
import com.viaversion.viaversion.api.minecraft.item.data.Fireworks;
import com.viaversion.viaversion.api.minecraft.item.data.PotionContents;
import com.viaversion.viaversion.api.minecraft.item.data.UseCooldown;
import com.viaversion.viaversion.api.minecraft.item.data.WrittenBook;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BaseGameVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemDataRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class ItemPacketsTest {

    /**
     * Bedrock network ids for the registry built below. Each one equals its name's index in NAMES
     * plus one, so APPLE (1) is NAMES[0] and DIRT (12) is NAMES[11]. Tests use id 77 as an unknown
     * item because no entry gets it.
     */
    static final int APPLE = 1, SHIELD = 2, SWORD = 3, POTION = 4, RUBY = 5, HELMET = 6, ROCKET = 7, BOOK = 8, BANNER = 9, STONE = 10, ENCHANTED_BOOK = 11, DIRT = 12;
    /**
     * Order matters: itemRegistry gives entry i the id i + 1, so reordering this array changes
     * which name each constant above resolves to.
     */
    private static final String[] NAMES = {"minecraft:apple", "minecraft:shield", "minecraft:diamond_sword", "minecraft:potion", "test:ruby",
            "minecraft:leather_helmet", "minecraft:firework_rocket", "minecraft:written_book", "minecraft:banner", "minecraft:stone", "minecraft:enchanted_book", "minecraft:dirt"};

    /**
     * ITEM_REGISTRY: the items of NAMES, numbered from 1; the data-driven "test:ruby" stacks to
     * 16, is damageable, has a 2-second cooldown and the display name "Ruby".
     */
    static byte[] itemRegistry() {
        // Outer compound whose "components" entry is sent only with the ruby; every other entry
        // gets an empty compound.
        final CompoundTag components = new CompoundTag();
        final CompoundTag rubyComponents = new CompoundTag();
        final CompoundTag maxStackSize = new CompoundTag();
        maxStackSize.putByte("value", (byte) 16);
        rubyComponents.put("minecraft:max_stack_size", maxStackSize);
        final CompoundTag durability = new CompoundTag();
        durability.putInt("max_durability", 20);
        rubyComponents.put("minecraft:durability", durability);
        final CompoundTag cooldown = new CompoundTag();
        cooldown.putString("category", "gems");
        // The duration is in float seconds, and the Java USE_COOLDOWN asserted later carries the
        // same 2F.
        cooldown.put("duration", new com.viaversion.nbt.tag.FloatTag(2F));
        rubyComponents.put("minecraft:cooldown", cooldown);
        final CompoundTag displayName = new CompoundTag();
        displayName.putString("value", "Ruby");
        rubyComponents.put("minecraft:display_name", displayName);
        components.put("components", rubyComponents);
        // Each entry is written as the name string, the id as a little-endian short, a boolean
        // that is true only for the ruby, a var int (1 for the ruby, 0 otherwise) and then the
        // component tag.
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, NAMES.length);
            for (int i = 0; i < NAMES.length; i++) {
                BedrockTypes.STRING.write(buffer, NAMES[i]);
                buffer.writeShortLE(i + 1);
                // True only at i = 4, where i + 1 equals RUBY (5), so only that entry is
                // data-driven.
                final boolean ruby = i + 1 == RUBY;
                buffer.writeBoolean(ruby);
                BedrockTypes.VAR_INT.writePrimitive(buffer, ruby ? 1 : 0);
                BedrockTypes.NETWORK_TAG.write(buffer, ruby ? components : new CompoundTag());
            }
        });
    }

    /**
     * Produces a connection that is past game start and knows the test registry. The call to
     * sent() drains whatever the join produced, so a later sent() returns only packets caused by
     * the test itself.
     */
    static ExampleHost joined() throws Exception {
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        host.bedrock(ClientboundBedrockPackets.ITEM_REGISTRY, itemRegistry());
        host.sent();
        return host;
    }

    /**
     * A network item with net id 9, a tag and one place restriction; a shield adds its blocking
     * ticks.
     */
    static byte[] networkItem(final int id, final int data, final int amount, final CompoundTag tag) {
        // Writes the fields in the order itemType() reads them: var int id, amount as a
        // little-endian short, aux data, a true flag followed by net id 9, a zero var int, then a
        // length-prefixed user-data blob.
        return TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_INT.writePrimitive(buffer, id);
            buffer.writeShortLE(amount);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, data);
            buffer.writeBoolean(true);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 9);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
            // The blob holds a short -1 and a byte 1 before the little-endian tag, then a count of
            // 1 with the single place restriction, then a zero count. Only for SHIELD does it end
            // with a long of 40 blocking ticks.
            final byte[] userData = TestPackets.bytes(user -> {
                user.writeShortLE(-1).writeByte(1);
                BedrockTypes.TAG_LE.write(user, tag);
                user.writeIntLE(1);
                BedrockTypes.UTF8_STRING.write(user, "minecraft:stone");
                user.writeIntLE(0);
                if (id == SHIELD) user.writeLongLE(40L);
            });
            // The length is taken from the finished blob. itemRules relies on this prefix to show
            // that an unknown id still consumes every byte.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, userData.length);
            buffer.writeBytes(userData);
        });
    }

    /**
     * Legacy display.Name layout, which the rewriter turns into CUSTOM_NAME.
     */
    static CompoundTag named(final String name) {
        final CompoundTag display = new CompoundTag();
        display.putString("Name", name);
        final CompoundTag tag = new CompoundTag();
        tag.put("display", display);
        return tag;
    }

    @Test
    void networkItemBecomesAJavaItem() throws Exception {
        final ItemRewriter items = joined().user().get(ItemRewriter.class);
        final byte[] wire = networkItem(SHIELD, 0, 1, named("Guard"));
        final BedrockItem shield = items.itemType().read(Unpooled.wrappedBuffer(wire));
        assertEquals(SHIELD, shield.identifier());
        assertEquals(9, shield.netId());
        assertEquals(40L, shield.blockingTicks());
        assertArrayEquals(new String[]{"minecraft:stone"}, shield.canPlace());
        // Writing the parsed item back must reproduce the input byte for byte, so a field that is
        // read but not kept would fail here.
        assertArrayEquals(wire, TestPackets.bytes(items.itemType(), shield), "written back as read");

        final Item java = items.javaItem(shield);
        assertEquals(java("minecraft:shield"), java.identifier());
        // Pins the literal to show that the id comes from the Java registry and not from the order
        // of NAMES.
        assertEquals(1295, java.identifier(), "the Java registry id, not a list position");
        assertEquals(new StringTag("Guard"), java.dataContainer().get(StructuredDataKey.CUSTOM_NAME));
        // A data-driven item without a Java counterpart keeps its cooldown.
        final Item ruby = items.javaItem(new BedrockItem(RUBY));
        assertEquals(java("minecraft:paper"), ruby.identifier());
        assertEquals(new UseCooldown(2F, "viabedrock:cooldown/" + hex("minecraft:gems")), ruby.dataContainer().get(StructuredDataKey.USE_COOLDOWN));
    }

    /**
     * Lowercase hex of the UTF-8 bytes, for example "ab" becomes "6162". This keeps the category
     * text inside a plain group name.
     */
    private static String hex(final String text) {
        return java.util.HexFormat.of().formatHex(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Puts a server pack with these English texts on the connection's stack.
     */
    private static void texts(final ItemRewriter items, final String lang) {
        // The texts go into texts/en_US.lang of a single pack keyed by UUID(0, 1) with version
        // "1.0.0". Lookups made after this call see these texts, as the Swiftness and Wind checks
        // show.
        final InMemoryContent content = new InMemoryContent();
        content.put("texts/en_US.lang", lang.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        items.user().get(ResourcePackStorage.class).setPackStack(List.of(new ResourcePack(new ResourcePack.Key(new java.util.UUID(0, 1)), "1.0.0", content)), List.of());
    }

    private static int java(final String identifier) {
        return BedrockProtocol.MAPPINGS.getJavaItems().get(identifier);
    }

    @Test
    void bedrockItemDataBecomesJavaItemData() throws Exception {
        final ItemRewriter items = joined().user().get(ItemRewriter.class);
        final CompoundTag swordTag = named("Blade");
        ((CompoundTag) swordTag.get("display")).put("Lore", new ListTag<>(List.of(new StringTag("Sharp"))));
        swordTag.putInt("Damage", 5);
        final CompoundTag sharpness = new CompoundTag();
        sharpness.putShort("id", (short) 9);
        sharpness.putShort("lvl", (short) 3);
        swordTag.put("ench", new ListTag<>(List.of(sharpness)));
        final BedrockItem sword = new BedrockItem(SWORD);
        sword.setTag(swordTag);
        final StructuredDataContainer swordData = items.javaItem(sword).dataContainer();
        assertEquals(new StringTag("Blade"), swordData.get(StructuredDataKey.CUSTOM_NAME));
        assertEquals(1, ((Tag[]) swordData.get(StructuredDataKey.LORE)).length);
        assertEquals(5, swordData.get(StructuredDataKey.DAMAGE));
        // A Java enchantment id is the position of its key in the registry compound's key order,
        // so the expected id is computed the same way instead of being fixed.
        final int sharpnessId = new ArrayList<>(BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag("minecraft:enchantment").keySet()).indexOf("minecraft:sharpness");
        assertEquals(Map.of(sharpnessId, 3), ((Enchantments) swordData.get(StructuredDataKey.ENCHANTMENTS1_21_5)).enchantments());
        // The 26.3 layout: the count, then id/level pairs, and nothing after them.
        assertArrayEquals(new byte[]{1, (byte) sharpnessId, 3}, TestPackets.bytes(StructuredDataKey.ENCHANTMENTS1_21_5.type(), (Enchantments) swordData.get(StructuredDataKey.ENCHANTMENTS1_21_5)));
        // The exact Bedrock stack is kept in the custom data.
        final CompoundTag custom = (CompoundTag) swordData.get(StructuredDataKey.CUSTOM_DATA);
        // Rebuilding NativeItemStackData from the stored tag must equal the data of the original
        // stack, which proves that the Bedrock stack survives inside CUSTOM_DATA.
        assertEquals(NativeItemStackData.fromItem(sword), NativeItemStackData.fromTag(custom.getCompoundTag(ItemDataRewriter.BEDROCK_STACK_TAG)));
        // An enchanted book stores its enchantments.
        final BedrockItem enchantedBook = new BedrockItem(ENCHANTED_BOOK);
        // The same tag is reused on the book: its enchantments must land in STORED_ENCHANTMENTS,
        // and ENCHANTMENTS must stay unset.
        enchantedBook.setTag(swordTag);
        final StructuredDataContainer bookData = items.javaItem(enchantedBook).dataContainer();
        assertEquals(Map.of(sharpnessId, 3), ((Enchantments) bookData.get(StructuredDataKey.STORED_ENCHANTMENTS1_21_5)).enchantments());
        assertNull(bookData.get(StructuredDataKey.ENCHANTMENTS1_21_5));

        final BedrockItem helmet = new BedrockItem(HELMET);
        helmet.setTag(new CompoundTag());
        // Bedrock stores ARGB 0xFF3366CC. The Java colour keeps only the low 24 bits, 0x3366CC, so
        // the leading alpha byte is dropped.
        helmet.tag().putInt("customColor", 0xFF3366CC);
        assertEquals(new DyedColor(0x3366CC), items.javaItem(helmet).dataContainer().get(StructuredDataKey.DYED_COLOR1_21_5));

        final BedrockItem rocket = new BedrockItem(ROCKET);
        rocket.setTag(new CompoundTag());
        final CompoundTag fireworks = new CompoundTag();
        // The Flight byte 2 must appear unchanged as the Java flight duration.
        fireworks.putByte("Flight", (byte) 2);
        rocket.tag().put("Fireworks", fireworks);
        assertEquals(2, ((Fireworks) items.javaItem(rocket).dataContainer().get(StructuredDataKey.FIREWORKS)).flightDuration());

        // A potion's aux value picks the Java potion; a name key without text in the server's
        // packs leaves the Java client's own name, one with text names the item.
        final Item swiftness = items.javaItem(new BedrockItem(POTION, (short) 14, (byte) 1));
        // The aux value is not copied through as the Java potion id: aux 14 must give Java potion
        // 13.
        assertEquals(13, ((PotionContents) swiftness.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2)).potion());
        assertNull(swiftness.dataContainer().get(StructuredDataKey.ITEM_NAME));
        // An apple also gets no ITEM_NAME, because no pack text exists for it yet.
        assertNull(items.javaItem(new BedrockItem(APPLE)).dataContainer().get(StructuredDataKey.ITEM_NAME));
        // Without a Java counterpart (paper), the server's display name stays.
        assertEquals(new StringTag("Ruby"), items.javaItem(new BedrockItem(RUBY)).dataContainer().get(StructuredDataKey.ITEM_NAME));
        // Once the pack maps the name key of aux 14, the same potion is named "Swiftness" through
        // ITEM_NAME.
        texts(items, "potion.moveSpeed.name=Swiftness");
        assertEquals(new StringTag("Swiftness"), items.javaItem(new BedrockItem(POTION, (short) 14, (byte) 1)).dataContainer().get(StructuredDataKey.ITEM_NAME));

        final BedrockItem book = new BedrockItem(BOOK);
        book.setTag(new CompoundTag());
        book.tag().putString("title", "Notes");
        book.tag().putString("author", "Steve");
        final CompoundTag page = new CompoundTag();
        page.putString("text", "hi");
        book.tag().put("pages", new ListTag<>(List.of(page)));
        final WrittenBook written = (WrittenBook) items.javaItem(book).dataContainer().get(StructuredDataKey.WRITTEN_BOOK_CONTENT);
        // The title is compared through raw(), the plain text the book was given.
        assertEquals("Notes", written.title().raw());
        assertEquals(1, written.pages().length);

        // A red banner (aux 1) with a black border.
        final BedrockItem banner = new BedrockItem(BANNER, (short) 1, (byte) 1);
        // Aux 1 picks the red banner Java item, which is asserted below.
        banner.setTag(new CompoundTag());
        final CompoundTag border = new CompoundTag();
        border.putString("Pattern", "bo");
        // Bedrock colour 0 in a pattern layer must become Java dye colour 15.
        border.putInt("Color", 0);
        banner.tag().put("Patterns", new ListTag<>(List.of(border)));
        final Item javaBanner = items.javaItem(banner);
        assertEquals(java("minecraft:red_banner"), javaBanner.identifier());
        final BannerPatternLayer[] layers = (BannerPatternLayer[]) javaBanner.dataContainer().get(StructuredDataKey.BANNER_PATTERNS);
        assertEquals(1, layers.length);
        assertEquals(15, layers[0].dyeColor());
    }

    @Test
    void cooldownStartsForTheCategorysJavaGroup() throws Exception {
        final ExampleHost host = joined();
        // The packet carries only the category "gems" and 40 ticks. Exactly one Java COOLDOWN
        // packet must result.
        host.bedrock(ClientboundBedrockPackets.PLAYER_START_ITEM_COOLDOWN, TestPackets.bytes(buffer -> {
            BedrockTypes.STRING.write(buffer, "gems");
            BedrockTypes.VAR_INT.writePrimitive(buffer, 40);
        }));
        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(List.of(ClientboundPackets26_3.COOLDOWN), sent.stream().map(ExampleHost.Sent::type).toList());
        // The same group as the use cooldown of the category's items.
        final io.netty.buffer.ByteBuf body = Unpooled.wrappedBuffer(sent.getFirst().data());
        assertEquals("viabedrock:cooldown/" + hex("minecraft:gems"), Types.STRING.read(body));
        assertEquals(40, Types.VAR_INT.readPrimitive(body));
    }

    @Test
    void itemRules() throws Exception {
        final ItemRewriter items = joined().user().get(ItemRewriter.class);
        // An unknown item id reads as the empty item, and its bytes are still consumed.
        final byte[] unknown = networkItem(77, 0, 1, named("x"));
        final io.netty.buffer.ByteBuf buffer = Unpooled.wrappedBuffer(unknown);
        assertTrue(items.itemType().read(buffer).isEmpty());
        // No bytes left over shows that the unknown item was skipped as a whole, so the stream
        // stays aligned for whatever follows it.
        assertEquals(0, buffer.readableBytes());
        assertTrue(items.javaItem(new BedrockItem(77)).isEmpty());
        // An unknown item falls back to a stack size of 64 and never merges, even with an equal
        // item.
        assertEquals(64, items.maxStackSize(new BedrockItem(77)));
        assertFalse(items.canMerge(new BedrockItem(77), new BedrockItem(77)));

        // The 0x7FFF aux of a recipe matches any data value; another aux only its own.
        final BedrockItem swiftness = new BedrockItem(POTION, (short) 14, (byte) 1);
        // Aux 0x7FFF in a recipe is the wildcard, so swiftness at aux 14 matches it as well as its
        // own 14, but not 5.
        assertTrue(items.matchesRecipeItem("minecraft:potion", 0x7FFF, swiftness));
        assertTrue(items.matchesRecipeItem("minecraft:potion", 14, swiftness));
        assertFalse(items.matchesRecipeItem("minecraft:potion", 5, swiftness));
        // Data values of a block item that place the same block state match: stone's 64 and 65
        // both place plain stone.
        assertTrue(items.matchesRecipeItem("minecraft:stone", 64, new BedrockItem(STONE, (short) 65, (byte) 1)));
        // A block item keeps the runtime block it was sent with only when that block is its own.
        final BlockStateRewriter blocks = items.user().get(BlockStateRewriter.class);
        final int dirt = blocks.bedrockId(BlockState.fromString("minecraft:dirt"));
        // The arguments are item id, aux, count and block runtime id. Dirt's own runtime id is
        // kept.
        assertEquals(dirt, items.createNetworkItem(DIRT, (short) 0, (byte) 1, dirt).blockRuntimeId());
        // An oak fence runtime id does not belong to the dirt item, so the runtime id falls to 0.
        assertEquals(0, items.createNetworkItem(DIRT, (short) 0, (byte) 1, blocks.bedrockId(BlockState.fromString("minecraft:oak_fence"))).blockRuntimeId());

        // A damaged damageable item does not stack; an undamaged one does, up to its maximum.
        final BedrockItem ruby = new BedrockItem(RUBY);
        assertEquals(16, items.maxStackSize(ruby));
        // The copy makes the second stack a separate instance with equal contents.
        assertTrue(items.canMerge(ruby, ruby.copy()));
        final BedrockItem damaged = ruby.copy();
        damaged.setTag(new CompoundTag());
        damaged.tag().putInt("Damage", 3);
        // Damage 3 on a damageable item blocks merging even between equal copies.
        assertFalse(items.canMerge(damaged, damaged.copy()));
        // Maximum 1 never stacks.
        assertFalse(items.canMerge(new BedrockItem(SWORD), new BedrockItem(SWORD)));
        assertTrue(items.canMerge(new BedrockItem(APPLE), new BedrockItem(APPLE)));
        // Place restrictions compare as the blocks they name: a default namespace and an unknown
        // block make no difference, another block does.
        final BedrockItem stoneOnly = new BedrockItem(APPLE), alsoStone = new BedrockItem(APPLE), dirtOnly = new BedrockItem(APPLE);
        // "stone" without a namespace compares equal to "minecraft:stone". The unknown block in
        // alsoStone is ignored, so those two merge while dirt does not.
        stoneOnly.setCanPlace(new String[]{"stone"});
        alsoStone.setCanPlace(new String[]{"minecraft:stone", "minecraft:no_such_block"});
        dirtOnly.setCanPlace(new String[]{"minecraft:dirt"});
        assertTrue(items.canMerge(stoneOnly, alsoStone));
        assertFalse(items.canMerge(stoneOnly, dirtOnly));

        // A potion newer than the server's base game version is named as the default potion.
        final BedrockItem windCharged = new BedrockItem(POTION, (short) 43, (byte) 1);
        texts(items, "potion.windCharged.name=Wind\npotion.emptyPotion.name=Water");
        // The potion is named only when the base game version is new enough. At 1.21.0 it gets the
        // Wind text; at 1.20.80 it falls back to the emptyPotion text, Water.
        items.setBaseGameVersion(BaseGameVersion.parse("1.21.0"));
        assertEquals(new StringTag("Wind"), items.javaItem(windCharged).dataContainer().get(StructuredDataKey.ITEM_NAME));
        items.setBaseGameVersion(BaseGameVersion.parse("1.20.80"));
        assertEquals(new StringTag("Water"), items.javaItem(windCharged).dataContainer().get(StructuredDataKey.ITEM_NAME));
    }

    @Test
    void creativeCatalogMapsJavaItemsBack() throws Exception {
        final ExampleHost host = joined();
        final ItemRewriter items = host.user().get(ItemRewriter.class);
        // One group is written (little-endian int category, name, icon item), then two entries
        // with net ids 1 and 2, each holding its item and a trailing zero var int.
        host.bedrock(ClientboundBedrockPackets.CREATIVE_CONTENT, TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
            buffer.writeIntLE(1); // category
            BedrockTypes.STRING.write(buffer, "itemGroup.name.food");
            items.recipeResultType().write(buffer, new BedrockItem(APPLE));
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 2);
            final BedrockItem[] entries = {new BedrockItem(APPLE), new BedrockItem(RUBY)};
            for (int i = 0; i < entries.length; i++) {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, i + 1);
                items.recipeResultType().write(buffer, entries[i]);
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
            }
        }));
        // Creative content is only stored; no Java packet is sent straight away.
        assertTrue(host.sent().isEmpty());
        final CreativeCatalog catalog = items.getCreativeCatalog();
        assertEquals(List.of("itemGroup.name.food"), catalog.groups().stream().map(CreativeCatalog.Group::name).toList());
        // Index 1 holds the ruby (net id 2), which has no Java item and is therefore marked
        // bedrockOnly.
        final CreativeCatalog.Entry ruby = catalog.entries().get(1);
        assertTrue(ruby.bedrockOnly());
        // The Java item the client got back maps to its entry by its marker; a plain Java apple
        // by its item.
        assertSame(ruby, catalog.creativeEntry(ruby.javaItem().copy()));
        final Item apple = new Item(java("minecraft:apple"), 1);
        // An apple built from scratch has no marker and resolves by its item type to the entry
        // with net id 1. Stone is not in the catalog, so it gives null.
        assertEquals(1, catalog.creativeEntry(apple).netId());
        assertNull(catalog.creativeEntry(new Item(java("minecraft:stone"), 1)));
    }

}
