/*
 * Decodes the CraftingData packet body into a list of CraftingDataStorage entries plus the
 * clear-recipes flag. read walks the sections in their fixed wire order and hands each recipe
 * section to readShaped, readShapeless or readSmithing. Those methods read every field of every
 * entry before deciding whether to keep it, so a dropped recipe never leaves the packet cursor
 * misaligned. Results are checked against the connection's ItemRewriter mapping, and the trailing
 * sections are consumed without being stored.
 */
package net.draberia.viabedrock.protocol.types.recipe;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.MultiRecipe;
import net.draberia.viabedrock.protocol.model.recipe.RecipeType;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.model.recipe.SmithingRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.array.ArrayType;

/**
 * Reader for Bedrock's CraftingData packet. Decodes the recipe data
 * into CraftingDataStorage models.
 */
public final class CraftingDataReader {

    private static final Type<ItemDescriptor> INGREDIENT = new NetworkItemDescriptorType();
    /**
     * Ingredient lists are prefixed with an unsigned varint count.
     */
    private static final Type<ItemDescriptor[]> INGREDIENTS = new ArrayType<>(INGREDIENT, BedrockTypes.UNSIGNED_VAR_INT);

    /**
     * Needs an ItemRewriter attached to the packet's user connection, which supplies the result
     * item types and the name lookup used by validResults. The section calls below must stay in
     * this order because each one consumes the next part of the packet.
     */
    public static Data read(final PacketWrapper packet) {
        final ItemRewriter items = packet.user().get(ItemRewriter.class);
        final List<CraftingDataStorage> recipes = new ArrayList<>();

        readShaped(packet, items, recipes, RecipeType.SHAPED);
        readShapeless(packet, items, recipes, RecipeType.SHAPELESS);

        // Only multi recipes with a known UUID are kept
        final int multiRecipeAmount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < multiRecipeAmount; i++) {
            final UUID uuid = packet.read(BedrockTypes.UUID);
            // The net id is read even when the UUID is unknown, which keeps the next entry
            // aligned.
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            final MultiRecipe recipe = MultiRecipe.fromUuid(uuid);
            if (recipe != null) {
                recipes.add(new CraftingDataStorage(RecipeType.MULTI, netId, recipe, true));
            }
        }

        readShapeless(packet, items, recipes, RecipeType.USER_DATA_SHAPELESS);
        readShapeless(packet, items, recipes, RecipeType.SHAPELESS_CHEMISTRY);
        readShaped(packet, items, recipes, RecipeType.SHAPED_CHEMISTRY);
        readSmithing(packet, items, recipes, true);
        readSmithing(packet, items, recipes, false);

        // The remaining sections are read and skipped
        final int materialReducersAmount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Each material reducer entry is six varints, read only to move past it.
        for (int i = 0; i < materialReducersAmount; i++) {
            for (int y = 0; y < 6; y++) {
                packet.read(BedrockTypes.VAR_INT);
            }
        }

        final int recipeIngredientsAmount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Each entry here is three varints, likewise discarded.
        for (int i = 0; i < recipeIngredientsAmount; i++) {
            for (int y = 0; y < 3; y++) {
                packet.read(BedrockTypes.VAR_INT);
            }
        }

        final int potionsAmount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Each entry is one varint followed by a counted list of varint pairs; a count of 2 means
        // four more varints after the count.
        for (int i = 0; i < potionsAmount; i++) {
            packet.read(BedrockTypes.VAR_INT);
            final int potionCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int y = 0; y < potionCount; y++) {
                packet.read(BedrockTypes.VAR_INT);
                packet.read(BedrockTypes.VAR_INT);
            }
        }

        final boolean clearRecipes = packet.read(Types.BOOLEAN);

        return new Data(recipes, clearRecipes);
    }

    /**
     * Reads one shaped section: an unsigned count, then for each entry the id, width, height,
     * ingredients, results, UUID, tag, priority, symmetry flag, unlocking data and net id, in that
     * order.
     */
    private static void readShaped(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final RecipeType type) {
        final int amount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < amount; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final int width = packet.read(BedrockTypes.VAR_INT);
            final int height = packet.read(BedrockTypes.VAR_INT);
            final ItemDescriptor[] input = packet.read(INGREDIENTS);
            final List<BedrockItem> output = Arrays.asList(packet.read(items.recipeResultArrayType()));
            final UUID uuid = packet.read(BedrockTypes.UUID);
            final String tag = packet.read(BedrockTypes.STRING);
            final int priority = packet.read(BedrockTypes.VAR_INT);
            final boolean symmetric = packet.read(Types.BOOLEAN);
            final boolean alwaysUnlocked = readUnlocking(packet);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);

            // A recipe is kept only if ShapedRecipe.validDimensions accepts its width, height and
            // ingredient count and its results pass validResults; rejected entries have already
            // been fully read.
            if (ShapedRecipe.validDimensions(width, height, input.length) && validResults(items, output)) {
                recipes.add(new CraftingDataStorage(type, netId, new ShapedRecipe(id, uuid, tag, priority, width, height, Arrays.asList(input), output, symmetric), alwaysUnlocked));
            }
        }
    }

    /**
     * Same layout as a shaped entry, minus the width, height and symmetry flag.
     */
    private static void readShapeless(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final RecipeType type) {
        final int amount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < amount; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final List<ItemDescriptor> input = Arrays.asList(packet.read(INGREDIENTS));
            final List<BedrockItem> output = Arrays.asList(packet.read(items.recipeResultArrayType()));
            final UUID uuid = packet.read(BedrockTypes.UUID);
            final String tag = packet.read(BedrockTypes.STRING);
            final int priority = packet.read(BedrockTypes.VAR_INT);
            final boolean alwaysUnlocked = readUnlocking(packet);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);

            if (validResults(items, output)) {
                recipes.add(new CraftingDataStorage(type, netId, new ShapelessRecipe(id, uuid, tag, priority, input, output), alwaysUnlocked));
            }
        }
    }

    /**
     * transform selects between the two smithing layouts: transform entries carry a result item
     * after the three descriptors, while trim entries do not and get BedrockItem.empty() instead.
     */
    private static void readSmithing(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final boolean transform) {
        final int amount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < amount; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final ItemDescriptor template = packet.read(INGREDIENT);
            final ItemDescriptor base = packet.read(INGREDIENT);
            final ItemDescriptor addition = packet.read(INGREDIENT);
            final BedrockItem result = transform ? packet.read(items.recipeResultType()) : BedrockItem.empty();
            final String tag = packet.read(BedrockTypes.STRING);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);

            // Trim recipes skip validResults, which would reject their empty result; both kinds
            // are stored with priority 0 and as always unlocked.
            if (!transform || validResults(items, List.of(result))) {
                // No UUID is read for smithing entries, so a name-based UUID is derived from the
                // id's UTF-8 bytes, and the same id always yields the same UUID.
                final UUID uuid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
                recipes.add(new CraftingDataStorage(transform ? RecipeType.SMITHING_TRANSFORM : RecipeType.SMITHING_TRIM, netId, new SmithingRecipe(id, uuid, tag, 0, template, base, addition, result), true));
            }
        }
    }

    /**
     * Returns false for an empty list, or when any result is empty, has an identifier absent from
     * the inverse of the item mapping, or maps to minecraft:air. For example, a single result
     * whose identifier has no mapping gives null at the lookup and drops the whole recipe.
     */
    private static boolean validResults(final ItemRewriter items, final List<BedrockItem> results) {
        if (results.isEmpty()) return false;
        for (BedrockItem result : results) {
            final String identifier = items.getItems().inverse().get(result.identifier());
            if (result.isEmpty() || identifier == null || "minecraft:air".equals(identifier)) return false;
        }
        return true;
    }

    /**
     * Returns true when the leading flag is false. Otherwise it reads a context varint and, if the
     * next flag is set, a requirement ingredient list that is discarded, then returns true only
     * for context 1. Context 0 with requirements consumes the list and returns false.
     */
    private static boolean readUnlocking(final PacketWrapper packet) {
        if (!packet.read(Types.BOOLEAN)) return true;
        final int unlockingContext = packet.read(BedrockTypes.VAR_INT);
        final boolean hasRequirements = packet.read(Types.BOOLEAN);
        if (hasRequirements) {
            packet.read(INGREDIENTS);
        }
        return unlockingContext == 1;
    }

    public record Data(List<CraftingDataStorage> recipes, boolean clearRecipes) {
    }

    private CraftingDataReader() {
    }
}
