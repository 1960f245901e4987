/*
 * Chooses what the cartography table produces from its two input items and the server's crafting
 * data. Paper, alone or with a compass, matches shapeless cartography recipes by unique id; a
 * filled or empty map picks rename, clone, extend, lock or locator from the second item and the
 * tracked map state, then looks for the multi-recipe with a fixed recipe id. Each result carries
 * the rename text and a cleared net id, and the Selection records the operation, recipe network id
 * and how many items each slot gives up.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;

import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.MultiRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.MapTracker;

final class CartographyRecipes {

    /**
     * Returns null when no operation applies or the crafting data holds no matching recipe.
     */
    static Selection select(
        final List<CraftingDataStorage> craftingData,
        final BedrockItem itemA,
        final String identifierA,
        final BedrockItem itemB,
        final String identifierB,
        final MapTracker.MapData mapData,
        final List<Long> creationMapUuids,
        final String renameText,
        final BiPredicate<ItemDescriptor, BedrockItem> matches
    ) {
        if (itemA.isEmpty()) {
            if (itemB.isEmpty()) return null;
            // Evaluate with the slots swapped, then swap the consumed counts back
            final var selection = select(craftingData, itemB, identifierB, itemA, identifierA, mapData, creationMapUuids, renameText, matches);
            // With paper only in the second slot, the swapped evaluation charges paper to its
            // first slot, and the swap back makes it a CREATE consuming from the second slot.
            return selection == null ? null : new Selection(selection.operation(), selection.networkId(), selection.result(), selection.additionalCount(), selection.inputCount());
        }
        if ("minecraft:paper".equals(identifierA)) {
            final boolean locator = "minecraft:compass".equals(identifierB);
            if (!itemB.isEmpty() && !locator) return null;
            final var recipeId = locator ? "minecraft:cartography_table_locator_map" : "minecraft:cartography_table_map";
            for (final var entry : craftingData) {
                // Candidates are shapeless recipes with this unique id, tag "cartography_table"
                // and exactly one result.
                if (!(entry.recipe() instanceof ShapelessRecipe recipe) || !recipe.getUniqueId().equals(recipeId) || !recipe.getRecipeTag().equals("cartography_table") || recipe.getResults().size() != 1) continue;
                int consumedA = 0, consumedB = 0;
                boolean valid = true;
                // Each ingredient is charged to the first slot it matches; one matching neither
                // slot rejects the recipe.
                for (final var ingredient : recipe.getIngredients()) {
                    if (matches.test(ingredient, itemA)) consumedA += ingredient.amount();
                    else if (matches.test(ingredient, itemB)) consumedB += ingredient.amount();
                    else valid = false;
                }
                // The compass must be consumed exactly when present, and each slot must hold at
                // least what is charged to it.
                if (valid && consumedA > 0 && itemA.amount() >= consumedA && itemB.amount() >= consumedB && locator == consumedB > 0) {
                    return new Selection(locator ? Operation.CREATE_LOCATOR : Operation.CREATE, entry.networkId(), named(recipe.getResults().get(0).copy(), renameText), consumedA, consumedB);
                }
            }
            return null;
        }
        final boolean filled = "minecraft:filled_map".equals(identifierA);
        if (!filled && !"minecraft:empty_map".equals(identifierA)) return null;
        // A lone map is a rename of one copy, consuming one from the first slot, with network id 0
        // since no recipe entry is looked up.
        if (itemB.isEmpty()) {
            final var single = itemA.copy();
            single.setAmount(1);
            return new Selection(Operation.RENAME, 0, named(single, renameText), 1, 0);
        }
        final Operation operation;
        // Extend needs an unlocked map with a known scale below 4, lock an unlocked map with an
        // id, and locator any map that has none yet.
        if ("minecraft:empty_map".equals(identifierB) && filled) operation = Operation.CLONE;
        else if ("minecraft:paper".equals(identifierB) && filled && mapData != null && !mapData.locked() && mapData.scale() != null && mapData.scale() < 4) operation = Operation.EXTEND;
        else if ("minecraft:glass_pane".equals(identifierB) && filled && mapData != null && !mapData.locked() && CartographyRecipes.mapId(itemA) != null) operation = Operation.LOCK;
        else if ("minecraft:compass".equals(identifierB) && !CartographyRecipes.hasLocator(itemA, filled)) operation = Operation.LOCATOR;
        else return null;
        final var recipeId = UUID.fromString(switch (operation) {
            case CLONE -> "442d85ed-8272-4543-a6f1-418f90ded05d";
            case EXTEND -> "8b36268c-1829-483c-a0f1-993b7156a8f2";
            case LOCK -> "602234e4-cac1-4353-8bb7-b1ebff70024b";
            case LOCATOR -> "98c84b38-1085-46bd-b1ce-dd38c159e6cc";
            default -> throw new IllegalStateException("Unexpected cartography operation: " + operation);
        });
        for (final var entry : craftingData) {
            if (!(entry.recipe() instanceof MultiRecipe) || !entry.recipe().getRecipeId().equals(recipeId)) continue;
            final var result = itemA.copy();
            // A clone yields two copies; every other operation yields one.
            result.setAmount(operation == Operation.CLONE ? 2 : 1);
            if (operation == Operation.EXTEND) {
                final var sourceId = CartographyRecipes.mapId(itemA);
                // Extending points the result at the next id in the source's creation list; when
                // the source is last or absent the copy keeps the source id.
                final int index = creationMapUuids.indexOf(sourceId);
                if (index >= 0 && index + 1 < creationMapUuids.size()) result.tag().putLong("map_uuid", creationMapUuids.get(index + 1));
            } else if (operation == Operation.LOCATOR) {
                // Filled maps record the locator in a tag byte and empty maps in data value 2, the
                // same fields hasLocator reads.
                if (filled) {
                    final var tag = result.tag() == null ? new CompoundTag() : result.tag();
                    tag.putByte("map_display_players", (byte) 1);
                    result.setTag(tag);
                } else {
                    result.setData(2);
                }
            } else if (operation == Operation.LOCK) {
                result.setData(6);
            }
            return new Selection(operation, entry.networkId(), named(result, renameText), 1, 1);
        }
        return null;
    }

    static Long mapId(final BedrockItem item) {
        // Accepts a map_uuid tag of any numeric type; null when missing.
        return item.tag() != null && item.tag().get("map_uuid") instanceof NumberTag tag ? tag.asLong() : null;
    }

    private static boolean hasLocator(final BedrockItem item, final boolean filled) {
        return filled ? item.tag() != null && item.tag().get("map_display_players") instanceof NumberTag tag && tag.asByte() != 0 : item.data() == 2;
    }

    private static BedrockItem named(final BedrockItem item, final String name) {
        // Edits the tag in place: an empty name removes Name, drops a display compound left empty,
        // and an emptied tag becomes null.
        final var tag = item.tag() == null ? new CompoundTag() : item.tag();
        var display = tag.getCompoundTag("display");
        if (!name.isEmpty()) {
            if (display == null) {
                display = new CompoundTag();
                tag.put("display", display);
            }
            display.putString("Name", name);
        } else if (display != null) {
            display.remove("Name");
            if (display.isEmpty()) tag.remove("display");
        }
        item.setTag(tag.isEmpty() ? null : tag);
        // The result is a new stack, so it carries no net id until one is assigned.
        item.setNetId(null);
        return item;
    }

    enum Operation {
        CREATE,
        CREATE_LOCATOR,
        RENAME,
        CLONE,
        EXTEND,
        LOCK,
        LOCATOR
    }

    /**
     * inputCount is taken from the first slot and additionalCount from the second.
     */
    record Selection(Operation operation, int networkId, BedrockItem result, int inputCount, int additionalCount) {
    }

    private CartographyRecipes() {
    }

}
