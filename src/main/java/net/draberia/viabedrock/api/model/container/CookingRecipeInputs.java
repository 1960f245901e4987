package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

/**
 * Expands a cooking recipe's ingredient descriptor into the concrete items it accepts.
 *
 * <p>Name descriptors resolve to a single registry entry; tag and molang descriptors are
 * matched against every entry of the item registry.
 */
public final class CookingRecipeInputs {

    private CookingRecipeInputs() {
    }

    /**
     * Returns an immutable list. Unknown names, unmatched aux values and other descriptor kinds
     * give an empty list.
     */
    public static List<BedrockItem> expand(final UserConnection user, final ItemDescriptor descriptor) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        final List<ItemEntry> definitions;
        short aux = 0;
        if (descriptor instanceof final ItemDescriptor.ItemNameDescriptor itemName) {
            final ItemEntry definition = items.getItemRegistry().definition(itemName.fullName());
            if (definition == null) {
                return List.of();
            }
            // For a block item, an aux value with no matching block state rejects the ingredient
            // entirely.
            final String blockIdentifier = items.cookingProperties(new BedrockItem(definition.id())).blockIdentifier();
            if (blockIdentifier != null && user.get(BlockStateRewriter.class).blockItemState(blockIdentifier, (short) itemName.auxValue()) == null) {
                return List.of();
            }
            aux = (short) itemName.auxValue();
            definitions = List.of(definition);
        } else if (descriptor instanceof ItemDescriptor.ItemTagDescriptor || descriptor instanceof ItemDescriptor.MolangDescriptor) {
            // Tag and molang descriptors test every registry entry, so cost grows with the
            // registry size.
            definitions = items.getItemRegistry().entries().stream()
                    .filter(entry -> descriptor.matchesItem(user, new BedrockItem(entry.id())))
                    .toList();
        } else {
            return List.of();
        }

        final List<BedrockItem> result = new ArrayList<>();
        for (final ItemEntry definition : definitions) {
            // Each accepted item is built with the descriptor's aux value (0 for tag and molang
            // descriptors) and count 1; items that come out empty are dropped.
            final BedrockItem input = items.createNetworkItem(definition.id(), aux, (byte) 1, 0);
            if (!input.isEmpty()) {
                result.add(input);
            }
        }
        return List.copyOf(result);
    }
}
