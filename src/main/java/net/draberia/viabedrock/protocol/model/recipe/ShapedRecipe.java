/*
 * Holds a shaped crafting recipe as a row-major list of width × height ingredient descriptors,
 * plus its result items and a mirrored flag. The array constructor flattens the pattern row by
 * row, takes the width from the first row, and hands off to the list constructor. That constructor
 * checks that the sizes agree before it stores anything. Results pass through BedrockItem.copy()
 * when stored and again on every getResults call.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public class ShapedRecipe extends Recipe {

    private final int width;
    private final int height;
    private final List<ItemDescriptor> ingredients;
    private final List<BedrockItem> results;
    private final boolean mirrored;

    public ShapedRecipe(String uniqueId, UUID recipeId, String recipeTag, int priority, ItemDescriptor[][] pattern, List<BedrockItem> results, boolean mirrored) {
        // An empty pattern gives a 0 × 0 recipe with no ingredients; flatten runs before the
        // parent constructor, so ragged rows throw first.
        this(
                uniqueId,
                recipeId,
                recipeTag,
                priority,
                pattern.length == 0 ? 0 : pattern[0].length,
                pattern.length,
                flatten(pattern),
                results,
                mirrored
        );
    }

    public ShapedRecipe(String uniqueId, UUID recipeId, String recipeTag, int priority, int width, int height, List<ItemDescriptor> ingredients, List<BedrockItem> results, boolean mirrored) {
        super(uniqueId, recipeId, recipeTag, priority);
        // For example, width 3 and height 2 need exactly 6 ingredients, while width 0 with any
        // height needs none.
        if (!validDimensions(width, height, ingredients.size())) {
            throw new IllegalArgumentException("Shaped recipe dimensions do not match its ingredients");
        }
        this.width = width;
        this.height = height;
        // List.copyOf returns an unmodifiable list and throws NullPointerException on null cells.
        this.ingredients = List.copyOf(ingredients);
        this.results = results.stream().map(BedrockItem::copy).toList();
        this.mirrored = mirrored;
    }

    /** Packet dimensions are 32-bit and independent, so their product is not required to fit in a Java int. */
    public static boolean validDimensions(int width, int height, long ingredientCount) {
        // The long multiplication keeps 65536 × 65536 as 4294967296 instead of wrapping to 0, so
        // it cannot falsely equal an empty ingredient list.
        return width >= 0 && height >= 0 && (long) width * height == ingredientCount;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<ItemDescriptor> getIngredients() {
        return ingredients;
    }

    private static List<ItemDescriptor> flatten(ItemDescriptor[][] pattern) {
        final List<ItemDescriptor> ingredients = new ArrayList<>();
        final int width = pattern.length == 0 ? 0 : pattern[0].length;
        for (ItemDescriptor[] row : pattern) {
            // Every row must have the same length as the first row, so a pattern whose rows are 3,
            // 3 and 2 long is rejected.
            if (row.length != width) {
                throw new IllegalArgumentException("Shaped recipe rows have different widths");
            }
            ingredients.addAll(List.of(row));
        }
        return ingredients;
    }

    public List<BedrockItem> getResults() {
        // Builds a new unmodifiable list of copy() results on each call rather than returning the
        // stored list.
        return results.stream().map(BedrockItem::copy).toList();
    }

    public boolean isMirrored() {
        return mirrored;
    }

    @Override
    public String toString() {
        return "ShapedRecipe{" +
               "width=" + width +
               ", height=" + height +
               ", ingredients=" + ingredients +
               ", results=" + results +
               ", mirrored=" + mirrored +
               "} " + super.toString();
    }

}
