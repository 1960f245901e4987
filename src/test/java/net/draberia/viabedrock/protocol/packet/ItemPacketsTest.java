package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.data.UseCooldown;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class ItemPacketsTest {

    static final int APPLE = 1, SHIELD = 2, SWORD = 3, POTION = 4, RUBY = 5;

    /**
     * ITEM_REGISTRY: apple, shield, diamond sword, potion and a data-driven "test:ruby" that
     * stacks to 16, is damageable and has a 2-second cooldown.
     */
    static byte[] itemRegistry() {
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
        cooldown.put("duration", new com.viaversion.nbt.tag.FloatTag(2F));
        rubyComponents.put("minecraft:cooldown", cooldown);
        components.put("components", rubyComponents);
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 5);
            final String[] names = {"minecraft:apple", "minecraft:shield", "minecraft:diamond_sword", "minecraft:potion", "test:ruby"};
            for (int i = 0; i < names.length; i++) {
                BedrockTypes.STRING.write(buffer, names[i]);
                buffer.writeShortLE(i + 1);
                final boolean ruby = i == 4;
                buffer.writeBoolean(ruby);
                BedrockTypes.VAR_INT.writePrimitive(buffer, ruby ? 1 : 0);
                BedrockTypes.NETWORK_TAG.write(buffer, ruby ? components : new CompoundTag());
            }
        });
    }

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
        return TestPackets.bytes(buffer -> {
            BedrockTypes.VAR_INT.writePrimitive(buffer, id);
            buffer.writeShortLE(amount);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, data);
            buffer.writeBoolean(true);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 9);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 0);
            final byte[] userData = TestPackets.bytes(user -> {
                user.writeShortLE(-1).writeByte(1);
                BedrockTypes.TAG_LE.write(user, tag);
                user.writeIntLE(1);
                BedrockTypes.UTF8_STRING.write(user, "minecraft:stone");
                user.writeIntLE(0);
                if (id == SHIELD) user.writeLongLE(40L);
            });
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, userData.length);
            buffer.writeBytes(userData);
        });
    }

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
        assertArrayEquals(wire, TestPackets.bytes(items.itemType(), shield), "written back as read");

        final Item java = items.javaItem(shield);
        assertEquals(BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:shield"), java.identifier());
        assertEquals(new StringTag("Guard"), java.dataContainer().get(StructuredDataKey.CUSTOM_NAME));
        // A data-driven item without a Java counterpart keeps its cooldown.
        final Item ruby = items.javaItem(new BedrockItem(RUBY));
        assertEquals(BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:paper"), ruby.identifier());
        assertEquals(new UseCooldown(2F, "viabedrock:cooldown/" + hex("minecraft:gems")), ruby.dataContainer().get(StructuredDataKey.USE_COOLDOWN));
    }

    private static String hex(final String text) {
        return java.util.HexFormat.of().formatHex(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    void itemRules() throws Exception {
        final ItemRewriter items = joined().user().get(ItemRewriter.class);
        // An unknown item id reads as the empty item, and its bytes are still consumed.
        final byte[] unknown = networkItem(77, 0, 1, named("x"));
        final io.netty.buffer.ByteBuf buffer = Unpooled.wrappedBuffer(unknown);
        assertTrue(items.itemType().read(buffer).isEmpty());
        assertEquals(0, buffer.readableBytes());
        assertTrue(items.javaItem(new BedrockItem(77)).isEmpty());

        // The 0x7FFF aux of a recipe matches any data value; another aux only its own.
        final BedrockItem swiftness = new BedrockItem(POTION, (short) 14, (byte) 1);
        assertTrue(items.matchesRecipeItem("minecraft:potion", 0x7FFF, swiftness));
        assertTrue(items.matchesRecipeItem("minecraft:potion", 14, swiftness));
        assertFalse(items.matchesRecipeItem("minecraft:potion", 5, swiftness));

        // A damaged damageable item does not stack; an undamaged one does, up to its maximum.
        final BedrockItem ruby = new BedrockItem(RUBY);
        assertEquals(16, items.maxStackSize(ruby));
        assertTrue(items.canMerge(ruby, ruby.copy()));
        final BedrockItem damaged = ruby.copy();
        damaged.setTag(new CompoundTag());
        damaged.tag().putInt("Damage", 3);
        assertFalse(items.canMerge(damaged, damaged.copy()));
        // Maximum 1 never stacks.
        assertFalse(items.canMerge(new BedrockItem(SWORD), new BedrockItem(SWORD)));
        assertTrue(items.canMerge(new BedrockItem(APPLE), new BedrockItem(APPLE)));
    }

    @Test
    void creativeCatalogMapsJavaItemsBack() throws Exception {
        final ExampleHost host = joined();
        final ItemRewriter items = host.user().get(ItemRewriter.class);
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
        assertTrue(host.sent().isEmpty());
        final CreativeCatalog catalog = items.getCreativeCatalog();
        assertEquals(List.of("itemGroup.name.food"), catalog.groups().stream().map(CreativeCatalog.Group::name).toList());
        final CreativeCatalog.Entry ruby = catalog.entries().get(1);
        assertTrue(ruby.bedrockOnly());
        // The Java item the client got back maps to its entry by its marker; a plain Java apple
        // by its item.
        assertSame(ruby, catalog.creativeEntry(ruby.javaItem().copy()));
        final Item apple = new Item(BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:apple"), 1);
        assertEquals(1, catalog.creativeEntry(apple).netId());
        assertNull(catalog.creativeEntry(new Item(BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:stone"), 1)));
    }

}
