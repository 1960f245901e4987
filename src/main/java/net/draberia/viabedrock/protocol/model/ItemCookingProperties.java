/*
 * Holds the properties used to choose an item's cooking category: food, block identifier and
 * replacement block flag. Component-based and legacy item data each fold into a new instance over
 * the current one. category then picks FOOD, BLOCKS or ITEMS from the combined values.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.function.Function;

public record ItemCookingProperties(boolean food, String blockIdentifier, boolean replacementBlockItem) {

    public static final ItemCookingProperties NONE = new ItemCookingProperties(false, null, false);

    public ItemCookingProperties withComponentItemData(final CompoundTag value, final String itemIdentifier, final Function<String, String> resolveBlockIdentifier) {
        String blockIdentifier = this.blockIdentifier;
        boolean replacementBlockItem = this.replacementBlockItem;
        if (value.get("item_properties") instanceof CompoundTag properties && properties.contains("block")) {
            // A block key that is present but empty or not a string clears the earlier block id to
            // null.
            blockIdentifier = properties.get("block") instanceof StringTag block && !block.getValue().isEmpty() ? resolveBlockIdentifier.apply(block.getValue()) : null;
        }
        if (value.get("minecraft:block_placer") instanceof CompoundTag placer && placer.get("block") instanceof StringTag block) {
            final boolean hasValidSelectors = ItemBlockPlacer.validSelectors(placer);
            // This follows ItemBlockPlacer: malformed selectors keep the earlier flag, and the
            // flag only holds when the item id equals the resolved block id.
            replacementBlockItem = hasValidSelectors ? placer.get("replaceBlockItem") instanceof ByteTag flag && flag.asByte() != 0 : this.replacementBlockItem;
            replacementBlockItem = replacementBlockItem && itemIdentifier.equals(resolveBlockIdentifier.apply(block.getValue()));
        }
        // Food is sticky: once it is true, later data cannot reset it.
        return new ItemCookingProperties(this.food || value.get("minecraft:food") instanceof CompoundTag, blockIdentifier, replacementBlockItem);
    }

    public ItemCookingProperties withLegacyItemData(final CompoundTag value, final Function<String, String> resolveBlockIdentifier) {
        String blockIdentifier = this.blockIdentifier;
        if (value.contains("minecraft:block")) {
            blockIdentifier = value.get("minecraft:block") instanceof StringTag block && !block.getValue().isEmpty() ? resolveBlockIdentifier.apply(block.getValue()) : null;
        }
        // Legacy data has no placer, so the replacement flag carries over unchanged.
        return new ItemCookingProperties(this.food || value.get("minecraft:food") instanceof CompoundTag, blockIdentifier, this.replacementBlockItem);
    }

    public Category category() {
        // Food takes priority. For example, a food item with a block id is FOOD. Otherwise a block
        // id or replacement flag gives BLOCKS, and anything else gives ITEMS.
        return this.food ? Category.FOOD : this.blockIdentifier == null && !this.replacementBlockItem ? Category.ITEMS : Category.BLOCKS;
    }

    public enum Category {
        FOOD,
        BLOCKS,
        ITEMS
    }
}
