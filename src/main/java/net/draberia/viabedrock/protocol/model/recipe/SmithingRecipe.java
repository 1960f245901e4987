/*
 * Holds a smithing recipe made of a template, a base ingredient, an addition ingredient and one
 * result item. The identity fields go to Recipe. The result is copied when the recipe is built and
 * again on each getResult call. The three descriptors are stored and returned as given.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.UUID;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public class SmithingRecipe extends Recipe {

    private final ItemDescriptor template;
    private final ItemDescriptor baseIngredient;
    private final ItemDescriptor additionIngredient;
    private final BedrockItem result;

    public SmithingRecipe(String uniqueId, UUID recipeId, String recipeTag, int priority, ItemDescriptor template, ItemDescriptor baseIngredient, ItemDescriptor additionIngredient, BedrockItem result) {
        super(uniqueId, recipeId, recipeTag, priority);
        this.template = template;
        this.baseIngredient = baseIngredient;
        this.additionIngredient = additionIngredient;
        // A null result throws a NullPointerException here. The descriptors above accept null.
        this.result = result.copy();
    }

    @Override
    public String toString() {
        // Prints the smithing fields first and then appends the Recipe text, unlike
        // ShapelessRecipe, which writes out the identity fields itself.
        return "SmithingRecipe{" +
                "template=" + this.template +
                ", baseIngredient=" + this.baseIngredient +
                ", additionIngredient=" + this.additionIngredient +
                ", result=" + this.result +
                "} " + super.toString();
    }

    public ItemDescriptor getTemplate() {
        return this.template;
    }

    public ItemDescriptor getBaseIngredient() {
        return this.baseIngredient;
    }

    public ItemDescriptor getAdditionIngredient() {
        return this.additionIngredient;
    }

    public BedrockItem getResult() {
        // Returns a new copy on each call, so callers can change it without touching the stored
        // result.
        return this.result.copy();
    }

}
