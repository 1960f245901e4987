/*
 * Holds a shapeless recipe, with the identity fields passed to Recipe and the ingredient and
 * result lists kept here. Every result goes through BedrockItem.copy both when the recipe is built
 * and on each getResults call, so the stored list never hands out its own item objects.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public class ShapelessRecipe extends Recipe {

    private final List<ItemDescriptor> ingredients;
    private final List<BedrockItem> results;

    public ShapelessRecipe(String uniqueId, UUID recipeId, String recipeTag, int priority, List<ItemDescriptor> ingredients, List<BedrockItem> results) {
        super(uniqueId, recipeId, recipeTag, priority);
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't
        // show here; a null ingredient throws NullPointerException.
        this.ingredients = List.copyOf(ingredients);
        this.results = results.stream().map(BedrockItem::copy).toList();
    }

    public List<ItemDescriptor> getIngredients() {
        return this.ingredients;
    }

    public List<BedrockItem> getResults() {
        // Builds a new unmodifiable list of copies on every call, so changing a returned item
        // can't reach this.results.
        return this.results.stream().map(BedrockItem::copy).toList();
    }

    @Override
    public String toString() {
        return "ShapelessRecipe{" +
                "uniqueId='" + this.getUniqueId() + '\'' +
                ", recipeId=" + this.getRecipeId() +
                ", recipeTag='" + this.getRecipeTag() + '\'' +
                ", priority=" + this.getPriority() +
                ", ingredients=" + this.ingredients +
                ", results=" + this.results +
                '}';
    }

}
