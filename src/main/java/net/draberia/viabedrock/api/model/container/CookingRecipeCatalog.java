/*
 * Builds, for a furnace container, the cooking recipes it accepts and, for each unlocked recipe,
 * every input item that yields the same output. The tracker's catalog is filtered by the container
 * and by having a non-air output, then put into registry order keyed by recipe unique id. For each
 * entry, the ingredients of all unlocked recipes whose result stack-matches its result are
 * expanded through CookingRecipeInputs. Lookups go through current(), so once the tracker's
 * catalog has moved on, recipe() and inputs() return null rather than outdated data.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ui.CookingRecipeOrder;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;

public final class CookingRecipeCatalog {

    private final UserConnection user;
    private final CraftingDataTracker.RecipeCatalog catalog;
    private final List<CraftingDataTracker.CatalogEntry> entries;
    /**
     * Keyed by instance identity, so inputs() only finds the exact storage objects held in
     * entries; locked entries and those without an output get no key.
     */
    private final Map<CraftingDataStorage, List<BedrockItem>> inputs = new IdentityHashMap<>();

    public CookingRecipeCatalog(final UserConnection user, final FurnaceContainer container) {
        this.user = user;
        final ItemRewriter items = user.get(ItemRewriter.class);
        // Reuses output() so entries with an empty, unknown or air result never enter the catalog.
        this.catalog = user.get(CraftingDataTracker.class).recipeCatalog(data -> container.acceptsRecipe(data) && output(items, data) != null);
        this.entries = CookingRecipeOrder.registryOrder(this.catalog.entries(), entry -> entry.data().recipe().getUniqueId());
        for (final CraftingDataTracker.CatalogEntry entry : this.entries) {
            final BedrockItem result = output(items, entry.data());
            if (!entry.unlocked() || result == null) {
                continue;
            }
            final List<BedrockItem> entryInputs = new ArrayList<>();
            // Merges the inputs of every unlocked recipe with a stack-matching result, including
            // the entry itself; e.g. two recipes that both produce the same item share one
            // combined input list.
            for (final CraftingDataTracker.CatalogEntry candidate : this.entries) {
                final BedrockItem candidateResult = output(items, candidate.data());
                if (!candidate.unlocked() || candidateResult == null || !items.matchesStackQuery(result, candidateResult)) {
                    continue;
                }
                // Expects each recipe to be a ShapelessRecipe; only its first ingredient is
                // expanded.
                entryInputs.addAll(CookingRecipeInputs.expand(user, ((ShapelessRecipe) candidate.data().recipe()).getIngredients().getFirst()));
            }
            this.inputs.put(entry.data(), List.copyOf(entryInputs));
        }
    }

    private static BedrockItem output(final ItemRewriter items, final CraftingDataStorage data) {
        // Takes the first result of the shapeless recipe and returns null for an empty result, an
        // identifier absent from the item registry, or one that resolves to minecraft:air.
        final BedrockItem result = ((ShapelessRecipe) data.recipe()).getResults().getFirst();
        final ItemEntry definition = items.getItemRegistry().definition(result.identifier());
        return result.isEmpty() || definition == null || "minecraft:air".equals(definition.identifier()) ? null : result;
    }

    public boolean current(final CraftingDataTracker tracker) {
        return this.catalog.current(tracker);
    }

    public long revision() {
        return this.catalog.revision();
    }

    public List<CraftingDataTracker.CatalogEntry> entries() {
        return this.entries;
    }

    public CraftingDataStorage recipe(final int id) {
        // Returns null once the tracker no longer matches this catalog.
        return this.current(this.user.get(CraftingDataTracker.class)) ? this.catalog.recipe(id) : null;
    }

    public List<BedrockItem> inputs(final CraftingDataStorage data) {
        final List<BedrockItem> alternatives = this.inputs.get(data);
        // Each call hands out fresh copies, so callers can change the items without touching the
        // cached list.
        return this.current(this.user.get(CraftingDataTracker.class)) && alternatives != null
                ? alternatives.stream().map(BedrockItem::copy).toList()
                : null;
    }
}
