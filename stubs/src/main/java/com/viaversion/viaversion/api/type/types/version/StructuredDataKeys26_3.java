// Stand-in for the translation host's API: see stubs/README.md.
package com.viaversion.viaversion.api.type.types.version;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

/**
 * The Java 26.3 item data component registry as far as the plug-in uses it. The network ids are
 * stand-in choices after the Java 1.21.5 component order; an id not listed here cannot be read.
 */
public final class StructuredDataKeys26_3 {

    public final StructuredDataKey<Item[]> chargedProjectiles;

    private final Map<Integer, StructuredDataKey<?>> byId = new HashMap<>();
    private final Map<StructuredDataKey<?>, Integer> ids = new HashMap<>();

    StructuredDataKeys26_3(final Types26_3 types) {
        // The item codec is looked up when used, since it needs this registry in turn.
        this.chargedProjectiles = new StructuredDataKey<>("charged_projectiles", new Type<>(Item[].class) {
            @Override
            public Item[] read(final ByteBuf buffer) {
                final Item[] items = new Item[Types.VAR_INT.readPrimitive(buffer)];
                for (int i = 0; i < items.length; i++) {
                    items[i] = types.item.read(buffer);
                }
                return items;
            }

            @Override
            public void write(final ByteBuf buffer, final Item[] value) {
                Types.VAR_INT.writePrimitive(buffer, value.length);
                for (final Item item : value) {
                    types.item.write(buffer, item);
                }
            }
        });
        this.register(0, StructuredDataKey.CUSTOM_DATA);
        this.register(3, StructuredDataKey.DAMAGE);
        this.register(5, StructuredDataKey.CUSTOM_NAME);
        this.register(6, StructuredDataKey.ITEM_NAME);
        this.register(8, StructuredDataKey.LORE);
        this.register(10, StructuredDataKey.ENCHANTMENTS1_21_5);
        this.register(18, StructuredDataKey.ENCHANTMENT_GLINT_OVERRIDE);
        this.register(23, StructuredDataKey.USE_COOLDOWN);
        this.register(34, StructuredDataKey.STORED_ENCHANTMENTS1_21_5);
        this.register(35, StructuredDataKey.DYED_COLOR1_21_5);
        this.register(37, StructuredDataKey.MAP_ID);
        this.register(40, this.chargedProjectiles);
        this.register(42, StructuredDataKey.POTION_CONTENTS1_21_2);
        this.register(45, StructuredDataKey.WRITABLE_BOOK_CONTENT);
        this.register(46, StructuredDataKey.WRITTEN_BOOK_CONTENT);
        this.register(52, StructuredDataKey.INSTRUMENT26_1);
        this.register(54, StructuredDataKey.OMINOUS_BOTTLE_AMPLIFIER);
        this.register(59, StructuredDataKey.FIREWORK_EXPLOSION);
        this.register(60, StructuredDataKey.FIREWORKS);
        this.register(63, StructuredDataKey.BANNER_PATTERNS);
        this.register(67, StructuredDataKey.BLOCK_STATE);
        // The id of this 1.21.11 component is the stand-in's choice.
        this.register(101, StructuredDataKey.USE_EFFECTS);
    }

    private void register(final int id, final StructuredDataKey<?> key) {
        this.byId.put(id, key);
        this.ids.put(key, id);
    }

    /** The network id of a key, or -1 when it is not in this registry. */
    public int id(final StructuredDataKey<?> key) {
        return this.ids.getOrDefault(key, -1);
    }

    /** The key with a network id, or null when it is not in this registry. */
    public StructuredDataKey<?> key(final int id) {
        return this.byId.get(id);
    }
}
