/*
 * Maps a fixed table of UUIDs to a recipe name and crafting station, then builds a Recipe from the
 * matching entry. Both ways of creating one look the UUID up in the same immutable table. Each
 * passes the name, the UUID, the station and a priority of 0 to the Recipe constructor.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Dynamic recipe identified by a fixed UUID. fromUuid returns null for an unknown
 * identifier, while the public constructor rejects it.
 */
public final class MultiRecipe extends Recipe {
    /**
     * Map.ofEntries fails class initialisation on a duplicate key, so each UUID may appear only
     * once. The names MapCloningRecipe, MapExtendingRecipe and MapUpgradingRecipe each appear
     * twice, once per station, under different UUIDs.
     */
    private static final Map<UUID, Identity> IDENTITIES = Map.ofEntries(
        identity("00000000-0000-0000-0000-000000000001", "RepairItemRecipe", "crafting_table"),
        identity("85939755-ba10-4d9d-a4cc-efb7a8e943c4", "MapCloningRecipe", "crafting_table"),
        identity("442d85ed-8272-4543-a6f1-418f90ded05d", "MapCloningRecipe", "cartography_table"),
        identity("d392b075-4ba1-40ae-8789-af868d56f6ce", "MapExtendingRecipe", "crafting_table"),
        identity("8b36268c-1829-483c-a0f1-993b7156a8f2", "MapExtendingRecipe", "cartography_table"),
        identity("602234e4-cac1-4353-8bb7-b1ebff70024b", "MapLockingRecipe", "cartography_table"),
        identity("aecd2294-4b94-434b-8667-4499bb2c9327", "MapUpgradingRecipe", "crafting_table"),
        identity("98c84b38-1085-46bd-b1ce-dd38c159e6cc", "MapUpgradingRecipe", "cartography_table"),
        identity("d1ca6b84-338e-4f2f-9c6b-76cc8b4bd98d", "BookCloningRecipe", "crafting_table"),
        identity("b5c5d105-75a2-4076-af2b-923ea2bf4bf0", "BannerDuplicateRecipe", "crafting_table"),
        identity("d81aaeaf-e172-4440-9225-868df030d27b", "BannerAddPatternRecipe", "crafting_table"),
        identity("00000000-0000-0000-0000-000000000002", "FireworksRecipe", "crafting_table"),
        identity("685a742a-c42e-4a4e-88ea-5eb83fc98e5b", "DecoratedPotRecipe", "crafting_table"),
        identity("00000000-0000-0000-0000-0000000000c8", "ShieldRecipe", "crafting_table")
    );

    public MultiRecipe(final UUID recipeId) {
        // requireIdentity runs as an argument before the constructor chain, so an unknown UUID
        // throws before the Recipe constructor is reached.
        this(recipeId, requireIdentity(recipeId));
    }

    private MultiRecipe(final UUID recipeId, final Identity identity) {
        // Passes the name, UUID, station and a fixed priority of 0 in the positions where
        // ShapedRecipe passes its unique id, recipe id, recipe tag and priority.
        super(identity.name(), recipeId, identity.station(), 0);
    }

    public static @Nullable MultiRecipe fromUuid(final UUID recipeId) {
        final Identity identity = IDENTITIES.get(recipeId);
        return identity == null ? null : new MultiRecipe(recipeId, identity);
    }

    private static Identity requireIdentity(final UUID recipeId) {
        final Identity identity = IDENTITIES.get(recipeId);
        if (identity == null) {
            throw new IllegalArgumentException("Unsupported dynamic recipe: " + recipeId);
        }
        return identity;
    }

    private static Map.Entry<UUID, Identity> identity(
        final String id,
        final String name,
        final String station
    ) {
        // UUID.fromString throws on a malformed string, which would abort class initialisation.
        return Map.entry(UUID.fromString(id), new Identity(name, station));
    }

    /**
     * The name and station of one table entry.
     */
    private record Identity(String name, String station) {
    }
}
