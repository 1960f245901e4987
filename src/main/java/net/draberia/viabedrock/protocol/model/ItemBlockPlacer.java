/*
 * Holds the Bedrock block placer data of an item. withNetworkData builds a new instance from a
 * block_placer compound and resolves the block id through the given function. When the use_on
 * selectors are malformed, the earlier flags are kept and only the block id is updated.
 * validSelectors is shared with ItemCookingProperties.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.function.Function;

public record ItemBlockPlacer(String blockIdentifier, boolean canUseBlockAsIcon, boolean replacementBlockItem, boolean alignedPlacement) {

    public static final ItemBlockPlacer NONE = new ItemBlockPlacer(null, false, false, false);

    public ItemBlockPlacer withNetworkData(final CompoundTag value, final String itemIdentifier, final Function<String, String> resolveBlockIdentifier) {
        // Without a string block entry, the current instance is returned unchanged.
        if (!(value.get("block") instanceof StringTag block)) return this;
        final String resolvedBlockIdentifier = resolveBlockIdentifier.apply(block.getValue());
        final boolean hasValidSelectors = validSelectors(value);
        final boolean canUseBlockAsIcon = hasValidSelectors ? flag(value, "canUseBlockAsIcon") : this.canUseBlockAsIcon;
        final boolean replacementBlockItem = hasValidSelectors ? flag(value, "replaceBlockItem") : this.replacementBlockItem;
        final boolean alignedPlacement = hasValidSelectors ? flag(value, "alignedPlacement") : this.alignedPlacement;
        // An item counts as a replacement block item only if its identifier equals the resolved
        // block id. For example, item minecraft:stone qualifies only when its block also resolves
        // to minecraft:stone.
        return new ItemBlockPlacer(resolvedBlockIdentifier, canUseBlockAsIcon, replacementBlockItem && itemIdentifier.equals(resolvedBlockIdentifier), alignedPlacement);
    }

    private static boolean flag(final CompoundTag value, final String name) {
        return value.get(name) instanceof ByteTag flag && flag.asByte() != 0;
    }

    static boolean validSelectors(final CompoundTag value) {
        // A missing use_on is valid. If present, it must be a list whose entries are all valid,
        // and an empty list passes.
        return !value.contains("use_on") || value.get("use_on") instanceof ListTag<?> selectors && selectors.getValue().stream().allMatch(ItemBlockPlacer::validBlockSelector);
    }

    private static boolean validBlockSelector(final Tag selector) {
        if (selector instanceof StringTag) return true;
        if (!(selector instanceof CompoundTag descriptor)) return false;
        // A compound selector's optional name and tags must be strings. Its optional states must
        // hold only byte, int or string values.
        return (!descriptor.contains("name") || descriptor.get("name") instanceof StringTag)
            && (!descriptor.contains("tags") || descriptor.get("tags") instanceof StringTag)
            && (!descriptor.contains("states") || descriptor.get("states") instanceof CompoundTag states && states.getValue().values().stream().allMatch(value -> value instanceof ByteTag || value instanceof IntTag || value instanceof StringTag));
    }

}
