package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The recipes the Bedrock server sent in CRAFTING_DATA. Each change gives a new revision, so a
 * catalog taken earlier can tell that it is stale.
 */
public class CraftingDataTracker implements StorableObject {

    private List<CraftingDataStorage> craftingDataList = List.of();
    private long revision;

    /**
     * Adds the recipes, or replaces all of them when the packet says to clear the old ones.
     */
    public void update(final List<CraftingDataStorage> recipes, final boolean clearRecipes) {
        final List<CraftingDataStorage> updated = new ArrayList<>(clearRecipes ? List.of() : this.craftingDataList);
        updated.addAll(recipes);
        this.craftingDataList = List.copyOf(updated);
        this.revision++;
    }

    public List<CraftingDataStorage> getCraftingDataList() {
        return this.craftingDataList;
    }

    /**
     * The recipe with that network id, which the Java recipe book uses as its display id.
     */
    public CraftingDataStorage recipe(final int networkId) {
        for (final CraftingDataStorage data : this.craftingDataList) {
            if (data.networkId() == networkId) return data;
        }
        return null;
    }

    /**
     * The accepted recipes of the current revision, by network id.
     */
    public RecipeCatalog recipeCatalog(final Predicate<CraftingDataStorage> filter) {
        final List<CatalogEntry> entries = new ArrayList<>();
        for (final CraftingDataStorage data : this.craftingDataList) {
            if (filter.test(data)) entries.add(new CatalogEntry(data.networkId(), data, data.alwaysUnlocked()));
        }
        return new RecipeCatalog(this.revision, List.copyOf(entries));
    }

    public record CatalogEntry(int id, CraftingDataStorage data, boolean unlocked) {
    }

    /**
     * Returns the same recipe instances as the tracker, so they can serve as identity keys.
     */
    public record RecipeCatalog(long revision, List<CatalogEntry> entries) {

        public boolean current(final CraftingDataTracker tracker) {
            return tracker.revision == this.revision;
        }

        public CraftingDataStorage recipe(final int id) {
            for (final CatalogEntry entry : this.entries) {
                if (entry.id() == id) return entry.data();
            }
            return null;
        }
    }

}
