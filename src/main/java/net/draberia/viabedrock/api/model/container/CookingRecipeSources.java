package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.ListTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.resourcepack.ui.CookingRecipeOrder;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

public final class CookingRecipeSources {

    private CookingRecipeSources() {
    }

    /**
     * Groups the non-empty items of the given containers by their recipe key and returns the
     * sources of all accepted groups, largest total amount first.
     */
    public static <C> Result<C> collect(
            final List<C> containers,
            final Function<C, BedrockItem[]> contents,
            final Function<BedrockItem, ItemRecipeKey> identity,
            final Predicate<BedrockItem> eligible
    ) {
        // Insertion order keeps groups in first-seen order before sorting.
        final Map<Integer, Group<C>> groups = new LinkedHashMap<>();
        for (final C container : containers) {
            // Null containers are skipped.
            if (container == null) {
                continue;
            }
            final BedrockItem[] items = contents.apply(container);
            for (int slot = 0; slot < items.length; slot++) {
                final BedrockItem item = items[slot];
                // Zero-amount slots belong to no group.
                if (item.amount() == 0) {
                    continue;
                }
                final ItemRecipeKey key = identity.apply(item);
                // Groups are keyed by hash alone. Keys with equal descriptorHash share a group,
                // and items without a key use hash 0.
                final int hash = key == null ? 0 : key.descriptorHash();
                // Groups without a key are rejected. Within a group, each item is judged on its own,
                // so enchanted or locked items are skipped without affecting plain ones.
                final Group<C> group = groups.computeIfAbsent(hash, ignored -> new Group<>(key != null));
                if (group.accepted && eligible(item) && eligible.test(item)) {
                    group.sources.add(new Source<>(container, slot));
                    group.amount += item.amount();
                }
            }
        }

        final List<Source<C>> sources = new ArrayList<>();
        int amount = 0;
        // Sorted by negated amount, so a group of 12 comes before a group of 5.
        for (final Group<C> group : CookingRecipeOrder.sorted(new ArrayList<>(groups.values()), value -> -value.amount)) {
            // Rejected groups keep amount 0 and contribute nothing.
            if (group.amount > 0) {
                sources.addAll(group.sources);
                amount += group.amount;
            }
        }
        return new Result<>(sources, amount);
    }

    /**
     * Items without a tag are eligible. Items with an "ench" list, or an item_lock byte other than
     * 0, are not.
     */
    private static boolean eligible(final BedrockItem item) {
        return item.tag() == null
                || (!(item.tag().get("ench") instanceof ListTag)
                && !(item.tag().get("minecraft:item_lock") instanceof ByteTag lock && lock.asByte() != 0));
    }

    /** A slot within one of the searched containers. */
    public record Source<C>(C container, int slot) {}

    /** All accepted sources and their total amount. */
    public record Result<C>(List<Source<C>> sources, int amount) {
        public Result {
            // Stored as an immutable copy.
            sources = List.copyOf(sources);
        }
    }

    private static final class Group<C> {

        private final boolean accepted;
        private final List<Source<C>> sources = new ArrayList<>();
        private int amount;

        private Group(final boolean accepted) {
            this.accepted = accepted;
        }
    }
}
