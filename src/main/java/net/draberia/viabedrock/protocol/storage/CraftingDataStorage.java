/*
 * Holds one recipe entry with its type, network id and always-unlocked flag; toString prints all
 * fields except that flag.
 */
package net.draberia.viabedrock.protocol.storage;

import net.draberia.viabedrock.protocol.model.recipe.Recipe;
import net.draberia.viabedrock.protocol.model.recipe.RecipeType;

import org.jspecify.annotations.NonNull;

public record CraftingDataStorage(RecipeType type, int networkId, Recipe recipe, boolean alwaysUnlocked) {

    @Override
    public @NonNull String toString() {
        return "CraftingDataStorage{type=" + this.type + ", networkId=" + this.networkId + ", recipe=" + recipe.toString() + "}";
    }

}
